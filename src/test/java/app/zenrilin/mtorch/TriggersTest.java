/*
 * Checks the gesture triggers: shaking the device, and a quick double press of the power button.
 * The shake option is ticked on a launched settings screen, and accelerometer events are fed
 * through Robolectric's sensor manager. The power button option is turned on by writing
 * settings.txt before anything starts. Presses arrive as screen broadcasts that start services, so
 * each press idles the main looper and then runs Host.runStartedServices.
 */
package app.zenrilin.mtorch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Host.reset();
    }

    /** Opens Settings on the launched app and ticks the shake option. */
    private ActivityController<Settings> tickShake() {
        Host.launch();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        settings.get().findViewById(R.id.shake).performClick();
        // Settings' 50 ms wait ends before the service is created, as on a slow start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.runStartedServices();
        return settings;
    }

    @Test
    public void secondShakeTogglesTorch() {
        // The feature and the sensor are both set up before the option is ticked, because the
        // accelerometer check happens when the option takes effect.
        // withoutAccelerometerShakeIsForcedOff shows what happens without them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        tickShake();

        float[] still = {0, 0, SensorManager.GRAVITY_EARTH};
        // 30 m/s² on x, with gravity on z, makes a force near 3.2 g, above the 2.7 g threshold;
        // the still reading gives 1 g.
        float[] shake = {30, 0, SensorManager.GRAVITY_EARTH};
        // A first shake; a reading below the threshold; the second shake; one too close after it;
        // one after a pause, which starts a new count; the second of that count.
        long[] times = {1000, 1600, 1800, 2000, 6000, 6600};
        float[][] readings = {shake, still, shake, shake, shake, shake};
        // The torch flips whenever a count reaches 2, at 1800 and 6600 ms.
        boolean[] torch = {false, false, true, true, true, false};
        for (int i = 0; i < times.length; i++) {
            // Timestamps go in as nanoseconds, as from a real sensor, and the detector divides
            // them back to milliseconds.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[i]).setTimestamp(times[i] * 1000000).build());
            assertEquals("reading " + i, torch[i], MainService.torch);
        }
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, MainService.param.getFlashMode());
    }

    @Test
    public void withoutAccelerometerShakeIsForcedOff() {
        // The ticked option is refused with a toast. After the screen stops and the queued
        // services run, TorchService.shake is false.
        ActivityController<Settings> settings = tickShake();
        assertEquals("M Torch PRO: Your device has no accelerometer ", ShadowToast.getTextOfLatestToast());
        settings.pause().stop();
        Host.runStartedServices();
        assertFalse(TorchService.shake);
    }

    @Test
    public void powerButtonDoublePressTogglesOnce() throws IOException, InterruptedException {
        powerButtonOn();
        Host.launch();
        press();
        press();
        assertTrue(MainService.torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.param.getFlashMode());
        // touches is 0 after the pair, so counting presses starts over once a double press has
        // toggled.
        assertEquals(0, PowerHookReceiver.touches);
        // Real sleeps, because the result depends on clock time between presses: presses 200 ms
        // apart are not a double press, so the torch stays on.
        Thread.sleep(200);
        press();
        Thread.sleep(200);
        press();
        assertTrue("presses 200 ms apart", MainService.torch);
    }

    @Test
    public void powerButtonDoublePressBeforeMainServiceIsCreated() throws IOException {
        powerButtonOn();
        // Only TorchService is started and the main screen never runs, so MainService does not
        // exist yet when the presses arrive.
        app.startService(new Intent(app, TorchService.class));
        Host.runStartedServices();
        // Here a screen-off followed by a screen-on counts as the two presses. Idling delivers
        // them, and the next runStartedServices runs what they started.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
        assertTrue(MainService.torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.param.getFlashMode());
    }

    private void powerButtonOn() throws IOException {
        // The defaults with the last flag set to true, which turns the power button option on.
        Files.write(new File(app.getFilesDir(), "settings.txt").toPath(),
                ("top right+true++true+++true-false--true---" + R.mipmap.torch_on + "*").getBytes());
    }

    private void press() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
    }
}
