package app.zenrilin.mtorch;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: the sticky battery broadcast that a device
 * has, the launcher's start of MainActivity, and the creation of each service that was started.
 */
public class Host {

    /** Clears the app's static state that one test leaves behind for the next. */
    public static void reset() {
        MainService.torch = false;
        PowerHookReceiver.reset();
        PowerHookReceiver.past = 0;
        InterstitialAd.shows = 0;
    }

    /** The floating overlay's view. */
    public static View overlay() {
        return ReflectionHelpers.getStaticField(TorchService.class, "touchLayout");
    }

    public static void battery(int level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        return main;
    }

    /**
     * Creates and starts each service that was started since the last call, as Android would, and
     * returns them.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }
}
