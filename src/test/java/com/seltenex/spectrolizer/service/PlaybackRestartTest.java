package com.seltenex.spectrolizer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.audio.AudioPlayer;

import com.seltenex.spectrolizer.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A cold start, and the queue with its position kept across a restart (default.pl, default.ps); alone, as the player is a singleton. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRestartTest {

    @Test
    public void aColdStartPlaysAndTheQueueAndPositionSurviveARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        // This class has no setUp, so the decoder and timed speaker are registered here.
        PlaybackEngineTest.startDevice();
        // With no session service bound, the app starts it, and the started service plays.
        PlaybackEngineTest.openQueue(app, player);
        // Builds the service from the intent the app started, then starts it with flags 0 and
        // start id 1.
        Robolectric.buildService(Media3PlaybackLibService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        PlaybackEngineTest.waitFor(() -> player.getPlaybackState() == AudioPlayer.PlaybackState.Playing);
        player.skipToNext();
        player.pause();
        player.seekToPosition(1500);
        // Stopping now stores the queue and position that the new manager reads back.
        player.stopPlaybackNow();

        MediaPlayerManager restarted = new MediaPlayerManager(app);
        restarted.initPlayer();
        // Expected: three tracks, index 1 after skipToNext, and 1500 ms from the seek.
        assertEquals(3, restarted.getQueueSize());
        assertEquals(1, restarted.getCurrentIndex());
        assertEquals(1500, restarted.getPositionMs());
    }
}
