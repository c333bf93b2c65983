/*
 * Holds the MQTT settings and the two local broadcast action names. The subscribe topic is built
 * elsewhere as SUBSCRIBE_TOPIC, then a serial ID, then SUBSCRIBE_Sub_Inid, e.g.
 * "esp8266_FFFFFF/Odemo".
 */
package com.app.androidkt.mqttdemo;

public class Constants {


    /**
     * MQTT values - broker url, client id and the topic
     */
    public static final String MQTT_BROKER_URL = System.getProperty("mqtt.broker", "tcp://203.0.113.10:1883");
    public static final String CLIENT_ID = "androidkt";
    public static String SUBSCRIBE_TOPIC = "esp8266_";
    public static String SUBSCRIBE_Sub_Inid = "/Odemo";
    public static final String PUBLISH_TOPIC = "test";

    public static final String MQTT_BROADCAST = "MQTT_BROADCAST";
    public static final String MQTT_CONNECTION = "MQTT_CONNECTION";
    public static final String MQTT_RECEIVED = "MQTT_RECEIVED";





}
