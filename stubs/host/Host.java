/*
 * Host and device stand-in, not part of the app: it does for the app what Android and the phone
 * would. It starts the app from its launcher intent, carries out what Android does between
 * activities (an activity that the app starts for a result is built on top; one that finishes is
 * taken down and its result handed back to the one below), and stands in for the four sensors
 * that the app asks for. Robolectric runs the app; the launcher and the tests drive it from here.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();

    /** Screen frames come as the clock passes, as on a device, and drawing does not move the clock. */
    public Host() {
        ShadowChoreographer.setPaused(true);
    }

    /** The intent that the home screen starts the app with: MAIN/LAUNCHER from the manifest. */
    public static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Gives the device the accelerometer, proximity, magnetic field and light sensors. */
    public static void addSensors() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT})
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
    }

    /** Sends one reading of a sensor to the listeners that the app registered for it. */
    public static void sense(int type, float... values) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(type);
        if (sensor == null) return;
        shadowOf(sm).sendSensorEventToListeners(
                new SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, SystemClock.elapsedRealtimeNanos(), values), sensor);
    }

    /** Starts an activity from an intent, as Android would, on top of those already there. */
    @SuppressWarnings("unchecked")
    public Host start(Intent intent) {
        try {
            // Only the intent's explicit component is used. An intent without one throws
            // NullPointerException here, and launch flags are ignored, whereas Android resolves
            // implicit intents and honours those flags.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(cls, intent));
            requests.add(intent);
            stack.get(stack.size() - 1).setup();
            if (stack.size() > 1) stack.get(stack.size() - 2).stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        run(16); // its first frame: the window is laid out and attached
        return this;
    }

    /** The activity the user sees, or null once the app has finished its last one. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets time pass on the device, then starts and finishes activities as the app asked. */
    public void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = top();
        if (top == null) return;
        IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next != null) {
            start(next.intent);
        } else if (top.isFinishing()) {
            // Only the top activity is checked for finishing; one below that finishes stays on the
            // stack, where Android would take it down.
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Intent request = requests.remove(requests.size() - 1);
            done.pause();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart();
                shadowOf(top()).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                stack.get(stack.size() - 1).resume().topActivityResumed(true);
            }
            done.stop().destroy();
            settle();
        }
    }
}
