/*
 * Handles a tap on a Widget2 widget. It stops WidgetService and toggles the torch through
 * MainService. It then redraws every widget whose id came with the intent, attaching a new
 * PendingIntent that carries the same ids, and stops itself. Any failure in that path is shown as
 * a long toast.
 */
package app.zenrilin.mtorch;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

public class WidgetService2 extends Service {

    static Context cx;

    public WidgetService2() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            stopService(new Intent(this,WidgetService.class));
        }catch (Exception e){}
        try {
            cx = this;
            // A missing intent or missing extras throws here and ends in the toast below.
            int[] ids = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            toggleFlash();
            Intent in = new Intent(this, WidgetService2.class);
            in.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // The rebuilt intent carries the same ids, so the next tap redraws the same widgets.
            PendingIntent pi = PendingIntent.getService(this, (int) System.currentTimeMillis(), in, PendingIntent.FLAG_UPDATE_CURRENT);
            for (int id : ids) {
                Widget2.update(this, id, pi);
            }
        }catch (Exception e){
            Toast.makeText(this,"(WidgetService 2)Unable to toggle torch: "+e.getMessage(),Toast.LENGTH_LONG).show();
        }
        // The service stops after each tap even though it returns START_STICKY.
        stopSelf();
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
