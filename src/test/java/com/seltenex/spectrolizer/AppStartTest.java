/*
 * Checks what the process has in place once the application has started: the App instance, the
 * manager's preferences, player service and playback state, the store, and the notification
 * channel. With no purchase and no licence, every edition and tier check reads the free level, and
 * a message sent with no screen open shows as a toast.
 */
package com.seltenex.spectrolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theProcessStartsThroughAppAndTheManager() {
        // Robolectric creates the application from the manifest, and App.getInstance() must return
        // that same object.
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        AppManager manager = AppManager.INSTANCE;
        assertNotNull(manager.getPreferences());
        assertNotNull(manager.getPlayerService());
        assertNotNull(manager.getPlaybackState());
        // The store object also provides the review prompt.
        assertTrue(manager.getAppStore() instanceof ReviewPrompt);
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannelCompat("Spectrolizer"));
        // The remote defaults that the store sets are served.
        assertEquals(28L, FirebaseRemoteConfig.getInstance().getLong("ReviewFlowRepetition"));
    }

    @Test
    public void unpaidAndUnlicensedGiveTheFreeLevel() {
        App app = (App) RuntimeEnvironment.getApplication();
        AppStore store = AppManager.INSTANCE.getAppStore();
        // With neither a purchase nor a licence, every tier and level reads 0 and no pro or unlock
        // flag is set.
        assertFalse(store.isLicensed());
        assertEquals(0, store.getEdition());
        assertEquals(0, app.getTier());
        assertFalse(app.isPro());
        assertFalse(App.isUnlocked());
        assertEquals(0, App.getLicense().getTier());
        assertEquals(0, App.getFeatures().getLevel());
    }

    @Test
    public void withoutAScreenAMessageIsAToast() {
        // With no screen open, the text can only be shown as a toast.
        AppManager.showToastText("Saved", 0);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
