/*
 * Runs as a started service that shows a small touchable overlay above other apps and keeps the
 * app's preferences in one line of settings.txt. onCreate reads that file into the static fields,
 * builds the overlay and puts it in the chosen corner. A tap then toggles the torch through
 * MainService and swaps the overlay image. The static fields are state shared by the static
 * helpers, and flush writes them all back whenever placement or visibility changes.
 * mWindowManager, mp and touchLayout are only set during onCreate, so the static view helpers need
 * the service to have been created first.
 */
package app.zenrilin.mtorch;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

public class TorchService extends Service implements View.OnTouchListener {
    protected static File settings;
    private static FileWriter writer;
    /**
     * One of four corner names that place and rePlace turn into a gravity; it is also the first
     * field of the settings line.
     */
    public static String place;
    public static Context cx;
    public static WindowManager mWindowManager;
    private static LinearLayout touchLayout;
    private static WindowManager.LayoutParams mp;
    public static int touchLayoutRscOn;
    public static int touchLayoutRscOff;
    public static boolean widget;
    public static boolean shake;
    public static boolean powerButton;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger lift toggles, so one tap toggles once; returning true also consumes the
        // down and move events.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleFlash();
            setTouchLayoutRsc();
        }
        return true;
    }

    private void initTouch() {
        // The height of 30 is in pixels; the width fills the overlay window, which itself wraps
        // its content.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30);
            setTouchLayoutRsc();
        touchLayout.setLayoutParams(param);
        touchLayout.setOnTouchListener(this);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE draws above other apps, and FLAG_NOT_FOCUSABLE lets key input keep going to
        // the app underneath; mp has to exist before place() sets its gravity.
        mp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        place();
    }

    public static void setTouchLayoutRsc() {
        // The off image is refreshed from the current on image first, so a changed style is picked
        // up; when widget is false the background is left as it is.
        setTouchLayoutRscOff();
        if (widget) {
            if (MainService.torch) {
                touchLayout.setBackgroundResource(touchLayoutRscOn);
            } else {
                touchLayout.setBackgroundResource(touchLayoutRscOff);
            }
        }
    }

    public static void hideWidget() {
        try {
            if (widget) {
                // Adds the overlay when widget is true and removes it otherwise; adding a view
                // that is already attached or removing one that is not throws, and any exception
                // here is swallowed before the settings are saved.
                mWindowManager.addView(touchLayout, mp);
            } else {
                mWindowManager.removeView(touchLayout);
            }
        } catch (Exception e) {/* Caught */}
        flush();
    }

    public static void place() {
        // A name that matches no case leaves mp.gravity as it was.
        switch (place) {
            case "top right":
                mp.gravity = Gravity.END | Gravity.TOP;
                break;
            case "bottom right":
                mp.gravity = Gravity.END | Gravity.BOTTOM;
                break;
            case "top left":
                mp.gravity = Gravity.START | Gravity.TOP;
                break;
            case "bottom left":
                mp.gravity = Gravity.START | Gravity.BOTTOM;
                break;
        }
        // The overlay is attached first, then hideWidget removes it again when widget is false.
        mWindowManager.addView(touchLayout, mp);
        hideWidget();
    }

    public static void rePlace() {
        switch (place) {
            case "top right":
                mp.gravity = Gravity.END | Gravity.TOP;
                break;
            case "bottom right":
                mp.gravity = Gravity.END | Gravity.BOTTOM;
                break;
            case "top left":
                mp.gravity = Gravity.START | Gravity.TOP;
                break;
            case "bottom left":
                mp.gravity = Gravity.START | Gravity.BOTTOM;
                break;
        }
        // Moves the overlay that is already attached, so this has to follow place(); the new
        // corner is then saved.
        mWindowManager.updateViewLayout(touchLayout, mp);
        flush();
    }


    public static void readSettings() {
        try {
            // A file with no line makes readLine return null, so the isEmpty call throws and the
            // catch below treats it like any unreadable or malformed file.
            RandomAccessFile fr = new RandomAccessFile(settings, "r");
            String st = fr.readLine();
            fr.close();
            if (st.isEmpty()) {
                createSettingsFile();
            } else {
                // The line has the form
                // place+notification++widget+++vibrate-shake--powerButton---onImageId*, e.g. top
                // right+true++true+++true-false--false---<id>*; each field is cut between the
                // first occurrences of its separators, so place must contain no +, - or *.
                place = st.substring(0, st.indexOf("+"));
                // In the example the first "++" is the pair after the notification value, because
                // the + ending the place is single; "+++" is first found after the widget value.
                MainService.notification = Boolean.parseBoolean(st.substring(st.indexOf("+") + 1, st.indexOf("++")));
                widget = Boolean.parseBoolean(st.substring(st.indexOf("++") + 2, st.indexOf("+++")));
                MainService.vibrate = Boolean.parseBoolean(st.substring(st.indexOf("+++") + 3, st.indexOf("-")));
                shake = Boolean.parseBoolean(st.substring(st.indexOf("-") + 1, st.indexOf("--")));
                powerButton = Boolean.parseBoolean(st.substring(st.indexOf("--") + 2, st.indexOf("---")));
                touchLayoutRscOn = Integer.parseInt(st.substring(st.indexOf("---") + 3, st.indexOf("*")));
                // The off image is not stored; it is derived here from the on image.
                setTouchLayoutRscOff();
            }
        } catch (Exception e) {
            Log.e("error loading settings", "" + e.getMessage());
            // Any failure here, including a bad number or a missing separator, hands the choice to
            // the user through setSettingsToDefault.
            setSettingsToDefault();
        }
    }

    public static void setTouchLayoutRscOff() {
        // Pairs each on image with its off image; an unknown id leaves touchLayoutRscOff
        // unchanged.
        switch (touchLayoutRscOn) {
            case R.mipmap.torch_on:
                touchLayoutRscOff = R.mipmap.torch_off;
                break;
            case R.mipmap.switch_on:
                touchLayoutRscOff = R.mipmap.switch_off;
                break;
            case R.mipmap.circle_on:
                touchLayoutRscOff = R.mipmap.circle_off;
                break;
            case R.mipmap.lightbulb_on:
                touchLayoutRscOff = R.mipmap.lightbulb_off;
                break;
        }
    }

    public static void writeSettings() {
        try {
            // place is null only when no settings were loaded or created; in that case the
            // defaults are set and written.
            if (place != null) {
                flush();
            } else {
                createSettingsFile();
            }
        } catch (Exception e) {
            createSettingsFile();
        }
    }

    public static void createSettingsFile() {
        try {
            // Opening with append set to false empties the file; writeSettings then finds place
            // set and flushes the defaults.
            FileWriter fw = new FileWriter(settings, false);
            fw.flush();
            fw.close();
            place = "top right";
            MainService.notification = true;
            widget = true;
            MainService.vibrate = true;
            shake = false;
            powerButton = false;
            touchLayoutRscOn=R.mipmap.torch_on;
            touchLayoutRscOff=R.mipmap.torch_off;
            writeSettings();
        } catch (Exception e) {/* Caught */}
    }

    public static void setSettingsToDefault() {
        try {
            // The dialog is built with cx, which onCreate and onStartCommand set. Until OK is
            // clicked nothing changes, and touches outside do not dismiss it. If building or
            // showing the dialog throws, the defaults are written at once and a toast reports it.
            AlertDialog alert = new AlertDialog.Builder(cx).create();
            alert.setTitle("Settings file modified or deleted!");
            alert.setMessage("click OK to fix");
            alert.setButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createSettingsFile();
                }
            });
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } catch (Exception e) {
            createSettingsFile();
            Toast.makeText(cx, "M Torch: settings set to default ", Toast.LENGTH_SHORT).show();
        }
    }

    public static void flush() {
        try {
            // Overwrites the whole file with one line, with no line break, in the order
            // readSettings parses.
            writer = new FileWriter(settings, false);
            writer.write(place + "+" + MainService.notification + "++" + widget + "+++" + MainService.vibrate + "-" + shake + "--" + powerButton + "---"+touchLayoutRscOn+"*");
            writer.flush();
            writer.close();
        } catch (Exception e) {/* Caught */}
    }

    @Override
    public void onCreate() {
        cx = this;
        settings = new File(getFilesDir() + File.separator  + "settings.txt");
        readSettings();
        // The file is emptied only after readSettings has read it; flush writes the line again
        // when initTouch reaches hideWidget.
        try {
            writer = new FileWriter(settings, false);
            writer.close();
        } catch (Exception e) {/* Caught */}
        touchLayout = new LinearLayout(this);
        initTouch();
        // The helper service is started only when a shake or power button trigger is enabled.
        if(shake||powerButton) {
            startService(new Intent(this, BroadcastsReceiverService.class));
        }
        super.onCreate();
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cx = this;
        // START_STICKY asks the system to restart the service after it is killed; cx is refreshed
        // on every start.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void toggleFlash() {
        // Delegates to MainService, calling toggleTorch before toggle.
        MainService.toggleTorch();
        MainService.toggle();
    }

    @Override
    public void onDestroy() {
        // Settings are saved before the overlay is removed; removal errors, such as when the
        // overlay is not attached, are ignored.
        writeSettings();
        try {
            mWindowManager.removeView(touchLayout);
        } catch (Exception e) {/* Caught */}
        super.onDestroy();
    }

}
