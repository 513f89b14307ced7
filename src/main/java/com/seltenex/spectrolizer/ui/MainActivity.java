package com.seltenex.spectrolizer.ui;

import app.res.R;

import app.audio.AudioPlayer;
import app.audio.MediaItem;
import app.colorpicker.PreferenceHost;
import app.imagecache.ObservableItemList;
import app.imagecache.PlaybackQueue;
import app.library.MediaStorePlaylist;
import app.playlists.Playlist;
import app.settings.AboutSection;
import app.settings.HelpSection;
import stage.PendingStage;
import app.ui.WindowHelper;

import ads.AdManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppFrameLayout;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.service.ProjectionAudioCaptureService;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * App Android Main Activity
 */
@SuppressLint("SyntheticAccessor, UnknownNullness")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Reacts to preference edits while the activity lives; it is registered in onCreate and
     * removed in onDestroy. Language and both color keys call recreate() because the locale is
     * applied only in attachBaseContext and the colors only in applyThemeStyles during onCreate,
     * so only a fresh instance picks them up.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key can be delivered, for example when the preferences are cleared, and a
            // switch on a null String throws, so it is dropped here.
            if (null == key) {
                return;
            }
            switch (key) {
                case "Language":
                    recreate();
                    break;
                case "PrimaryColor":
                case "AccentColor":
                    recreate();
                    break;
                case "SharedPlaylistsEnabled":
                    // Only the local playlists menu item follows this setting; the rest of the
                    // drawer menu is left as it is.
                    navigationView.getMenu().findItem(R.id.navLocalPlaylists).setVisible(settings.isSharedPlaylistsEnabled());
                    break;
                case "SecondaryDisplayPresentationMode":
                    screenDelegate.updatePresentation();
                    break;
                case "ShowFPS":
                    appFrame.setFpsVisible(settings.isShowFPS());
                    break;
                case "AudioInputMicProfile":
                case "AudioInputProjection":
                case "AudioInputMicStereo":
                    // Any change to the audio input source or microphone options drops the stream
                    // that is running now; with nothing streaming this does nothing.
                    MediaPlayerManager mediaPlayer = AppManager.INSTANCE.getPlayerService();
                    if (mediaPlayer.hasActiveStream()) mediaPlayer.releaseStream();
                    break;
                case "ExternalAudioFXControlPanel":
                    AppManager.INSTANCE.getPlayerService().getAudioEffects().setUseControlPanel(settings.isExternalAudioFXControlPanel());
                    break;
                // Both inset options are read by insetsListener, so bar appearance is reapplied
                // first (which requests a fresh insets pass) and then the fullscreen flags for the
                // current fragment.
                case "LeaveCutoutsRegion":
                case "LeaveNavBarRegion":
                    applySystemBarsAppearance();
                    applyFullscreenFlags();
                    break;
            }
        }
    };

    /**
     * Static, so a callback stored just before a launch is still found if this instance is
     * recreated before the result comes back. Each is delivered at most once and then cleared, and
     * is also cleared when the launch itself throws. pickImageCallback serves openImagePicker,
     * intentSenderCallback serves launchIntentSender and documentCallback serves pickMedia.
     */
    private static ActivityResultCallback pickImageCallback;
    private static ActivityResultCallback intentSenderCallback;
    private static ActivityResultCallback documentCallback;

    /**
     * Tracks which top-level fragment is showing; only the destroyed and resumed callbacks do any
     * work, and the others are empty.
     */
    private final FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        }

        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            // Clears the pointer so that methods comparing it against playerFragment or
            // browserFragment never act on a destroyed fragment.
            if (currentFragment == f) currentFragment = null;
        }

        @Override
        public void onFragmentDetached(FragmentManager fm, Fragment f) {
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            // Re-registered on every fragment resume; below API 33 this does nothing and back
            // presses arrive through onBackPressed instead.
            registerBackCallback();
            View fragmentView = f.getView();
            // Nested fragments resume too. Only a fragment whose view sits directly in the
            // coordinator layout is a top-level screen, so child fragments of the player or
            // browser never become currentFragment.
            if ((null == fragmentView) || (coordinatorLayout != fragmentView.getParent())) {
                return;
            }
            currentFragment = f;
            applyFullscreenFlags();
            updateBrowserButtonVisibility();
            // recordingStarted stays false until audio permissions are granted, so until then
            // every resume of the player retries the startup chain from startUpFlow.
            if ((currentFragment == playerFragment) && !recordingStarted)
                MainActivity.this.startUpFlow();
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
        }

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        }

        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
        }
    };

    /**
     * When the drawer closes, the pro menu item is synced with the current purchase state and the
     * store gets a chance to show an offer.
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            updateProMenuItemState();
            notifyPlaybackChanged();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };

    private final View.OnClickListener openStoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppStore.openStoreListing(MainActivity.this);
        }
    };

    private final View.OnClickListener openStoreAltListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppStore.shareApp(MainActivity.this);
        }
    };

    /**
     * Toolbar navigation click, which only takes effect while the drawer indicator is disabled
     * (browserActive). In the alternate back-to-browser mode it returns to the browser; otherwise
     * it opens the drawer. toggleDrawer maps the two modes the other way round.
     */
    private final View.OnClickListener playToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (settings.isAltBackToBrowserMode()) {
                hideBrowser();
            } else {
                drawer.open();
            }
        }
    };

    /**
     * Header back button: returns to the browser when the player is showing over it, and closes
     * the drawer in any case.
     */
    private final View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideBrowser();
            drawer.closeDrawers();
        }
    };

    /**
     * Splits the system insets between two frames. contentFrame is padded only by the parts the
     * user chose to keep clear, while appFrame is padded by at least the full system bars and
     * cutout. Returning CONSUMED stops the insets from reaching child views, so these two paddings
     * are the only inset handling below the decor view.
     */
    private final OnApplyWindowInsetsListener insetsListener = new OnApplyWindowInsetsListener() {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            Insets region;
            Insets paddingFrame;
            // Setting values: 0 keeps no cutout space, 2 keeps only top and bottom, 1 keeps only
            // left and right, and any other value keeps all four sides.
            switch (settings.getLeaveCutoutsRegion()) {
                case 0:
                    region = Insets.of(0, 0, 0, 0);
                    break;
                case 2:
                    Insets vertical = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    region = Insets.of(0, vertical.top, 0, vertical.bottom);
                    break;
                case 1:
                    Insets horizontal = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    region = Insets.of(horizontal.left, 0, horizontal.right, 0);
                    break;
                default:
                    region = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            }
            // Same mapping for the navigation bar: 0 keeps none, 2 keeps top and bottom, 1 keeps
            // left and right, and anything else keeps all sides.
            switch (settings.getLeaveNavBarRegion()) {
                case 0:
                    paddingFrame = Insets.of(0, 0, 0, 0);
                    break;
                case 2:
                    Insets vertical = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    paddingFrame = Insets.of(0, vertical.top, 0, vertical.bottom);
                    break;
                case 1:
                    Insets horizontal = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    paddingFrame = Insets.of(horizontal.left, 0, horizontal.right, 0);
                    break;
                default:
                    paddingFrame = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            }
            // Cutout part plus navigation part, side by side. With the cutout setting at 0 and the
            // navigation setting at its all-sides default, a bottom bar of 48 gives region (0, 0,
            // 0, 48).
            region = Insets.add(region, paddingFrame);
            // Insets.max works per side. Region (0, 0, 0, 48) against system bars plus cutout of
            // (0, 80, 0, 48) gives appFrame (0, 80, 0, 48), so the status bar stays clear even
            // when the user kept no space for it.
            paddingFrame = Insets.max(insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()), region);
            contentFrame.setPadding(region.left, region.top, region.right, region.bottom);
            appFrame.setPadding(paddingFrame.left, paddingFrame.top, paddingFrame.right, paddingFrame.bottom);
            return WindowInsetsCompat.CONSUMED;
        }
    };

    /**
     * Receives the screen-capture consent result started by isProjectionAvailable. With data
     * present, the result code and intent are stored in the player service as a start request and
     * the foreground capture service is launched. Without data, the stored request is cleared.
     */
    private final ActivityResultLauncher projectionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        void handleResult(ActivityResult result) {
            Intent data = result.getData();
            int code = result.getResultCode();
            if (data == null) {
                AppManager.INSTANCE.getPlayerService().setProjectionRequest(null);
            } else {
                AppManager.INSTANCE.getPlayerService().setProjectionRequest(new MediaPlayerManager.StartRequest(code, data));
                ProjectionAudioCaptureService.launchForeground(App.getInstance());
            }
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            handleResult(result);
        }
    });

    /**
     * Launched by openAudioEffectsPanel; the panel's result is not used.
     */
    private final ActivityResultLauncher audioEffectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        void handleResult(ActivityResult result) {
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            handleResult(result);
        }
    });

    /**
     * Imports every picked content URI into the playback state; a null list is ignored.
     */
    private final ActivityResultLauncher mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), new ActivityResultCallback<List<Uri>>() {
        void handleResult(List<Uri> list) {
            if (list != null)
                AppManager.INSTANCE.getPlaybackState().importItems(list);
        }

        @Override
        public void onActivityResult(List<Uri> result) {
            handleResult(result);
        }
    });

    /**
     * Imports the directory tree the user chose into the playback state; a null result is ignored.
     * saveDocumentUri starts this picker with its argument as the initial location.
     */
    private final ActivityResultLauncher documentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new ActivityResultCallback<Uri>() {
        void handleResult(Uri uri) {
            if (uri != null)
                AppManager.INSTANCE.getPlaybackState().importFile(uri);
        }

        @Override
        public void onActivityResult(Uri result) {
            handleResult(result);
        }
    });
    /**
     * Hands the sender's result to the callback stored by launchIntentSender, then clears it so a
     * result is delivered only once.
     */
    private final ActivityResultLauncher intentSenderLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
        void handleResult(ActivityResult result) {
            if (intentSenderCallback != null) {
                intentSenderCallback.onActivityResult(result);
                intentSenderCallback = null;
            }
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            handleResult(result);
        }
    });
    /**
     * Delivers the chooser result to the callback stored by openImagePicker, then clears it.
     */
    private final ActivityResultLauncher chooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        void handleResult(ActivityResult result) {
            if (pickImageCallback != null) {
                pickImageCallback.onActivityResult(result);
                pickImageCallback = null;
            }
        }

        @Override
        public void onActivityResult(ActivityResult result) {
            handleResult(result);
        }
    });

    /**
     * Image-only picker used by pickMedia; the chosen URI, or null, is passed on through
     * deliverDocumentResult.
     */
    private final ActivityResultLauncher pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            given -> deliverDocumentResult(given));

    /**
     * Set at the very start of onCreate; the listeners, dialogs and helper methods that read it
     * all depend on that.
     */
    private AppSettings settings;
    /**
     * The top-level fragment whose view sits in the coordinator layout, or null after it is
     * destroyed. Many methods branch on whether it equals playerFragment.
     */
    private Fragment currentFragment;
    private FrameLayout contentFrame;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private MainScreenController screenDelegate;
    /**
     * URI last passed to navigateTo; starts on the player screen.
     */
    private Uri currentUri;
    /**
     * True when the back stack holds an entry named browser while the player is current. It is
     * written only by updateBrowserButtonVisibility and gates hideBrowser.
     */
    private boolean browserActive;
    private AppFrameLayout appFrame;
    private NowPlayingFragment browserFragment;
    private PlayerFragment2 playerFragment;
    private NavigationView navigationView;
    /**
     * Last pro state applied to the drawer menu, so updateProMenuItemState touches the menu only
     * when the state changes.
     */
    private boolean proFeatureEnabled;
    private SearchView searchView;
    private ImageButton browserButton;
    /**
     * Created once and registered with the platform back dispatcher on API 33 and later; stays
     * null below that.
     */
    private OnBackInvokedCallback backCallback;
    private WindowInsetsControllerCompat edgeToEdgeController;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Lifecycle phase: Initializing or Reinitializing from onCreate, Interactive from onStart,
     * Idle after onStop. Dialog dismissals advance the startup chain only while it is Interactive.
     */
    private MediaHelper.AppState activityState = MediaHelper.AppState.Initializing;
    /**
     * Bound to the looper of the thread that creates the activity. windowFlagsTask is removed from
     * it before the window mode changes and on destroy.
     */
    private final Handler handler = new Handler();
    private final Runnable windowFlagsTask = new Runnable() {
        @Override
        public void run() {
            applyFullscreenFlags();
        }
    };
    /**
     * elapsedRealtime of the last key event, focus gain, navigation, back press or touch outside
     * touchArea; read through getLastInteractionTime.
     */
    private long lastInteractionTime = 0;
    /**
     * Screen region whose touches do not count as interaction. It starts all zero, and an empty
     * RectF contains no point.
     */
    private final RectF touchArea = new RectF();
    /**
     * The notice dialog currently shown, or null. Most show methods skip when an instance of the
     * same class is already here, and a dismissal clears it through onDialogDismissedCallback,
     * which then resumes the startup chain.
     */
    private PendingStage currentDialog = null;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set once audio permissions are granted and the storage source is created. It keeps that
     * setup from running twice and stops startUpFlow from repeating on later player resumes.
     */
    private boolean recordingStarted = false;
    /**
     * Set just before the final back press that leaves from the player screen, and cleared again
     * in onStart.
     */
    private boolean exitRequested;
    /**
     * Set when a rate dialog is shown, so shouldShowUpdatePrompt returns false for the rest of
     * this instance.
     */
    private boolean suppressUpdateCheck;
    /**
     * Fires when the store reports its action after start(). It clears the store's listener first,
     * then continues startup with force set.
     */
    private final AppStore.ActionListener storeListener = new AppStore.ActionListener() {
        @Override
        public void onAction() {
            AppManager.INSTANCE.getAppStore().clearActionListener(null);
            requestPlayState(true, false);
        }
    };
    /**
     * Startup chain state: 0 not yet run, 1 running (the only value runStartupSequence acts on), 2
     * finished.
     */
    private int startupStep = 0;
    /**
     * Set the first time the startup chain shows the retry prompt, so later passes skip that
     * branch; setAutoPlayEnabled also reads it.
     */
    private boolean supportShown = false;
    /**
     * Total track count from loadLocalTracks during first setup, or -1 if no load ran or its value
     * has already been used. runStartupSequence picks the landing screen from it.
     */
    private int localTrackCount = -1;
    /**
     * Time of the last permission request from hasAudioPermissions; handleRecordPermission
     * compares the result time against it with a 1000 ms window.
     */
    private long lastPermissionRequestTime;
    /**
     * Same role for requestRecordPermission and request code 100.
     */
    private long lastRecordPermissionTime;

    /**
     * Starts on the player URI, matching the fragment that onCreate puts in the content frame.
     */
    public MainActivity() {
        currentUri = Uri.parse("player://");
    }

    /**
     * Decides whether a back press on the player shows the rate dialog instead of leaving.
     * Returning users (an evaluation time is set, or the store allows the versioned prompt) are
     * asked at most once per app version; the others are asked until they disable it. Both paths
     * need more than 24 hours since the last answer and the store's agreement. Example: a grace
     * window of 72 with lastUpdateTime 100 hours ago gives 100 > 72, so the first-time path
     * returns true once its earlier checks pass.
     */
    private boolean shouldShowUpdatePrompt() {
        long currentStamp = System.currentTimeMillis();
        if (suppressUpdateCheck) {
            return false;
        }
        AppStore store = AppManager.INSTANCE.getAppStore();
        long packageStamp = store.getEvaluationTime();
        int graceWindow = store.getRateTime();
        // A non-zero evaluation stamp, or isRateVersionAllowed, selects the returning-user path.
        if ((packageStamp != 0) || store.isRateVersionAllowed()) {
            // Returning user: version-gated rate prompt.
            if (settings.getRateProcessedAppVersion() >= store.getPackageInfo().versionCode) {
                // Already answered for this version code or a newer one.
                return false;
            }
            // toHours truncates, so 24 hours and 59 minutes counts as 24 and still blocks.
            if (TimeUnit.MILLISECONDS.toHours(currentStamp - settings.getRateProcessedLastTime()) <= 24) {
                return false;
            }
            if (!store.shouldShowRatePrompt(true)) {
                return false;
            }
            long installWindowHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - store.getPackageInfo().lastUpdateTime);
            long evalWindowHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - packageStamp);
            // Both the time since the last update and the time since the evaluation stamp must
            // exceed the grace window, in whole hours.
            return (installWindowHours > graceWindow) && (evalWindowHours > graceWindow);
        }
        // First-time rating: at most once per 24 hours, honoring the disabled flag.
        if (settings.isRateDialogDisabled()) {
            return false;
        }
        if (TimeUnit.MILLISECONDS.toHours(currentStamp - settings.getRateProcessedLastTime()) <= 24) {
            return false;
        }
        if (!store.shouldShowRatePrompt(false)) {
            return false;
        }
        long installWindowHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - store.getPackageInfo().lastUpdateTime);
        // On this path only the time since the last update counts.
        return installWindowHours > graceWindow;
    }

    /**
     * Skips when a first-run dialog is already current. Exceptions while attaching are swallowed,
     * and the new instance stays in currentDialog.
     */
    private void showFirstRunDialog() {
        if ((currentDialog != null) && (currentDialog instanceof FirstRunDialog)) {
            return;
        }
        currentDialog = new FirstRunDialog();
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike most show methods, this one does not check for an existing instance; RateAppDialog
     * relies on that to reopen itself.
     */
    private void showRateDialog() {
        currentDialog = new RateAppDialog();
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the first-launch notice text from the store level, writes the derived banner count
     * and reward percent back to the store, and shows the notice. Skips when one is already
     * current.
     */
    private void showWhatsNewDialog() {
        if ((currentDialog != null) && (currentDialog instanceof InfoMessageDialog)) {
            return;
        }
        AppStore appStore = AppManager.INSTANCE.getAppStore();
        int currentLevel = appStore.getEffectiveLevel();
        boolean freeAdsRemoved = appStore.hasAdFree();
        boolean proLocked = ((currentLevel < 4));
        String listPrefix = getString(R.string.whats_new_list_prefix);
        int proxLevel = (currentLevel + 1);
        // Level 1 or 2 gives 180, level 3 or 4 gives 240, and any other level gives 100.
        int percent2 = (currentLevel == 1) || (currentLevel == 2) ? 180 : ((currentLevel != 3) && (currentLevel != 4)) ? 100 : 240;
        String freeListMessage = listPrefix + "\r\r\n" + String.format(getString(R.string.whats_new_min_coins), AppStore.getAdSizeForLevel(currentLevel));
        // Added only for levels up to 3; level 1 gives (2 + 1) * 120 = 360.
        if ((currentLevel + 2) <= 5) {
            freeListMessage += "\r\n" + String.format(getString(R.string.whats_new_max_coins), (2 + currentLevel) * 120);
        }
        if (App.getInstance().getPurchaseCount() > 0) {
            if (currentLevel > 1) {
                freeListMessage += "\r\n\r\n• " + String.format(getString(R.string.reward_download), AppStore.formatSize(proxLevel, percent2)) + " " + getString(R.string.reward_info);
            } else {
                freeListMessage += "\r\n\r\n• " + getString(R.string.reward_info);
            }
        }
        // Showing the notice has side effects: the store's banner count becomes level + 1, its
        // reward percent becomes the value above, and limits are recalculated before the remaining
        // text is added.
        appStore.setBannerCount(proxLevel, false);
        appStore.setRewardPercent(percent2, false);
        appStore.recalculateLimits();
        // Four outcomes: not ad-free with a level below 4, not ad-free only, level below 4 only,
        // or neither, which adds nothing here.
        if (!freeAdsRemoved && proLocked) {
            if (App.getInstance().getPurchaseCount() == 0) {
                freeListMessage += "\r\n\r\n• " + getString(R.string.lock_pro);
            } else {
                freeListMessage += "\r\n\r\n• " + getString(R.string.lock_pro) + "\r\n" + getString(R.string.remove_pro);
            }
        } else if (!freeAdsRemoved) {
            freeListMessage += "\r\n\r\n• " + getString(R.string.lock_pro) + "\r\n" + getString(R.string.support_to_unlock);
        } else if (proLocked) {
            freeListMessage += "\r\n\r\n• " + getString(R.string.enjoy_priority_update);
        }
        freeListMessage += "\r\n\r\n• " + getString(R.string.notice_background_updater);
        freeListMessage += "\r\n\r\n• " + getString(R.string.notice_help_documentation);
        currentDialog = new InfoMessageDialog(freeListMessage);
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Used by requestPlayState when a store session has already started; skips when one is already
     * current.
     */
    private void showStartupWarningDialog() {
        if ((currentDialog != null) && (currentDialog instanceof StartupWarningDialog)) {
            return;
        }
        currentDialog = new StartupWarningDialog();
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Entry to the startup chain. Without the first-run agreement, only the agreement dialog is
     * shown, and its positive button continues with handleRecordPermission(true).
     */
    private void startUpFlow() {
        if (!settings.isFirstRunAgreementConfirmed()) {
            showFirstRunDialog();
            return;
        }
        handleRecordPermission(true);
    }

    /**
     * Has two modes. With allowed true it requests missing permissions under code 1 and, only if
     * all are already granted, runs first-time setup and refreshes the store. With allowed false
     * (the code 1 result) it runs setup when the permissions are granted, or explains the denial,
     * and refreshes the store either way.
     */
    private void handleRecordPermission(boolean allowed) {
        MediaPlayerManager manager;
        if (allowed) {
            // Setup already done; only the store step remains.
            if (recordingStarted) {
                refreshStoreAndRemaining();
                return;
            }
            // When permissions are missing, this requests them and the chain waits for
            // onRequestPermissionsResult with code 1; nothing else happens here in that case.
            if (hasAudioPermissions(1) && !recordingStarted) {
                recordingStarted = true;
                manager = AppManager.INSTANCE.getPlayerService();
                manager.getAudioEffects().stop();
                screenDelegate.createStorageSource();
                // Local tracks are loaded only when the first-launch notice has not been shown and
                // the queue is empty; otherwise localTrackCount stays -1.
                if (settings.isStartDialogDisplayed() || (manager.getQueueSize() != 0)) {
                } else {
                    localTrackCount = loadLocalTracks();
                }
                // Redraws the player's on-screen display once storage is ready, but only if the
                // player is the visible fragment.
                if (currentFragment == playerFragment) {
                    playerFragment.refreshOsd();
                }
                refreshStoreAndRemaining();
            }
            return;
        }
        // Audio effects are stopped whatever the permission outcome.
        manager = AppManager.INSTANCE.getPlayerService();
        manager.getAudioEffects().stop();
        // Mode 0 checks without requesting again.
        if (hasAudioPermissions(0)) {
            if (!recordingStarted) {
                recordingStarted = true;
                screenDelegate.createStorageSource();
                if (settings.isStartDialogDisplayed() || (manager.getQueueSize() != 0)) {
                } else {
                    localTrackCount = loadLocalTracks();
                }
                if (currentFragment == playerFragment) {
                    playerFragment.refreshOsd();
                }
            }
        } else if ((System.currentTimeMillis() - lastPermissionRequestTime <= 1000) && (currentDialog == null)) {
            // A result within 1000 ms of the request, with no dialog open, shows the help dialog;
            // any other denial only shows a toast.
            showPermissionHelpDialog();
        } else {
            Toast.makeText(this, getText(R.string.record_permission_help), Toast.LENGTH_LONG).show();
        }
        // The store step runs even after a denial, so the startup chain still moves on.
        refreshStoreAndRemaining();
    }

    /**
     * Checks each permission the player needs on this API level and returns true only if all the
     * counted ones are granted. Every check runs regardless of earlier failures, because the call
     * sits on the left of &&. POST_NOTIFICATIONS is requested on API 33+ but never changes the
     * result. With requestMode above 0 and anything missing, all missing permissions are requested
     * in one call, with requestMode as the request code.
     */
    private boolean hasAudioPermissions(int requestMode) {
        boolean permissionsReady = true;
        ArrayList<String> missing = new ArrayList<String>();
        ArrayList<String> rationale = new ArrayList<String>();
        permissionsReady &= (requestPermissionIfMissing(Manifest.permission.MODIFY_AUDIO_SETTINGS, missing, rationale) && permissionsReady);
        permissionsReady &= (requestPermissionIfMissing(Manifest.permission.INTERNET, missing, rationale) && permissionsReady);
        permissionsReady &= (requestPermissionIfMissing(Manifest.permission.ACCESS_NETWORK_STATE, missing, rationale) && permissionsReady);
        permissionsReady &= (requestPermissionIfMissing(Manifest.permission.WAKE_LOCK, missing, rationale) && permissionsReady);
        // API 33+ checks the media audio permission; older levels check external storage read
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsReady &= (requestPermissionIfMissing(Manifest.permission.READ_MEDIA_AUDIO, missing, rationale) && permissionsReady);
            requestPermissionIfMissing(Manifest.permission.POST_NOTIFICATIONS, missing, rationale);
        } else {
            permissionsReady &= (requestPermissionIfMissing(Manifest.permission.READ_EXTERNAL_STORAGE, missing, rationale) && permissionsReady);
        }
        // Write access to external storage is checked only up to API 29.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissionsReady &= (requestPermissionIfMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE, missing, rationale) && permissionsReady);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissionsReady &= (requestPermissionIfMissing(Manifest.permission.FOREGROUND_SERVICE, missing, rationale) && permissionsReady);
        }
        if ((requestMode > 0) && !missing.isEmpty()) {
            int launchId = requestMode;
            String[] requestArray = missing.toArray(new String[missing.size()]);
            lastPermissionRequestTime = System.currentTimeMillis();
            ActivityCompat.requestPermissions(this, requestArray, launchId);
        }
        return permissionsReady;
    }

    /**
     * Refreshes store data, then either starts the store, in which case the chain resumes from
     * storeListener when it reports, or, if the store is already started and startup has not
     * finished, continues the chain directly without force.
     */
    private void refreshStoreAndRemaining() {
        AppStore appStore = AppManager.INSTANCE.getAppStore();
        appStore.refresh();
        if (!appStore.isStarted()) {
            appStore.setActionListener(storeListener);
            appStore.start();
        } else {
            if (startupStep == 2) {
                return;
            }
            requestPlayState(false, true);
        }
    }

    /**
     * Returns whether the permission is granted. If it is not, the permission is added to the
     * missing list, and also to the rationale list when the platform says a rationale should be
     * shown.
     */
    private boolean requestPermissionIfMissing(String permission, ArrayList<String> permissionMap, ArrayList<String> rationaleList) {
        boolean resolved = switch (ContextCompat.checkSelfPermission(this, permission)) {
            case PackageManager.PERMISSION_GRANTED -> true;
            default -> false;
        };
        if (!resolved) {
            permissionMap.add(permission);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                rationaleList.add(permission);
            }
        }
        return resolved;
    }

    /**
     * Toggles the pro menu item only when the pro state differs from the last applied value.
     */
    private void updateProMenuItemState() {
        boolean bestVersionActive = App.getInstance().isPro();
        if (bestVersionActive != proFeatureEnabled) {
            proFeatureEnabled = bestVersionActive;
            navigationView.getMenu().findItem(R.id.nav_store_pro).setVisible(proFeatureEnabled);
        }
    }

    private void updateHeaderTitle() {
        View navHeaderView = navigationView.getHeaderView(0);
        TextView headerText = navHeaderView.findViewById(R.id.nav_header_main);
        AppStore appStore = AppManager.INSTANCE.getAppStore();
        headerText.setText(appStore.getPriceText(this));
    }

    /**
     * Recomputes browserActive, which is true only while the player is current and a back-stack
     * entry named browser exists; navigateTo leaves such an entry when moving from the browser to
     * the player. The player's logo, the header back button and the drawer indicator then follow
     * that value.
     */
    private void updateBrowserButtonVisibility() {
        boolean backToBrowserButtonEnabled = false;
        if (currentFragment == playerFragment) {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            for (int index = 0; index < count; ++index) {
                if ("browser".equals(fm.getBackStackEntryAt(index).getName())) {
                    backToBrowserButtonEnabled = true;
                    break;
                }
            }
            // The logo shows only in the alternate back-to-browser mode with a browser entry
            // present.
            playerFragment.getLogoImage().setVisibility(!settings.isAltBackToBrowserMode() || !backToBrowserButtonEnabled ? View.GONE : View.VISIBLE);
        }
        browserActive = backToBrowserButtonEnabled;
        // The header back button shows only with a browser entry and either a television device or
        // the show-button setting.
        browserButton.setVisibility((!AppManager.INSTANCE.isTelevision() && !settings.isShowBackToBrowserButton()) || !browserActive ? View.GONE : View.VISIBLE);
        // Disabling the indicator while the browser is reachable hands the toolbar's navigation
        // click to playToggleListener.
        if (drawerToggle != null) drawerToggle.setDrawerIndicatorEnabled(!browserActive);
    }

    /**
     * Sets immersive state from the current fragment. On the player in full screen (and, on API
     * 24+, not in multi-window), the fullscreen flag is added and the system bars are hidden; in
     * every other case the bars are shown. appFrame auto-hide is the inverse of the player's
     * full-screen state, and is forced on for other fragments.
     */
    private void applyFullscreenFlags() {
        Window window = getWindow();
        if (currentFragment == playerFragment) {
            boolean panelVisible = playerFragment.isFullScreen();
            appFrame.setAutoHide(!panelVisible);
            boolean immersive;
            // Multi-window exists from API 24; in it the bars stay visible even in full screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                immersive = panelVisible && !isInMultiWindowMode();
            } else {
                immersive = panelVisible;
            }
            if (immersive) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                edgeToEdgeController.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                edgeToEdgeController.show(WindowInsetsCompat.Type.systemBars());
            }
        } else {
            if (!appFrame.isAutoHide()) {
                appFrame.setAutoHide(true);
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            edgeToEdgeController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Puts the window edge to edge so that insetsListener decides all padding. Cutout areas are
     * always usable on API 30+, and only on short edges on API 28 and 29.
     */
    private void applySystemBarsAppearance() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            WindowHelper.setCutoutMode(attrs, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(attrs);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // 0x01000000: black with the lowest non-zero alpha
            window.setStatusBarColor(16777216);
            window.setNavigationBarColor(16777216);
        }
        // The decor no longer fits system windows, so content draws under the bars and the insets
        // reach insetsListener.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Hidden bars come back for a moment on a swipe from the screen edge.
        edgeToEdgeController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Requests a new insets pass, so a changed cutout or navigation setting takes effect right
        // away.
        ViewCompat.requestApplyInsets(window.getDecorView());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the system is told not to add a contrast scrim behind the bars.
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
    }

    /**
     * API 33+ only; the same callback object is reused for every registration.
     */
    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (null == backCallback) {
                backCallback = new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        handleBackNavigation();
                    }
                };
            }
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    /**
     * Forwards the picker result to the callback stored by pickMedia, at most once, and then
     * clears it.
     */
    private static void deliverDocumentResult(Uri uri) {
        if (null != documentCallback) {
            documentCallback.onActivityResult(uri);
            documentCallback = null;
        }
    }

    /**
     * Called by most notice dialogs when they close. While the activity is interactive, the slot
     * is freed and the startup chain re-enters, so the next pending notice, if any, appears; at
     * any step other than 1 that call does nothing. When the activity is not interactive,
     * currentDialog is left as it is.
     */
    private void onDialogDismissedCallback(PendingStage dialog) {
        if (activityState == MediaHelper.AppState.Interactive) {
            currentDialog = null;
            runStartupSequence();
        }
    }

    public PlayerFragment2 getPlayerFragment() {
        return playerFragment;
    }

    /**
     * Back handling, in order: ignore it during finish or a configuration change; close an open
     * drawer; on the player, pop its child stack, leave full screen, offer the rate dialog, and
     * only then pop every screen and exit; on the browser, pop its child stack while more than one
     * entry remains; otherwise pass the press to the back-pressed dispatcher.
     */
    public void handleBackNavigation() {
        if (isFinishing() || isChangingConfigurations()) {
            return;
        }
        lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (currentFragment == playerFragment) {
            if (playerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                playerFragment.getChildFragmentManager().popBackStackImmediate();
                return;
            }
            if (playerFragment.isFullScreen()) {
                playerFragment.togglePanel();
                return;
            }

            if (shouldShowUpdatePrompt()) {
                showRateDialog();
                return;
            }

            // The top-level stack is emptied before the final press, and exitRequested marks that
            // this press is leaving from the player.
            popBackStackAll();
            exitRequested = true;
            getOnBackPressedDispatcher().onBackPressed();
        } else if (currentFragment == browserFragment) {
            // The browser's first child entry is kept; the press that would remove it goes to the
            // dispatcher instead.
            if (browserFragment.getChildFragmentManager().getBackStackEntryCount() > 1) {
                browserFragment.getChildFragmentManager().popBackStackImmediate();
            } else {
                getOnBackPressedDispatcher().onBackPressed();
            }
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Sends view and media-search intents to the player service, and a text search into the
     * attached search view; other actions are ignored.
     */
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            AppManager.INSTANCE.getPlayerService().handleViewIntent(intent);
        } else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action)) {
            AppManager.INSTANCE.getPlayerService().handleSearchIntent(intent);
        } else if (Intent.ACTION_SEARCH.equalsIgnoreCase(action)) {
            submitSearchQuery(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /**
     * The query is set only on a search view that is attached and shown, without submitting it;
     * otherwise it is dropped.
     */
    protected void submitSearchQuery(String query) {
        if ((searchView != null) && searchView.isAttachedToWindow() && searchView.isShown()) {
            searchView.setQuery(query, false);
        }
    }

    public void refreshPlayer() {
        if (currentFragment == playerFragment) playerFragment.refreshUi();
    }

    /**
     * Asks for microphone access under request code 100; onRequestPermissionsResult starts capture
     * when it is granted. With notificationMode on API 33+ and notifications not yet granted, both
     * permissions are requested together.
     */
    public void requestRecordPermission(boolean notificationMode) {
        lastRecordPermissionTime = System.currentTimeMillis();
        // With notificationMode false, the notification check is skipped and the call falls
        // through to the microphone-only request.
        if (!notificationMode) {
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS
            }, 100);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO
        }, 100);
    }

    /**
     * The player screen reports whether its ad panel shows; without an ad there is no close area
     * for touches to be kept away from.
     */
    public void setAdVisible(boolean visible) {
        // Showing an ad changes nothing here; the area itself comes from setTouchArea.
        if (!visible) {
            resetTouchArea();
        }
    }

    /**
     * An all-zero rect contains no point, so after this every touch updates lastInteractionTime
     * again.
     */
    public void resetTouchArea() {
        touchArea.left = 0;
        touchArea.right = 0;
        touchArea.top = 0;
        touchArea.bottom = 0;
    }

    public FrameLayout getContentFrameView() {
        return contentFrame;
    }

    public void setNavigationItem(int id) {
        navigationView.setCheckedItem(id);
    }

    /**
     * Switching search views detaches the searchable configuration from the old view and binds
     * this activity's searchable info to the new one. Passing null, as onDestroy does, only
     * detaches.
     */
    public void setSearchView(SearchView searchView) {
        if (this.searchView != searchView) {
            if (null != this.searchView) {
                this.searchView.setSearchableInfo(null);
            }
            this.searchView = searchView;
            if (null != searchView) {
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (null != searchManager) {
                    SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
                    this.searchView.setSearchableInfo(searchableInfo);
                }
            }
        }
    }

    /**
     * -1 returns brightness to the system setting; the window attributes are written only when the
     * value actually changes.
     */
    public void setScreenBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams.screenBrightness != brightness) {
            layoutParams.screenBrightness = brightness;
            window.setAttributes(layoutParams);
        }
    }

    public void showAdConsentDialog() {
        if ((currentDialog != null) && (currentDialog instanceof AdConsentDialog)) {
            return;
        }
        currentDialog = new AdConsentDialog();
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Used by runStartupSequence when the stored changelog version is older than the installed
     * version code.
     */
    public void showVersionUpdateDialog(int code) {
        if ((currentDialog != null) && (currentDialog instanceof VersionUpdateDialog)) {
            return;
        }
        currentDialog = new VersionUpdateDialog(code);
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the message with a button that opens the store screen; there is no duplicate check.
     */
    public void showMessageDialog(String message) {
        currentDialog = new StoreRedirectDialog(message);
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Used when the code 100 microphone request is answered within 1000 ms with no dialog open;
     * its OK button opens the app's system settings page.
     */
    public void showPermissionDeniedDialog() {
        currentDialog = new ConfirmActionDialog(getString(R.string.permission_denied_notice) + "\r\n\r\n" + getString(R.string.permission_help));
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * mode selects the alternate text and action; runStartupSequence passes true when the store's
     * ad mode is 2.
     */
    public void showUpdateDialog(boolean mode) {
        if ((currentDialog != null) && (currentDialog instanceof UpdateDialog)) {
            return;
        }
        currentDialog = new UpdateDialog(mode);
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of enterPlayerMode: cancels a pending flag update, returns brightness to the
     * system, turns auto-hide on and unlocks the drawer, then reapplies the window flags and
     * updates orientation with false.
     */
    public void enterFullscreenMode() {
        handler.removeCallbacks(windowFlagsTask);
        setScreenBrightness(-1f);
        appFrame.setAutoHide(true);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        applyFullscreenFlags();
        screenDelegate.updateOrientation(false);
    }

    /**
     * Passes the flag to the store. Once startup has finished, if the retry prompt was shown
     * during startup and no dialog is open, the prompt is shown again.
     */
    public void setAutoPlayEnabled(boolean auto) {
        AppManager.INSTANCE.getAppStore().setReady(auto);
        if (supportShown && (startupStep == 2) && (null == currentDialog)) {
            showRetryPromptDialog();
        }
    }

    /**
     * Used by handleRecordPermission when the code 1 answer arrives within 1000 ms and nothing
     * else is open; its OK opens the app's system settings.
     */
    public void showPermissionHelpDialog() {
        currentDialog = new ConfirmActionDialog(getString(R.string.record_permission_help) + "\r\n\r\n" + getString(R.string.rotation_permission_help));
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    public AppFrameLayout getAppFrame() {
        return appFrame;
    }

    /**
     * Shown from the startup chain when the update age level is above 1; dismissing it closes the
     * app when that level is above 2.
     */
    public void showRetryPromptDialog() {
        if ((currentDialog != null) && (currentDialog instanceof ExitConfirmDialog)) {
            return;
        }
        currentDialog = new ExitConfirmDialog();
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Installs a toolbar as the action bar and rebuilds the drawer toggle for it. The previous
     * toggle is removed first so that only one listens to the drawer. Content insets are zeroed
     * and title margins halved. The up icon depends on the back-to-browser mode, and while the
     * indicator is disabled, clicks go to playToggleListener.
     */
    public void setupToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setContentInsetEndWithActions(0);
        toolbar.setTitleMarginStart(toolbar.getTitleMarginStart() / 2);
        toolbar.setTitleMarginEnd(toolbar.getTitleMarginEnd() / 2);
        setSupportActionBar(toolbar);
        if (null != drawerToggle) drawer.removeDrawerListener(drawerToggle);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(), settings.isAltBackToBrowserMode() ? R.drawable.ic_playback : R.drawable.ic_nav_list, null));
        drawerToggle.setToolbarNavigationClickListener(playToggleListener);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Used when the store's purchase is paused; dismissing it always finishes the app.
     */
    public void showExitDialog() {
        if ((currentDialog != null) && (currentDialog instanceof ExitDialog)) {
            return;
        }
        currentDialog = new ExitDialog();
        try {
            currentDialog.attach(this);
        } catch (Exception e) {
        }
    }

    /**
     * Pops back to the entry named browser without removing it, which brings the browser screen
     * back in place of the player, then lets the store show an offer. Does nothing unless the
     * player is current and browserActive is set.
     */
    public void hideBrowser() {
        if ((currentFragment == playerFragment) && browserActive) {
            getSupportFragmentManager().popBackStack("browser", 0);
            requestPlayback();
        }
    }

    public NowPlayingFragment getBrowserFragment() {
        return browserFragment;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale from preferences is applied here, before resources load, which is why a
        // language change needs recreate().
        newBase = AppManager.INSTANCE.getPreferences().wrapContextWithLocale(newBase);
        super.attachBaseContext(newBase);
    }

    /**
     * Pops inclusively from the first entry, emptying the stack and returning the content frame to
     * its state before any navigation. Failures are printed, not thrown.
     */
    public void popBackStackAll() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MainScreenController getSessionController() {
        return screenDelegate;
    }

    /**
     * Generic motion, touch and trackball events outside touchArea stamp lastInteractionTime;
     * events inside it are still dispatched but do not count.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (!touchArea.contains(ev.getX(), ev.getY())) {
            lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event counts as interaction.
        lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchArea.contains(ev.getX(), ev.getY())) {
            lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (!touchArea.contains(ev.getX(), ev.getY())) {
            lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        }
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * Applies the accent overlay and then the primary overlay chosen in settings. Values 1 to 12
     * select a named style, and any other value falls back to the DarkSea style. onCreate calls
     * this before super.onCreate and before inflating the layout, so that views are built with
     * these colors.
     */
    protected void applyThemeStyles() {
        Resources.Theme theme = getTheme();
        switch (settings.getAccentColor()) {
            case 1:
                theme.applyStyle(R.style.AccentColorMintStyle, true);
                break;
            case 2:
                theme.applyStyle(R.style.AccentColorBlueGrayStyle, true);
                break;
            case 3:
                theme.applyStyle(R.style.AccentColorBlueStyle, true);
                break;
            case 4:
                theme.applyStyle(R.style.AccentColorPurpleStyle, true);
                break;
            case 5:
                theme.applyStyle(R.style.AccentColorRubyStyle, true);
                break;
            case 6:
                theme.applyStyle(R.style.AccentColorTealStyle, true);
                break;
            case 7:
                theme.applyStyle(R.style.AccentColorOrangeStyle, true);
                break;
            case 8:
                theme.applyStyle(R.style.AccentColorPinkStyle, true);
                break;
            case 9:
                theme.applyStyle(R.style.AccentColorSilverStyle, true);
                break;
            case 10:
                theme.applyStyle(R.style.AccentColorCamouflageStyle, true);
                break;
            case 11:
                theme.applyStyle(R.style.AccentColorEbonyStyle, true);
                break;
            case 12:
                theme.applyStyle(R.style.AccentColorNavyStyle, true);
                break;
            default:
                theme.applyStyle(R.style.AccentColorDarkSeaStyle, true);
                break;
        }
        switch (settings.getPrimaryColor()) {
            case 1:
                theme.applyStyle(R.style.PrimaryColorMintStyle, true);
                break;
            case 2:
                theme.applyStyle(R.style.PrimaryColorBlueGrayStyle, true);
                break;
            case 3:
                theme.applyStyle(R.style.PrimaryColorBlueStyle, true);
                break;
            case 4:
                theme.applyStyle(R.style.PrimaryColorPurpleStyle, true);
                break;
            case 5:
                theme.applyStyle(R.style.PrimaryColorRubyStyle, true);
                break;
            case 6:
                theme.applyStyle(R.style.PrimaryColorTealStyle, true);
                break;
            case 7:
                theme.applyStyle(R.style.PrimaryColorOrangeStyle, true);
                break;
            case 8:
                theme.applyStyle(R.style.PrimaryColorPinkStyle, true);
                break;
            case 9:
                theme.applyStyle(R.style.PrimaryColorSilverStyle, true);
                break;
            case 10:
                theme.applyStyle(R.style.PrimaryColorCamouflageStyle, true);
                break;
            case 11:
                theme.applyStyle(R.style.PrimaryColorEbonyStyle, true);
                break;
            case 12:
                theme.applyStyle(R.style.PrimaryColorNavyStyle, true);
                break;
            default:
                theme.applyStyle(R.style.PrimaryColorDarkSeaStyle, true);
                break;
        }
        // On API 29+, rebase re-applies the overlays against the current configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            theme.rebase();
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    /**
     * Uses the controller's brightness while auto-hide is off, and the system brightness (-1)
     * while it is on.
     */
    public void updateBrightness() {
        if (!appFrame.isAutoHide()) {
            setScreenBrightness(getBrightness());
        } else {
            setScreenBrightness(-1);
        }
    }

    /**
     * Fills the current playlist with the newest local tracks. Rows are sorted by date added
     * (newest first) and then by title, at most 100 are taken, the list is replaced, the first
     * item becomes current and the playlist is saved. Returns the total row count, not the number
     * loaded: 250 tracks load 100 and return 250. An empty result returns 0 and leaves the
     * playlist unchanged.
     */
    public int loadLocalTracks() {
        ContentResolver resolver = getContentResolver();
        Uri sync = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
        String selection;
        // The stored path filter is used as the selection only when licensed or unlocked;
        // otherwise every audio row is queried.
        if ((AppManager.INSTANCE.getAppStore().isLicensed()) || App.isUnlocked()) {
            selection = AppManager.INSTANCE.getPreferences().getMediaPathFilter();
        } else {
            selection = null;
        }
        int total = 0;
        try {
            Cursor cur = resolver.query(sync, projection, selection, null, MediaStore.Audio.Media.DATE_ADDED + "  DESC, " + MediaStore.Audio.Media.TITLE);
            if (cur != null) {
                if (!cur.moveToFirst()) {
                    cur.close();
                } else {
                    total = cur.getCount();
                    // Caps the load at 100; the do-while starts on the row that moveToFirst
                    // already positioned.
                    int baseCount = Math.min(total, 100);
                    ArrayList<MediaItem> elements = new ArrayList<MediaItem>(baseCount);
                    do {
                        long id = cur.getLong(0);
                        String el = cur.getString(1);
                        elements.add(new MediaItem(el, id));
                    } while ((elements.size() < baseCount) && (cur.moveToNext()));
                    cur.close();
                    MediaPlayerManager manager = AppManager.INSTANCE.getPlayerService();
                    // Which list is refilled depends on the player's muted state.
                    ObservableItemList store = manager.getPlaylistSnapshotA().getList(manager.isMuted());
                    MediaItem current = elements.get(0);
                    // Notifications stay paused across the clear, the refill, the index change and
                    // the save, and are resumed only at the end.
                    store.pauseNotifications();
                    store.clear();
                    store.addAll(elements);
                    // indexOf locates the newest track in the rebuilt list, which is index 0 here.
                    manager.setCurrentIndex(store.indexOf(current));
                    manager.savePlaylist();
                    store.resumeNotifications();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    public float getBrightness() {
        return screenDelegate.getWindowBrightness();
    }

    /**
     * Touches inside this rect stop updating lastInteractionTime until resetTouchArea empties it.
     */
    public void setTouchArea(Rect rect) {
        touchArea.set(rect);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) imm.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);
    }

    /**
     * Maps each drawer item to a URI. Library and file items are ad type 1, radio is type 2, and
     * settings, store, offers and info are type 0; unknown ids go to the player. Items that need
     * the browser go through openUri, which first pops the target's child fragments, while the
     * player item uses navigateTo directly.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        String nextLocation;
        int id = item.getItemId();
        drawer.closeDrawer(GravityCompat.START);
        boolean browserRequired = false;
        int adsType = 0;
        AppManager appManager = AppManager.INSTANCE;
        AppStore appStore = appManager.getAppStore();
        if (id == R.id.nav_playback) {
            nextLocation = "player://";
        } else if (id == R.id.nav_albums) {
            nextLocation = "browser://MediaStore/Albums";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_artists) {
            nextLocation = "browser://MediaStore/Artists";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_genres) {
            nextLocation = "browser://MediaStore/Genres";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_years) {
            nextLocation = "browser://MediaStore/Years";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_folders) {
            nextLocation = "browser://MediaStore/Folders";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_tracks) {
            nextLocation = "browser://MediaStore/Tracks";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_favorites) {
            nextLocation = "browser://MediaStore/Tracks" + "?favorites=1";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.navLocalPlaylists) {
            nextLocation = "browser://MediaStore/Playlists";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_browser) {
            nextLocation = "browser://FileSystem/[MountedFolders]";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.navPlaylists) {
            nextLocation = "browser://FileSystem/[MountedPlaylists]";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.navOtherPlaylists) {
            nextLocation = "browser://FileSystem/[OtherPlaylists]";
            browserRequired = true;
            adsType = 1;
        } else if (id == R.id.nav_stations) {
            nextLocation = "browser://RadioBrowser";
            browserRequired = true;
            adsType = 2;
        } else if (id == R.id.nav_settings) {
            nextLocation = "browser://Settings";
            browserRequired = true;
        } else if (id == R.id.nav_store) {
            nextLocation = "browser://Store";
            browserRequired = true;
        } else if (id == R.id.nav_store_pro) {
            nextLocation = "browser://Offers";
            browserRequired = true;
        } else if (id == R.id.nav_about) {
            nextLocation = "browser://Info";
            browserRequired = true;
        } else {
            nextLocation = "player://";
        }
        // An interstitial shows only without ad-free, and only for type 1 when the restriction
        // action is positive, or for type 2 when the radio ad mode is positive.
        if (!appStore.hasAdFree() && ((((adsType == 1) && (appStore.getRestrictionAction() > 0)) || ((adsType == 2) && (appStore.getRadioAdMode() > 0))))) {
            appManager.getDataCache().getInterstitialAd().show();
        }
        if (browserRequired) {
            openUri(Uri.parse(nextLocation));
        } else {
            navigateTo(Uri.parse(nextLocation));
        }
        return true;
    }

    /**
     * Counterpart of enterFullscreenMode: auto-hide off, drawer locked closed, flags reapplied,
     * orientation updated with true, and brightness taken from the controller.
     */
    public void enterPlayerMode() {
        handler.removeCallbacks(windowFlagsTask);
        appFrame.setAutoHide(false);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        applyFullscreenFlags();
        screenDelegate.updateOrientation(true);
        setScreenBrightness(getBrightness());
    }

    /**
     * Runs on every resume; once startup has finished, it reopens the consent dialog while consent
     * is still required.
     */
    public void maybeShowSupportPrompt() {
        if (startupStep == 2) {
            if (AppManager.INSTANCE.getDataCache().getConsent().isRequired()) {
                showAdConsentDialog();
            }
        }
    }

    /** True between onStart and onStop: the UI is in front. */
    public boolean isInteractive() {
        return activityState == MediaHelper.AppState.Interactive;
    }

    public boolean isExitRequested() {
        return exitRequested;
    }

    /**
     * requestPlayback, notifyPlaybackChanged and notifyPlaybackStopped differ only in the two
     * flags they pass to the store's maybeShowOffer.
     */
    protected void requestPlayback() {
        AppManager.INSTANCE.getAppStore().maybeShowOffer(true, true);
    }

    public boolean isNavigationVisible() {
        return navigationView.getVisibility() == View.VISIBLE;
    }

    protected void notifyPlaybackChanged() {
        AppManager.INSTANCE.getAppStore().maybeShowOffer(true, false);
    }

    public long getLastInteractionTime() {
        return lastInteractionTime;
    }

    protected void notifyPlaybackStopped() {
        AppManager.INSTANCE.getAppStore().maybeShowOffer(false, true);
    }

    /**
     * Launches the screen-capture consent screen and reports whether that launch happened. It
     * returns false below API 29, without a projection service, or when the launch throws. The
     * answer arrives in projectionLauncher.
     */
    public boolean isProjectionAvailable() {
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (null == projectionManager) {
            return false;
        }
        try {
            projectionLauncher.launch(projectionManager.createScreenCaptureIntent());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Sends older back presses to the same handler used by the API 33 callback.
        handleBackNavigation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation or window change can move cutouts and bars, so bar appearance and fullscreen
        // flags are reapplied.
        super.onConfigurationChanged(newConfig);
        applySystemBarsAppearance();
        applyFullscreenFlags();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        window.setBackgroundDrawable(null);
        AppManager appManager = AppManager.INSTANCE;
        settings = appManager.getPreferences();
        // Theme overlays, and the settings they read, must be in place before super.onCreate,
        // where restored fragments are created, and before setContentView.
        applyThemeStyles();
        screenDelegate = new MainScreenController(this);
        super.onCreate(savedInstanceState);
        // Saved state means this is a recreation; handleIntent below is then skipped so the launch
        // intent is not handled twice.
        activityState = savedInstanceState == null ? MediaHelper.AppState.Initializing : MediaHelper.AppState.Reinitializing;
        settings.registerChangeListener(preferenceListener);
        View decorView = window.getDecorView();
        // applySystemBarsAppearance and applyFullscreenFlags both use this controller, so it is
        // created before either runs.
        edgeToEdgeController = new WindowInsetsControllerCompat(window, decorView);
        applySystemBarsAppearance();
        setContentView(R.layout.activity_main);
        contentFrame = (FrameLayout) findViewById(R.id.root_frame);
        appFrame = (AppFrameLayout) contentFrame.findViewById(R.id.app_frame);
        drawer = (DrawerLayout) appFrame.findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) appFrame.findViewById(R.id.nav_view);
        coordinatorLayout = (CoordinatorLayout) appFrame.findViewById(R.id.content_frame);
        navigationView.setNavigationItemSelectedListener(this);
        drawer.addDrawerListener(drawerListener);
        // All inset padding is decided on the decor view by insetsListener.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsListener);
        View navHeaderView = navigationView.getHeaderView(0);
        ((ImageView) navHeaderView.findViewById(R.id.nav_header_rate)).setOnClickListener(openStoreListener);
        ((ImageView) navHeaderView.findViewById(R.id.nav_header_share)).setOnClickListener(openStoreAltListener);
        browserButton = (ImageButton) navHeaderView.findViewById(R.id.nav_header_back);
        browserButton.setOnClickListener(stopListener);
        Menu menu = navigationView.getMenu();
        // Starting value for the change check in updateProMenuItemState.
        proFeatureEnabled = App.getInstance().isPro();
        if (proFeatureEnabled) {
            menu.findItem(R.id.nav_store_pro).setVisible(true);
        }
        // The store item is hidden while there are no purchases.
        if (App.getInstance().getPurchaseCount() == 0) {
            menu.findItem(R.id.nav_store).setVisible(false);
        }
        // On API 30+ the local playlists item follows the setting; below that, the favorites item
        // is hidden instead.
        if (Build.VERSION.SDK_INT >= 30) {
            menu.findItem(R.id.navLocalPlaylists).setVisible(settings.isSharedPlaylistsEnabled());
        } else {
            menu.findItem(R.id.nav_favorites).setVisible(false);
        }
        // Removes the navigation view's own insets handling so it does not pad itself on top of
        // the frames' padding.
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, null);
        appFrame.setFpsVisible(settings.isShowFPS());
        lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        screenDelegate.onCreate();
        FragmentManager fm = getSupportFragmentManager();
        // Registered before the first commit, so every top-level resume is seen, including the
        // first player resume that starts the startup chain.
        fm.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
        // After recreation, existing instances are found by their class-name tag; new ones are
        // made only when none exist, so there is one player fragment and one browser fragment.
        if ((playerFragment == null) && ((playerFragment = (PlayerFragment2) fm.findFragmentByTag(PlayerFragment2.class.getName())) == null)) {
            playerFragment = new PlayerFragment2();
        }
        if ((browserFragment == null) && ((browserFragment = (NowPlayingFragment) fm.findFragmentByTag(NowPlayingFragment.class.getName())) == null)) {
            browserFragment = new NowPlayingFragment();
        }
        // A restored activity keeps the fragment already in the frame. Otherwise the player is
        // committed synchronously with commitNow, so currentFragment is valid for the calls below.
        if ((currentFragment = fm.findFragmentById(R.id.content_frame)) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.content_frame, playerFragment, playerFragment.getClass().getName());
            transaction.commitNow();
            currentFragment = playerFragment;
        }
        updateHeaderTitle();
        applyFullscreenFlags();
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch handles its intent, and only when AppManager allows it;
            // processLaunchIntent sees the intent either way.
            if ((savedInstanceState == null) && appManager.shouldHandleIntent(intent)) {
                handleIntent(intent);
            }
            appManager.processLaunchIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown: drops the fragment pointer, cancels the pending task, detaches the search view
        // and unregisters listeners; the controller and store listener are released after
        // super.onDestroy.
        currentFragment = null;
        handler.removeCallbacks(windowFlagsTask);
        setSearchView(null);
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        AppManager appManager = AppManager.INSTANCE;
        appManager.getPreferences().unregisterChangeListener(preferenceListener);
        super.onDestroy();
        screenDelegate.onDestroy();
        appManager.getAppStore().clearActionListener(storeListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The player gets the key first when it is showing; keys it does not consume go to the
        // default handling.
        if ((currentFragment == playerFragment) && playerFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents are always handled, unlike onCreate, which asks AppManager first.
        super.onNewIntent(intent);
        handleIntent(intent);
        AppManager.INSTANCE.processNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSessionController().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 comes from hasAudioPermissions and continues the startup chain with allowed
        // false. Code 100 comes from requestRecordPermission and starts capture once the
        // microphone is granted.
        if (requestCode == 1) {
            handleRecordPermission(false);
        } else if ((requestCode == 100) && (playerFragment != null)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                playerFragment.startCapture();
            } else if ((System.currentTimeMillis() - lastRecordPermissionTime <= 1000) && (currentDialog == null)) {
                showPermissionDeniedDialog();
            } else {
                AppManager.showToast(R.string.permission_denied_notice, 0);
            }
        }
    }

    @Override
    protected void onRestart() {
        // The controller hears onRestart and onResume before the framework call, and onPause and
        // onStop after it.
        screenDelegate.onRestart();
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        getSessionController().onResume();
        super.onResume();
        // Flags are reapplied after resume, and the consent prompt may be reopened.
        applyFullscreenFlags();
        maybeShowSupportPrompt();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // A new start clears the exit mark and lets dialog dismissals advance the startup chain
        // again.
        exitRequested = false;
        activityState = MediaHelper.AppState.Interactive;
        screenDelegate.onStart();
        super.onStart();
        // Below API 24, the app's foreground and background hooks are driven from onStart and
        // onStop.
        if (Build.VERSION.SDK_INT < 24) {
            App.getInstance().onForeground();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, dismissed dialogs leave currentDialog set and do not advance the chain.
        activityState = MediaHelper.AppState.Idle;
        screenDelegate.onStop();
        if (Build.VERSION.SDK_INT < 24) {
            App.getInstance().onBackground();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining window focus counts as interaction.
        if (hasFocus) {
            lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Opens a system chooser for images; newDocument selects ACTION_OPEN_DOCUMENT instead of
     * ACTION_GET_CONTENT. The callback is stored before the launch and cleared again if the launch
     * throws; the return value says whether the launch happened.
     */
    public boolean openImagePicker(boolean newDocument, ActivityResultCallback callback) {
        Intent getIntent = new Intent();
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getIntent.setAction(newDocument ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        pickImageCallback = callback;
        try {
            chooserLauncher.launch(Intent.createChooser(getIntent, "Select an Image"));
            return true;
        } catch (Exception e) {
            pickImageCallback = null;
        }
        return false;
    }

    /**
     * The startup chain. Only step 1 acts: checks run in a fixed order, and the first that applies
     * shows one dialog and returns. That dialog's dismissal calls back here, so the order is
     * re-evaluated until no check applies, the landing screen is chosen and the step becomes 2.
     * Each dialog branch moves on only once its own condition changes, such as a stored version, a
     * displayed flag or supportShown.
     */
    public void runStartupSequence() {
        switch (startupStep) {
            case 1:
                AppManager appManager = AppManager.INSTANCE;
                AppStore appStore = appManager.getAppStore();
                int currentVersion = appStore.getPackageInfo().versionCode;
                int displayedVersion = settings.getChangeLogDisplayedVersion();
                // First recorded run: the current version is stored without showing the changelog.
                if (displayedVersion <= 0) {
                    settings.setChangeLogDisplayedVersion(currentVersion);
                } else if (displayedVersion < currentVersion) {
                    // On an upgrade, the banner count is raised to at least 1.
                    if (appStore.getBannerCount() < 1) {
                        appStore.setBannerCount(1, true);
                    }

                    if (Build.VERSION.SDK_INT >= 30) {
                        // On API 30+ with shared playlists on and the legacy import still pending,
                        // shared playlists are switched off. The import is then marked done if at
                        // least half of the MediaStore playlist names already exist among the
                        // app's playlists.
                        if (settings.isSharedPlaylistsEnabled() && settings.isLegacySharedPlaylistsNeedImport()) {
                            settings.setSharedPlaylistsEnabled(false);

                            try {
                                ArrayList<PlaybackQueue> mediaStoreLists = MediaStorePlaylist.getAllPlaylists(App.getInstance());
                                ArrayList<PlaybackQueue> libraryLists = (ArrayList) Playlist.listPlaylists(App.getInstance(), null);
                                if (!mediaStoreLists.isEmpty() && !libraryLists.isEmpty()) {
                                    // Each MediaStore playlist is worth 1/n of the coverage: with
                                    // 4 lists of which 2 names match, coverage is 0.5 and the
                                    // import flag is cleared. If either list is empty, the flag
                                    // stays set.
                                    double share = 1.0 / mediaStoreLists.size();
                                    HashSet<String> existingNames = new HashSet<>();
                                    for (PlaybackQueue queue : libraryLists) {
                                        existingNames.add(queue.getName());
                                    }

                                    double coverage = 0.0;
                                    for (PlaybackQueue queue : mediaStoreLists) {
                                        if (existingNames.contains(queue.getName())) {
                                            coverage += share;
                                        }
                                    }

                                    if (coverage >= 0.5) {
                                        settings.setLegacySharedPlaylistsNeedImport(false);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // The changelog dialog records the version only on OK; until then, this branch
                    // is chosen again on every pass.
                    showVersionUpdateDialog(currentVersion);
                    return;
                }

                // First-launch notice; both its OK and a dismissal while interactive set the
                // displayed flag.
                if (!settings.isStartDialogDisplayed()) {
                    showWhatsNewDialog();
                    return;
                }

                // A paused purchase stops the chain here, because that dialog finishes the app.
                if (appStore.isPurchasePaused()) {
                    showExitDialog();
                    return;
                }

                // supportShown limits this to once per instance; a level above 2 also closes the
                // app when the prompt is dismissed.
                if ((appStore.getUpdateAgeLevel() > 1) && !supportShown) {
                    showRetryPromptDialog();
                    appStore.logReinstallNote();
                    supportShown = true;
                    return;
                }

                // A positive ad mode shows the notice, and mode 2 selects its alternate text and
                // action.
                int needUpdate = appStore.getAdMode();
                if (needUpdate > 0) {
                    boolean alt = (needUpdate == 2);
                    showUpdateDialog(alt);
                    return;
                }

                // The consent dialog reopens itself while consent is required, so the chain
                // continues only after consent is settled.
                if (appManager.getDataCache().getConsent().isRequired()) {
                    showAdConsentDialog();
                    return;
                }

                // Landing screen. A count of -1 (no load ran) opens the drawer only when nothing
                // is queued or streaming. Fewer than 10 loaded tracks, e.g. 7, opens the radio
                // browser, and 10 or more opens the drawer. The count is reset to -1 once used.
                if (localTrackCount == -1) {
                    MediaPlayerManager playerService = appManager.getPlayerService();
                    if ((playerService.getQueueSize() == 0) && !playerService.hasActiveStream() && !playerService.isStreamingNow()) {
                        drawer.open();
                    }
                } else if (localTrackCount < 10) {
                    localTrackCount = -1;
                    openUri(Uri.parse("browser://RadioBrowser"));
                } else {
                    localTrackCount = -1;
                    drawer.open();
                }
                // Reaching here marks startup done; later calls fall through the switch until
                // requestPlayState sets step 1 again.
                startupStep = 2;
        }
    }

    /**
     * Stores the callback in a static slot, launches the pending intent's sender and reports
     * whether it started; the slot is cleared on failure or after delivery.
     */
    public boolean launchIntentSender(PendingIntent intent, ActivityResultCallback<ActivityResult> callback) {
        intentSenderCallback = callback;
        IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intent).build();
        try {
            intentSenderLauncher.launch(senderRequest);
            return true;
        } catch (Exception e) {
            intentSenderCallback = null;
            return false;
        }
    }

    /**
     * Opens the system audio effect control panel for this package, with the session extra taken
     * from the player's audio effects. Returns false when the launch throws; any result is
     * ignored.
     */
    public boolean openAudioEffectsPanel() {
        Intent localIntent = new Intent();
        localIntent.setAction("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        localIntent.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        MediaPlayerManager playerManager = AppManager.INSTANCE.getPlayerService();
        int session_id = playerManager.getAudioEffects().getSampleRate();
        localIntent.putExtra("android.media.extra.AUDIO_SESSION", session_id);
        localIntent.putExtra("android.media.extra.CONTENT_TYPE", 0);
        try {
            audioEffectLauncher.launch(localIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a directory tree picker starting at uri, and documentLauncher imports the chosen tree.
     * Returns whether the launch happened.
     */
    public boolean saveDocumentUri(Uri uri) {
        try {
            documentLauncher.launch(uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Image-only photo picker; the callback receives the chosen URI, or null, through
     * deliverDocumentResult.
     */
    public boolean pickMedia(ActivityResultCallback callback) {
        documentCallback = callback;
        try {
            pickMediaLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
            return true;
        } catch (Exception e) {
            documentCallback = null;
            return false;
        }
    }

    public CoordinatorLayout getCoordinator() {
        return coordinatorLayout;
    }

    /**
     * The single place that switches screens. The target fragment receives the URI even when it is
     * already showing, and in that case nothing else changes. Moving to the player adds an entry
     * named player on top of the current stack, while moving to the browser first empties the
     * stack and adds an entry named browser. So going from browser to player leaves browser
     * underneath, which is what updateBrowserButtonVisibility and hideBrowser look for.
     */
    public void navigateTo(Uri href) {
        currentUri = href;
        hideKeyboard();
        lastInteractionTime = android.os.SystemClock.elapsedRealtime();
        // The player's full-screen state is dropped before any navigation that starts from the
        // player.
        if (currentFragment == playerFragment) playerFragment.setFullScreen(false);
        Fragment localFragment;
        if ("player".equalsIgnoreCase(href.getScheme())) {
            ((PlayerFragment2) (localFragment = playerFragment)).navigateToUri(href);
            setNavigationItem(R.id.nav_playback);
        } else {
            ((NowPlayingFragment) (localFragment = browserFragment)).openUri(href);
        }
        if (localFragment == currentFragment) return;
        FragmentTransaction localTransaction;
        if (localFragment == playerFragment) {
            (localTransaction = getSupportFragmentManager().beginTransaction()).setCustomAnimations(0, R.anim.stack_pop, R.anim.slide_from_left, R.anim.stack);
            localTransaction.replace(R.id.content_frame, localFragment, localFragment.getClass().getName());
            localTransaction.setReorderingAllowed(true);
            localTransaction.addToBackStack("player");
            // A commit after state has been saved throws; the error is printed and the switch does
            // not happen.
            try {
                localTransaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Clearing the stack first keeps at most one browser entry on it.
            popBackStackAll();
            (localTransaction = getSupportFragmentManager().beginTransaction()).replace(R.id.content_frame, localFragment, localFragment.getClass().getName());
            localTransaction.setReorderingAllowed(true);
            localTransaction.addToBackStack("browser");
            try {
                localTransaction.commit();
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
    }

    /**
     * Starts the target screen from its root by popping its child fragments, then navigates.
     */
    public void openUri(Uri uri) {
        if ("player".equalsIgnoreCase(uri.getScheme())) {
            playerFragment.popChildFragments();
        } else {
            browserFragment.popChildFragments();
        }
        navigateTo(uri);
    }

    /**
     * The alternate mode opens the drawer, and otherwise the method returns to the browser; this
     * is the reverse of playToggleListener.
     */
    public void toggleDrawer() {
        if (settings.isAltBackToBrowserMode()) {
            drawer.open();
        } else {
            hideBrowser();
        }
    }

    /**
     * Continues startup. With force set and a store session already started, a warning dialog is
     * shown instead, and its button or dismissal re-enters here without force. Otherwise the chain
     * is reset to step 1 and run, and unless defaultMode is set, auto-play starts a stopped
     * player.
     */
    public void requestPlayState(boolean force, boolean defaultMode) {
        AppManager appManager = AppManager.INSTANCE;
        AppStore appStore = appManager.getAppStore();
        boolean bypassTray = appStore.isSessionStarted() && force;
        if (bypassTray) {
            showStartupWarningDialog();
            return;
        }

        // Setting step 1 here restarts the chain even after an earlier run has finished.
        startupStep = 1;
        runStartupSequence();
        // refreshStoreAndRemaining passes defaultMode true and so never auto-plays; storeListener
        // and the warning dialog pass false.
        if (!defaultMode && settings.isAutoPlay()) {
            MediaPlayerManager trayManager = appManager.getPlayerService();
            if (trayManager.getPlaybackState() == AudioPlayer.PlaybackState.Stopped) {
                trayManager.playAfterFocus();
            }
        }
    }

    /**
     * First-run agreement, shown as a PreferenceHost with the help section and agree and cancel
     * buttons. Agreeing saves the flag and continues with permissions; cancel, or any dismissal
     * without the flag set, ends the app.
     */
    private static class FirstRunDialog implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {
        private final HelpSection section = new HelpSection();
        private MainActivity activity;
        private PreferenceHost dialog;

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.prompt_agree, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            PreferenceHost dialog = PreferenceHost.newInstance(section);
            dialog.setCancelable(true);
            dialog.setDialogListener(this);
            dialog.setStyle(0, 0);
            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(this.activity.getSupportFragmentManager().beginTransaction(), "FirstRunDialogStage");
        }

        @Override
        public void attach(Object data) {
            // Every PendingStage here receives the activity as an Object and casts it.
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The flag is saved before handleRecordPermission and before the dismiss callback
                // reads it.
                activity.settings.setFirstRunAgreementConfirmed(true);
                activity.handleRecordPermission(true);
            } else {
                activity.finishAffinity();
            }
        }

        @Override
        public void onDismissed(PreferenceHost sender, DialogInterface dialogInterface) {
            // Ignores dismissals from an older host or after the references were dropped; clearing
            // them at the end makes this run once.
            if ((null != activity) && (dialog == sender)) {
                boolean permitted = activity.settings.isFirstRunAgreementConfirmed();
                if (!permitted) {
                    // currentDialog is cleared directly, because onDialogDismissedCallback would
                    // continue the chain.
                    activity.currentDialog = null;
                    activity.finishAffinity();
                } else {
                    activity.onDialogDismissedCallback(FirstRunDialog.this);
                }
                dialog = null;
                activity = null;
            }
        }
    }

    /**
     * Purchase-pending notice used by requestPlayState. Continue refreshes the store; a dismissal
     * without it re-enters requestPlayState without force, so the chain moves on either way.
     */
    private static class StartupWarningDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private MainActivity activity;
        private boolean confirmed;

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            // Reset on each show so that an earlier confirmation does not carry over.
            confirmed = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(this.activity.getString(R.string.purchase_pending));
            builder.setMessage(this.activity.getString(R.string.purchase_pending_notice));
            builder.setPositiveButton(R.string.prompt_continue, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                confirmed = true;
                activity.refreshStoreAndRemaining();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                if (!confirmed) {
                    activity.requestPlayState(false, false);
                }
                activity.onDialogDismissedCallback(StartupWarningDialog.this);
                activity = null;
            }
        }
    }

    /**
     * Plain notice carrying the first-launch text. OK, or a dismissal while interactive, marks the
     * start dialog as displayed so runStartupSequence moves past it.
     */
    private static class InfoMessageDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private final String message;
        private MainActivity activity;

        public InfoMessageDialog(String message) {
            this.message = message;
        }

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(this.activity.getString(R.string.notice));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            activity.settings.setStartDialogDisplayed(true);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                if (activity.activityState == MediaHelper.AppState.Interactive) {
                    activity.settings.setStartDialogDisplayed(true);
                }
                activity.onDialogDismissedCallback(InfoMessageDialog.this);
                activity = null;
            }
        }
    }

    /**
     * Message with a button to the store screen; whichever button is pressed, the dismissal
     * resumes the chain.
     */
    private static class StoreRedirectDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private final String message;
        private MainActivity activity;

        public StoreRedirectDialog(String message) {
            this.message = message;
        }

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(this.activity.getString(R.string.gopremium));
            builder.setMessage(message);
            builder.setPositiveButton(this.activity.getString(R.string.store), this);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                activity.openUri(Uri.parse("browser://Store"));
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                activity.onDialogDismissedCallback(StoreRedirectDialog.this);
                activity = null;
            }
        }
    }

    /**
     * Notice whose OK opens the app's system settings page; the permission explanations use it.
     */
    private static class ConfirmActionDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private final String message;
        private MainActivity activity;

        public ConfirmActionDialog(String message) {
            this.message = message;
        }

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(this.activity.getString(R.string.notice));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppStore.openAppSettings(activity);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                activity.onDialogDismissedCallback(ConfirmActionDialog.this);
                activity = null;
            }
        }
    }

    /**
     * Consent prompt built on a PreferenceHost with the about section. Either button refreshes the
     * ad configuration and submits the choice with the country code. If consent is still required
     * when it closes and it is still current, it reopens itself, so the chain waits here until
     * consent is settled.
     */
    private static class AdConsentDialog implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {
        private final AboutSection section = new AboutSection();
        private MainActivity activity;
        private PreferenceHost dialog;

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.consent_agree, this);
            builder.setNegativeButton(R.string.decline, this);
            builder.setCancelable(false);
            PreferenceHost dialog = PreferenceHost.newInstance(section);
            dialog.setCancelable(true);
            dialog.setDialogListener(this);
            dialog.setStyle(0, 0);
            dialog.setBuilder(builder);
            this.dialog = dialog;
            dialog.show(this.activity.getSupportFragmentManager().beginTransaction(), "AdConsentDialogStage");
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onDismissed(PreferenceHost sender, DialogInterface d) {
            if ((null != activity) && (dialog == sender)) {
                if (AppManager.INSTANCE.getDataCache().getConsent().isRequired() && (activity.currentDialog == AdConsentDialog.this)) {
                    activity.currentDialog = null;
                    // currentDialog is cleared first, so the duplicate check in
                    // showAdConsentDialog does not skip the reopen.
                    activity.showAdConsentDialog();
                } else {
                    activity.onDialogDismissedCallback(AdConsentDialog.this);
                }
                dialog = null;
                activity = null;
            }
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            AdManager adManager = AppManager.INSTANCE.getDataCache();
            adManager.refreshConfig(true);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                adManager.getConsent().submit(activity, adManager.getCountryCode(), true);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                adManager.getConsent().submit(activity, adManager.getCountryCode(), false);
            }
        }
    }

    /**
     * Notice read from a raw resource; alternate selects the second text and sends OK to the
     * battery exemption request instead of the app settings. Any button press also calls
     * skipFullscreenOnce on the store.
     */
    private static class UpdateDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private MainActivity activity;
        private boolean alternate;

        public UpdateDialog(boolean alternate) {
            this.alternate = alternate;
        }

        public void showDialog(MainActivity activity) {
            this.activity = activity;
            String message = MediaHelper.readRawResource(activity, alternate ? R.raw.battery_optimizations_notice : R.raw.doze_mode_notice);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(this.activity.getString(R.string.notice));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (alternate) {
                    AppStore.requestBatteryExemption(activity);
                } else {
                    AppStore.openAppSettings(activity);
                }
            }
            AppManager.INSTANCE.getAppStore().skipFullscreenOnce();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                activity.onDialogDismissedCallback(UpdateDialog.this);
                activity = null;
            }
        }
    }

    /**
     * Changelog notice; choice holds the installed version code and is stored only on OK.
     */
    private static class VersionUpdateDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private final int choice;
        private MainActivity activity;

        public VersionUpdateDialog(int choice) {
            this.choice = choice;
        }

        public void showDialog(MainActivity a) {
            activity = a;
            String message = MediaHelper.readRawResource(a, R.raw.changelog_notice);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.updates));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                activity.settings.setChangeLogDisplayedVersion(choice);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                activity.onDialogDismissedCallback(VersionUpdateDialog.this);
                activity = null;
            }
        }
    }

    /**
     * Rate prompt with rate, later and never buttons. It cannot be cancelled during its first
     * second, and a dismissal within 1000 ms of creation with no button pressed reopens it. Rate
     * and never store the disabled flag and the answered version, and every button stamps the
     * answer time, which blocks the prompt for 24 hours.
     */
    private static class RateAppDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private MainActivity activity;
        /**
         * Set when the dialog object is built; zeroed by any button, so the check in onDismiss
         * cannot reopen it afterwards.
         */
        private long createdAt = System.currentTimeMillis();

        public void showDialog(MainActivity a) {
            activity = a;
            String title;
            String message;
            // The disabled flag chooses between two pairs of title and text resources.
            if (!activity.settings.isRateDialogDisabled()) {
                title = activity.getString(R.string.gp_review_title);
                message = MediaHelper.readRawResource(activity, R.raw.gp_rate_notice);
            } else {
                title = activity.getString(R.string.gp_review_title_new);
                message = MediaHelper.readRawResource(activity, R.raw.url_rate_notice);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.action_rate, this);
            builder.setNeutralButton(R.string.rate_later, this);
            builder.setNegativeButton(R.string.never, this);
            builder.setOnDismissListener(this);
            builder.setCancelable(false);
            final AlertDialog alertDialog = builder.show();
            // After 1000 ms the dialog becomes cancelable, matching the reopen window in
            // onDismiss.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = alertDialog;
                    if (dialog != null && dialog.isShowing()) {
                        alertDialog.setCancelable(true);
                    }
                }
            }, 1000);
            // Keeps shouldShowUpdatePrompt from offering the dialog again for the rest of this
            // activity instance.
            activity.suppressUpdateCheck = true;
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                activity.settings.setRateDialogDisabled(true);
                activity.settings.setRateProcessedAppVersion(AppManager.INSTANCE.getAppStore().getPackageInfo().versionCode);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                AppStore.openStoreListing(activity);
                activity.settings.setRateDialogDisabled(true);
                activity.settings.setRateProcessedAppVersion(AppManager.INSTANCE.getAppStore().getPackageInfo().versionCode);
            }
            activity.settings.setRateProcessedLastTime(System.currentTimeMillis());
            createdAt = 0;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                // Reopens only while still the current dialog; showRateDialog has no duplicate
                // check, so the slot is cleared first.
                if ((System.currentTimeMillis() - createdAt < 1000) && (activity.currentDialog == RateAppDialog.this)) {
                    activity.currentDialog = null;
                    activity.showRateDialog();
                } else {
                    activity.onDialogDismissedCallback(RateAppDialog.this);
                }
                activity = null;
            }
        }
    }

    /**
     * Notice from a raw resource whose OK opens the store listing. On dismissal, an update age
     * level above 2 ends the app; otherwise the startup chain resumes.
     */
    private static class ExitConfirmDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private MainActivity activity;

        public void showDialog(MainActivity a) {
            activity = a;
            String message = MediaHelper.readRawResource(a, R.raw.retry_notice);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.notice));
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (null == activity) {
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppStore.openStoreListing(activity);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != activity) {
                AppStore appStore = AppManager.INSTANCE.getAppStore();
                int updateAge = appStore.getUpdateAgeLevel();
                if (updateAge > 2) {
                    activity.currentDialog = null;
                    activity.finishAffinity();
                } else {
                    activity.onDialogDismissedCallback(ExitConfirmDialog.this);
                }
                activity = null;
            }
        }
    }

    /**
     * Paused-purchase notice. OK opens the store listing, and dismissal always finishes the app
     * without resuming the chain.
     */
    private static class ExitDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {
        private MainActivity activity;

        public void showDialog(MainActivity a) {
            activity = a;
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setTitle(activity.getString(R.string.notice));
            builder.setMessage(activity.getText(R.string.purchase_paused_notice));
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setOnDismissListener(this);
            builder.show();
        }

        @Override
        public void attach(Object data) {
            MainActivity thisInstance = (MainActivity) data;
            showDialog(thisInstance);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppStore.openStoreListing(activity);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The slot is cleared before finishing.
            activity.currentDialog = null;
            activity.finishAffinity();
        }
    }
}
