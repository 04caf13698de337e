package app.zenrilin.mtorch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * Started by the notification's PendingIntent. It toggles the torch once, then stops itself.
 */
public class ToggleFlash extends Service {


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            MainService.toggleTorch() ;
            MainService.toggle() ;
        } catch (Exception e) {
            // If MainService is not ready, it is started to apply the flipped flag once created.
            startService(new Intent(this, MainService.class).setAction("toggle"));
        }
        stopSelf();
        // Not recreated after being killed, so a toggle is never replayed.
        return START_NOT_STICKY;
    }
}
