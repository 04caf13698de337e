/*
 * Runs the whole startup path once and prints what the main screen shows. The battery level comes
 * from the battery system property, or 57 if it is unset. The output covers the battery text and
 * bar, the torch state with its image and background colour, the loaded settings and the latest
 * toast.
 */
package app.zenrilin.mtorch;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with Robolectric as the host, and prints what the main screen
 * shows: mvn test -Dtest=Launch [-Dbattery=57]. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Integer.getInteger reads a JVM system property, so -Dbattery sets the level that is
        // posted before launch.
        Host.battery(Integer.getInteger("battery", 57));
        MainActivity main = Host.launch().get();
        System.out.println("M Torch started");
        System.out.println(((TextView) main.findViewById(R.id.tv)).getText()
                + ", bar at " + ((ProgressBar) main.findViewById(R.id.bar)).getProgress());
        int image = Host.image((ImageView) main.findViewById(R.id.redBall));
        // The cast expects the layout's background to be a plain colour, as MainScreenTest also
        // does; any other drawable fails here.
        int background = ((ColorDrawable) main.findViewById(R.id.layout).getBackground()).getColor();
        System.out.println("Torch " + (MainService.torch ? "on" : "off") + ": image "
                + main.getResources().getResourceEntryName(image) + ", background #" + Integer.toHexString(background));
        System.out.println("Settings: " + TorchService.place + ", floating widget " + TorchService.widget
                + ", notification " + MainService.notification + ", vibration " + MainService.vibrate);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
