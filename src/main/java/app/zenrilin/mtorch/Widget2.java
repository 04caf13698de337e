/*
 * Does the same widget work as Widget for a second layout: the image on img2 switches between the
 * lightbulb drawables according to MainService.torch, and a click starts WidgetService2 with the
 * ids of all Widget2 widgets. onUpdate saves the context and ids in statics and redraws each given
 * widget through the overload that builds its own PendingIntent, while WidgetService2 calls the
 * overload that takes one. The static views is replaced on every update and initView sets the
 * click on it, so the call order matters.
 */
package app.zenrilin.mtorch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class Widget2 extends AppWidgetProvider {

    public static RemoteViews views;
    static Context cx;
    static int [] ids;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        update(appWidgetManager,appWidgetId,context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        cx = context;
        // All ids of this provider are stored for the click intent, even when onUpdate is given
        // only some of them.
        ids=appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget2.class));
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    public static void update(AppWidgetManager manager, int id, Context cx) {
        views = new RemoteViews("app.zenrilin.mtorch", R.layout.widget2);
        if (MainService.torch) {
            views.setImageViewResource(R.id.img2, R.drawable.lighbulb_on);
        } else {
            views.setImageViewResource(R.id.img2, R.drawable.lighbulb_off);
        }
        initView(cx);
        manager.updateAppWidget(id, views);
    }

    public static void update(Context cxb, int id, PendingIntent pi) {
        views = new RemoteViews("app.zenrilin.mtorch", R.layout.widget2);
        if (MainService.torch) {
            views.setImageViewResource(R.id.img2, R.drawable.lighbulb_on);
        } else {
            views.setImageViewResource(R.id.img2, R.drawable.lighbulb_off);
        }
        // The caller's PendingIntent is reused for every widget it redraws.
        views.setOnClickPendingIntent(R.id.img2, pi);
        AppWidgetManager manager = AppWidgetManager.getInstance(cxb.getApplicationContext());
        manager.updateAppWidget(id, views);
    }

    public static void initView(Context cx) {
        views.setOnClickPendingIntent(R.id.img2, pi(cx));
    }

    public static PendingIntent pi(Context cxb){
        Intent in = new Intent(cxb, WidgetService2.class);
        in.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Uses a time-based request code with FLAG_UPDATE_CURRENT; the extras carry the ids from
        // the last onUpdate.
        return PendingIntent.getService(cxb, (int) System.currentTimeMillis(), in, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
