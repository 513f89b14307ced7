/*
 * Runs the player screen: it inflates the control panels, wires the transport buttons and time
 * labels to MediaPlayerManager, and keeps in screen_container either the on-screen-display child
 * fragment or another child screen chosen by navigateToUri. Player listeners are added in onStart
 * and removed in onStop, and a Debouncer-driven onUiTick refreshes the time display, repeats held
 * seek gestures and auto-hides controls. Panels slide away or back in togglePanels when the
 * full-screen flag in PlayerViewModel changes. applyCurrentSettings picks a touch preset, and
 * updateTouchListener installs a listener that writes yaw, pitch, pan, zoom or rotation into the
 * renderer's CameraController, while an ad banner built in setupPanel feeds applyPlaybackMode.
 */
package com.seltenex.spectrolizer.ui;

import app.res.CornerCoords.Orientation;
import app.res.Debouncer;
import app.res.FragmentAnimations;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ads.AdManager;
import ads.NativeAdBanner;

import app.audio.AudioPlayer;
import app.audio.AudioPlayer.PlaybackState;
import app.audio.MediaItem;

import app.colorpicker.PreferenceHost;

import app.settings2.AdvancedSettings;
import app.settings2.AnalyzerOptions;
import app.settings2.CameraController;
import app.settings2.PresentationSettings;
import app.settings2.PresetManager;
import app.settings2.ViewerSettings;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.MediaHelper.AppState;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.service.MicrophoneAudioCaptureService;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.concurrent.TimeUnit;

/**
 * Main player screen: on-screen controls, the ad panel and touch control of the visualizer camera.
 */
