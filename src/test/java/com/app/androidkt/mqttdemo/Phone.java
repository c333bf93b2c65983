package com.app.androidkt.mqttdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the phone's part, which Robolectric leaves undone, and no more. It binds Paho's
 * MqttService, creates MainActivity, then the service that the activity started, and runs the main
 * looper. As the user it types -Dserial into the ID field and taps Update once connected; it prints
 * each new state of the screen and each toast for -Dseconds (60 by default). Its name keeps it out
 * of a plain `mvn test`: run it with `mvn -q test -Dtest=Phone`. Tests use its launch and looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    ActivityController<MainActivity> activity;
    private ServiceController<MqttMessageService> messages;
    private ServiceController<MqttService> mqtt;

    void launch() {
        Application app = RuntimeEnvironment.getApplication();
        mqtt = Robolectric.buildService(MqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.get().onBind(new Intent()));
        shadowOf(app).clearStartedServices();
        activity = Robolectric.buildActivity(MainActivity.class).create();
        messages = Robolectric.buildService(MqttMessageService.class, shadowOf(app).getNextStartedService()).create();
        activity.start().resume().visible();
    }

    void destroy() {
        activity.pause().stop().destroy();
        messages.destroy();
        mqtt.destroy();
    }

    // Runs the main looper until the condition holds or the milliseconds pass.
    boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    String text(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    void update(String serial) {
        ((EditText) activity.get().findViewById(R.id.enterid)).setText(serial);
        activity.get().findViewById(R.id.updatebut).performClick();
    }

    @Test
    public void run() throws InterruptedException {
        launch();
        String serial = System.getProperty("serial");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        String shown = "";
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            until(() -> false, 200);
            String screen = text(R.id.idtxt) + " | " + text(R.id.temptxt) + " | " + text(R.id.humitxt) + " | " + text(R.id.updatetxt);
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (serial != null && text(R.id.updatetxt).startsWith("Connected")) {
                update(serial);
                serial = null;
            }
        }
        destroy();
    }
}
