/*
 * Checks that the settings screen shows the options stored in settings.txt, applies each change at
 * once, and writes the options back. Changes reach the overlay, the notification, vibration and
 * the power button service. A missing or damaged file is replaced with defaults. The stored form
 * is one line: the corner name, five flags separated by runs of '+' and '-', the overlay's
 * switched-on image resource, and a closing '*'. TorchService reads the file when created, so
 * building it again shows what was saved.
 */
package app.zenrilin.mtorch;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file sits in the application's files directory; tests that do not write it find it
     * missing, as missingEmptyOrDamagedFileGetsDefaults expects.
     */
    private final File file = new File(app.getFilesDir(), "settings.txt");

    @Before
    public void reset() {
        Host.reset();
    }

    /**
     * Files.write truncates, so each call replaces the whole file with one line and no trailing
     * newline.
     */
    private void store(String line) throws IOException {
        Files.write(file.toPath(), line.getBytes());
    }

    private String stored() throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void idle() {
        // 100 ms covers the short delays the settings screen posts before applying a change, which
        // a plain idle would not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void settingsScreenShowsAndSavesEachOption() throws IOException {
        // Written before launch, since the stored options are read when the services and the
        // screen start.
        store("bottom left+false++true+++false-false--true---" + R.mipmap.lightbulb_on + "*");
        MainActivity main = Host.launch().get();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        Spinner corner = (Spinner) settings.findViewById(R.id.textBox);
        CheckBox widget = (CheckBox) settings.findViewById(R.id.widget);
        CheckBox notification = (CheckBox) settings.findViewById(R.id.notification);
        CheckBox vibration = (CheckBox) settings.findViewById(R.id.vibration);
        CheckBox powerButton = (CheckBox) settings.findViewById(R.id.powerButton);
        ImageView style = (ImageView) settings.findViewById(R.id.f);
        // Spinner position 3 stands for "bottom left". Position 1, used further down, is "top
        // left", as the saved line at the end shows.
        assertEquals(3, corner.getSelectedItemPosition());
        assertTrue(widget.isChecked());
        assertFalse(notification.isChecked());
        assertFalse(vibration.isChecked());
        assertTrue(powerButton.isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.shake)).isChecked());
        assertEquals(R.mipmap.lightbulb_on, Host.image(style));
        // Only the on image is stored. With the torch off, the overlay shows the matching off
        // image: lightbulb_off for lightbulb_on.
        assertEquals(R.mipmap.lightbulb_off, Host.overlayImage());

        // Switches the torch on, and it stays on until the next tap of the screen, so ticking the
        // notification option can post one at once.
        main.findViewById(R.id.main).performClick();
        assertEquals("vibration off", 0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(0));
        notification.performClick();
        assertNotNull(shadowOf(notifications).getNotification(0));
        notification.performClick();
        assertNull(shadowOf(notifications).getNotification(0));
        main.findViewById(R.id.main).performClick();

        // Unticking the floating widget removes the overlay window and hides or dims the controls
        // that apply only to it.
        widget.performClick();
        idle();
        assertFalse(Host.overlay().isAttachedToWindow());
        assertEquals(View.INVISIBLE, corner.getVisibility());
        assertEquals(View.INVISIBLE, style.getVisibility());
        assertEquals(0.5f, settings.findViewById(R.id.textView).getAlpha(), 0);
        assertEquals(0.5f, settings.findViewById(R.id.textView8).getAlpha(), 0);
        widget.performClick();
        idle();
        assertTrue(Host.overlay().isAttachedToWindow());
        assertEquals(View.VISIBLE, style.getVisibility());
        assertEquals(1f, settings.findViewById(R.id.textView).getAlpha(), 0);

        corner.setSelection(1);
        idle();
        assertEquals(Gravity.START | Gravity.TOP, ((WindowManager.LayoutParams) Host.overlay().getLayoutParams()).gravity);

        // The style chooser is a dialog; cancel closes it and keeps the stored on image,
        // lightbulb_on.
        style.performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.cancel).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(R.mipmap.lightbulb_on, TorchService.touchLayoutRscOn);
        style.performClick();
        // Choosing circle_on changes both the preview and the live overlay, which shows circle_off
        // while the torch is off.
        ShadowDialog.getLatestDialog().findViewById(R.id.circle_on).performClick();
        assertEquals(R.mipmap.circle_on, Host.image(style));
        assertEquals(R.mipmap.circle_off, Host.overlayImage());

        // Runs the services queued so far, so the next started service read below comes from
        // ticking the option again.
        Host.runStartedServices();
        powerButton.performClick();
        assertEquals(BroadcastsReceiverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        powerButton.performClick();
        // The start is read only after pause and stop, so it may come from the tick or from
        // leaving the screen.
        controller.pause().stop();
        assertEquals(BroadcastsReceiverService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The corner is now top left and the image circle_on. Every flag is back at its starting
        // value, because each option was ticked twice.
        String saved = "top left+false++true+++false-false--true---" + R.mipmap.circle_on + "*";
        assertEquals(saved, stored());
        // The statics are set to other values first, so the asserts below pass only if
        // TorchService's creation read them from the file, and reading leaves the file unchanged.
        TorchService.place = null;
        TorchService.touchLayoutRscOn = 0;
        MainService.vibrate = true;
        Robolectric.buildService(TorchService.class).create();
        assertEquals("top left", TorchService.place);
        assertEquals(R.mipmap.circle_on, TorchService.touchLayoutRscOn);
        assertFalse(MainService.vibrate);
        assertEquals(saved, stored());
    }

    @Test
    public void missingEmptyOrDamagedFileGetsDefaults() throws IOException {
        String defaults = "top right+true++true+++true-false--false---" + R.mipmap.torch_on + "*";
        Host.launch();
        // Launching with no file writes the defaults and shows one toast saying so.
        assertEquals("missing", defaults, stored());
        assertEquals("M Torch: settings set to default ", ShadowToast.getTextOfLatestToast());

        // A line that does not parse is replaced by the defaults and reported with a second toast.
        // place is first set to another corner so that its return to top right is visible.
        store("garbage");
        TorchService.place = "bottom left";
        Robolectric.buildService(TorchService.class).create();
        assertEquals("damaged", defaults, stored());
        assertEquals("top right", TorchService.place);
        assertEquals(2, ShadowToast.shownToastCount());

        // A blank first line is rejected even though the line after it is valid: the defaults are
        // written, but the toast count stays at 2.
        store("\nbottom left+false++true+++false-false--true---1*");
        TorchService.place = "bottom left";
        Robolectric.buildService(TorchService.class).create();
        assertEquals("empty first line", defaults, stored());
        assertEquals("no toast", 2, ShadowToast.shownToastCount());
    }
}
