/*
 * Resets static state, posts a battery level of 57 and launches the main screen before each test.
 * Each test then drives the screen as a user would: reading the battery display, tapping to switch
 * the torch, choosing menu items and opening About. Assertions read the app's static fields,
 * Robolectric shadows of system services, and the ad classes' counters.
 */
package app.zenrilin.mtorch;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void launch() {
        // Reset must come before the broadcast and the launch, since the torch flag and the
        // services from a previous test would otherwise carry over.
        Host.reset();
        Host.battery(57);
        screen = Host.launch();
        main = screen.get();
    }

    private int background() {
        return ((ColorDrawable) main.findViewById(R.id.layout).getBackground()).getColor();
    }

    @Test
    public void startShowsBatteryAndTorchOffAndLoadsAds() {
        assertEquals("Battery: 57 %", ((TextView) main.findViewById(R.id.tv)).getText().toString());
        assertEquals(57, ((ProgressBar) main.findViewById(R.id.bar)).getProgress());
        assertEquals(R.drawable.torchoff, Host.image((ImageView) main.findViewById(R.id.redBall)));
        assertEquals(Color.WHITE, background());
        assertEquals(1, ((AdView) main.findViewById(R.id.ad1)).loads);
        assertNotNull(MainService.notifmngr);
        assertNotNull(TorchService.cx);

        screen.pause().stop();
        Host.battery(80);
        // The same activity object is restarted, not recreated, so the new level can only come
        // from a refresh on restart or resume.
        screen.restart().resume();
        // Idling the main looper runs the work posted during restart and resume before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("after a return to the screen", "Battery: 80 %", ((TextView) main.findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void tapTogglesTorchAndShowsInterstitialOnlyWhenSwitchingOn() {
        View screen = main.findViewById(R.id.main);
        screen.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.param.getFlashMode());
        // 200 ms is the length of the vibration the tap started, as recorded by the vibrator's
        // shadow.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Notification id 0 is the one posted while the torch is on.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        assertEquals(R.drawable.torchon, Host.image((ImageView) main.findViewById(R.id.redBall)));
        assertEquals(Color.DKGRAY, background());
        assertEquals(R.mipmap.torch_on, Host.overlayImage());
        // Shows is 0 after Host.reset, so 1 means switching on showed exactly one interstitial.
        assertEquals(1, InterstitialAd.shows);
        assertEquals("banner reloaded after the interstitial closed", 2, ((AdView) main.findViewById(R.id.ad1)).loads);

        screen.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, MainService.param.getFlashMode());
        assertEquals(R.drawable.torchoff, Host.image((ImageView) main.findViewById(R.id.redBall)));
        assertEquals(Color.WHITE, background());
        assertEquals(R.mipmap.torch_off, Host.overlayImage());
        // Still 1: switching the torch off shows no interstitial.
        assertEquals(1, InterstitialAd.shows);
    }

    @Test
    public void menuOpensSettingsAboutAndStore() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With activity checking on, startActivity throws when no activity resolves the intent,
        // which is what lets the rate item fall back from one link to the other.
        shadowOf(app).checkActivities(true);
        Uri market = Uri.parse("market://details?id=app.zenrilin.mtorch");
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=app.zenrilin.mtorch");
        // At first only the web link resolves, so the store link fails and the web page opens.
        // Once the store link also resolves it is opened instead, which shows the store link is
        // tried first.
        handle(web);
        shadowOf(main).clickMenuItem(R.id.action_rate);
        assertEquals("no store app: the web page", web, shadowOf(app).getNextStartedActivity().getData());
        handle(market);
        shadowOf(main).clickMenuItem(R.id.action_rate);
        assertEquals(market, shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Registers a made-up activity for ACTION_VIEW on exactly this uri, so only that link
     * resolves.
     */
    private void handle(Uri uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }

    @Test
    public void aboutShowsItsText() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case. If none
        // matches, get(0) throws and the test fails there.
        about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }
}
