/*
 * Runs in the background to turn the torch on or off from two triggers: a double screen on/off
 * event counted by PowerHookReceiver, and a shake reported by ShakeDetector. Its sensor objects
 * and receiver are static, so Settings can register, remove or stop them without binding to the
 * service. onCreate sets up the sensor manager and the detector. Each start command then checks
 * the power-button count and attaches the shake callback. toggle hands the flip to MainService and
 * starts it with a "toggle" action when MainService's static state is not ready.
 */
package app.zenrilin.mtorch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class BroadcastsReceiverService extends Service {

    /**
     * Static so that Settings.stopPro can unregister the same instance that onCreate registered.
     */
    public static BroadcastReceiver receiver = new PowerHookReceiver();
    static PackageManager manager ;

    private static Sensor mAccelerometer;
    private static SensorManager mSensorManager;
    private static ShakeDetector mShakeDetector;
    @Override
    public void onCreate() {

        manager = getPackageManager() ;
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);


        // The receiver is registered only while the power-button option is on; onDestroy
        // unregisters it and ignores the failure when it was never registered.
        if (TorchService.powerButton)
            this.registerReceiver(receiver, filter);

        // Without an accelerometer the shared shake flag is forced off, so the registration below
        // is skipped and Settings shows the option unchecked.
        if(!manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
            TorchService.shake = false;

        // initShake needs mSensorManager, which is set just above; it runs even with shake off, so
        // sensorChange later has a detector to register.
        initShake();

        if(TorchService.shake)
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        super.onCreate();
    }

    public static void initShake(){
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        manager = getPackageManager() ;
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        try {
            // The callback is attached again on every start command; a count of 1 does nothing,
            // and a count of 2 or more toggles the torch.
            if(TorchService.shake) {
                mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {
                        if (count >= 2)
                            toggle();
                    }
                });
            }
        } catch (Exception e){
        }

        // PowerHookReceiver starts this service on each screen event and caps its count at 2. Two
        // events within 180 ms give touches 2, the torch toggles, and the count returns to 0 so
        // that another pair is needed.
        if (TorchService.powerButton) {
            if (PowerHookReceiver.touches == 2) {
                toggle();
                PowerHookReceiver.reset();
            }
        }
        return START_STICKY;
    }

    /**
     * If MainService's static state is not ready, the first attempt throws after flipping the flag.
     * MainService is then started to apply it once created. The view refresh fails silently when
     * the activity was never created.
     */
    public void toggle(){
        try {
            MainService.toggleTorch();
            MainService.toggle();
        } catch (Exception e){
            startService(new Intent(this, MainService.class).setAction("toggle"));
        }
        try {
            MainActivity.switchView();
        } catch (Exception ex) {
        }
    }

    /**
     * Called from Settings after the shake option changes. It registers the listener when shake is
     * on and removes it otherwise. Before the service's first onCreate there is no sensor manager;
     * onCreate then registers the listener itself.
     */
    public static  void sensorChange() {
           if (mSensorManager == null)
               return;
           if (TorchService.shake) {
                try {
                    mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                } catch (Exception e) {
                    final Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            initShake();
                        }
                    };
                    handler.postDelayed(r, 0);
                    mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                }
            } else
               mSensorManager.unregisterListener(mShakeDetector);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stop();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e){
        }
        super.onDestroy();
    }

    /**
     * Called from Settings.stopPro and from onDestroy; the catch covers a sensor manager that is
     * still null because onCreate has not run yet.
     */
    public static  void stop(){
        try{
            mSensorManager.unregisterListener(mShakeDetector);
        } catch (Exception e){
        }
    }}
