/*
 * Receives accelerometer events and reduces each one to a single force in g. Weak readings stop
 * there, a shake inside the slop window is dropped, and a long gap clears the count before the new
 * total goes to the listener. The time of the last shake and the running count are the only state,
 * carried from one event to the next.
 */
package app.zenrilin.mtorch;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer readings into shakes. A reading whose force passes the threshold is a shake,
 * unless it comes too close after the last one. Shakes that follow each other within the reset time
 * are counted, and the running count is reported to the listener on each shake.
 */
public class ShakeDetector implements SensorEventListener {

    /** Force, in g with gravity included, that a reading must pass to count as a shake. */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    /** A shake this soon after the last one belongs to it and is ignored. */
    private static final long SHAKE_SLOP_TIME_MS = 500;
    /** A pause this long before a shake starts a new count. */
    private static final long SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mListener;
    /**
     * Event time, in milliseconds, of the last shake that was counted. It starts at 0, so readings
     * before 500 ms of event time are dropped as if they followed a shake.
     */
    private long mShakeTimestamp;
    private int mShakeCount;

    public interface OnShakeListener {
        void onShake(int count);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Without a listener nothing is counted, so shakes before setOnShakeListener leave no
        // trace in the count.
        if (mListener == null)
            return;
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: the reading {30, 0, 9.81} gives about 3.06 g and 1 g on two axes, a force near
        // 3.22 g that passes 2.7. A device lying still gives 1 g.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce <= SHAKE_THRESHOLD_GRAVITY)
            return;
        // Event timestamps are in nanoseconds.
        long now = event.timestamp / 1000000;
        // Example with shakes at 1000, 1800, 2000 and 6000 ms: 2000 is within 500 ms of 1800 and
        // is dropped without moving the timestamp. 6000 is more than 3000 ms after 1800, so the
        // count restarts and reports 1.
        if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now)
            return;
        if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now)
            mShakeCount = 0;
        mShakeTimestamp = now;
        mShakeCount++;
        mListener.onShake(mShakeCount);
    }
}
