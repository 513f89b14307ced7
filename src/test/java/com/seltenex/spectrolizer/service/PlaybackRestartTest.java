package com.seltenex.spectrolizer.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.seltenex.spectrolizer.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue and its position kept across a restart (default.pl, default.ps); alone, as the player is a singleton. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRestartTest {

    @Test
    public void theQueueAndThePositionSurviveARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        PlaybackEngineTest.startDevice();
        Robolectric.buildService(Media3PlaybackLibService.class).create();
        PlaybackEngineTest.openQueue(app, player);
        player.skipToNext();
        player.pause();
        player.seekToPosition(1500);
        player.stopPlaybackNow();

        MediaPlayerManager restarted = new MediaPlayerManager(app);
        restarted.initPlayer();
        assertEquals(3, restarted.getQueueSize());
        assertEquals(1, restarted.getCurrentIndex());
        assertEquals(1500, restarted.getPositionMs());
    }
}
