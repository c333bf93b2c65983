/*
 * Wraps Paho's Android client. getMqttClient builds a client with automatic reconnect on and
 * starts an asynchronous connect. It returns the client before that connect ends, and the outcome
 * reaches only the log. subscribe and unSubscribe pass straight through to the client and leave
 * any MqttException to the caller. The client they are given may therefore still be unconnected.
 */
package com.app.androidkt.mqttdemo;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Makes the MQTT client and subscribes or unsubscribes its topics.
 */
public class PahoMqttClient {

    /**
     * Log tag shared by both connect outcomes.
     */
    private String TAG = "PahoMqttClient";

    // Starts connecting and returns at once; a lost connection comes back by itself.
    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId)
    {
        MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId);
        MqttConnectOptions options = new MqttConnectOptions();
        // With this on, a dropped connection is retried, and each success again reaches
        // connectComplete on any MqttCallbackExtended set on the client.
        options.setAutomaticReconnect(true);
        try {
            // The user context is null because the listener needs none; it only logs success or
            // failure.
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "Connected to " + brokerUrl);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "Connect failed: " + exception);
                }
            });
        } catch (MqttException e) {
            // If the connect cannot even be started, the trace is printed and the client is still
            // returned, unconnected.
            e.printStackTrace();
        }
        return mqttAndroidClient;
    }

    /**
     * qos is the MQTT delivery level, 0, 1 or 2.
     */
    public void subscribe(MqttAndroidClient client, String topic, int qos) throws MqttException
    {
        client.subscribe(topic, qos);
    }

    public void unSubscribe(MqttAndroidClient client, String topic) throws MqttException
    {
        client.unsubscribe(topic);
    }
}
