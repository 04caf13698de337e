/*
 * Counts screen on and off broadcasts to detect a quick double press, and starts the services that
 * act on the count.
 */
package app.zenrilin.mtorch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerHookReceiver extends BroadcastReceiver {

    public static int touches = 0;
    public static long past ;

    @Override
    public void onReceive(Context context, Intent intent) {


            context.startService(new Intent(context, BroadcastsReceiverService.class));
            context.startService(new Intent(context, MainService.class));


         // Example: events at 1000 ms and 1100 ms give touches 1 and then 2; a gap of more than
         // 180 ms starts the count again from 0.
         if (nanosToMills(System.nanoTime()) -  past > 180)
            touches = 0 ;
         past = nanosToMills(System.nanoTime()) ;
        if (touches < 2)
            touches++;
    }

    private static long nanosToMills(long nanos) {
        return nanos / 1000000;
    }

    public static void reset(){
     touches = 0 ;
    }
}
