/*
 * Forwards the home-screen widget's work to UpdateNewsWidgetService. A system update passes its
 * widget ids on, and a refresh broadcast passes its single widget id on. Every other broadcast
 * goes to AppWidgetProvider, which dispatches it to onUpdate and the other callbacks. Both kinds
 * of start go through startUpdateService.
 */
package net.dravedex.android.newshog.service;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import net.dravedex.android.newshog.util.Utilities;

/**
 * The home-screen widget's receiver: hands the system's widget updates and the widget's refresh
 * button on to UpdateNewsWidgetService, which fills the widgets.
 */
public class NewsWidgetReceiver extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent startIntent = new Intent(context, UpdateNewsWidgetService.class);
		startIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		startUpdateService(context, startIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equalsIgnoreCase on the constant means a broadcast with no action compares as
		// false instead of throwing.
		if (UpdateNewsWidgetService.ACTION_REFRESH_NEWS_WIDGET.equalsIgnoreCase(intent.getAction())) {
			Intent startIntent = new Intent(context, UpdateNewsWidgetService.class);
			startIntent.setAction(UpdateNewsWidgetService.ACTION_REFRESH_NEWS_WIDGET);
			// A refresh broadcast without the id extra forwards 0.
			startIntent.putExtra(UpdateNewsWidgetService.EXTRA_NEWS_WIDGET_ID,
					intent.getIntExtra(UpdateNewsWidgetService.EXTRA_NEWS_WIDGET_ID, 0));
			startUpdateService(context, startIntent);
		} else {
			// Widget updates from the system take this path, and the base class turns them into
			// the onUpdate call above.
			super.onReceive(context, intent);
		}
	}

	/**
	 * NewApi is suppressed because startForegroundService exists only from API 26, and the
	 * isOreoOrUp check keeps older devices on startService.
	 */
	@SuppressLint("NewApi")
	private static void startUpdateService(Context context, Intent startIntent) {
		// The service calls startForeground from Oreo on, as RSSReaderAlarmReceiver's starts do.
		if (Utilities.isOreoOrUp())
			context.startForegroundService(startIntent);
		else context.startService(startIntent);
	}
}
