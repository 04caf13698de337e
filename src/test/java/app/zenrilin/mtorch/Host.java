/*
 * Provides the device and launcher behaviour the tests need, and reaches into the app's static
 * state for them. A test calls reset first, may post a battery level, then launches the main
 * activity. Service starts are only queued, so runStartedServices must follow any action that
 * starts a service. It keeps the services it creates in a shared map, so later starts reach the
 * same instance, as on a device.
 */
package app.zenrilin.mtorch;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: the sticky battery broadcast that a device
 * has, the launcher's start of MainActivity, and the creation of each service that was started.
 */
public class Host {

    /** The services that run, by class name, as Android keeps them between starts. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Clears the app's static state that one test leaves behind for the next. */
    public static void reset() {
        // The map is static and outlives a test, so without clearing it the next test would send
        // its starts to service instances left from the previous one.
        running.clear();
        MainService.torch = false;
        PowerHookReceiver.reset();
        PowerHookReceiver.past = 0;
        InterstitialAd.shows = 0;
        // As in a new process: what MainService and BroadcastsReceiverService set when created.
        MainService.vb = null;
        ReflectionHelpers.setStaticField(BroadcastsReceiverService.class, "mSensorManager", null);
    }

    /** The floating overlay's view. */
    public static View overlay() {
        // Read by reflection from TorchService's static field, so it returns whichever overlay
        // view was stored there last.
        return ReflectionHelpers.getStaticField(TorchService.class, "touchLayout");
    }

    /** The resource that an image view shows. */
    public static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The resource that the floating overlay shows. */
    public static int overlayImage() {
        return shadowOf(overlay().getBackground()).getCreatedFromResId();
    }

    public static void battery(int level) {
        // Only the level extra is set, and the main screen shows it as it is, so 57 becomes
        // "Battery: 57 %".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level);
        // Sticky, like the platform's battery broadcast, so a receiver registered after this call
        // still gets the last level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        return main;
    }

    /**
     * Starts each service that was started since the last call, as Android would: it is created
     * unless it runs already and has not stopped itself. Returns them.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent intent;
        // The queue is read again on every pass, so services started by a service during this loop
        // run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            try {
                // A service that stopped itself is rebuilt and created again. Otherwise the same
                // instance gets another onStartCommand without a second onCreate.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, service);
                }
                // Every start uses flags 0 and start id 1, so code that compares start ids sees 1
                // each time.
                started.add(service.withIntent(intent).startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }
}
