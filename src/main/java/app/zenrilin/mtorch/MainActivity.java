/*
 * Shows the torch screen: a tap on the main layout flips the shared torch flag in MainService and
 * applies it, an image and a background show whether the torch is on, and a bar shows the battery
 * level. The view fields are static so that services and the notification path can call
 * switchView; those callers catch the failure while the activity has not been created. onCreate
 * starts TorchService and MainService, loads a banner ad and an interstitial ad, and registers the
 * battery receiver, which onStop removes and onRestart adds back.
 */
package app.zenrilin.mtorch;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    private static View layout ;
    private static RelativeLayout main ;


    public void startServices(){
        startService(new Intent(this , TorchService.class));
        startService(new Intent(this , MainService.class));
    }


    //img
    private static ImageView redBall;
    /**
     * Drawable ids indexed by torch state, 0 for off and 1 for on; onCreate fills them before
     * switchView reads them.
     */
    public static final   int[] torch = new int[2];


    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this runs right after registration with the
     * current level. A level extra of 57 shows "Battery: 57 %" and sets the bar to 57, and a
     * missing extra shows 0.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            TextView tv = findViewById(R.id.tv);
            tv.setText("Battery: " + level + " %");
            ProgressBar bar = findViewById(R.id.bar);
            bar.setProgress(level);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main );

        final InterstitialAd ad2 = new InterstitialAd(this);
        main = findViewById(R.id.main ) ;
        layout = findViewById(R.id.layout);
        layout.setBackgroundColor(Color.DKGRAY);
        redBall = findViewById(R.id.redBall);
        // Send request for ads
        final AdView ad1 = findViewById(R.id.ad1);
        torch[0] = R.drawable.torchoff;
        torch[1] = R.drawable.torchon;
        ad1.loadAd(new AdRequest.Builder().build());

        ad2.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        ad2.loadAd(new AdRequest.Builder().build());
        // After the interstitial closes, both ads are requested again so that the next show has a
        // loaded ad.
        ad2.setAdListener(new AdListener() {
            public void onAdClosed() {
                ad2.loadAd(new AdRequest.Builder().build());
                ad1.loadAd(new AdRequest.Builder().build());
            }
        });
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startServices();
        switchView() ;


        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ad is shown only when the torch is off before the flip, that is, on the tap
                // that turns it on. toggleTorch must run before toggle, because toggle reads the
                // flipped flag.
                if(!MainService.torch)
                        ad2.show();
                MainService.toggleTorch();
                MainService.toggle();
            }
        });

        TorchService.setTouchLayoutRsc();
    }

    public static void switchView(){
        if(MainService.torch) {
            redBall.setImageResource(torch[1]);
            layout.setBackgroundColor(Color.DKGRAY) ;
        }  else {
            redBall.setImageResource(torch[0]);
            layout.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so the item still counts as handled if anything below throws. The three ids
        // are checked in turn, and when nothing throws, super runs last and decides the result.
        boolean handled = true ;
        try {
            int id = item.getItemId();

            if (id == R.id.action_settings) {
                start("settings");
            }
            if (id == R.id.action_about) {
                start("about");
            }

            if (id == R.id.action_rate) {
                start("rate");
            }

            handled = super.onOptionsItemSelected(item );
        } catch (Exception ex){
        }
        return handled ;
    }

    private void start(String screen){
        switch(screen){
            case "settings" :
                startActivity(new Intent(this, Settings.class));
                break;

            case "about" :
                startActivity(new Intent(this, About.class));
                break;

            case "rate" :
                goToMarket() ;
                break;

            default:
                break;
        }
    }


    protected void onStop() {
        try {
            // unregisterReceiver throws when the receiver is not registered, as happens when
            // onDestroy follows onStop; the exception is ignored.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e){
        }
        TorchService.writeSettings();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e){
        }
        TorchService.writeSettings();
        super.onDestroy();
    }

    public void goToMarket(){
        // The market: link opens the store app; when no activity can handle it, the catch falls
        // back to the web page for the same package.
        Uri uri = Uri.parse("market://details?id=" + super.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + super.getPackageName())));
        }
    }

    /**
     * onStop unregistered the battery receiver, so it is registered again on the way back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    protected void onPostResume() {
        super.onPostResume();
    }
}
