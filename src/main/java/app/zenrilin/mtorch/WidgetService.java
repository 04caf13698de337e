package app.zenrilin.mtorch;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class WidgetService extends Service {

    static Context cx;

    public WidgetService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                // Stops the other widget's service so that only one handles taps.
                stopService(new Intent(this, WidgetService2.class));
            } catch (Exception e) {/* Caught */}
            cx = this;
            // The ids come from the click intent. The system's restart of this sticky service
            // brings no intent, and then there is nothing to toggle or redraw.
            int[] ids = intent == null ? null : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids == null)
                return START_STICKY;
            toggleFlash();
            Intent in = new Intent(this, WidgetService.class);
            in.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // A fresh click intent pointing back at this service with the same ids, so the next
            // tap repeats this path.
            PendingIntent pi = PendingIntent.getService(this, (int) System.currentTimeMillis(), in, PendingIntent.FLAG_UPDATE_CURRENT);
            for (int id : ids) {
                Widget.update(this, id, pi);
            }
        return START_STICKY;
    }

    /**
     * If MainService calls throw, MainService is started to run widget() once created.
     */
    public void toggleFlash(){
        try {
            MainService.toggleTorch();
            MainService.widget();
        }catch(Exception e){
            startService(new Intent(this, MainService.class).setAction("widget"));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
