/*
 * Drives MainActivity end to end through Phone against a live local broker. A second MQTT client
 * plays the board and publishes readings to a topic built from Constants and a serial. Each test
 * begins with the board connected and the activity showing Connected, and tears both down
 * afterwards. Subscribing happens asynchronously, so readings are republished until the expected
 * text appears. publishOtherLength acts as a barrier proving earlier messages were handled.
 */
package com.app.androidkt.mqttdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity launched as Phone launches it, against mosquitto on 127.0.0.1, with this test as the board.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Phone phone = new Phone();
    /**
     * Uses a generated client id, so it does not take over the app's session under
     * Constants.CLIENT_ID.
     */
    private MqttClient board;

    @Before
    public void launch() throws Exception {
        board = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        board.connect();
        launchConnected();
    }

    @After
    public void destroy() throws Exception {
        phone.destroy();
        board.disconnect();
    }

    private void launchConnected() throws Exception {
        phone.launch();
        // Allows 20 s for the app's connect to complete and the update line to show it.
        assertTrue(phone.until(() -> phone.text(R.id.updatetxt).startsWith("Connected"), 20000));
    }

    private void publish(String serial, String message) throws Exception {
        // For serial FFFFFF the topic is SUBSCRIBE_TOPIC + "FFFFFF" + SUBSCRIBE_Sub_Inid; QoS 1
        // and not retained, so a relaunch sees no old reading.
        board.publish(Constants.SUBSCRIBE_TOPIC + serial + Constants.SUBSCRIBE_Sub_Inid, message.getBytes(), 1, false);
    }

    // Publishes once a second, as the subscription may still be on its way, until the screen shows it.
    private boolean publishUntil(String serial, String message, int id, String shown) throws Exception {
        // Up to 20 tries of about 1 s each, roughly 20 s in all.
        for (int i = 0; i < 20; i++) {
            publish(serial, message);
            if (phone.until(() -> phone.text(id).equals(shown), 1000)) {
                return true;
            }
        }
        return false;
    }

    // A message of another length, which only the update line shows; what was published before it has arrived.
    private boolean publishOtherLength(String serial) throws Exception {
        // Clearing first means the startsWith check below can pass only on a fresh update.
        phone.activity.get().<android.widget.TextView>findViewById(R.id.updatetxt).setText("");
        // QoS 1 messages from one client arrive in order. Seeing this 8-character message
        // therefore means every earlier publish was processed.
        publish(serial, "Temp=025");
        return phone.until(() -> phone.text(R.id.updatetxt).startsWith("Messages updated : "), 10000);
    }

    @Test
    public void readings() throws Exception {
        assertEquals("ID:FFFFFF", phone.text(R.id.idtxt));
        // Temp=025 is shown as 25, without the leading zero.
        assertTrue(publishUntil("FFFFFF", "Temp=025,Humi=060", R.id.temptxt, "Temperature: 25\u00B0C "));
        assertEquals("Humidity: 60%", phone.text(R.id.humitxt));
        assertTrue(publishUntil("FFFFFF", "Temp=105,Humi=100", R.id.humitxt, "Humidity: 100%"));
        assertEquals("Temperature: 105\u00B0C ", phone.text(R.id.temptxt));
        assertTrue(publishOtherLength("FFFFFF"));
        // The 8-character message leaves both readings as they were.
        assertEquals("Temperature: 105\u00B0C ", phone.text(R.id.temptxt));
        assertEquals("Humidity: 100%", phone.text(R.id.humitxt));
    }

    @Test
    public void changeOfSerial() throws Exception {
        assertTrue(publishUntil("FFFFFF", "Temp=025,Humi=060", R.id.temptxt, "Temperature: 25\u00B0C "));
        // Five characters are rejected and the ID is kept. Six are accepted, shown upper-cased,
        // and both readings reset to Waitting.
        phone.update("abc12");
        assertEquals("ID format incorret!", ShadowToast.getTextOfLatestToast());
        assertEquals("ID:FFFFFF", phone.text(R.id.idtxt));
        phone.update("abc123");
        assertEquals("Update sucessful!", ShadowToast.getTextOfLatestToast());
        assertEquals("ID:ABC123", phone.text(R.id.idtxt));
        assertEquals("Temperature: Waitting", phone.text(R.id.temptxt));
        assertEquals("Humidity: Waitting", phone.text(R.id.humitxt));
        assertTrue(publishUntil("ABC123", "Temp=022,Humi=022", R.id.temptxt, "Temperature: 22\u00B0C "));
        // Sent to the old serial; after the barrier the temperature is still 22, so the app no
        // longer listens there.
        publish("FFFFFF", "Temp=011,Humi=011");
        assertTrue(publishOtherLength("ABC123"));
        assertEquals("Temperature: 22\u00B0C ", phone.text(R.id.temptxt));
    }

    @Test
    public void reconnectsAndSubscribesAgain() throws Exception {
        phone.activity.get().<android.widget.TextView>findViewById(R.id.updatetxt).setText("");
        // Connecting under the app's own client id makes the broker drop the app's session. The
        // app must then reconnect and subscribe again before the reading below can show.
        MqttClient sameId = new MqttClient("tcp://127.0.0.1:1883", Constants.CLIENT_ID, new MemoryPersistence());
        sameId.connect();
        sameId.disconnect();
        assertTrue(phone.until(() -> phone.text(R.id.updatetxt).startsWith("Connected"), 20000));
        assertTrue(publishUntil("FFFFFF", "Temp=025,Humi=060", R.id.temptxt, "Temperature: 25\u00B0C "));
    }

    @Test
    public void rememberedSerial() throws Exception {
        phone.update("abc123");
        phone.destroy();
        // Destroying the activity must leave no service connection bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        launchConnected();
        assertEquals("ID:ABC123", phone.text(R.id.idtxt));
        assertTrue(publishUntil("ABC123", "Temp=033,Humi=044", R.id.humitxt, "Humidity: 44%"));
    }
}
