/*
 * Robolectric test that places a WidgetProvider widget through the shadow AppWidgetManager. It
 * checks the widget's first view, then checks that two of its buttons change the player held by
 * AppManager.INSTANCE. Last, it checks that a size change still produces a view with the
 * play/pause button.
 */
package com.seltenex.spectrolizer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import app.audio.AudioPlayer;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import app.res.LayoutIds;
import app.res.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest
{
	@Test
	public void placedWidgetShowsThePlayerControlsReachesThePlayerAndFollowsItsSize()
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(appWidgetManager).createWidget(WidgetProvider.class, LayoutIds.normal);
		// Lets posted work on the main looper run before the view is read.
		ShadowLooper.idleMainLooper();

		View widget = shadowOf(appWidgetManager).getViewFor(id);
		assertNotNull(widget.findViewById(ViewIds.titleText));
		// At the start the play/pause drawable is at level 0 and the loading indicator is hidden.
		assertEquals(0, ((ImageView) widget.findViewById(ViewIds.playPauseButton)).getDrawable().getLevel());
		assertEquals(View.GONE, widget.findViewById(ViewIds.loadingIndicator).getVisibility());

		// Its shuffle and repeat buttons reach the player through the media-key receiver.
		MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
		// The starting values are recorded, so the asserts hold whatever the player's state was
		// before.
		boolean shuffle = player.isShuffleEnabled();
		AudioPlayer.RepeatMode repeat = player.getRepeatMode();
		widget.findViewById(ViewIds.shuffleButton).performClick();
		// Per the asserts below, this button advances the repeat mode.
		widget.findViewById(ViewIds.stopButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(!shuffle, player.isShuffleEnabled());
		// Repeat cycles through three values: for example, value 2 becomes (2 + 1) % 3 = 0.
		assertEquals(AudioPlayer.RepeatMode.fromValue((repeat.value + 1) % 3), player.getRepeatMode());

		Bundle options = new Bundle();
		// Equal minimum and maximum give a fixed 300 by 60 size.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 60);
		// Calls the provider directly on a new instance.
		new WidgetProvider().onAppWidgetOptionsChanged(RuntimeEnvironment.getApplication(), appWidgetManager, id, options);
		assertNotNull(shadowOf(appWidgetManager).getViewFor(id).findViewById(ViewIds.playPauseButton));
	}
}
