/*
 * Draws home-screen widgets whose image reflects MainService.torch and whose click starts
 * WidgetService with the ids of every widget of this provider. onUpdate stores the context and
 * those ids in statics, then redraws each widget it is given. The three-argument update builds its
 * own click intent through initView and pi, while the overload taking a PendingIntent lets a
 * caller supply one. views is shared static state: each update replaces it, and initView only
 * works after it is set.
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
public class Widget extends AppWidgetProvider {

    public static RemoteViews views;
    static Context cx;
    static int [] ids;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
       update(appWidgetManager,appWidgetId,context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        cx = context;
        // ids holds all widgets of this provider, not just the ones passed in, so a later click
        // redraws all of them.
        ids=appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
        // There may be multiple widgets active, so update all of them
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
        // A fresh RemoteViews is built each time, so no earlier image or click intent carries
        // over.
        views = new RemoteViews("app.zenrilin.mtorch", R.layout.widget);
        if (MainService.torch) {
            views.setImageViewResource(R.id.img, R.drawable.widget_torch_on);
        } else {
            views.setImageViewResource(R.id.img, R.drawable.widget_torch_off);
        }
        initView(cx);
        manager.updateAppWidget(id, views);
    }

    public static void update(Context cxb, int id, PendingIntent pi) {
        views = new RemoteViews("app.zenrilin.mtorch", R.layout.widget);
        if (MainService.torch) {
            views.setImageViewResource(R.id.img, R.drawable.widget_torch_on);
        } else {
            views.setImageViewResource(R.id.img, R.drawable.widget_torch_off);
        }
        views.setOnClickPendingIntent(R.id.img, pi);
        AppWidgetManager manager = AppWidgetManager.getInstance(cxb.getApplicationContext());
        manager.updateAppWidget(id, views);
    }

    public static void initView(Context cx) {
        views.setOnClickPendingIntent(R.id.img, pi(cx));
    }

    public static PendingIntent pi(Context cxb){
        Intent in = new Intent(cxb, WidgetService.class);
        in.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The request code is the current time cut to an int, so successive calls normally get
        // distinct PendingIntents, and FLAG_UPDATE_CURRENT replaces the extras if a code repeats;
        // the ids are whatever onUpdate last stored.
        return PendingIntent.getService(cxb, (int) System.currentTimeMillis(), in, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