@SuppressLint("SyntheticAccessor, UnknownNullness")
public class PlayerFragment2 extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Animator, ad and toolbar callbacks can run while it
     * is null, so most of them check it before use.
     */
    private MainActivity activity;
    /**
     * Session controller taken from the activity in onAttach; it supplies the renderer that
     * updateTouchListener reads the camera controller from, and the session state whose selected
     * band index is cleared when tap-to-seek is off.
     */
    private MainScreenController visualizerHost;
    /**
     * Player service taken from AppManager in onAttach; every button listener and the UI tick call
     * into it without a null check.
     */
    private MediaPlayerManager playbackService;
    private RelativeLayout rootLayout;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private FrameLayout topPanel, screenContainer;
    private LinearLayout infoPanel;
    private TextView durationText, elapsedText;
    private AppCompatSeekBar seekBar;
    private LinearProgressIndicator progressIndicator;
    private FrameLayout seekContainer;
    /**
     * Set through setInputLocked. Only the change to true triggers work there; while it stays
     * true, updatePanelMode gives the ad panel style 1.
     */
    private boolean inputLocked;
    /**
     * Holds the running top-panel animation from its start callback to its end callback, so
     * cancelAnimations in onDestroyView can stop an animation still in flight.
     */
    private Animator topAnimator;
    private Animator bottomAnimator;
    private FrameLayout controlsFrame;
    /**
     * Ad banner; null when the ad-free branch of setupPanel returned early or after destroyPanel,
     * so each use here checks it first.
     */
    private NativeAdBanner controlPanel;
    private GestureDetector gestureDetector;
    private Toolbar toolbar;
    private View.OnTouchListener touchListener;
    private ImageButton micButton, playPauseButton, stopButton, repeatButton, shuffleButton, nextButton, previousButton;
    private ImageView logoImage;
    /**
     * A tap on the toolbar toggles the activity drawer; a long press hides the activity's browser
     * and consumes the press only when the activity is still attached.
     */
    private final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (activity != null) {
                activity.toggleDrawer();
            }
        }
    };
    private final View.OnLongClickListener toolbarLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (activity != null) {
                activity.hideBrowser();
                return true;
            }
            return false;
        }
    };
    /**
     * Obtained from ViewModelProvider in onCreate; it outlives view recreation and carries the
     * current child fragment, the OSD fragment, the full-screen flag and the remembered panel
     * heights.
     */
    private PlayerViewModel viewModel;
    /**
     * Created on the first schedulePanelBoundsUpdate call and then reused for every later post.
     */
    private UiUpdateRunnable updateHandler;
    /**
     * Mirror of !isPlaying written by onPlayingChanged; the play/pause button reads it to choose
     * between playAfterFocus and pause.
     */
    private boolean paused;
    /**
     * Rectangle reused by updatePanelBounds to receive the ad close-button bounds; it exists only
     * between setupPanel creating the ad panel and destroyPanel.
     */
    private Rect touchBounds;
    /**
     * Set when popChildFragments is called before the fragment is added; onCreateView then replays
     * the pop once the child fragments exist.
     */
    private boolean pendingChildFragment;
    /**
     * Destination remembered by navigateToUri while not added; onCreateView replays it after the
     * OSD fragment has been placed.
     */
    private Uri pendingUri;
    /**
     * Set by updateTouchListener for any preset above 0 and cleared for 0 or below; the camera
     * touch listeners ignore touches while it is null, and onUiTick reads its focus and update
     * times.
     */
    CameraController cameraController;
    /**
     * True when the user keeps the screen always on or the full-screen mode setting is 2; read by
     * setKeepScreenOn and updateMicButton.
     */
    private boolean keepScreenOnSetting;
    private boolean tapToSeek = false;
    /**
     * Starts at -1 so the first applyCurrentSettings always differs and installs a listener;
     * onStop sets it back to -1, which removes the listener and releases the camera controller
     * until the next onStart.
     */
    private int layoutPreset = -1;
    /**
     * Cached offset from getPanelOffset; onCreateView resets it so a new view layout is measured
     * again.
     */
    private Point viewOffset = null;
    /**
     * Keeps viewModel.currentFragment equal to the child shown in screen_container. It is
     * registered non-recursively in onCreateView and unregistered in onDestroyView.
     */
    private final FragmentManager.FragmentLifecycleCallbacks childFragmentListener = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment fragment) {
            // Only the current fragment is cleared, so a fragment destroyed off the back stack
            // does not wipe the visible one.
            if (viewModel.currentFragment == fragment) {
                viewModel.currentFragment = null;
            }
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
            View fragmentView = fragment.getView();
            // Only a fragment whose view sits directly inside screenContainer counts as current;
            // other resumed child fragments leave the state alone.
            if (fragmentView != null && screenContainer == fragmentView.getParent()) {
                viewModel.currentFragment = fragment;
                // Each newly shown child screen re-reads the touch preset and tap-to-seek setting
                // from the current view config.
                applyCurrentSettings();

                if (controlPanel != null) {
                    // Tells the ad banner whether the OSD fragment is the one on top.
                    controlPanel.setOsdActive(viewModel.currentFragment == viewModel.osdFragment);
                }
            }
        }
    };
    private final View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The shuffle button toggles the player's mute state; its image is redrawn by
            // updateButtonLevels.
            playbackService.setMuted(!playbackService.isMuted());
        }
    };
    private final View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cycles the repeat mode index 0, 1, 2 and back: index 2 gives 3, which wraps to 0.
            int nextIndex = playbackService.getRepeatMode().index + 1;
            if (nextIndex > 2) {
                nextIndex = 0;
            }
            playbackService.setRepeatMode(AudioPlayer.RepeatMode.fromIndex(nextIndex));
        }
    };
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mic button ends an active capture stream if there is one, otherwise it goes
            // through startCapture and its permission check.
            if (playbackService.hasActiveStream()) {
                playbackService.releaseStream();
            } else {
                startCapture();
            }
        }
    };

    private final View.OnLongClickListener micLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // On Android Q and later a long press flips between projection capture and microphone
            // capture and redraws the mic icon; on older versions it returns false and leaves the
            // press unconsumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppSettings settings = AppManager.INSTANCE.getPreferences();
                settings.setAudioInputProjection(!settings.isAudioInputProjection());
                updateMicButton();
                return true;
            }
            return false;
        }
    };

    private final MediaPlayerManager.PlaybackListener visualizerListener = new MediaPlayerManager.PlaybackListener() {
        @Override
        public void onPlayingChanged(boolean isPlaying) {
            updateMicButton();
        }
    };

    private final View.OnLongClickListener playPrevListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Hold-to-rewind starts only while playing. Image level 1 marks the button, and
            // setGesture(-1) makes each UI tick call rewind while the view stays pressed.
            if (playbackService.getPlaybackState() != PlaybackState.Playing) {
                return false;
            }

            previousButton.setImageLevel(1);
            setGesture(-1, v);
            return true;
        }
    };
    private final View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playbackService.skipTrack(-1);
        }
    };
    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the paused mirror rather than querying the service, so the button acts on the
            // state last reported through onPlayingChanged.
            if (paused) {
                playbackService.playAfterFocus();
            } else {
                playbackService.pause();
            }
        }
    };
    private final View.OnLongClickListener stopPlaybackListener2 = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on play/pause stops playback with stop(true); when already stopped it
            // returns false and the press is left unconsumed.
            if (playbackService.getPlaybackState() != PlaybackState.Stopped) {
                playbackService.stop(true);
                return true;
            }
            return false;
        }
    };
    private final View.OnLongClickListener playNextListener2 = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Same as hold-to-rewind, but setGesture(1) makes the UI tick call fastForward while
            // the view stays pressed.
            if (playbackService.getPlaybackState() != PlaybackState.Playing) {
                return false;
            }

            nextButton.setImageLevel(1);
            setGesture(1, v);
            return true;
        }
    };
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playbackService.skipTrack(1);
        }
    };
    private final View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playbackService.stopPlaybackNow();
        }
    };
    private final View.OnClickListener skipForwardListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the elapsed-time label calls rewindBy with 10 * 1000 = 10 000 ms.
            playbackService.rewindBy(10 * 1000);
        }
    };
    private final View.OnClickListener skipBackListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the duration label calls forwardBy with 10 000 ms.
            playbackService.forwardBy(10 * 1000);
        }
    };
    /**
     * Held seek gesture: -1 repeats rewind, 1 repeats fastForward, 0 means none; gestureView is
     * the pressed view that updateGestureIndicator polls.
     */
    private int gestureType = 0;
    private View gestureView = null;

    /**
     * Only items whose source type is -1 get the buffering indicator. For them Connecting shows it
     * at full opacity and Buffering at half, both hiding the seek bar; Transition leaves the views
     * as they are; any other state, and every other item, puts the seek bar back only if the
     * indicator is visible.
     */
    private void updatePlaybackState(PlaybackState state) {
        boolean isStreaming = false;

        MediaItem currentTrack = playbackService.getCurrentItem();
        if (currentTrack != null && currentTrack.getSourceType() == -1) {
            isStreaming = true;
        }

        if (isStreaming) {
            switch (state) {
                case Connecting:
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressIndicator.setAlpha(1f);
                    seekBar.setVisibility(View.INVISIBLE);
                    break;
                case Buffering:
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressIndicator.setAlpha(.5f);
                    seekBar.setVisibility(View.INVISIBLE);
                    break;
                case Transition:
                    break;
                default:
                    if (progressIndicator.getVisibility() == View.VISIBLE) {
                        progressIndicator.setVisibility(View.INVISIBLE);
                        seekBar.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        } else {
            if (progressIndicator.getVisibility() == View.VISIBLE) {
                progressIndicator.setVisibility(View.INVISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        // Stop button image level 0 while stopped, 1 in any other state.
        stopButton.setImageLevel(state == PlaybackState.Stopped ? 0 : 1);
    }

    private boolean tryShowPanel() {
        NativeAdBanner adPanel = controlPanel;
        // Requests a new ad only when the banner exists, holds no ad, has no result yet (-1) and
        // its frame is visible; setupPanel skips updatePanelMode when this returns true.
        if (adPanel != null && !adPanel.hasAd() && adPanel.getLastResult() == -1 && controlsFrame.getVisibility() == View.VISIBLE) {
            controlPanel.refresh();
            return true;
        }

        return false;
    }

    public static class PlayerViewModel extends ViewModel {
        /**
         * Child fragment currently shown in screen_container, kept in step by
         * childFragmentListener and compared against osdFragment by the touch listeners and
         * onUiTick.
         */
        private Fragment currentFragment;
        private PlayerFragment osdFragment;
        private boolean fullScreen;
        private float topOffset, bottomOffset;
        /**
         * Moves to Reinitializing in onCreate when a previous current fragment survived, to
         * Interactive in onStart and to Idle in onStop; storeOverlayListener only hides or resumes
         * the ad while it is Interactive.
         */
        private AppState playerState = AppState.Initializing;
    }

    private void notifyPanelsHidden() {
        // Both animator end listeners call this, but it acts only once both panels are GONE, which
        // happens after the second of the two hide animations finishes.
        if ((topPanel.getVisibility() == View.GONE) && (infoPanel.getVisibility() == View.GONE)) {
            MainActivity mainActivity = activity;

            if (mainActivity != null) {
                mainActivity.enterPlayerMode();

                if (controlPanel != null) {
                    controlPanel.revealPlaceholder();
                    schedulePanelBoundsUpdate();
                }
            }
        }
    }

    private void notifyPanelsShown() {
        // Both panels are made visible before the show animations start, so this can run at the
        // end of each of the two animations; the placeholder reveal and bounds post then repeat.
        if ((topPanel.getVisibility() == View.VISIBLE) && (infoPanel.getVisibility() == View.VISIBLE) && activity != null) {
            if (controlPanel != null) {
                controlPanel.revealPlaceholder();
                schedulePanelBoundsUpdate();
            }
        }
    }

    private void cancelAnimations() {
        // Cancelling runs the listeners' end callbacks, which clear these fields.
        if (topAnimator != null) {
            topAnimator.cancel();
        }

        if (bottomAnimator != null) {
            bottomAnimator.cancel();
        }
    }

    private NativeAdBanner createPanel(int orientation, ViewGroup parentContainer) {
        // setupPanel passes 1 for landscape and 2 otherwise as the orientation argument.
        NativeAdBanner panel = new NativeAdBanner(getActivity(), getLayoutInflater(), parentContainer, orientation);

        panel.setListener(panelModeListener);
        panel.setToggleListener(panelErrorListener);
        return panel;
    }

    private void destroyPanel() {
        if (controlPanel == null) {
            return;
        }

        // The view is detached and the frame hidden before listeners are cleared, and the store
        // and availability listeners are removed before release, so no callback reaches the banner
        // after release; the activity's touch area is reset because touchBounds becomes null.
        controlsFrame.removeView(controlPanel.getView());
        controlsFrame.setVisibility(View.GONE);
        controlPanel.setListener(null);
        controlPanel.setToggleListener(null);
        AppManager appManager = AppManager.INSTANCE;
        appManager.getAppStore().setFlagListener(null);
        appManager.removeListener(engineListener);
        touchBounds = null;

        if (activity != null) {
            activity.resetTouchArea();
        }

        controlPanel.release();
        controlPanel = null;
    }

    private void setupPanel() {
        AppManager appManager = AppManager.INSTANCE;
        AppStore appStore = appManager.getAppStore();
        // When the remaining count is positive and the store reports ad-free, no banner is built
        // and applyPlaybackMode(false) resets the display mode and restriction level to 0.
        int freeModeLimit = App.getInstance().getRemainingCount();

        if (freeModeLimit > 0 && appStore.hasAdFree()) {
            applyPlaybackMode(false);
            return;
        }

        Configuration config = getResources().getConfiguration();
        AppSettings settings = appManager.getPreferences();
        int placement = settings.getAdBannerPlacement();

        // Banner placement setting 0 puts the banner in the default container; any other value
        // uses the alternate one.
        controlsFrame = (FrameLayout) rootLayout.findViewById(placement == 0 ? ViewIds.ad_container_default : ViewIds.ad_container_alternate);
        controlPanel = createPanel(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2, controlsFrame);
        controlPanel.setAdCount(settings.getAdBannerType());

        FrameLayout panelFrame = controlPanel.getView();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        controlsFrame.addView(panelFrame, layoutParams);
        // While a store offer is active the frame starts hidden; storeOverlayListener shows or
        // hides it later.
        controlsFrame.setVisibility(appStore.isOfferActive() ? View.GONE : View.VISIBLE);
        touchBounds = new Rect();
        appStore.setFlagListener(storeOverlayListener);
        appManager.addListener(engineListener);

        // If no refresh was requested, the banner style is still chosen from the current credits.
        if (!tryShowPanel()) {
            updatePanelMode();
        }
    }

    private boolean isAudioCapturing() {
        // Reports AppManager's network availability; the ad callbacks pass it to setInputLocked.
        return AppManager.INSTANCE.isNetworkAvailable();
    }

    public void navigateToUri(Uri data) {
        // Before the fragment is added the URI is parked and replayed from onCreateView.
        if (!isAdded()) {
            pendingUri = data;
            return;
        }

        pendingUri = null;
        // The scheme-specific part is matched case-insensitively, so a URI whose part after the
        // scheme is "//queue" opens the queue screen; unknown destinations return without any
        // change.
        String destination = data.getSchemeSpecificPart();
        Fragment destinationFragment;

        if ("//Queue".equalsIgnoreCase(destination)) {
            destinationFragment = QueueFragment.newInstance();
        } else if ("//LayoutPresets".equalsIgnoreCase(destination)) {
            destinationFragment = PresetListFragment.newInstance(false);
        } else if ("//ColorPresets".equalsIgnoreCase(destination)) {
            destinationFragment = PresetListFragment.newInstance(true);
        } else if ("//LayoutPresetEditor".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("LayoutPresetEditorUIProxy");
        } else if ("//ColorPresetEditor".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("ColorPresetEditorUIProxy");
        } else if ("//QualitySettings".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("QualitySettingsUIProxy");
        } else if ("//AVSyncSettings".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("AVSyncSettingsUIProxy");
        } else if ("//BonusPrograms".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("BonusProgramsUIProxy");
        } else if ("//ViewConfig".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("ViewConfig");
        } else if ("//AudioFx".equalsIgnoreCase(destination)) {
            destinationFragment = PreferenceHost.createFragment("AudioFxManager");
        } else if ("//OSD".equalsIgnoreCase(destination)) {
            destinationFragment = viewModel.osdFragment;
        } else {
            return;
        }

        // Asking for the screen already shown does nothing, which also stops the same destination
        // being pushed twice on the back stack.
        if (viewModel.currentFragment == destinationFragment) {
            return;
        }

        // The OSD is never pushed; returning to it pops every child back stack entry.
        if (destinationFragment == viewModel.osdFragment) {
            activity.requestPlayback();
            popChildFragments();
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(FragmentAnimations.enter,
                FragmentAnimations.exit, FragmentAnimations.popEnter, FragmentAnimations.exit);
        // The fragment's class name is its tag, and the destination string names the back stack
        // entry.
        transaction.replace(ViewIds.screen_container, destinationFragment, destinationFragment.getClass().getName());
        transaction.addToBackStack(destination);

        // commit throws IllegalStateException once state has been saved; the exception is printed
        // and requestPlayback still runs.
        try {
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.requestPlayback();
    }

    private void openStorePage() {
        if (activity != null) {
            // The activity resolves this store URI itself.
            activity.openUri(Uri.parse("browser://Store"));
        }
    }

    private void setOverlayShown(boolean shown) {
        // Showing the overlay brings the panels back from full screen; while it is shown, onUiTick
        // will not auto-enter full screen and togglePanel refuses to hide the panels.
        if (overlayShown != shown) {
            overlayShown = shown;

            if (shown) {
                setFullScreen(false);
            }
        }
    }

    private void setLayoutPreset(int mode) {
        // The touch listener is rebuilt only when the preset value changes, so an unchanged preset
        // keeps its gesture state.
        if (layoutPreset != mode) {
            layoutPreset = mode;
            updateTouchListener();
        }
    }

    /**
     * Only the change to locked does work: it resets the playback mode and, when a banner exists,
     * sets style 0 and requests an ad.
     */
    private void setInputLocked(boolean locked) {
        if (inputLocked != locked) {
            inputLocked = locked;

            if (locked) {
                applyPlaybackMode(false);

                if (controlPanel != null) {
                    controlPanel.setStyleType(0);
                    tryShowPanel();
                }
            }
        }
    }

    private void setTapToSeek(boolean value) {
        if (tapToSeek != value) {
            tapToSeek = value;
        }
    }

    // Recomputes the ad panel bounds on the next main loop pass.
    private void schedulePanelBoundsUpdate() {
        // The Handler inside is created on first use and is bound to the looper of the calling
        // thread.
        if (updateHandler == null) {
            updateHandler = new UiUpdateRunnable();
        }

        updateHandler.schedule();
    }

    private void updatePanelBounds() {
        MainActivity mainActivity = activity;

        if (mainActivity != null && controlPanel != null) {
            // Converts the banner close-button bounds into app-frame coordinates in touchBounds
            // and passes that rectangle to the activity as its touch area.
            controlPanel.getCloseButtonBounds(mainActivity.getAppFrame(), touchBounds);
            activity.setTouchArea(touchBounds);
        }
    }

    private void updatePanelMode() {
        // Applies only while no ad result has arrived (-1) and the frame is visible. Style 1 when
        // input is locked; style 3 when credits are at or below zero and rewarded count is
        // positive, which also calls applyPlaybackMode(true); style 2 otherwise.
        if (controlPanel != null && controlPanel.getLastResult() == -1 && controlsFrame.getVisibility() == View.VISIBLE) {
            AdManager adManager = AppManager.INSTANCE.getDataCache();

            if (inputLocked) {
                controlPanel.setStyleType(1);
            } else if (adManager.getCredits() <= 0 && adManager.getRewardedCount() > 0) {
                controlPanel.setStyleType(3);
                applyPlaybackMode(true);
            } else {
                controlPanel.setStyleType(2);
            }
        }
    }

    public void updateMicButton() {
        int mode = 0;

        // Image levels: 0 microphone idle, 1 microphone active, 2 projection idle, 3 projection
        // active. Example: projection enabled on Q with an active stream gives 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppManager.INSTANCE.getPreferences().isAudioInputProjection()) {
            mode = 1;
        }

        boolean isActive = playbackService.hasActiveStream();

        if (mode != 0) {
            mode = isActive ? 3 : 2;
        } else {
            mode = isActive ? 1 : 0;
        }

        micButton.setImageLevel(mode);
        // The screen container stays on only while a capture stream is active and the
        // keep-screen-on setting allows it.
        screenContainer.setKeepScreenOn(isActive && keepScreenOnSetting);
    }

    private final AnimatorListenerAdapter topAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Reads the flag at the end of the animation, so a toggle during the slide decides the
            // outcome. When hiding, the panel becomes GONE and the container translation returns
            // to 0 so it does not keep an offset once the panel no longer takes space.
            if (viewModel.fullScreen) {
                topPanel.setVisibility(View.GONE);
                topContainer.setTranslationY(0);
                notifyPanelsHidden();
            } else {
                notifyPanelsShown();
            }

            topAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            topAnimator = animation;
        }
    };

    private final AnimatorListenerAdapter bottomAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Same as the top listener for the bottom panel.
            if (viewModel.fullScreen) {
                infoPanel.setVisibility(View.GONE);
                bottomContainer.setTranslationY(0);
                notifyPanelsHidden();
            } else {
                notifyPanelsShown();
            }

            bottomAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            bottomAnimator = animation;
        }
    };

    private void applyGradientColors() {
        // Replaces the colors of both panel backgrounds; each background must be a
        // GradientDrawable or the casts below throw.
        int[] gradientColors = new int[]{
                MediaHelper.getSecondaryThemeColor(getContext()),
                2131693327 // 0x7F0F0F0F, translucent dark gray
        };

        GradientDrawable topGradient = (GradientDrawable) topPanel.getBackground();
        topGradient.setColors(gradientColors);

        GradientDrawable bottomGradient = (GradientDrawable) infoPanel.getBackground();
        bottomGradient.setColors(gradientColors);
    }

    protected void onPlayingChanged(boolean isPlaying) {
        // Updates the paused mirror, switches the play/pause image (1 playing, 0 paused) and
        // reapplies the keep-screen-on rule.
        paused = !isPlaying;
        playPauseButton.setImageLevel(isPlaying ? 1 : 0);
        setKeepScreenOn(isPlaying);
    }

    protected void updateKeepScreenOn() {
        setKeepScreenOn(playbackService.isPlayingNow());
    }

    protected void setKeepScreenOn(boolean keepOn) {
        // The root view stays on while playing and either the setting is on or the panels are in
        // full screen. Example: playing, setting off, full screen on gives true.
        rootLayout.setKeepScreenOn(keepOn && (keepScreenOnSetting || viewModel.fullScreen));
    }

    public ImageView getLogoImage() {
        return logoImage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The fragment works only inside MainActivity; any other host throws at attach time.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        } else {
            throw new RuntimeException(context +
                    " must implement OnFragmentInteractionListener");
        }

        activity.setTitle("");
        visualizerHost = activity.getSessionController();
        playbackService = AppManager.INSTANCE.getPlayerService();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The ViewModel is scoped to this fragment, so a recreated instance finds its previous
        // child fragment here and marks the state Reinitializing.
        viewModel = new ViewModelProvider(this).get(PlayerViewModel.class);

        if (viewModel.currentFragment != null) {
            viewModel.playerState = AppState.Reinitializing;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Views are looked up and wired first, then the child fragments are set up, pending
        // actions replayed, settings read and finally the ad banner built.
        rootLayout = (RelativeLayout) inflater.inflate(LayoutIds.fragment_player, container, false);
        topContainer = (LinearLayout) rootLayout.findViewById(ViewIds.top_container);
        bottomContainer = (LinearLayout) rootLayout.findViewById(ViewIds.bottom_container);
        topPanel = (FrameLayout) topContainer.findViewById(ViewIds.top_panel);
        infoPanel = (LinearLayout) bottomContainer.findViewById(ViewIds.info_panel);
        screenContainer = (FrameLayout) rootLayout.findViewById(ViewIds.screen_container);
        elapsedText = (TextView) infoPanel.findViewById(ViewIds.elapsed_text);
        elapsedText.setOnClickListener(skipForwardListener2);
        elapsedText.setOnLongClickListener(playPrevListener);
        durationText = (TextView) infoPanel.findViewById(ViewIds.duration_text);
        durationText.setOnClickListener(skipBackListener2);
        durationText.setOnLongClickListener(playNextListener2);
        seekContainer = (FrameLayout) infoPanel.findViewById(ViewIds.seek_container);
        progressIndicator = (LinearProgressIndicator) infoPanel.findViewById(ViewIds.progress_indicator);
        micButton = (ImageButton) infoPanel.findViewById(ViewIds.mic_button);
        micButton.setOnClickListener(playClickListener);
        micButton.setOnLongClickListener(micLongClickListener);
        previousButton = (ImageButton) infoPanel.findViewById(ViewIds.previous_button);
        previousButton.setOnClickListener(previousClickListener);
        previousButton.setOnLongClickListener(playPrevListener);
        playPauseButton = (ImageButton) infoPanel.findViewById(ViewIds.play_pause_button);
        playPauseButton.setOnClickListener(playPauseClickListener);
        playPauseButton.setOnLongClickListener(stopPlaybackListener2);
        nextButton = (ImageButton) infoPanel.findViewById(ViewIds.next_button);
        nextButton.setOnClickListener(nextClickListener);
        nextButton.setOnLongClickListener(playNextListener2);
        stopButton = (ImageButton) infoPanel.findViewById(ViewIds.stop_button);
        stopButton.setOnClickListener(stopClickListener);
        repeatButton = (ImageButton) infoPanel.findViewById(ViewIds.repeat_button);
        repeatButton.setOnClickListener(repeatClickListener);
        shuffleButton = (ImageButton) infoPanel.findViewById(ViewIds.shuffle_button);
        shuffleButton.setOnClickListener(shuffleClickListener);
        toolbar = (Toolbar) topPanel.findViewById(ViewIds.toolbar);
        toolbar.setOnClickListener(toolbarClickListener);
        toolbar.setOnLongClickListener(toolbarLongClickListener);
        logoImage = (ImageView) topPanel.findViewById(ViewIds.logo_image);
        activity.setupToolbar(toolbar);
        visualizerHost.setSnackbarAnchor(rootLayout.findViewById(ViewIds.bottom_container));
        applyGradientColors();
        // The same detector is fed by each touch listener; its callbacks are in gestureListener.
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        FragmentManager manager = getChildFragmentManager();
        // Non-recursive, so only direct child fragments report to childFragmentListener.
        manager.registerFragmentLifecycleCallbacks(childFragmentListener, false);

        // Looks the OSD fragment up by its class-name tag so a restored instance is reused instead
        // of a second one being created.
        viewModel.osdFragment = (PlayerFragment) manager.findFragmentByTag(PlayerFragment.class.getName());

        if (viewModel.osdFragment == null) {
            viewModel.osdFragment = new PlayerFragment();
        }

        viewModel.currentFragment = manager.findFragmentById(ViewIds.screen_container);

        if (viewModel.currentFragment == null) {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();

            fragmentTransaction.replace(ViewIds.screen_container, viewModel.osdFragment,
                    viewModel.osdFragment.getClass().getName());

            // commitNow runs the transaction at once, so currentFragment is valid before the
            // pending pop or navigation below.
            fragmentTransaction.commitNow();
            viewModel.currentFragment = viewModel.osdFragment;
        }

        // Pending actions run only after the OSD fragment is in place, since both compare against
        // it.
        if (pendingChildFragment) {
            popChildFragments();
        }

        if (pendingUri != null) {
            navigateToUri(pendingUri);
        }

        AppManager appManager = AppManager.INSTANCE;
        AppSettings settings = appManager.getPreferences();
        // Both delay settings are in seconds. Example: full-screen delay 5 and OSD delay 3 give
        // hideDelayMs 5000, interactionDelayMs 3000 and maxDelayMs 5000.
        keepScreenOnSetting = settings.isAlwaysKeepScreenOn() || settings.getFullScreenMode() == 2;
        touchMode = settings.getFullScreenMode();
        hideDelayMs = settings.getFullScreenDelay() * 1000L;
        interactionDelayMs = settings.getOSDElementsDelay() * 1000L;
        maxDelayMs = Math.max(hideDelayMs, interactionDelayMs);
        appManager.getAppStore().addListener(storeListener);
        // A new view layout needs a new offset measurement in getPanelOffset.
        viewOffset = null;
        setupPanel();
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the fragment references held by the ViewModel when the fragment is destroyed.
        viewModel.currentFragment = null;
        viewModel.osdFragment = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown mirrors onCreateView: lifecycle callbacks and store listener removed, banner
        // destroyed, animations cancelled, and seekBar nulled so ensureSeekBar builds a new one
        // for the next view.
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(childFragmentListener);
        AppManager.INSTANCE.getAppStore().removeListener(storeListener);
        destroyPanel();
        cancelAnimations();
        seekBar = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        visualizerHost = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rendering leaves VR mode while paused and onResume enters it again.
        visualizerHost.exitVrMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        visualizerHost.enterVrMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marking the state Interactive first lets storeOverlayListener resume ads from here on.
        viewModel.playerState = AppState.Interactive;
        visualizerHost.resumeRendering();
        // -2 differs from any reading, including the -1 value updateTimeDisplay handles, so the
        // first refresh rewrites both labels and the seek bar.
        lastDuration = -2;
        lastPosition = -2;
        // The seek bar must exist before any listener or refreshUi calls touch it.
        ensureSeekBar();
        playbackService.addStateListener(stateListener);
        playbackService.addActiveListener(playbackListener);
        playbackService.addTrackListener(queueListener);
        playbackService.addVolumeListener(positionListener);
        playbackService.addPlaybackListener(visualizerListener);
        applyCurrentSettings();
        refreshUi();
        startUiTimer();

        if (controlPanel != null && controlsFrame.getVisibility() == View.VISIBLE) {
            AppManager appManager = AppManager.INSTANCE;

            // If ads are not ready yet, a one-shot ready listener resumes the banner later and
            // clears itself, rechecking that the banner still exists and is visible.
            if (appManager.getDataCache().isReady()) {
                controlPanel.resume();
            } else {
                appManager.getDataCache().setReadyListener(new AdManager.AdReadyListener() {
                    @Override
                    public void onReady() {
                        AppManager.INSTANCE.getDataCache().setReadyListener(null);

                        if (controlPanel != null && controlsFrame.getVisibility() == View.VISIBLE) {
                            controlPanel.resume();
                        }
                    }
                });
            }

            updatePanelMode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Teardown mirrors onStart; setLayoutPreset(-1) removes the touch listener and releases
        // the camera controller with idle timeout 60.
        viewModel.playerState = AppState.Idle;
        visualizerHost.pauseRendering();
        playbackService.removeStateListener(stateListener);
        playbackService.removeActiveListener(playbackListener);
        playbackService.removeTrackListener(queueListener);
        playbackService.removeVolumeListener(positionListener);
        playbackService.removePlaybackListener(visualizerListener);
        stopUiTimer();
        lastDuration = -2;
        lastPosition = -2;
        setLayoutPreset(-1);

        if (controlPanel != null) {
            controlPanel.hide();
            AppManager appManager = AppManager.INSTANCE;

            // A ready listener set in onStart is dropped if it has not fired.
            if (!appManager.getDataCache().isReady()) {
                appManager.getDataCache().setReadyListener(null);
            }
        }
    }

    protected void refreshUi() {
        onPlayingChanged(playbackService.isPlayingNow());
        updatePlaybackState(playbackService.getPlaybackState());
        // Level 0 hits the default branch, which redraws both the mute and repeat buttons.
        updateButtonLevels(0);
        updateTimeDisplay();
        updateMicButton();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A restored full-screen state hides the panels at once, with no animation.
        if (viewModel.fullScreen) {
            hideBothPanels();
        }
    }

    protected void stopUiTimer() {
        // The UI tick stops while stopped so onUiTick does not touch a hidden screen.
        uiRefreshTimer.setActive(false);
    }

    protected void startUiTimer() {
        uiRefreshTimer.setActive(true);
    }

    /**
     * Last values written to the labels and seek bar; a label is only rewritten when its value
     * changes.
     */
    private long lastDuration = -2;
    private long lastPosition = -2;

    public void updateTimeDisplay() {
        long position = playbackService.getPositionMs();
        long duration = playbackService.getDurationMs();
        long bufferLength = 0;

        // No known duration. With position -1 the duration label shows "--:--", the seek bar max
        // is 0 and the elapsed label shows the buffer length (0 when that is -1).
        if (duration <= 0) {
            String durationStr = "--:--";

            if (position == -1) {
                long length = playbackService.getBufferLength();

                if (length != -1) {
                    bufferLength = length;
                }

                if (lastDuration != duration) {
                    if (!durationText.getText().equals("--:--")) {
                        durationText.setText("--:--");
                    }

                    seekBar.setMax(0);
                    lastDuration = duration;
                }

                if (lastPosition != bufferLength) {
                    String positionStr = MediaHelper.formatDurationMs(bufferLength);

                    if (!elapsedText.getText().equals(positionStr)) {
                        elapsedText.setText(positionStr);
                    }

                    seekBar.setProgress((int) bufferLength);
                    lastPosition = bufferLength;
                }
            } else {
                long length = playbackService.getBufferLength();

                if (length != -1) {
                    bufferLength = length;
                }

                if (lastDuration != bufferLength) {
                    if ((bufferLength - position) >= 1000) {
                        durationStr = MediaHelper.formatDurationMs(bufferLength);
                    }

                    if (!durationText.getText().equals(durationStr)) {
                        durationText.setText(durationStr);
                    }

                    seekBar.setMax((int) bufferLength);
                    lastDuration = bufferLength;
                }

                if (lastPosition != position) {
                    String positionStr = MediaHelper.formatDurationMs(position);

                    if (!elapsedText.getText().equals(positionStr)) {
                        elapsedText.setText(positionStr);
                    }

                    seekBar.setProgress((int) position);
                    lastPosition = position;
                }
            }
        } else {
            // Known duration: a position of -1 is shown as 0.
            if (position == -1) {
                position = 0;
            }

            if (lastDuration != duration) {
                String durationStr = MediaHelper.formatDurationMs(duration);

                if (!durationText.getText().equals(durationStr)) {
                    durationText.setText(durationStr);
                }

                seekBar.setMax((int) duration);
                lastDuration = duration;
            }

            if (lastPosition != position) {
                String positionStr = MediaHelper.formatDurationMs(position);

                if (!elapsedText.getText().equals(positionStr)) {
                    elapsedText.setText(positionStr);
                }

                seekBar.setProgress((int) position);
                lastPosition = position;
            }
        }
    }

    private final MediaPlayerManager.StateListener stateListener = new MediaPlayerManager.StateListener() {
        @Override
        public void onStateChanged(final PlaybackState state) {
            updatePlaybackState(state);
        }
    };

    private final MediaPlayerManager.ActiveListener playbackListener = new MediaPlayerManager.ActiveListener() {
        @Override
        public void onActiveChanged(final boolean active) {
            onPlayingChanged(active);
        }
    };

    private final MediaPlayerManager.TrackListener queueListener = new MediaPlayerManager.TrackListener() {
        @Override
        public void onVolumeChanged(final int audioFocus) {
        }

        @Override
        public void onTrackChanged(final MediaItem newItem, final int playbackMode) {
            // onUiTick updates the time display only while not stopped, so a track change while
            // stopped refreshes it here; otherwise the presets are randomized.
            if (playbackService.getPlaybackState() == PlaybackState.Stopped) {
                updateTimeDisplay();
            } else {
                AppManager.INSTANCE.getUiProxies().randomizePresets();
            }
        }
    };

    private final MediaPlayerManager.VolumeListener positionListener = new MediaPlayerManager.VolumeListener() {
        @Override
        public void onBufferChanged(final int bufferState) {
            // 1 redraws only the mute button, 2 only the repeat button, any other value both.
            updateButtonLevels(bufferState);
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only user drags seek; the setProgress calls in updateTimeDisplay arrive with
            // fromUser false, so they do not seek back.
            if (fromUser && playbackService.isSeekable()) {
                playbackService.seekToPosition(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    public void ensureSeekBar() {
        if (seekBar == null) {
            // The seek bar is built in code and added to seekContainer, filling it.
            seekBar = new AppCompatSeekBar(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            seekBar.setLayoutParams(lp);
            seekBar.setOnSeekBarChangeListener(seekListener);
            seekContainer.addView(seekBar);
        }
    }

    public Point getPanelOffset() {
        // Offset of this fragment's root from the activity's app frame on screen, measured once
        // and cached; null while the activity or frame is missing. Example: root at (0,120), frame
        // at (0,40) gives (0,80).
        if (viewOffset == null && activity != null) {
            View appFrame = activity.getAppFrame();

            if (appFrame != null) {
                int[] thisLocation = new int[2];
                int[] appFrameLocation = new int[2];
                rootLayout.getLocationOnScreen(thisLocation);
                appFrame.getLocationOnScreen(appFrameLocation);
                viewOffset = new Point(thisLocation[0] - appFrameLocation[0], thisLocation[1] - appFrameLocation[1]);
            }
        }

        return viewOffset;
    }

    public void popChildFragments() {
        if (isAdded()) {
            pendingChildFragment = false;

            try {
                FragmentManager fragmentManager = getChildFragmentManager();

                // Pops up to and including the first back stack entry, which leaves the OSD
                // fragment shown; when not added the pop is deferred.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pendingChildFragment = true;
        }
    }

    protected void updateGestureIndicator() {
        // Runs on each UI tick while a gesture is set: while the view is pressed the seek step
        // repeats, and once released the button image and gesture reset.
        switch (gestureType) {
            case -1:
                if (gestureView.isPressed()) {
                    playbackService.rewind();
                } else {
                    previousButton.setImageLevel(0);
                    setGesture(0, null);
                }

                break;
            case 0:
                break;
            case 1:
                if (gestureView.isPressed()) {
                    playbackService.fastForward();
                } else {
                    nextButton.setImageLevel(0);
                    setGesture(0, null);
                }

                break;
        }
    }

    protected void updateButtonLevels(final int audioFocus) {
        // The case value is the int passed by the player's volume listener; 0 from refreshUi falls
        // to the default and redraws both.
        switch (audioFocus) {
            case 1:
                shuffleButton.setImageLevel(playbackService.isMuted() ? 1 : 0);
                break;

            case 2:
                repeatButton.setImageLevel(playbackService.getRepeatMode().index);
                break;

            default:
                shuffleButton.setImageLevel(playbackService.isMuted() ? 1 : 0);
                repeatButton.setImageLevel(playbackService.getRepeatMode().index);
                break;
        }
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public boolean isFullScreen() {
        return viewModel.fullScreen;
    }

    /**
     * A dialog over the screen takes the touches: false ends the camera gesture under way, whose
     * lift the surface would never see.
     */
    public void setInteractive(boolean interactive) {
        // Event times and coordinates are zero; only the CANCEL action matters to the listeners,
        // which drop it early when the OSD is not on top.
        if (!interactive && touchListener != null) {
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            touchListener.onTouch(rootLayout, cancel);
            cancel.recycle();
        }
    }

    protected void togglePanels() {
        // Runs after setFullScreen has flipped the flag, so the keep-screen-on rule sees the new
        // value.
        updateKeepScreenOn();

        if (viewModel.fullScreen) {
            // Panel heights are remembered when hiding so the show animation can start from the
            // same offsets even though GONE panels no longer have a height.
            viewModel.topOffset = topPanel.getHeight();
            viewModel.bottomOffset = infoPanel.getHeight();

            if (controlPanel != null) {
                controlPanel.hidePlaceholder();
            }

            // Each container starts from 0 and slides out by its panel height, top upward and
            // bottom downward; the end listeners then make the panels GONE.
            topContainer.setTranslationY(0);
            ViewPropertyAnimator topAnimation = topContainer.animate();
            topAnimation.translationY(-viewModel.topOffset);
            topAnimation.setListener(topAnimatorListener);
            bottomContainer.setTranslationY(0);
            ViewPropertyAnimator bottomAnimation = bottomContainer.animate();
            bottomAnimation.translationY(viewModel.bottomOffset);
            bottomAnimation.setListener(bottomAnimatorListener);
            AppManager.INSTANCE.getAppStore().onFullScreenEntered();
        } else {
            if (controlPanel != null) {
                controlPanel.hidePlaceholder();
            }

            activity.enterFullscreenMode();
            // Panels are made visible first, then started at the remembered offsets and animated
            // back to 0.
            topPanel.setVisibility(View.VISIBLE);
            topContainer.setTranslationY(-viewModel.topOffset);
            ViewPropertyAnimator topAnimation = topContainer.animate();
            topAnimation.translationY(0);
            topAnimation.setListener(topAnimatorListener);
            infoPanel.setVisibility(View.VISIBLE);
            bottomContainer.setTranslationY(viewModel.bottomOffset);
            ViewPropertyAnimator bottomAnimation = bottomContainer.animate();
            bottomAnimation.translationY(0);
            bottomAnimation.setListener(bottomAnimatorListener);

            // On return from full screen the OSD controls come back if the OSD is current, they
            // are hidden and the user has not asked to keep them hidden.
            if (viewModel.osdFragment != null && viewModel.currentFragment == viewModel.osdFragment
                    && !viewModel.osdFragment.isControlsVisible()
                    && !AppManager.INSTANCE.getPreferences().isKeepControlsHidden()) {
                viewModel.osdFragment.enableControls();
            }
        }
    }

    protected void updateTouchListener() {
        // Presets from applyCurrentSettings: 1 to 4 and 11 to 14 for the Normal and Scientific
        // views, 20 and 21 for SensorsAndVR, 0 for other modes. Example: gesture mode 2 with the
        // single-touch switcher gives 13, a pan-rotate listener without roll. Other values install
        // no listener.
        if (layoutPreset == 0) {
            touchListener = new SwipeTouchListener(true);
        } else if (layoutPreset == 1) {
            touchListener = new ZoomTouchListener(false);
        } else if (layoutPreset == 2) {
            touchListener = new ZoomTouchListener(true);
        } else if (layoutPreset == 3) {
            touchListener = new RotateTouchListener(false);
        } else if (layoutPreset == 4) {
            touchListener = new RotateTouchListener(true);
        } else if (layoutPreset == 20) {
            touchListener = new ZoomTouchListener(true, 1.25f);
        } else if (layoutPreset == 21) {
            touchListener = new PanZoomTouchListener(new SwipeTouchListener(false), true, 1.25f);
        } else if (layoutPreset == 11) {
            touchListener = new PanZoomTouchListener(new SwipeTouchListener(false), false);
        } else if (layoutPreset == 12) {
            touchListener = new PanZoomTouchListener(new SwipeTouchListener(false), true);
        } else if (layoutPreset == 13) {
            touchListener = new PanRotateTouchListener(new SwipeTouchListener(false), false);
        } else if (layoutPreset == 14) {
            touchListener = new PanRotateTouchListener(new SwipeTouchListener(false), true);
        } else {
            touchListener = null;
        }

        rootLayout.setOnTouchListener(touchListener);

        // Presets 1 to 19 drive the abstract renderer's camera and 20 and above the scene
        // renderer's; at 0 or below the old controller gets idle timeout 60 and is released.
        if (layoutPreset > 0) {
            if (layoutPreset < 20) {
                cameraController = visualizerHost.getRenderer().getAbstractRenderer();
            } else {
                cameraController = visualizerHost.getRenderer().getSceneRenderer();
            }
        } else {
            if (cameraController != null) {
                cameraController.setIdleTimeout(60);
                cameraController = null;
            }
        }
    }

    protected void onUiTick() {
        // Ticks arriving after onDetach do nothing.
        if (activity == null) {
            return;
        }

        // Time and held-gesture updates run only while not stopped.
        if (playbackService.getPlaybackState() != PlaybackState.Stopped) {
            updateTimeDisplay();

            if (gestureType != 0) {
                updateGestureIndicator();
            }
        }

        PlayerFragment osdFragment = viewModel.osdFragment;

        // The auto-hide logic below runs only while the OSD is shown and the window has focus.
        if (viewModel.currentFragment != osdFragment || !rootLayout.hasWindowFocus()) {
            return;
        }

        PlaybackState playbackState = playbackService.getPlaybackState();
        long currentTime = SystemClock.elapsedRealtime();
        long interactionTime = currentTime - activity.getLastInteractionTime();
        boolean active = playbackState == PlaybackState.Playing || playbackService.hasActiveStream();

        // When the camera has no focus (-1), no gesture is active and it was last updated more
        // than maxDelayMs ago, it gets idle timeout 60.
        if (cameraController != null && cameraController.getFocusState() == -1 && !gestureActive) {
            long idleTime = cameraController.getLastUpdateTime();

            if (idleTime > 0 && currentTime - idleTime > maxDelayMs) {
                cameraController.setIdleTimeout(60);
            }
        }

        // Auto full screen needs full-screen mode 2 or above, no overlay, panels still shown, no
        // interaction for longer than hideDelayMs, playback or capture active and the navigation
        // hidden.
        if (touchMode >= 2 && !overlayShown && !viewModel.fullScreen && interactionTime > hideDelayMs && active && !activity.isNavigationVisible()) {
            setFullScreen(true);
        }

        // After interactionDelayMs without input the OSD panel and controls are turned off, and
        // its info hides when mode is 1 or above, no overlay, something is active and currentTime
        // minus getTrackId() exceeds the delay; recent input brings the info back if controls are
        // hidden.
        if (interactionTime > interactionDelayMs) {
            if (osdFragment.isPanelShown()) {
                osdFragment.disableControlsOff();
            }

            if (osdFragment.isControlsVisible()) {
                osdFragment.enableInfoOff();
            }

            if (osdFragment.isInfoVisible() && touchMode >= 1 && !overlayShown && active && (currentTime - osdFragment.getTrackId()) > interactionDelayMs) {
                osdFragment.disableInfo();
            }
        } else if (!osdFragment.isControlsVisible()) {
            osdFragment.enableInfo();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a television any key brings the panels back before the key is handled.
        if (AppManager.INSTANCE.isTelevision()) {
            setFullScreen(false);
        }

        // Keys go to the OSD fragment only while it is shown; otherwise false leaves them
        // unhandled.
        if (viewModel.currentFragment == viewModel.osdFragment && viewModel.osdFragment != null) {
            return viewModel.osdFragment.onKeyVolume(keyCode, event);
        }

        return false;
    }

    public void refreshPanel() {
        if (controlPanel != null && controlsFrame.getVisibility() == View.VISIBLE) {
            controlPanel.refresh();
        }
    }

    protected void hideBothPanels() {
        // Hides both panels at once with no animation, used when restoring a saved full-screen
        // state.
        topPanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        activity.enterPlayerMode();
    }

    public void setFullScreen(boolean fullScreen) {
        // Nothing happens when the state is unchanged, so no animation is restarted.
        if (viewModel.fullScreen != fullScreen) {
            viewModel.fullScreen = fullScreen;
            togglePanels();
        }
    }

    public void togglePanel() {
        // Double-tap handler: leaving full screen also calls the OSD's onVolumeRangeAction;
        // entering it is refused with a toast while the overlay is shown.
        if (viewModel.fullScreen) {
            setFullScreen(false);
            viewModel.osdFragment.onVolumeRangeAction();
        } else {
            if (!overlayShown) {
                viewModel.osdFragment.refreshVolumeCache();
                setFullScreen(true);
            } else {
                AppManager.showToastText(getString(StringIds.message_full_screen) + " \r\n" + getString(StringIds.info_touch_anywhere), Toast.LENGTH_SHORT);
            }
        }
    }

    public void refreshOsd() {
        if (viewModel.osdFragment != null && viewModel.currentFragment == viewModel.osdFragment) {
            viewModel.osdFragment.refreshFavouriteSafely();
        }
    }

    public void applyCurrentSettings() {
        PresetManager uiProxies = AppManager.INSTANCE.getUiProxies();
        int touchMode;
        boolean tapToSeek;

        // The locals touchMode and tapToSeek shadow the fields; only setLayoutPreset and
        // setTapToSeek carry them out. Normal and Scientific add 1 to the gesture mode, or 11 with
        // the single-touch switcher. Example: gesture mode 0 without switcher gives 1, a pan
        // listener where pinch changes rotation.
        switch (uiProxies.getViewMode()) {
            case Normal: {
                AdvancedSettings settings = (AdvancedSettings) uiProxies.getCurrentViewConfig();
                touchMode = settings.getTouchGestureMode() + (settings.getSingleTouchSwitcher() ? 11 : 1);
                tapToSeek = settings.getUseBandMonitor();
                break;
            }

            case Scientific: {
                PresentationSettings settings = (PresentationSettings) uiProxies.getCurrentViewConfig();
                touchMode = settings.getTouchGestureMode() + (settings.isSingleTouchSwitcher() ? 11 : 1);
                tapToSeek = settings.isUseBandMonitor();
                break;
            }

            case SensorsAndVR: {
                ViewerSettings settings = (ViewerSettings) uiProxies.getCurrentViewConfig();
                touchMode = settings.isSingleTouchSwitcher() ? 21 : 20;
                tapToSeek = false;
                break;
            }

            default:
                touchMode = 0;
                tapToSeek = false;
                break;
        }

        setLayoutPreset(touchMode);
        setTapToSeek(tapToSeek);

        // With tap-to-seek off any selected band is cleared under the session state's lock.
        if (!tapToSeek) {
            AnalyzerOptions sessionState = visualizerHost.getSessionState();

            synchronized (sessionState.getLock()) {
                sessionState.setSelectedIndex(-1);
            }
        }
    }

    private void applyPlaybackMode(boolean creditsExhausted) {
        AppManager appManager = AppManager.INSTANCE;
        AppStore appStore = appManager.getAppStore();
        PresetManager uiProxies = appManager.getUiProxies();
        int playbackMode = 2;
        boolean showAppFrame = false;
        boolean retryMode;
        int ttsMode;

        // ttsMode: 0 when not called for exhausted credits, 1 by default when it is, 2 when
        // credits are negative, their magnitude reaches the retry count and enough minutes passed
        // since the later of creditsILT and the last prompt. Example: credits -10, retry count 3,
        // 2 minutes passed, interval 30 gives ttsMode 1 with retryMode true, since 10 % 5 == 0.
        if (creditsExhausted) {
            AdManager adManager = appManager.getDataCache();
            int credits = adManager.getCredits();

            if (credits < 0) {
                int absCredits = credits * -1;

                if (absCredits >= adManager.getRetryCount()) {
                    long promptAge = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()
                            - Math.max(adManager.getCreditsILT(), appStore.getLastPromptTime()));

                    if (promptAge >= adManager.getRetryInterval()) {
                        retryMode = true;
                        ttsMode = 2;
                    } else {
                        retryMode = absCredits % 5 == 0;
                        ttsMode = 1;
                    }
                } else {
                    retryMode = false;
                    ttsMode = 1;
                }
            } else {
                retryMode = false;
                ttsMode = 1;
            }
        } else {
            retryMode = false;
            ttsMode = 0;
        }

        // Edition 0: the overlay shows when ttsMode is above 0; display mode is 1 for ttsMode 2
        // outside retry mode, stays 2 in retry mode and is 0 otherwise. Other editions get display
        // mode 0 and no overlay.
        if (appStore.getEdition() == 0) {
            showAppFrame = ttsMode > 0;

            if (ttsMode > 1) {
                if (!appManager.getDataCache().isRetryMode()) {
                    playbackMode = 1;
                }
            } else {
                playbackMode = 0;
            }
        } else {
            playbackMode = 0;
        }

        setOverlayShown(showAppFrame);
        uiProxies.setDisplayMode(playbackMode);
        appStore.setRestrictionLevel(ttsMode, retryMode);
    }

    protected void setGesture(int type, View view) {
        // Only a change of gesture type is applied, and it is evaluated at once rather than on the
        // next tick.
        if (gestureType != type) {
            gestureType = type;
            gestureView = view;
            updateGestureIndicator();
        }
    }

    /**
     * Defaults until onCreateView reads the delay settings.
     */
    private long hideDelayMs = 5000;
    private long interactionDelayMs = 5000;
    private long maxDelayMs = 5000;
    /**
     * True while a camera touch listener tracks a gesture; onUiTick does not idle the camera then.
     */
    private boolean gestureActive;

    /**
     * Full-screen mode setting: 0 disables double-tap, 1 or above lets the OSD info hide, 2 or
     * above enables automatic full screen.
     */
    private int touchMode = 2;
    /**
     * Written only by setOverlayShown, which applyPlaybackMode drives.
     */
    private boolean overlayShown = false;

    /**
     * Rotates the camera: one finger turns yaw and pitch, two fingers zoom and optionally roll.
     */
    private class RotateTouchListener implements View.OnTouchListener {
        /**
         * Captured on the first down and nulled by resetGesture, so it also marks a gesture in
         * progress; MOVE and UP are ignored while it is null.
         */
        private Point viewSize;
        /**
         * Pixels per yaw or pitch unit at zoom 1: the shorter side divided by 60. Example: a
         * 1080-pixel short side gives 18.
         */
        private float sensitivity;

        private final boolean enabled;
        /**
         * The last* values are the reference captured at each down or lift; the others hold the
         * latest move.
         */
        private float lastCentroidX, lastCentroidY, centroidX, centroidY;
        private float span, lastSpan;
        private float angle, lastAngle;
        /**
         * Camera values at the reference point; each move sets absolute values from these plus the
         * finger offset, so small errors do not build up.
         */
        private float startYaw, startPitch, startRoll, startZoom;

        public RotateTouchListener(boolean enabled) {
            super();
            this.enabled = enabled;
        }

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            Fragment currentFragment = viewModel.currentFragment;

            if (currentFragment != viewModel.osdFragment) {
                return false;
            }

            if (cameraController == null) {
                return false;
            }

            // Taps, double taps and long presses go to the gesture detector first.
            if (gestureDetector.onTouchEvent(ev)) {
                resetGesture();
                return true;
            }

            // Masking strips the pointer index so secondary finger down and up reach these cases.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (viewSize == null) {
                        viewSize = new Point(rootLayout.getWidth(), rootLayout.getHeight());
                        sensitivity = Math.min(viewSize.x, viewSize.y) / 60f;
                        gestureActive = true;
                    }

                    // Every down, including a second finger, resets the reference and start values
                    // so the camera does not jump when the finger set changes.
                    measurePointers(ev, true, -1);
                    startYaw = cameraController.getYaw();
                    startPitch = cameraController.getPitch();
                    startRoll = cameraController.getRoll();
                    startZoom = cameraController.getZoom();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (viewSize != null) {
                        int pointerIndex = ev.getActionIndex();

                        // The lifting pointer is skipped; if any remain, the reference resets to
                        // them, otherwise the gesture ends.
                        if (measurePointers(ev, true, pointerIndex)) {
                            startYaw = cameraController.getYaw();
                            startPitch = cameraController.getPitch();
                            startRoll = cameraController.getRoll();
                            startZoom = cameraController.getZoom();
                        } else {
                            resetGesture();
                        }
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    resetGesture();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (viewSize != null) {
                        measurePointers(ev, false, -1);

                        if (ev.getPointerCount() == 1) {
                            // Dividing by sensitivity times zoom makes rotation slower when zoomed
                            // in. Example: sensitivity 18, zoom 1, a 90-pixel drag to the left
                            // raises yaw by 5.
                            float zoom = sensitivity * startZoom;
                            float yaw = startYaw + (lastCentroidX - centroidX) / zoom;
                            float pitch = startPitch + (lastCentroidY - centroidY) / zoom;
                            applyRotation(ev, yaw, pitch, startRoll);
                        } else {
                            // Pinch zoom scales the start zoom by the span ratio. Example: fingers
                            // spreading from 200 to 300 pixels at zoom 1 give 1.5, kept within 0.5
                            // to 10.
                            float zoom = span * startZoom / lastSpan;

                            if (zoom > 10.0f) {
                                zoom = 10.0f;
                            }

                            if (zoom < 0.5f) {
                                zoom = 0.5f;
                            }

                            float scale = sensitivity * zoom;
                            float yaw = startYaw + (lastCentroidX - centroidX) / scale;
                            float pitch = startPitch + (lastCentroidY - centroidY) / scale;
                            float roll = startRoll;

                            if (enabled) {
                                // Roll follows the change of angle between the first two fingers,
                                // added to the start roll.
                                roll = angleDelta(lastAngle, angle) + startRoll;
                            }

                            applyRotationZoom(ev, yaw, pitch, roll, zoom);
                        }
                    }

                    break;
            }

            return true;
        }

        /**
         * Computes the centroid of the counted pointers, the span as the diagonal of their
         * bounding box and the angle in radians between the first two; skipIndex excludes a
         * lifting pointer. Returns false when no pointer is left.
         */
        private boolean measurePointers(MotionEvent event, boolean resetValues, int skipIndex) {
            int pointerCount = event.getPointerCount();
            int usedPointers = 0;
            float sumX = 0.0f;
            float sumY = 0.0f;
            float minX = 0.0f;
            float maxX = 0.0f;
            float minY = 0.0f;
            float maxY = 0.0f;
            float fingerAX = 0.0f;
            float fingerAY = 0.0f;
            float fingerBX = 0.0f;
            float fingerBY = 0.0f;

            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex >= 0 && i == skipIndex) {
                    continue;
                }

                float x = event.getX(i);
                float y = event.getY(i);
                sumX += x;
                sumY += y;

                if (i == 0) {
                    minX = maxX = x;
                    minY = maxY = y;
                } else {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }

                usedPointers++;

                if (usedPointers == 1) {
                    fingerAX = x;
                    fingerAY = y;
                } else if (usedPointers == 2) {
                    fingerBX = x;
                    fingerBY = y;
                }
            }

            if (usedPointers == 0) {
                return false;
            }

            centroidX = sumX / usedPointers;
            centroidY = sumY / usedPointers;
            span = (float) Math.sqrt(Math.pow(maxX - minX, 2.0) + Math.pow(maxY - minY, 2.0));

            if (usedPointers >= 2) {
                angle = (float) Math.atan2(fingerAY - fingerBY, fingerAX - fingerBX);
            } else {
                angle = 0.0f;
            }

            if (resetValues) {
                lastCentroidX = centroidX;
                lastCentroidY = centroidY;
                lastSpan = span;
                lastAngle = angle;
            }

            return true;
        }

        private float angleDelta(float baseAngle, float currentAngle) {
            // Converts the radian difference to degrees and wraps it into -180 to 180; Java's %
            // keeps the sign of the dividend. Example: 170° base and -170° current give 340,
            // returned as -20.
            float angleDiff = (float) Math.toDegrees(baseAngle - currentAngle) % 360.0f;

            if (angleDiff < -180.0f) {
                angleDiff += 360.0f;
            }

            if (angleDiff > 180.0f) {
                angleDiff -= 360.0f;
            }

            return angleDiff;
        }

        public boolean applyRotation(MotionEvent event, float yaw, float pitch, float roll) {
            // Yaw is wrapped by a single turn (200 becomes -160), pitch clamped to ±90 and roll to
            // ±45.
            if (yaw > 180.0f) {
                yaw -= 360.0f;
            }

            if (yaw < -180.0f) {
                yaw += 360.0f;
            }

            if (pitch > 90.0f) {
                pitch = 90.0f;
            }

            if (pitch < -90.0f) {
                pitch = -90.0f;
            }

            if (roll > 45.0f) {
                roll = 45.0f;
            }

            if (roll < -45.0f) {
                roll = -45.0f;
            }

            cameraController.setYaw(yaw);
            cameraController.setPitch(pitch);
            cameraController.setRoll(roll);

            // The last-interaction time is stamped now while the controller reports a non-zero
            // active count, otherwise set to 0.
            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }

            return true;
        }

        public boolean applyRotationZoom(MotionEvent event, float yaw, float pitch, float roll, float zoomScale) {
            // Same limits as applyRotation, plus zoom clamped to 0.5 to 10.
            if (zoomScale > 10.0f) {
                zoomScale = 10.0f;
            }

            if (zoomScale < 0.5f) {
                zoomScale = 0.5f;
            }

            if (yaw > 180.0f) {
                yaw -= 360.0f;
            }

            if (yaw < -180.0f) {
                yaw += 360.0f;
            }

            if (pitch > 90.0f) {
                pitch = 90.0f;
            }

            if (pitch < -90.0f) {
                pitch = -90.0f;
            }

            if (roll > 45.0f) {
                roll = 45.0f;
            }

            if (roll < -45.0f) {
                roll = -45.0f;
            }

            cameraController.setYaw(yaw);
            cameraController.setPitch(pitch);
            cameraController.setRoll(roll);
            cameraController.setZoom(zoomScale);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }

            return true;
        }

        public void resetGesture() {
            // The next down then measures the view and sets new start values.
            viewSize = null;
            gestureActive = false;
        }
    }

    /**
     * Reports single-finger swipes to the on-screen display fragment.
     */
    private class SwipeTouchListener implements View.OnTouchListener {
        /**
         * Null when no swipe is being tracked.
         */
        private PointF startPoint = null;
        /**
         * Signed fraction of panelSize along the current axis, start minus current, so moving left
         * or up is positive.
         */
        private float swipeDelta;
        private float swipeDistance;
        private Orientation swipeAxis;
        private final boolean useGestureDetector;
        /**
         * Shorter side of the root view, measured at each down; deltas are divided by it so
         * thresholds do not depend on screen size.
         */
        public int panelSize;

        SwipeTouchListener(boolean useGestures) {
            useGestureDetector = useGestures;
        }

        /**
         * Progress goes to onFlipProgress, a settled swipe to onFlipEnd and a long swipe at
         * release to onFlipStart.
         */
        public void onSwipeMove(MotionEvent ev, Orientation swipeAxis, float swipeDelta) {
            viewModel.osdFragment.onFlipProgress(swipeAxis, swipeDelta);
        }

        public void onSwipeEnd(MotionEvent ev, Orientation swipeAxis, float swipeDelta, boolean closePanels) {
            viewModel.osdFragment.onFlipEnd(swipeAxis, swipeDelta, closePanels);
        }

        public void onSwipeFling(MotionEvent ev, Orientation swipeAxis, float swipeDelta) {
            viewModel.osdFragment.onFlipStart(swipeAxis, swipeDelta);
        }

        public void resetSwipe() {
            // Called by the pan listeners when dragging starts; a swipe past 0.1 is ended with
            // closePanels true.
            finishSwipe(null);
        }

        public void finishSwipe(MotionEvent ev) {
            if (startPoint != null) {
                if (swipeDistance > 0.1f) {
                    onSwipeEnd(ev, swipeAxis, swipeDelta, true);
                }

                startPoint = null;
                swipeDelta = 0.0f;
                swipeDistance = 0.0f;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (viewModel.currentFragment != viewModel.osdFragment) {
                return false;
            }

            // The pan listeners create this with false because they already fed the detector;
            // feeding it here too would pass each event through it twice.
            if (useGestureDetector && gestureDetector.onTouchEvent(ev)) {
                finishSwipe(ev);
                return true;
            }

            // Unmasked, so secondary finger down and up events match no case and getX and getY
            // read the first pointer only.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    startPoint = new PointF(ev.getX(), ev.getY());
                    panelSize = Math.min(rootLayout.getWidth(), rootLayout.getHeight());
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (startPoint != null) {
                        // Example: panel 1000 pixels, finger moved 600 pixels left gives 0.6,
                        // above 0.5, so a fling; 300 pixels gives 0.3, which ends the swipe; 0.1
                        // or less reports nothing.
                        if (swipeDistance > 0.5f) {
                            onSwipeFling(ev, swipeAxis, swipeDelta);
                        } else if (swipeDistance > 0.1f) {
                            onSwipeEnd(ev, swipeAxis, swipeDelta, true);
                        }

                        startPoint = null;
                        swipeDelta = 0.0f;
                        swipeDistance = 0.0f;
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (startPoint != null) {
                        float swipeLength = panelSize;
                        float deltaX = (startPoint.x - ev.getX()) / swipeLength;
                        float deltaY = (startPoint.y - ev.getY()) / swipeLength;
                        float swipeVertical = Math.abs(deltaY);
                        float swipeHorizontal = Math.abs(deltaX);
                        // The axis is whichever offset is larger; a swipe already past 0.1 that
                        // changes axis or falls back under 0.1 is ended with closePanels false
                        // before the new values are stored.
                        Orientation inputAxis = swipeHorizontal > swipeVertical ? Orientation.Horizontal : Orientation.Vertical;
                        float inputDelta = inputAxis == Orientation.Horizontal ? deltaX : deltaY;
                        float inputDistance = inputAxis == Orientation.Horizontal ? swipeHorizontal : swipeVertical;

                        if (swipeDistance > 0.1f && (inputAxis != swipeAxis || inputDistance < 0.1f)) {
                            onSwipeEnd(ev, swipeAxis, swipeDelta, false);
                        }

                        swipeAxis = inputAxis;
                        swipeDelta = inputDelta;
                        swipeDistance = inputDistance;

                        if (inputDistance > 0.1) {
                            onSwipeMove(ev, inputAxis, inputDelta);
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                    finishSwipe(ev);
                    break;
            }

            return true;
        }
    }

    /**
     * Swipes with one finger until dragging starts (long press, second finger or quick re-touch);
     * then one finger turns the camera and two fingers zoom and optionally roll it.
     */
    private class PanRotateTouchListener implements View.OnTouchListener {
        private final SwipeTouchListener swipeListener;
        private Point viewSize;
        private float sensitivity;

        private final boolean rollEnabled;
        /**
         * While false, events go to the swipe listener; once true, one finger turns the camera
         * until endGesture(true).
         */
        private boolean dragStarted;
        private float lastCentroidX, lastCentroidY, centroidX, centroidY, span, lastSpan, lastAngle, angle;
        private float startYaw, startPitch, startZoom, startRoll;
        /**
         * Time the last drag ended; a new touch within maxDelayMs resumes dragging at once.
         * Example: maxDelayMs 5000 and a re-touch 2 s after release start in drag mode.
         */
        private long lastReleaseTime;

        public PanRotateTouchListener(SwipeTouchListener swipeDetector, boolean enableRollMode) {
            super();
            swipeListener = swipeDetector;
            rollEnabled = enableRollMode;
        }

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            Fragment currentFragment = viewModel.currentFragment;

            if (currentFragment != viewModel.osdFragment) {
                return false;
            }

            if (cameraController == null) {
                return false;
            }

            // Taps, double taps and long presses go to the gesture detector first.
            if (gestureDetector.onTouchEvent(ev)) {
                endGesture(true);
                return true;
            }

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (viewSize == null) {
                        viewSize = new Point(rootLayout.getWidth(), rootLayout.getHeight());
                        sensitivity = Math.min(viewSize.x, viewSize.y) / 60f;
                        gestureActive = true;
                    }

                    measurePointers(ev, true, -1);
                    startYaw = cameraController.getYaw();
                    startPitch = cameraController.getPitch();
                    startRoll = cameraController.getRoll();
                    startZoom = cameraController.getZoom();

                    // Both sides use wall-clock time from System.currentTimeMillis.
                    if (!dragStarted && System.currentTimeMillis() - lastReleaseTime < maxDelayMs) {
                        startDrag();
                    }

                    if (!dragStarted) {
                        swipeListener.onTouch(view, ev);
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (viewSize != null) {
                        int pointerIndex = ev.getActionIndex();

                        if (measurePointers(ev, true, pointerIndex)) {
                            startYaw = cameraController.getYaw();
                            startPitch = cameraController.getPitch();
                            startRoll = cameraController.getRoll();
                            startZoom = cameraController.getZoom();
                        } else {
                            // measurePointers fails only when the lifting pointer was the last
                            // one, so this ends the gesture and, if dragging, stamps the release
                            // time.
                            endGesture(ev.getPointerCount() == 1);
                        }
                    }

                    // The swipe listener still sees the release so it can report or close the
                    // swipe.
                    if (!dragStarted) {
                        swipeListener.onTouch(view, ev);
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    endGesture(true);

                    if (!dragStarted) {
                        swipeListener.onTouch(view, ev);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (viewSize != null) {
                        measurePointers(ev, false, -1);

                        if (ev.getPointerCount() == 1) {
                            if (dragStarted) {
                                float zoom = sensitivity * startZoom;
                                float yaw = startYaw + (lastCentroidX - centroidX) / zoom;
                                float pitch = startPitch + (lastCentroidY - centroidY) / zoom;
                                applyRotation(ev, yaw, pitch, startRoll);
                            } else {
                                swipeListener.onTouch(view, ev);
                            }
                        } else {
                            // A second finger always switches to drag mode, closing any swipe
                            // first.
                            if (!dragStarted) {
                                startDrag();
                            }

                            float zoom = span * startZoom / lastSpan;

                            if (zoom > 10.0f) {
                                zoom = 10.0f;
                            }

                            if (zoom < 0.5f) {
                                zoom = 0.5f;
                            }

                            float scale = sensitivity * zoom;
                            float yaw = startYaw + (lastCentroidX - centroidX) / scale;
                            float pitch = startPitch + (lastCentroidY - centroidY) / scale;
                            float roll = startRoll;

                            if (rollEnabled) {
                                roll = angleDelta(lastAngle, angle) + startRoll;
                            }

                            applyRotationZoom(ev, yaw, pitch, roll, zoom);
                        }
                    }

                    break;
            }

            return true;
        }

        private boolean measurePointers(MotionEvent event, boolean resetValues, int skipIndex) {
            int pointerCount = event.getPointerCount();
            int usedPointers = 0;
            float sumX = 0.0f;
            float sumY = 0.0f;
            float minX = 0.0f;
            float maxX = 0.0f;
            float minY = 0.0f;
            float maxY = 0.0f;
            float fingerAX = 0.0f;
            float fingerAY = 0.0f;
            float fingerBX = 0.0f;
            float fingerBY = 0.0f;

            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex >= 0 && i == skipIndex) {
                    continue;
                }

                float x = event.getX(i);
                float y = event.getY(i);
                sumX += x;
                sumY += y;

                if (i == 0) {
                    minX = maxX = x;
                    minY = maxY = y;
                } else {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }

                usedPointers++;

                if (usedPointers == 1) {
                    fingerAX = x;
                    fingerAY = y;
                } else if (usedPointers == 2) {
                    fingerBX = x;
                    fingerBY = y;
                }
            }

            if (usedPointers == 0) {
                return false;
            }

            centroidX = sumX / usedPointers;
            centroidY = sumY / usedPointers;
            span = (float) Math.sqrt(Math.pow(maxX - minX, 2.0) + Math.pow(maxY - minY, 2.0));

            if (usedPointers >= 2) {
                angle = (float) Math.atan2(fingerAY - fingerBY, fingerAX - fingerBX);
            } else {
                angle = 0.0f;
            }

            if (resetValues) {
                lastCentroidX = centroidX;
                lastCentroidY = centroidY;
                lastSpan = span;
                lastAngle = angle;
            }

            return true;
        }

        private float angleDelta(float baseAngle, float currentAngle) {
            float angleDiff = (float) Math.toDegrees(baseAngle - currentAngle) % 360.0f;

            if (angleDiff < -180.0f) {
                angleDiff += 360.0f;
            }

            if (angleDiff > 180.0f) {
                angleDiff -= 360.0f;
            }

            return angleDiff;
        }

        /**
         * Entering drag mode ends a swipe past 0.1 so the OSD does not stay mid-flip.
         */
        private void startDrag() {
            dragStarted = true;
            swipeListener.resetSwipe();
        }

        /**
         * Called from gestureListener.onLongPress; the haptic pulse confirms the switch to drag
         * mode.
         */
        public void onLongPress2() {
            if (!dragStarted) {
                startDrag();
                rootLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }

        public boolean applyRotation(MotionEvent event, float yaw, float pitch, float roll) {
            if (yaw > 180.0f) {
                yaw -= 360.0f;
            }

            if (yaw < -180.0f) {
                yaw += 360.0f;
            }

            if (pitch > 90.0f) {
                pitch = 90.0f;
            }

            if (pitch < -90.0f) {
                pitch = -90.0f;
            }

            if (roll > 45.0f) {
                roll = 45.0f;
            }

            if (roll < -45.0f) {
                roll = -45.0f;
            }

            cameraController.setYaw(yaw);
            cameraController.setPitch(pitch);
            cameraController.setRoll(roll);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }

            return true;
        }

        public boolean applyRotationZoom(MotionEvent event, float yaw, float pitch, float roll, float zoomScale) {
            if (zoomScale > 10.0f) {
                zoomScale = 10.0f;
            }

            if (zoomScale < 0.5f) {
                zoomScale = 0.5f;
            }

            if (yaw > 180.0f) {
                yaw -= 360.0f;
            }

            if (yaw < -180.0f) {
                yaw += 360.0f;
            }

            if (pitch > 90.0f) {
                pitch = 90.0f;
            }

            if (pitch < -90.0f) {
                pitch = -90.0f;
            }

            if (roll > 45.0f) {
                roll = 45.0f;
            }

            if (roll < -45.0f) {
                roll = -45.0f;
            }

            cameraController.setYaw(yaw);
            cameraController.setPitch(pitch);
            cameraController.setRoll(roll);
            cameraController.setZoom(zoomScale);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }

            return true;
        }

        /**
         * Clearing viewSize makes the next down measure again; the drag ends only when stopDrag is
         * true, which starts the re-touch window.
         */
        public void endGesture(boolean stopDrag) {
            viewSize = null;
            gestureActive = false;

            if (stopDrag && dragStarted) {
                dragStarted = false;
                lastReleaseTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Swipes with one finger until dragging starts (long press, second finger or quick re-touch);
     * then one finger pans and two fingers zoom or change the rotation value.
     */
    private class PanZoomTouchListener implements View.OnTouchListener {
        private final SwipeTouchListener swipeListener;
        private final boolean zoomOnly;
        /**
         * Pan limit in both directions, 1.75 by default or the given value (1.25 for preset 21);
         * it is also the lower rotation limit in applyPanZoom.
         */
        private final float maxScale;
        private Point viewSize;
        private float minViewSize;
        /**
         * Pixels per pan unit: shorter side / (rotation + 2) * zoom. Example: 1080 pixels,
         * rotation 0, zoom 1 give 540, so a 540-pixel drag moves pan by 1.
         */
        private float sensitivity;

        private boolean dragStarted;
        private float lastCentroidX, lastCentroidY, centroidX, centroidY, span, lastSpan;
        private float startPanX, startPanY, startZoom, startRotation;
        private long lastReleaseTime;

        public PanZoomTouchListener(SwipeTouchListener swipeDetector, boolean zoomOnly) {
            super();
            swipeListener = swipeDetector;
            this.zoomOnly = zoomOnly;
            maxScale = 1.75f;
        }

        public PanZoomTouchListener(SwipeTouchListener swipeDetector, boolean zoomOnly, float orthoZoom) {
            super();
            swipeListener = swipeDetector;
            this.zoomOnly = zoomOnly;
            maxScale = orthoZoom;
        }

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            Fragment currentFragment = viewModel.currentFragment;
            PlayerFragment osdFragment = viewModel.osdFragment;

            if (currentFragment != osdFragment) {
                return false;
            }

            if (cameraController == null) {
                return false;
            }

            // Taps, double taps and long presses go to the gesture detector first.
            if (gestureDetector.onTouchEvent(ev)) {
                endGesture(true);
                return true;
            }

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (viewSize == null) {
                        viewSize = new Point(rootLayout.getWidth(), rootLayout.getHeight());
                        minViewSize = Math.min(viewSize.x, viewSize.y);
                        gestureActive = true;
                    }

                    measurePointers(ev, true, -1);
                    startPanX = cameraController.getPanX();
                    startPanY = cameraController.getPanY();
                    startRotation = cameraController.getRotation();
                    startZoom = cameraController.getZoom();
                    // Recomputed at every down from the current rotation and zoom so the pan speed
                    // matches the current view.
                    sensitivity = minViewSize / (startRotation + 2) * startZoom;

                    if (!dragStarted && System.currentTimeMillis() - lastReleaseTime < maxDelayMs) {
                        startDrag();
                    }

                    if (!dragStarted) {
                        swipeListener.onTouch(view, ev);
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (viewSize != null) {
                        int pointerIndex = ev.getActionIndex();

                        if (measurePointers(ev, true, pointerIndex)) {
                            startPanX = cameraController.getPanX();
                            startPanY = cameraController.getPanY();
                            startRotation = cameraController.getRotation();
                            startZoom = cameraController.getZoom();
                            sensitivity = minViewSize / (startRotation + 2) * startZoom;
                        } else {
                            endGesture(ev.getPointerCount() == 1);
                        }
                    }

                    if (!dragStarted) {
                        swipeListener.onTouch(view, ev);
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    endGesture(true);

                    if (!dragStarted) {
                        swipeListener.onTouch(view, ev);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (viewSize != null) {
                        measurePointers(ev, false, -1);

                        if (ev.getPointerCount() == 1) {
                            if (dragStarted) {
                                // X uses start minus current and Y current minus start, so
                                // dragging left raises panX and dragging down raises panY.
                                float panX = startPanX + (lastCentroidX - centroidX) / sensitivity;
                                float panY = startPanY + (centroidY - lastCentroidY) / sensitivity;
                                applyPan(ev, panX, panY);
                            } else {
                                swipeListener.onTouch(view, ev);
                            }
                        } else {
                            if (!dragStarted) {
                                startDrag();
                            }

                            float panX = startPanX + (lastCentroidX - centroidX) / sensitivity;
                            float panY = startPanY + (centroidY - lastCentroidY) / sensitivity;

                            if (zoomOnly) {
                                float zoom = span * startZoom / lastSpan;
                                applyZoom(ev, panX, panY, zoom);
                            } else {
                                // Pinching in raises rotation by one per sensitivity pixels.
                                // Example: sensitivity 540 and span shrinking from 400 to 130 add
                                // 0.5.
                                float rotation = startRotation + (lastSpan - span) / sensitivity;
                                applyPanZoom(ev, panX, panY, rotation);
                            }
                        }
                    }

                    break;
            }

            return true;
        }

        private boolean measurePointers(MotionEvent event, boolean resetValues, int skipIndex) {
            int pointerCount = event.getPointerCount();
            int usedPointers = 0;
            float sumX = 0.0f;
            float sumY = 0.0f;
            float minX = 0.0f;
            float maxX = 0.0f;
            float minY = 0.0f;
            float maxY = 0.0f;

            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex >= 0 && i == skipIndex) {
                    continue;
                }

                float x = event.getX(i);
                float y = event.getY(i);
                sumX += x;
                sumY += y;

                if (i == 0) {
                    minX = maxX = x;
                    minY = maxY = y;
                } else {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }

                usedPointers++;
            }

            if (usedPointers == 0) {
                return false;
            }

            centroidX = sumX / usedPointers;
            centroidY = sumY / usedPointers;
            span = (float) Math.sqrt(Math.pow(maxX - minX, 2.0) + Math.pow(maxY - minY, 2.0));

            if (resetValues) {
                lastCentroidX = centroidX;
                lastCentroidY = centroidY;
                lastSpan = span;
            }

            return true;
        }

        private void startDrag() {
            dragStarted = true;
            swipeListener.resetSwipe();
        }

        public void onLongPress3() {
            if (!dragStarted) {
                startDrag();
                rootLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }

        public void applyPan(MotionEvent event, float panX, float panY) {
            // Both pan axes are clamped to ±maxScale.
            if (panX > maxScale) {
                panX = maxScale;
            }

            if (panX < -maxScale) {
                panX = -maxScale;
            }

            if (panY > maxScale) {
                panY = maxScale;
            }

            if (panY < -maxScale) {
                panY = -maxScale;
            }

            cameraController.setPanX(panX);
            cameraController.setPanY(panY);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }
        }

        public void applyPanZoom(MotionEvent event, float panX, float panY, float rotation) {
            if (panX > maxScale) {
                panX = maxScale;
            }

            if (panX < -maxScale) {
                panX = -maxScale;
            }

            if (panY > maxScale) {
                panY = maxScale;
            }

            if (panY < -maxScale) {
                panY = -maxScale;
            }

            // Rotation is kept between -maxScale and 10.
            if (rotation > 10.0f) {
                rotation = 10.0f;
            }

            if (rotation < -maxScale) {
                rotation = -maxScale;
            }

            cameraController.setPanX(panX);
            cameraController.setPanY(panY);
            cameraController.setRotation(rotation);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }
        }

        public void applyZoom(MotionEvent event, float panX, float panY, float zoomScale) {
            // Zoom is clamped to 0.5 to 10 and both pan axes to ±maxScale.
            if (zoomScale > 10.0f) {
                zoomScale = 10.0f;
            }

            if (zoomScale < 0.5f) {
                zoomScale = 0.5f;
            }

            if (panX > maxScale) {
                panX = maxScale;
            }

            if (panX < -maxScale) {
                panX = -maxScale;
            }

            if (panY > maxScale) {
                panY = maxScale;
            }

            if (panY < -maxScale) {
                panY = -maxScale;
            }

            cameraController.setPanX(panX);
            cameraController.setPanY(panY);
            cameraController.setZoom(zoomScale);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }
        }

        public void endGesture(boolean stopDrag) {
            // Same as PanRotateTouchListener.endGesture.
            viewSize = null;
            gestureActive = false;

            if (stopDrag && dragStarted) {
                dragStarted = false;
                lastReleaseTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Pans the view with one finger; two fingers zoom or change the rotation value.
     */
    private class ZoomTouchListener implements View.OnTouchListener {
        /**
         * Pan limit, 1.75 by default or the given value (1.25 for preset 20).
         */
        private final float maxScale;
        private Point viewSize;
        private float pivotDistance;

        /**
         * True: two fingers zoom by span ratio; false: two fingers change the rotation value.
         */
        private final boolean enabled;
        private float lastCentroidX, lastCentroidY, centroidX, centroidY;
        private float span, lastSpan;
        private float startPanX, startPanY, startZoom, startRotation;
        /**
         * Pixels per pan unit, using the same formula as PanZoomTouchListener's sensitivity and
         * recomputed at every down and lift.
         */
        private float startDistance;

        public ZoomTouchListener(boolean enabled) {
            super();
            this.enabled = enabled;
            maxScale = 1.75f;
        }

        public ZoomTouchListener(boolean enabled, float orthoZoom) {
            super();
            this.enabled = enabled;
            maxScale = orthoZoom;
        }

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            Fragment currentFragment = viewModel.currentFragment;

            if (currentFragment != viewModel.osdFragment) {
                return false;
            }

            if (cameraController == null) {
                return false;
            }

            // Taps, double taps and long presses go to the gesture detector first.
            if (gestureDetector.onTouchEvent(ev)) {
                resetGesture();
                return true;
            }

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (viewSize == null) {
                        viewSize = new Point(rootLayout.getWidth(), rootLayout.getHeight());
                        pivotDistance = Math.min(viewSize.x, viewSize.y);
                        gestureActive = true;
                    }

                    measurePointers(ev, true, -1);
                    startPanX = cameraController.getPanX();
                    startPanY = cameraController.getPanY();
                    startRotation = cameraController.getRotation();
                    startZoom = cameraController.getZoom();
                    startDistance = (pivotDistance / (startRotation + 2)) * startZoom;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (viewSize != null) {
                        int pointerIndex = ev.getActionIndex();

                        if (measurePointers(ev, true, pointerIndex)) {
                            startPanX = cameraController.getPanX();
                            startPanY = cameraController.getPanY();
                            startRotation = cameraController.getRotation();
                            startZoom = cameraController.getZoom();
                            startDistance = (pivotDistance / (startRotation + 2)) * startZoom;
                        } else {
                            resetGesture();
                        }
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                    resetGesture();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (viewSize != null) {
                        measurePointers(ev, false, -1);

                        if (ev.getPointerCount() == 1) {
                            // One finger always pans here; there is no swipe mode in this
                            // listener.
                            float panX = startPanX + (lastCentroidX - centroidX) / startDistance;
                            float panY = startPanY + (centroidY - lastCentroidY) / startDistance;
                            applyPan(ev, panX, panY);
                        } else {
                            float panX = startPanX + (lastCentroidX - centroidX) / startDistance;
                            float panY = startPanY + (centroidY - lastCentroidY) / startDistance;

                            if (enabled) {
                                float zoom = span * startZoom / lastSpan;
                                applyZoom(ev, panX, panY, zoom);
                            } else {
                                float rotation = startRotation + (lastSpan - span) / startDistance;
                                applyPanZoom(ev, panX, panY, rotation);
                            }
                        }
                    }

                    break;
            }

            return true;
        }

        private boolean measurePointers(MotionEvent event, boolean resetValues, int skipIndex) {
            int pointerCount = event.getPointerCount();
            int usedPointers = 0;
            float sumX = 0.0f;
            float sumY = 0.0f;
            float minX = 0.0f;
            float maxX = 0.0f;
            float minY = 0.0f;
            float maxY = 0.0f;

            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex >= 0 && i == skipIndex) {
                    continue;
                }

                float x = event.getX(i);
                float y = event.getY(i);
                sumX += x;
                sumY += y;

                if (i == 0) {
                    minX = maxX = x;
                    minY = maxY = y;
                } else {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }

                usedPointers++;
            }

            if (usedPointers == 0) {
                return false;
            }

            centroidX = sumX / usedPointers;
            centroidY = sumY / usedPointers;
            span = (float) Math.sqrt(Math.pow(maxX - minX, 2.0) + Math.pow(maxY - minY, 2.0));

            if (resetValues) {
                lastCentroidX = centroidX;
                lastCentroidY = centroidY;
                lastSpan = span;
            }

            return true;
        }

        public void applyPan(MotionEvent event, float panX, float panY) {
            if (panX > maxScale) {
                panX = maxScale;
            }

            if (panX < -maxScale) {
                panX = -maxScale;
            }

            if (panY > maxScale) {
                panY = maxScale;
            }

            if (panY < -maxScale) {
                panY = -maxScale;
            }

            cameraController.setPanX(panX);
            cameraController.setPanY(panY);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }
        }

        public void applyPanZoom(MotionEvent event, float panX, float panY, float rotation) {
            if (panX > maxScale) {
                panX = maxScale;
            }

            if (panX < -maxScale) {
                panX = -maxScale;
            }

            if (panY > maxScale) {
                panY = maxScale;
            }

            if (panY < -maxScale) {
                panY = -maxScale;
            }

            if (rotation > 10.0f) {
                rotation = 10.0f;
            }

            if (rotation < -maxScale) {
                rotation = -maxScale;
            }

            cameraController.setPanX(panX);
            cameraController.setPanY(panY);
            cameraController.setRotation(rotation);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }
        }

        public void applyZoom(MotionEvent event, float panX, float panY, float zoomScale) {
            if (zoomScale > 10.0f) {
                zoomScale = 10.0f;
            }

            if (zoomScale < 0.5f) {
                zoomScale = 0.5f;
            }

            if (panX > maxScale) {
                panX = maxScale;
            }

            if (panX < -maxScale) {
                panX = -maxScale;
            }

            if (panY > maxScale) {
                panY = maxScale;
            }

            if (panY < -maxScale) {
                panY = -maxScale;
            }

            cameraController.setPanX(panX);
            cameraController.setPanY(panY);
            cameraController.setZoom(zoomScale);

            if (cameraController.getActiveCount() != 0) {
                cameraController.setLastInteraction(SystemClock.elapsedRealtime());
            } else {
                cameraController.setLastInteraction(0);
            }
        }

        public void resetGesture() {
            // Lets the next down set new start values and lets onUiTick idle the camera again.
            viewSize = null;
            gestureActive = false;
        }
    }

    /**
     * Registered in onCreateView and removed in onDestroyView; it overrides no callbacks.
     */
    private final AppStore.Observer storeListener = new AppStore.Observer() {
    };

    private final AppStore.FlagListener storeOverlayListener = new AppStore.FlagListener() {
        @Override
        public void onFlagChanged(final boolean visible) {
            if (controlPanel != null) {
                // When the store flag turns on, the banner frame is hidden and the playback mode
                // reset; when it turns off, the frame returns. The banner itself is hidden or
                // resumed only while the screen is Interactive.
                if (visible) {
                    if (viewModel.playerState == AppState.Interactive) {
                        controlPanel.hide();
                    }

                    controlsFrame.setVisibility(View.GONE);
                    applyPlaybackMode(false);
                } else {
                    controlsFrame.setVisibility(View.VISIBLE);

                    if (viewModel.playerState == AppState.Interactive) {
                        controlPanel.resume();
                    }
                }
            }
        }
    };

    private final NativeAdBanner.VisibilityListener panelModeListener = new NativeAdBanner.VisibilityListener() {
        @Override
        public void onPresented() {
            // When an ad appears: bounds are updated, source 1 is recorded as an interstitial,
            // input locks if the network is available, the playback mode resets and the activity
            // is told.
            updatePanelBounds();

            if (controlPanel.getAdSource() == 1) {
                AppManager.INSTANCE.getDataCache().recordInterstitialShown();
            }

            setInputLocked(isAudioCapturing());
            applyPlaybackMode(false);
            activity.setAdVisible(true);
        }

        @Override
        public void onAbsent() {
            boolean active = isAudioCapturing();
            AdManager adManager = AppManager.INSTANCE.getDataCache();

            // When no ad appears: a failure is recorded if the network is available, a credit is
            // consumed for source -1, and the style is recomputed, which may call
            // applyPlaybackMode(true).
            if (active) {
                adManager.recordFailure();
            }

            if (controlPanel.getAdSource() == -1) {
                adManager.consumeCredit();
            }

            setInputLocked(active);
            updatePanelMode();
            activity.setAdVisible(false);
        }
    };
    private final NativeAdBanner.ToggleListener panelErrorListener = new NativeAdBanner.ToggleListener() {
        @Override
        public void onToggle(final boolean show) {
            String stateMessage;

            // show true reports that no ads are available; otherwise error state 1 or 2/3 picks
            // the message, and any other state returns without a dialog.
            if (show) {
                stateMessage = getString(StringIds.message_no_ads_available);
            } else {
                switch (controlPanel.getErrorState()) {
                    case 1:
                        stateMessage = getString(StringIds.message_upgrade_needed);
                        break;

                    case 2:
                    case 3:
                        stateMessage = getString(StringIds.message_upgrade_needed) + "\r\n" + getString(StringIds.message_support_reply);

                        if (AppManager.INSTANCE.getAppStore().getEdition() == 0) {
                            stateMessage += "\r\n\r\n" + getString(StringIds.message_purchase_canceled);
                        }

                        break;

                    default:
                        return;
                }
            }

            AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
            alertBox.setTitle(StringIds.title_advertisement);
            stateMessage += "\r\n\r\n" + getString(StringIds.message_postpone_ads);

            // With a positive remaining count the dialog offers the store page; otherwise only OK.
            if (App.getInstance().getRemainingCount() > 0) {
                stateMessage += "\r\n\r\n" + getString(StringIds.message_special_offer);
                alertBox.setPositiveButton(StringIds.action_view_details, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        openStorePage();
                    }
                });
                alertBox.setNegativeButton(android.R.string.cancel, null);
            } else {
                alertBox.setPositiveButton(android.R.string.ok, null);
            }

            alertBox.setMessage(stateMessage);

            // Only error state 1 offers a retry, which calls tryShowPanel.
            if (controlPanel.getErrorState() == 1) {
                alertBox.setNeutralButton(StringIds.action_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        tryShowPanel();
                    }
                });
            }

            alertBox.show();
        }
    };
    private final AppManager.AvailabilityListener engineListener = new AppManager.AvailabilityListener() {
        @Override
        public void onAvailabilityChanged(final boolean active) {
            // Only a change to true locks input; unlocking happens through the ad callbacks.
            if (active) {
                setInputLocked(true);
            }
        }
    };

    public void startCapture() {
        boolean useProjection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AppManager.INSTANCE.getPreferences().isAudioInputProjection();

        // Without RECORD_AUDIO permission the activity asks for it, passing which capture path was
        // chosen, and nothing starts here.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            activity.requestRecordPermission(useProjection);
            return;
        }

        // When projection is chosen and the activity reports it available, the method returns
        // without starting the microphone service.
        if (useProjection && activity.isProjectionAvailable()) {
            return;
        }

        MicrophoneAudioCaptureService.start(App.getInstance());
    }

    private class UiUpdateRunnable implements Runnable {
        private final Handler handler = new Handler();

        /**
         * Posts to the handler's looper, so the bounds are read after the current work on that
         * thread completes.
         */
        public void schedule() {
            handler.post(this);
        }

        @Override
        public void run() {
            updatePanelBounds();
        }
    }

    /**
     * Enabled by startUiTimer in onStart and disabled by stopUiTimer in onStop; each onDebounced
     * call runs onUiTick.
     */
    private final Debouncer uiRefreshTimer = new Debouncer(200L) {
        @Override
        protected void onDebounced() {
            PlayerFragment2.this.onUiTick();
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Full-screen mode 0 leaves double-tap unhandled.
            if (touchMode == 0) {
                return false;
            }

            togglePanel();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press switches the pan listeners into drag mode; other listeners ignore it.
            if (touchListener != null) {
                if (touchListener instanceof PanZoomTouchListener) {
                    ((PanZoomTouchListener) touchListener).onLongPress3();
                } else if (touchListener instanceof PanRotateTouchListener) {
                    ((PanRotateTouchListener) touchListener).onLongPress2();
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // With tap-to-seek on: while the overlay shows, the band selection is cleared and a
            // toast explains why; otherwise the camera focuses at the tap converted to app-frame
            // coordinates. Example: tap (300,400) with offset (0,80) calls focusAt(300,480).
            if (tapToSeek) {
                Point panelOffset = getPanelOffset();

                if (panelOffset != null) {
                    if (overlayShown) {
                        AnalyzerOptions sessionState = visualizerHost.getSessionState();

                        synchronized (sessionState.getLock()) {
                            sessionState.setSelectedIndex(-1);
                        }

                        AppManager.showToastText(getString(StringIds.message_band_select_abort) + " \r\n" + getString(StringIds.info_touch_anywhere), Toast.LENGTH_SHORT);
                    } else {
                        CameraController loopCameraController = cameraController;

                        if (loopCameraController != null) {
                            // Focus is set while holding the renderer settings lock; the OSD
                            // bottom shows when the focus state is not -1.
                            synchronized (visualizerHost.getRenderer().getSettings()) {
                                loopCameraController.focusAt(e.getX() + panelOffset.x, e.getY() + panelOffset.y);
                            }

                            viewModel.osdFragment.setBottomVisible(loopCameraController.getFocusState() != -1);
                        }
                    }
                }

                return true;
            } else {
                return super.onSingleTapConfirmed(e);
            }
        }
    };
}
