package com.mk.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

/**
 * Home-screen status widget with three lines of text. Status.updateWidget sends
 * ACTION_APPWIDGET_UPDATE with the extras top, main and bottom; the texts are kept in the
 * preferences file "mkc.drivelinq.widget", so an update from the launcher, which carries none,
 * redraws the last ones. A tap on the widget brings web to the front.
 */
public class Widget extends AppWidgetProvider {

    private static final String PREFS = "mkc.drivelinq.widget";
    private static final String[] KEYS = {"top", "main", "bottom"};

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra(KEYS[1])) {
            SharedPreferences.Editor ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            for (String key : KEYS)
                ed.putString(key, intent.getStringExtra(key));
            ed.apply();
        }
        // Calls onUpdate with the ids of EXTRA_APPWIDGET_IDS.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_top, prefs.getString(KEYS[0], ""));
        views.setTextViewText(R.id.widget_main, prefs.getString(KEYS[1], ""));
        views.setTextViewText(R.id.widget_bottom, prefs.getString(KEYS[2], ""));

        Intent open = new Intent(context, web.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        views.setOnClickPendingIntent(R.id.widget_view, PendingIntent.getActivity(context, 0, open, flags));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
