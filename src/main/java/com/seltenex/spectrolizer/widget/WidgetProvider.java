/*
 * Hands each system widget broadcast (update, deletion, option change, and restore with new ids)
 * to one WidgetManager built on the system's AppWidgetManager. Every callback goes through
 * getWidgetManager, so whichever event comes first creates the manager and all later ones reuse
 * it.
 */
package com.seltenex.spectrolizer.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import app.widget.WidgetManager;

/**
 * The home-screen widget's provider: hands the system's widget events to the one WidgetManager,
 * which keeps the widgets' views and follows the player.
 */
public class WidgetProvider extends AppWidgetProvider
{
	/**
	 * Static so that it outlives any single provider instance, which the system may create afresh
	 * for each broadcast.
	 */
	private static WidgetManager widgetManager;

	/**
	 * Synchronized so that two callers cannot both see null and build two managers.
	 */
	static synchronized WidgetManager getWidgetManager(Context context)
	{
		if (widgetManager == null)
		{
			widgetManager = new WidgetManager(AppWidgetManager.getInstance(context));
		}
		return widgetManager;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		getWidgetManager(context).addWidgets(appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		getWidgetManager(context).removeWidgets(appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		getWidgetManager(context).updateWidget(appWidgetId, newOptions);
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
	{
		getWidgetManager(context).onWidgetIdsChanged(oldWidgetIds, newWidgetIds);
	}
}
