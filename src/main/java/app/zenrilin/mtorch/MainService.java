/*
 * Holds the shared torch, vibration and notification flags and applies the torch flag to the
 * camera flash. Callers flip the flag with toggleTorch first, then call toggle or widget. Those
 * methods refresh the screen and the floating widget, give feedback, and open the camera to set
 * torch or off mode. The static vibrator, notification manager, notification and context are set
 * in onCreate, so these static calls need the service to have been created; callers that cannot
 * rely on that start it with an action instead.
 */
package app.zenrilin.mtorch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;

public class MainService extends Service {


    public static boolean torch = false ;
    public static boolean vibrate = true ;
    public static boolean notification = true ;
    public static Vibrator vb ;
    public static Camera cam  ;
    public static Camera.Parameters param  ;
    public static Notification n ;
    public static NotificationManager notifmngr ;
    static Context cx ;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        cx =this ;
        n = notification() ;
        notifmngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callers that found this service not created yet start it with the call they need, which
        // can run only after onCreate.
        if (intent != null && "toggle".equals(intent.getAction()))
            toggle();
        else if (intent != null && "widget".equals(intent.getAction()))
            widget();
        return START_STICKY;
    }

    public static void toggle() {

        try {
            MainActivity.switchView();
        } catch (Exception ex) {
        }

        try {
            TorchService.setTouchLayoutRsc();
        } catch (Exception ex) {
        }
        if (vibrate)
            vb.vibrate(200);
        if (notification)
            notifmngr.notify(0, n);

        // The camera is opened on every call. Turning on keeps it open with the preview running;
        // turning off stops the preview and releases it.
        try {
            cam = Camera.open();
            param = cam.getParameters();
        } catch (Exception e) {
        }


        if (torch) {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(param);
            cam.startPreview() ;
        } else {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(param);
            cam.stopPreview();
            cam.release();
        }

    }

    public static void widget() {

        try {
            MainActivity.switchView();
        } catch (Exception ex) {
        }

        try {
            TorchService.setTouchLayoutRsc();
        } catch (Exception ex) {
        }
            // Unlike toggle, the widget path always vibrates and posts no notification.
            vb.vibrate(200);
        try {
            cam = Camera.open();
            param = cam.getParameters();
        } catch (Exception e) {
        }


        if (torch) {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(param);
            cam.startPreview() ;
        } else {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(param);
            cam.stopPreview();
            cam.release();
        }

    }

    public static void toggleTorch()
    {
        torch = !torch ;
    }
    public static void toggleNotification(){
        // Reads the flag that Settings sets just before this call. When the flag is on, the
        // notification is posted with id 0; when it is off, every notification of the app is
        // cancelled.
        if(notification)
            notifmngr.notify(0, n);
        else
            notifmngr.cancelAll() ;
    }

    public static Notification notification(){
        // Needs cx, so onCreate assigns it before building the notification; tapping the
        // notification starts ToggleFlash, which flips and applies the torch.
        Intent tOff = new Intent(cx, ToggleFlash.class);
        // The request code is the current time in milliseconds cast to int, which keeps only the
        // low 32 bits.
        PendingIntent pendingIntent = PendingIntent.getService(cx, (int) System.currentTimeMillis(), tOff, 0);
        return new Notification.Builder(cx)
                .setAutoCancel(false)
                .setContentTitle("M Torch")
                .setContentText("Click to toggle flash")
                .setSmallIcon(R.mipmap.torch_on)
                .setContentIntent(pendingIntent).build();
    }

}
