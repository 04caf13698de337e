/*
 * Lets the user change options shared through static fields of MainService and TorchService:
 * vibration, the notification, the power-button and shake triggers, and a floating widget with a
 * corner and an icon style. Each control writes its flag at once and calls the matching service
 * method, so changes apply without a restart. The background triggers depend on
 * BroadcastsReceiverService. stopPro stops it as soon as both triggers are off, and checkServices,
 * called on stop and destroy, starts or stops it to match the two checkboxes.
 */
package app.zenrilin.mtorch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Settings extends AppCompatActivity {

    private Spinner textBox  ;
    private  CheckBox widget;
    private CheckBox vibrate;
    private CheckBox powerButton ;
    private CheckBox shake ;
    private CheckBox notification;
    private Dialog chooser;
    private ImageView f ;

    /**
     * Kept so that the anonymous listeners and the chooser dialog can use the activity as a
     * context.
     */
    private final Context cx = this ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        textBox = findViewById(R.id.textBox);
        widget = findViewById(R.id.widget) ;
        notification = findViewById(R.id.notification) ;
        vibrate = findViewById(R.id.vibration);
        powerButton = findViewById(R.id.powerButton);
        shake = findViewById(R.id.shake);
        // The order of the corners must match the indices used by setTextBoxSelection, from 0 for
        // top right to 3 for bottom left.
        final String[] corners = {"top right", "top left", "bottom right", "bottom left"};
        final ArrayAdapter<String> items = new ArrayAdapter<String>(this,
                R.layout.spinner_item,  corners);
        textBox.setAdapter(items);

        try {
            // The checkboxes are filled before their listeners are attached below, so loading
            // values does not trigger their side effects. If loading throws, the shared settings
            // are reset to defaults and loaded again, and the first corner is selected.
            initSettings();
            setTextBoxSelection();
        } catch (Exception e){
            Toast.makeText(this , "M Torch: settings set to default" , Toast.LENGTH_SHORT).show();
            TorchService.setSettingsToDefault();
            initSettings();
            textBox.setSelection(0);
        }
        if (!widget.isChecked())
            textBox.setVisibility(View.INVISIBLE);
        f = findViewById(R.id.f);

        f.setImageResource(TorchService.touchLayoutRscOn);
        f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose();
            }
        });
        widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               updateFloatingWidgetSettings(isChecked);
            }
        });


        // A Spinner also reports its initial selection after layout, so this can run without a
        // user choice. Corner changes take effect only while the widget is enabled: the place is
        // stored, the widget is hidden and rePlace is called.
        textBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                if (widget.isChecked()){
                    TorchService.place = corners[textBox.getSelectedItemPosition()];
                    TorchService.hideWidget();
                    TorchService.rePlace();
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is set first because toggleNotification reads it to choose between
                // posting and cancelling.
                MainService.notification = isChecked ;
                    MainService.toggleNotification();
            }
        });

        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainService.vibrate = isChecked ;
            }
        });

           powerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // stopPro stops the background service only when shake is also unchecked.
                TorchService.powerButton = isChecked ;
                stopPro();
            }
        });

        shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored even without an accelerometer; in that case
                // BroadcastsReceiverService.onCreate turns it off again.
                TorchService.shake = isChecked ;
                  if(!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)))
                      Toast.makeText(Settings.this , "M Torch PRO: Your device has no accelerometer " , Toast.LENGTH_SHORT).show();
                 else {
                      // startService is asynchronous, and sensorChange returns early while the
                      // service's sensor manager is null. The call is therefore posted 50 ms later
                      // to give the service's onCreate a chance to run first.
                      startService(new Intent(cx , BroadcastsReceiverService.class ));
                      final Handler handler = new Handler();
                      Runnable r = new Runnable() {
                          @Override
                          public void run() {
                              BroadcastsReceiverService.sensorChange();
                          }
                      };
                      handler.postDelayed(r, 50);
                      stopPro();
                  }
            }
        });


        // Marks the saved icon style; an id that matches none of the four leaves the preview image
        // that was set above.
        switch (TorchService.touchLayoutRscOn) {

            case R.mipmap.lightbulb_on : select("lightbulb");
                break;

            case R.mipmap.torch_on : select("torch");
                break;

            case R.mipmap.circle_on : select("circle");
                break;

            case R.mipmap.switch_on : select("switch");
                break;

        }

        // Brings the labels, spinner and preview in line with the loaded widget checkbox, since
        // the listener above fires only on later changes.
        updateFloatingWidgetSettings(widget.isChecked());
    }


    public void updateFloatingWidgetSettings(boolean isChecked){

        // Enabled shows the spinner and preview and sets both labels to full opacity; disabled
        // hides them and dims both labels to half. hideWidget runs in either case after the flag
        // changes.
        TextView cornerLabel = findViewById(R.id.textView);
        TextView styleLabel = findViewById(R.id.textView8);
        if(isChecked){
            textBox.setVisibility(View.VISIBLE);
            setWidgetVisibility(1);
            styleLabel.setAlpha(1);
            cornerLabel.setAlpha(1) ;
            TorchService.widget = true ;
            TorchService.hideWidget();
        }  else {
            textBox.setVisibility(View.INVISIBLE);
            setWidgetVisibility(0);
            styleLabel.setAlpha(0.5f);
            cornerLabel.setAlpha(0.5f);
            TorchService.widget = false ;
            TorchService.hideWidget();
        }
    }
    public void setWidgetVisibility(int visibility){
        // 1 shows the preview and 0 hides it; any other value changes nothing, but settings are
        // still written.
        switch(visibility){

            case 1 :
                f.setVisibility(View.VISIBLE);
                break;

            case 0 :
                f.setVisibility(View.INVISIBLE);
                break;

        }
        TorchService.writeSettings();
    }
    public void select(String style){

        // Each known style sets both the shared resource id and the preview image; an unknown name
        // skips straight to setTouchLayoutRsc and the write.
        switch(style)
        {
            case "switch" :
                TorchService.touchLayoutRscOn = R.mipmap.switch_on;
                f.setImageResource(R.mipmap.switch_on);
                break;

            case "circle" :
                TorchService.touchLayoutRscOn = R.mipmap.circle_on;
                f.setImageResource(R.mipmap.circle_on);
                break;

            case "torch" :
                TorchService.touchLayoutRscOn = R.mipmap.torch_on;
                f.setImageResource(R.mipmap.torch_on);
                break;

            case "lightbulb" :
                TorchService.touchLayoutRscOn = R.mipmap.lightbulb_on;
                f.setImageResource(R.mipmap.lightbulb_on);
                break;

            default:
                break;
        }
        TorchService.setTouchLayoutRsc();

        TorchService.writeSettings();
    }

    public  void initSettings() {

           vibrate.setChecked(MainService.vibrate);
           widget.setChecked(TorchService.widget);
           notification.setChecked(MainService.notification);
        powerButton.setChecked(TorchService.powerButton);
        shake.setChecked(TorchService.shake);
    }

  public void setTextBoxSelection(){

        // A place that matches none of the four corners leaves the spinner where it is.
        switch (TorchService.place) {

            case "top right":
                textBox.setSelection(0);
                break;

            case "top left":
                textBox.setSelection(1);
                break;

            case "bottom right":
                textBox.setSelection(2);
                break;

            case "bottom left":
                textBox.setSelection(3);
                break;
            default: break ;
        }
    }


    public void choose() {

        // A new dialog is built on each call. Each icon choice selects its style, closes the
        // dialog and writes settings, while cancel only closes it.
        chooser = new Dialog(cx);
        chooser.setContentView(R.layout.choose);

        ImageView torch = chooser.findViewById(R.id.torch_on);
        final ImageView circle = chooser.findViewById(R.id.circle_on);
        ImageView switch2 = chooser.findViewById(R.id.switch_on);
        ImageView lightbulb = chooser.findViewById(R.id.lightbulb);


        chooser.setTitle(" Floating widget style ");
        Button cancel = chooser.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                chooser.dismiss();
            }
        });


        torch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select("torch");
                chooser.dismiss();
                TorchService.writeSettings();
            }
        });

        lightbulb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select("lightbulb");
                chooser.dismiss();
                TorchService.writeSettings();
            }
        });

        switch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select("switch");
                chooser.cancel();
                TorchService.writeSettings();
            }
        });


        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select("circle");

              chooser.dismiss();
                TorchService.writeSettings();
             }
        });

        chooser.show();
    }

    public void onStop() {
        TorchService.writeSettings();
        checkServices() ;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        TorchService.writeSettings();
        checkServices() ;
        super.onDestroy();
    }


    public  void checkServices()
    {
        // With neither trigger checked the background service is stopped; otherwise it is started,
        // and if it is already running only its onStartCommand runs again.
        if(!(shake.isChecked() || powerButton.isChecked()))
            try {
                stopService(new Intent(this  , BroadcastsReceiverService.class ));
            } catch (Exception e){
            }
        else
            try {
                startService(new Intent(this  , BroadcastsReceiverService.class ));
            } catch (Exception e){
            }
    }


    /**
     * Shows a dialog with the given title and message and a single ok button that closes it.
     */
    public void hint(String title , String message) {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });
        alert.show();
    }
    /**
     * Runs when a trigger checkbox changes. Only with both triggers unchecked does it act: it
     * unregisters the receiver, ignoring the failure when this context did not register it,
     * removes the shake listener and stops the service.
     */
    public void stopPro(){
        if ((! powerButton.isChecked()) && (! shake.isChecked())) {
            try {
                unregisterReceiver(BroadcastsReceiverService.receiver);
            } catch (Exception e){}
            BroadcastsReceiverService.stop();
            stopService(new Intent(this , BroadcastsReceiverService.class));
        }
    }
}
