/*
 * Runs the app's MQTT client inside a started service and turns its events into local broadcasts.
 * onCreate builds a client that begins connecting to the broker in Constants, then installs a
 * callback on it. Each completed connection, first or repeated, sends an MQTT_CONNECTION intent.
 * Each arrived message sends an MQTT_RECEIVED intent that carries the payload as text. Lost
 * connections and delivery receipts are ignored, and onDestroy releases the client.
 */
package com.app.androidkt.mqttdemo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Tells MainActivity, through LocalBroadcastManager, of each connection and each message.
 */
public class MqttMessageService extends Service {

    /**
     * Set in onCreate and used again in onDestroy.
     */
    private MqttAndroidClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new PahoMqttClient().getMqttClient(getApplicationContext(), Constants.MQTT_BROKER_URL, Constants.CLIENT_ID);
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Runs on the first connect and on each automatic reconnect; the reconnect flag is
                // not put in the intent, so receivers see both alike.
                LocalBroadcastManager.getInstance(MqttMessageService.this).sendBroadcast(new Intent(Constants.MQTT_CONNECTION));
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                Intent intent = new Intent(Constants.MQTT_RECEIVED);
                // The payload bytes are decoded with the platform default charset.
                intent.putExtra(Constants.MQTT_BROADCAST, new String(message.getPayload()));
                LocalBroadcastManager.getInstance(MqttMessageService.this).sendBroadcast(intent);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        client.unregisterResources();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }
}
