/*
 * Covers the ways to switch the torch without the main screen: the floating overlay, the
 * notification, and the two home screen widgets with their services. Each test starts from
 * Host.reset. Widget taps and notification sends only queue service starts, so
 * Host.runStartedServices runs them before the torch state is checked.
 */
package app.zenrilin.mtorch;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutsideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        Host.reset();
    }

    @Test
    public void fingerLiftedOnOverlayTogglesTorch() {
        Host.launch();
        View overlay = Host.overlay();
        assertTrue(overlay.isAttachedToWindow());
        // END | TOP is the corner used when no settings file exists, matching the default "top
        // right".
        assertEquals(Gravity.END | Gravity.TOP, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
        assertEquals(R.mipmap.torch_off, Host.overlayImage());
        // A press alone leaves the torch off; the toggle happens only when the finger lifts.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(MainService.torch);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(MainService.torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.param.getFlashMode());
        assertEquals(R.mipmap.torch_on, Host.overlayImage());
    }

    @Test
    public void notificationTapTogglesOnceAndStops() throws PendingIntent.CanceledException {
        Host.launch().get().findViewById(R.id.main).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent starts a service rather than opening the app, so the torch
        // changes only once runStartedServices has run it.
        shadowOf(notifications).getNotification(0).contentIntent.send();
        // The send queued a single start, because launch had already drained the main screen's
        // starts.
        Service toggle = Host.runStartedServices().get(0);
        assertTrue(toggle instanceof ToggleFlash);
        assertFalse(MainService.torch);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, MainService.param.getFlashMode());
        assertTrue(shadowOf(toggle).isStoppedBySelf());

        // Reset clears MainService's static state but keeps the posted notification. Sending the
        // same intent again makes the toggle start from nothing, and it switches the torch on.
        Host.reset();
        shadowOf(notifications).getNotification(0).contentIntent.send();
        Host.runStartedServices();
        assertTrue("tapped before MainService is created", MainService.torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.param.getFlashMode());
    }

    @Test
    public void bothWidgetsCanBeAddedByTheHost() {
        // Asks for every receiver in this package that takes the widget update action, as a
        // launcher does when listing widgets, and requires each to carry provider metadata.
        List<ResolveInfo> providers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(2, providers.size());
        for (ResolveInfo provider : providers)
            assertNotNull(provider.activityInfo.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    }

    /** Adds two widgets, taps the first, and checks that both show the torch on. */
    private Service tap(Class<? extends AppWidgetProvider> provider, int layout, int image, int off, int on) {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // Two instances of the same provider, so the redraw after a tap can be checked on one that
        // was not tapped.
        int[] ids = host.createWidgets(provider, layout, 2);
        ImageView first = (ImageView) host.getViewFor(ids[0]).findViewById(image);
        assertEquals(off, Host.image(first));
        first.performClick();
        List<Service> started = Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainService.torch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, MainService.param.getFlashMode());
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // No notification is posted when the torch is switched from a widget.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        for (int id : ids) {
            ImageView view = (ImageView) host.getViewFor(id).findViewById(image);
            assertEquals(on, Host.image(view));
        }
        host.getViewFor(ids[1]).findViewById(image).performClick();
        Host.runStartedServices();
        assertFalse("the redrawn widget's click intent toggles again", MainService.torch);
        // Returns the service started by the first tap, for the caller's own checks.
        return started.get(0);
    }

    @Test
    public void widgetTapTogglesAndRedrawsEveryWidget() {
        Service service = tap(Widget.class, R.layout.widget, R.id.img, R.drawable.widget_torch_off, R.drawable.widget_torch_on);
        assertTrue(service instanceof WidgetService);
        // The system restarts the sticky service with no intent.
        service.onStartCommand(null, 0, 2);
        assertFalse(MainService.torch);
    }

    @Test
    public void widget2TapTogglesRedrawsAndStops() {
        Service service = tap(Widget2.class, R.layout.widget2, R.id.img2, R.drawable.lighbulb_off, R.drawable.lighbulb_on);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A new WidgetService2 built with an empty intent, outside Host's map, fails to toggle and
        // reports it in a toast whose text begins with the service's name.
        Robolectric.buildService(WidgetService2.class, new Intent()).create().startCommand(0, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("(WidgetService 2)Unable to toggle torch: "));
    }
}
