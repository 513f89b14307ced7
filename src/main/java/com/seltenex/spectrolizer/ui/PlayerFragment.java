/*
 * Runs the player screen on top of the visualizer. It inflates the player layout, wires its
 * buttons, and fades four overlays in and out: track info, slider controls, bottom bar and
 * frequency readout. Their visibility flags live in a retained PlayerViewModel, so they survive
 * recreation. Between onStart and onStop it listens to MediaPlayerManager and AppStore; those
 * callbacks refresh the title, cover, counter and favourite state, or re-run showPendingDialog.
 * Dialogs are PendingStage objects that showDialog stores and attaches and that clear themselves
 * through clearDialog. One seek bar edits one of five values picked by displayModeIndex, and flip
 * gestures step the flip mode or the current track or preset.
 */
package com.seltenex.spectrolizer.ui;

import androidx.core.view.MenuCompat;
import androidx.core.view.MenuProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Lifecycle;

import app.res.CornerCoords;
import app.res.Debouncer;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuResIds;
import res.RawIds;
import app.res.StringIds;
import app.res.ViewIds;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.MediaItem;
import app.audio.PlaylistStore;
import app.audio.AudioPlayer;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import pages.BonusInfoPage;
import app.settings.TextSettings;
import app.settings.TrackSettings;
import pages.PromotionPage;
import app.settings.ShareCardSettings;
import app.settings.PlaybackOptionsPage;

import app.settings2.VisualizerSettings;
import app.settings2.MaskedMirror;
import app.settings2.PixelReader;
import app.settings2.PresetManager;
import app.settings2.ProjectionSettings;
import app.settings2.AnalyzerOptions;
import app.settings2.BackgroundSettings;

import app.imagecache.MediaSource;
import library.MediaText;
import app.imagecache.PlaybackActions;
import app.imagecache.PlaybackQueue;
import app.imagecache.TrackInfo;

import util.Clipboard;

import app.colorpicker.DialogStyler;
import app.colorpicker.PreferenceHost;

import stage.ImageLoader;
import stage.LandscapeLoader;
import stage.PendingStage;
import stage.PortraitLoader;

import ads.InterstitialController;

/**
 * View references are rebuilt in each onCreateView and dropped with the view, while anything that
 * must outlive a configuration change lives in the nested PlayerViewModel.
 */
@SuppressLint({"SyntheticAccessor", "UnknownNullness"})
public class PlayerFragment extends Fragment {

  // UI
  private MainActivity activity;

  // Root of the inflated player layout. Besides holding every child view, its window focus gates
  // the screenshot and search dialogs, and it is the parent passed to the two image loaders.
  private RelativeLayout rootLayout;

  // Shown only in the SensorsAndVR view mode (see updateUi); a click calls
  // player.notifyScreenChanged.
  private ImageButton vrButton;

  // Set in onAttach from the activity's session controller and cleared in onDetach, so methods
  // reachable after detach check it for null first.
  private MainScreenController player;
  // Fetched from AppManager in onAttach; listeners are added to it in onStart and removed in
  // onStop.
  private MediaPlayerManager service;
  // Owns the view mode, presets and shared view config; the slider, menu and flip handlers all
  // read and write it.
  private PresetManager playerState;

  // Non-null only when the service supplied an AudioManager whose volume is not fixed. When it is
  // null, slider mode 0 drives service.setVolume on a 0..100 scale instead of the music stream.
  private AudioManager audioManager;

  // ViewModel
  public static class PlayerViewModel extends androidx.lifecycle.ViewModel {

    /**
     * Initializing only on the first creation of the model. onCreate switches a reused model to
     * Reinitializing, onStart sets Interactive and onStop sets Idle. clearDialog and
     * FlipAnimationListener act only while Interactive.
     */
    private MediaHelper.AppState playbackState = MediaHelper.AppState.Initializing;
    /**
     * Stage currently shown or waiting to be shown. Keeping it in the model lets clearPendingFlags
     * re-attach it after the fragment is recreated.
     */
    private PendingStage pendingDialog = null;

    /**
     * SystemClock.elapsedRealtime stamp written each time the info panel is shown, and in onCreate
     * when a current item already exists; getTrackId returns this value.
     */
    private long lastInteractionTime = 0;

    /**
     * Drives infoPanel through setInfoVisible and animateInfoPanel.
     */
    private boolean infoShown = false;

    /**
     * Drives bottomPanel through setPanelVisible and animateBottom; when false, the panel ends
     * INVISIBLE rather than GONE.
     */
    private boolean controlsShown = false;

    /**
     * Drives controlsLayout through setControlsVisible and animateControls; leftPanel is hidden
     * while this is true.
     */
    private boolean bottomOpen = false;

    /**
     * Drives the frequency readout panelLayout through setBottomVisible, and also whether
     * hideHandler is active.
     */
    private boolean bottomShown = false;

    /**
     * Which value the shared slider edits: 0 volume, 1 spectrum zoom, 2 and 3 the two spectrogram
     * tints, 4 latency or A/V offset. setVolumeLevel keeps it in 0..4 by wrapping.
     */
    private int displayModeIndex = 0;
  }

  // Filled by cacheMenuItems with menu ids as keys. It is a raw map, so findMenuItem casts, and a
  // missing id yields null.
  private final ArrayMap menuItems = new ArrayMap<>();

  // Obtained in onCreate from a ViewModelProvider scoped to this fragment; every other lifecycle
  // method assumes it is set.
  private PlayerViewModel viewModel;

  //
  // UI
  //

  // Main view
  private LinearLayout infoPanel;

  private TextView titleText;
  private TextView artistText;
  private TextView albumText;
  // Shows the service bitmap, or the service shell image when the service bitmap is null.
  private ImageView coverImage;
  // Icon drawn from the track's icon resource; visible only while the favourite button is hidden
  // (see updateFavouriteUi).
  private ImageView placeholderImage;
  // Despite its name, its click toggles the favourite; image level 1 marks a favourite and 0 marks
  // a non-favourite.
  private ImageButton playButton;
  private ImageButton menuButton;

  // Controls panel
  private LinearLayout controlsLayout;

  // Compared by identity in stepClickListener: this button steps the slider mode back, and any
  // other view steps it forward.
  private ImageButton previousButtonRef;
  private ImageButton nextTrackButton;

  private TextView volumeText;
  // Progress is always the value minus rangeMin, so the bar's range starts at zero even when the
  // value range is negative.
  private SeekBar volumeSeekBar;

  // Bottom
  private LinearLayout bottomPanel;
  // Its click toggles the track info panel.
  private ImageButton shuffleButton;
  // Its click opens or closes the slider controls layout.
  private ImageButton repeatButton;

  // Bottom left
  private LinearLayout leftPanel;
  // Its click flips the reverse-frequency-order flag of the common view config.
  private ImageButton eqButton;

  // Shown together with vrButton in the SensorsAndVR mode and hidden otherwise.
  private View vrPanel;

  // Bottom right
  private ImageButton backButton;
  // Hidden in the SensorsAndVR mode and shown otherwise.
  private View controlsRow;
  // Shown outside the SensorsAndVR mode; its click runs modeClickListener.
  private ImageButton settingsButton;

  // Flip view
  LinearLayout flipView;
  // Overlay image rotated during a flip gesture; its alpha follows the gesture's strength.
  ImageView flipImage;

  // Bitmap currently set on flipImage, kept so a redraw happens only when the chosen image
  // changes. It is reset to null when a flip ends so the next gesture chooses again.
  Bitmap flipBitmap;

  // value panel

  private LinearLayout panelLayout;

  // Band title such as "label: 3 - 41.2030 Hz", written by updateFrequencyLabel.
  private TextView panelValueText;

  // Left, right and difference levels written by updateLevels, either in percent or in dBFS.
  private TextView leftLevelText;
  private TextView rightLevelText;
  private TextView deltaLevelText;

  // Steps the selected analyzer band down.
  private ImageButton prevButton;
  // Steps the selected analyzer band up.
  private ImageButton nextButton;
  // Clears the band selection, which makes updateLevels hide the readout.
  private ImageButton stopButton;

  // Taken from the portrait loader just before a render is requested; handed to
  // ScreenshotDialogStage and always cleared once the callback runs.
  private Bitmap screenshotBitmap;
  // Taken from the landscape loader at the same moment; released on the same paths as
  // screenshotBitmap.
  private Bitmap screenshotBackground;

  // The three flip-preview icons are built lazily by createGradientIcon. onStop clears only
  // portraitBitmap, so only that icon is rebuilt on the next use.
  private Bitmap portraitBitmap = null;
  private Bitmap landscapeBitmap = null;
  private Bitmap squareBitmap = null;

  // Comes from mediaItem.getPosition(). Values above zero enable the favourite button; zero or
  // less shows the placeholder image instead.
  private long currentTrackId = 0L;
  // Result of the last storage lookup in updateFavouriteUi; toggleFavourite requests the opposite
  // state.
  private boolean isCurrentFavourite = false;
  // Item whose popup menu is open. onMenuDismissed resets it to null, and the item actions do
  // nothing while it is null.
  private MediaSource pendingMedia = null;
  // List of (label, Uri) pairs from player.findItemSources; the search submenu item order is the
  // index into it.
  private List currentMenuList;

  // Visible only while pendingPromotion is non-null; its click shows that stage.
  private ImageButton promotionIcon;
  // Stage chosen by showPendingDialog and shown only when the promotion icon is clicked.
  private PendingStage pendingPromotion;

  // 0 - tracks, 1 - layout presets, 2 - color presets.
  private int displayMode;

  // Frequency levels.

  private String[] frequencyLabels;
  // Scale the cached frequencyLabels were built for; starts at 0 so the first real scale triggers
  // a build.
  private float lastScale = 0.0F;

  // Band title prefix loaded from resources on first use.
  private String frequencyLabel = null;
  // Index last written to the readout title. onStart resets it to -1 so the title is rewritten
  // even when the index has not changed.
  private int lastShownIndex = -1;

  // rangeMin, rangeMax and unitScale are set together by refreshVolumeRange for the active slider
  // mode; applyVolume and formatVolumeText both read them.
  private int rangeMin;
  private int rangeMax;
  private float unitScale;

  // Sync mode read in refreshVolumeRange, so applyVolume writes the same latency or offset that
  // was loaded into the bar.
  private int audioSyncMode;
  private String unitSuffix;
  private String unitLabel;

  // True only while onKeyVolume moves the bar. This makes seekBarListener apply those non-user
  // changes, while setProgress calls from refreshVolumeRange stay unapplied.
  private boolean suppressVolumeEvents = false;

  // Each animator field is set by its listener's onAnimationStart and cleared at its end;
  // stopAnimators cancels whichever are running.
  Animator fadeInAnimator; // Info animation
  Animator controlsAnimator; // Controls animation
  Animator bottomAnimator; // Bottom
  Animator panelAnimator; // Values

  // Re-attaches the stage kept in the view model to this new fragment instance. If attaching
  // throws, the stage is dropped so it is not retried.
  private void clearPendingFlags() {

    if (viewModel.pendingDialog != null) {
      try {
        viewModel.pendingDialog.attach(this);
      } catch (Exception e) {
        e.printStackTrace();
        viewModel.pendingDialog = null;
      }
    }
  }

  // The icon shows only for a non-null stage, and iconLevel picks which image of the icon's level
  // list is drawn.
  private void setPendingPromotion(PendingStage pendingStage, int iconLevel) {

    PlayerFragment.this.pendingPromotion = pendingStage;
    promotionIcon.setImageLevel(iconLevel);
    promotionIcon.setVisibility(PlayerFragment.this.pendingPromotion == null ? View.GONE : View.VISIBLE);
  }

  //
  // UI helpers.
  //

  private MenuItem findMenuItem(int i) {
    // The int id is boxed as the key; this returns null before the first onCreateMenu or for ids
    // not cached there.
    return (MenuItem) menuItems.get(i);
  }

  // Called from onDestroyView so no listener later touches views that are being destroyed.
  private void stopAnimators() {

    if (fadeInAnimator != null) {
      fadeInAnimator.cancel();
    }

    if (controlsAnimator != null) {
      controlsAnimator.cancel();
    }

    if (bottomAnimator != null) {
      bottomAnimator.cancel();
    }

    if (panelAnimator != null) {
      panelAnimator.cancel();
    }
  }

  // Private methods.

  private Bitmap createGradientIcon(int drawableId) {

    // Draws the drawable at the icon background size through a vertical gradient, from opaque
    // white (-1) at the top to the accent colour at iconSize, blended with MULTIPLY.
    Resources resources = getResources();
    int iconSize = resources.getDimensionPixelSize(DimenIds.icon_bg_size);
    int iconColor = MediaHelper.getAccentColor(activity);

    // mutate gives this drawable its own state, so rendering it does not change other users of the
    // same resource.
    Drawable icon = ResourcesCompat.getDrawable(resources, drawableId, null).mutate();

    Shader gradient =
        new LinearGradient(0.0F, 0.0F, 0.0F, iconSize, new int[] {-1, iconColor}, null, Shader.TileMode.MIRROR);
    Paint paint = new Paint();

    paint.setShader(gradient);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

    return MediaHelper.renderIcon(icon, iconSize, paint);
  }

  // Turns off interaction on the activity's player fragment, and enters fullscreen mode when the
  // first argument is true. It then stores the stage before attaching it, so a stage that
  // dismisses itself during attach can still match in clearDialog. If attaching throws, the stage
  // is dropped.
  private void showDialog(boolean clearFlags, PendingStage dialog) {

    activity.getPlayerFragment().setInteractive(false);
    if (clearFlags) {
      activity.enterFullscreenMode();
    }

    viewModel.pendingDialog = dialog;
    try {
      viewModel.pendingDialog.attach(this);
    } catch (Exception e) {

      e.printStackTrace();
      viewModel.pendingDialog = null;
    }
  }

  // Shows the stage behind the promotion icon; does nothing when there is none.
  private void showBonusDialog() {

    if (pendingPromotion != null) showDialog(true, pendingPromotion);
  }

  // Clears the stage only when it is still the current one and the fragment is Interactive. A
  // dismissal arriving while stopped therefore leaves the stage pending for re-attachment.
  private void clearDialog(PendingStage stage) {

    if (viewModel.pendingDialog == stage && viewModel.playbackState == MediaHelper.AppState.Interactive) {
      viewModel.pendingDialog = null;
    }
  }

  // Priority chain over AppStore state: the first condition that holds picks the stage for the
  // promotion icon and returns. For example, an update age of 2 yields TrialDialogStage(true) with
  // icon level 3, and an age of 1 with the trial notice unseen yields TrialDialogStage(false). The
  // stage click handlers call this again, so the next pending notice moves up.
  private void showPendingDialog() {

    AppStore store = AppManager.instance.getStore();

    if (store.shouldShowWelcome() && (!store.welcomeShown)) {
      setPendingPromotion(new WelcomeDialogStage(), 0);
      return;
    }

    // The bonus stage is chosen while the bonus state's code is at least the Failed code, and only
    // until the user has dismissed it (see UpgradeDialogStage.onClick).
    if (store.getBonusState().code >= InterstitialController.AdState.Failed.code && (!store.bonusDismissed)) {
      setPendingPromotion(new UpgradeDialogStage(), 2);
      return;
    }

    if (store.getDisabledOptions() != null) {
      setPendingPromotion(new ReleaseNotesDialogStage(), 0);
      return;
    }

    if (store.hasPendingPurchase()) {
      setPendingPromotion(new PurchaseDialogStage(), 0);
      return;
    }

    int updateAge = store.getUpdateAge();

    if (updateAge > 1) {
      setPendingPromotion(new TrialDialogStage(true), 3);
      return;
    }
    if (updateAge > 0 && (!store.trialNoticeShown)) {
      setPendingPromotion(new TrialDialogStage(false), 0);
      return;
    }
    if (store.shouldAskOverlay()) {
      setPendingPromotion(new SubscriptionDialogStage(), 0);
      return;
    }
    if (store.shouldOfferRenewal()) {
      setPendingPromotion(new RenewDialogStage(), 0);
      return;
    }
    if (store.shouldShowBonusPeriod()) {
      setPendingPromotion(new BonusPeriodDialogStage(), 0);
      return;
    }
    // A promotion that may auto-show and has no dialog in the way is marked shown and opened at
    // once. Control then falls through, so the icon is cleared.
    if (store.hasPromotion()) {

      if ((!store.isPromotionAutoShow()) || (viewModel.pendingDialog != null)) {
        setPendingPromotion(new PromotionDialogStage(false), 0);
        return;
      }
      store.markPromotionShown();
      showDialog(false, new PromotionDialogStage(true));
    }

    setPendingPromotion(null, 0);
  }

  // Caches the eight items that onPrepareMenu and view-mode handling read, so they are not looked
  // up again on every prepare.
  private void cacheMenuItems(Menu menu) {
    menuItems.clear();
    menuItems.put(ViewIds.menu_view_normal, menu.findItem(ViewIds.menu_view_normal));
    menuItems.put(ViewIds.menu_view_vr, menu.findItem(ViewIds.menu_view_vr));
    menuItems.put(ViewIds.menu_view_kaleidoscope, menu.findItem(ViewIds.menu_view_kaleidoscope));
    menuItems.put(ViewIds.menu_view_projection_pyramid, menu.findItem(ViewIds.menu_view_projection_pyramid));
    menuItems.put(ViewIds.menu_view_projection_screen, menu.findItem(ViewIds.menu_view_projection_screen));
    menuItems.put(ViewIds.menu_view_dsp, menu.findItem(ViewIds.menu_view_dsp));
    menuItems.put(ViewIds.menu_bonus, menu.findItem(ViewIds.menu_bonus));

    menuItems.put(ViewIds.menu_favourite, menu.findItem(ViewIds.menu_favourite));
  }

  // Registered in onStart with the view lifecycle owner at STARTED, and removed in onStop.
  private final MenuProvider menuCallback =
      new MenuProvider() {

        @Override
        public void onCreateMenu(Menu menu, MenuInflater inflater) {

          // Clearing first keeps a re-created menu from holding the items twice.
          menu.clear();
          inflater.inflate(MenuResIds.menu_player, menu);

          MenuCompat.setGroupDividerEnabled(menu, true);

          // Caching runs before the tier check so the cached items are the same objects that get
          // hidden.
          cacheMenuItems(menu);

          // At tier 0 the quality settings and three of the view modes are hidden, and the VR item
          // gets the landscape-lock icon.
          if (App.getInstance().getTier() == 0) {
            menu.findItem(ViewIds.menu_quality_settings).setVisible(false);
            menu.findItem(ViewIds.menu_view_projection_pyramid).setVisible(false);
            menu.findItem(ViewIds.menu_view_projection_screen).setVisible(false);
            menu.findItem(ViewIds.menu_view_dsp).setVisible(false);
            menu.findItem(ViewIds.menu_view_vr).setIcon(DrawableIds.ic_orientation_landscape_lock);
          }
        }

        @Override
        public void onMenuClosed(Menu menu) {
          
        }

        // Syncs the checked view mode with the preset manager, shows the bonus item only when
        // bonus programs exist, and shows the favourite item only when a route display exists. It
        // is checked when a presentation display is active.
        @Override
        public void onPrepareMenu(Menu menu) {

          MenuItem checkedItem;
          switch (playerState.getViewMode()) {
            case Normal:
              checkedItem = findMenuItem(ViewIds.menu_view_normal);
              break;
            case Kaleidoscope:
              checkedItem = findMenuItem(ViewIds.menu_view_kaleidoscope);
              break;
            case SensorsAndVR:
              checkedItem = findMenuItem(ViewIds.menu_view_vr);
              break;
            case ReflectiveProjectionPyramid:
              checkedItem = findMenuItem(ViewIds.menu_view_projection_pyramid);
              break;
            case ReflectiveProjectionScreen:
              checkedItem = findMenuItem(ViewIds.menu_view_projection_screen);
              break;
            case Scientific:
              checkedItem = findMenuItem(ViewIds.menu_view_dsp);
              break;
            default:
              checkedItem = null;
              break;
          }

          if (checkedItem != null && !checkedItem.isChecked()) {
            checkedItem.setChecked(true);
          }

          MenuItem bonusItem = findMenuItem(ViewIds.menu_bonus);
          if (bonusItem != null) {
            bonusItem.setVisible(AppManager.instance.getStore().hasBonusPrograms());
          }

          MenuItem favouriteItem = findMenuItem(ViewIds.menu_favourite);
          if (favouriteItem != null) {
            if (player.getRouteDisplay() != null) {
              favouriteItem.setVisible(true);
              favouriteItem.setChecked(player.getPresentationDisplay() != null);
            } else {
              favouriteItem.setVisible(false);
              favouriteItem.setChecked(false);
            }
          }
        }

        @Override
        public boolean onMenuItemSelected(MenuItem menuItem) {

          // Items in the view group switch the view mode. updateUi then swaps the VR and normal
          // buttons, and the activity's player fragment reapplies its current settings.
          if (menuItem.getGroupId() == ViewIds.menu_view)
           {
            menuItem.setChecked(true);
            int id = menuItem.getItemId();
             if (id == ViewIds.menu_view_normal) {
               playerState.setViewMode(PresetManager.ViewMode.Normal);
             } else if (id == ViewIds.menu_view_vr) {
               playerState.setViewMode(PresetManager.ViewMode.SensorsAndVR);
             } else if (id == ViewIds.menu_view_kaleidoscope) {
               playerState.setViewMode(PresetManager.ViewMode.Kaleidoscope);
             } else if (id == ViewIds.menu_view_projection_pyramid) {
               playerState.setViewMode(PresetManager.ViewMode.ReflectiveProjectionPyramid);
             } else if (id == ViewIds.menu_view_projection_screen) {
               playerState.setViewMode(PresetManager.ViewMode.ReflectiveProjectionScreen);
             } else if (id == ViewIds.menu_view_dsp) {
               playerState.setViewMode(PresetManager.ViewMode.Scientific);
             }

             updateUi();
             activity.getPlayerFragment().applyCurrentSettings();
            return true;
          }

          int itemId = menuItem.getItemId();

          if (itemId == ViewIds.menu_queue) {
            openQueue();
            return true;
          }

          if (itemId == ViewIds.menu_audio_fx) {
            openAudioFx();
            return true;
          }

          // While background tasks run, a message is shown, in plural form when more than one
          // runs. Otherwise the preset list opens when no layout preset is being edited, and the
          // editor opens when one is.
          if (itemId == ViewIds.menu_layout_presets) {
            if (playerState.getBusyCount() > 0) {
              AppManager.showMessage(
                  getString(
                        (playerState.getBusyCount() > 1) ? StringIds.msg_tasks_running : StringIds.msg_task_running)
                      + " \r\n" + getString(StringIds.msg_try_later), 0);
            } else if (playerState.getActiveLayoutPreset() == null)
              openLayoutPresets();
            else
              openLayoutPresetEditor();

            return true;
          }

          // Same gate as layout presets, applied to colour presets.
          if (itemId == ViewIds.menu_color_presets) {
            if (playerState.getBusyCount() > 0) {
              AppManager.showMessage(
                  getString(
                (playerState.getBusyCount() > 1) ? StringIds.msg_tasks_running : StringIds.msg_task_running)
                      + " \r\n" + getString(StringIds.msg_try_later), 0);
            } else if (playerState.getActiveColorPreset() == null)
              openColorPresets();
            else
              openColorPresetEditor();

            return true;
          }

          if (itemId == ViewIds.menu_quality_settings) {
            openQualitySettings();
            return true;
          }

          if (itemId == ViewIds.menu_view_config) {
            openViewConfig();
            return true;
          }

          if (itemId == ViewIds.menu_settings) {
            showSettingsDialog();
            return true;
          }

          if (itemId == ViewIds.menu_audio_sync) {
            openAvSyncSettings();
            return true;
          }

          if (itemId == ViewIds.menu_bonus) {
            openBonusPrograms();
            return true;
          }

          if (itemId == ViewIds.menu_sleep) {
            showSleepTimerDialog();
            return true;
          }

          if (itemId == ViewIds.menu_favourite) {
            toggleFavouriteMenu();
            return true;
          }

          return false;
        }
      };

  // Both track events refresh the track display with animation, which may fade the info panel in.
  private final MediaPlayerManager.TrackListener trackListener =
      new MediaPlayerManager.TrackListener() {

        @Override
        public void onVolumeChanged(int trackNumber) {

          updateTrackDisplay(true);
        }

        @Override
        public void onTrackChanged(MediaItem mediaItem, int position) {

          updateTrackDisplay(true);
        }
      };

  // Updates with reason 2 are ignored; all others reformat the album line from the current track.
  private final MediaPlayerManager.SourceListener sourceListener =
      new MediaPlayerManager.SourceListener() {
        @Override
        public void onSourceUpdate(AudioPlayer.Track track, int reason) {

          if (reason == 2) {
            return;
          }

          refreshTrackInfo();
        }
      };

  // A buffer change also refreshes the whole track display with animation.
  private final MediaPlayerManager.VolumeListener volumeListener =
      new MediaPlayerManager.VolumeListener() {
        @Override
        public void onBufferChanged(int level) {

          updateTrackDisplay(true);
        }
      };

  // Steps the slider mode; setVolumeLevel wraps it, so stepping back from 0 reaches 4.
  private final View.OnClickListener stepClickListener =
      new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          if (v == previousButtonRef) setVolumeLevel(viewModel.displayModeIndex - 1);
          else setVolumeLevel(viewModel.displayModeIndex + 1);
        }
      };

  private final SeekBar.OnSeekBarChangeListener seekBarListener =
      new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        // Applies user drags and the key-driven steps from onKeyVolume. Progress is offset by
        // rangeMin: in zoom mode (range 10..100), progress 40 applies 50, which applyVolume stores
        // as zoom 5.0.
        @Override
        public void onProgressChanged(
            SeekBar seekBar, int progress, boolean fromUser) {

          if (fromUser || suppressVolumeEvents)
            applyVolume(progress + rangeMin);
        }
      };

  // After a fade-out finishes with the panel still meant to be hidden, the panel is removed from
  // layout and the selected state set during fade-in is cleared. A fade-in that ends leaves the
  // panel as it is.
  private final AnimatorListenerAdapter infoAnimator =
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator a) {

          if (!viewModel.infoShown) {
            infoPanel.setVisibility(View.GONE);

            albumText.setSelected(false);
            artistText.setSelected(false);
            titleText.setSelected(false);
          }
          fadeInAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator a) {

          fadeInAnimator = a;
        }
      };

  private final View.OnClickListener favouriteClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          toggleFavourite();
        }
      };

  // Opens the item popup for the service's current item; showMediaMenu ignores a null item.
  private final View.OnClickListener menuClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          showMediaMenu(service.getCurrentItem());
        }
      };

  // Search entries are matched by group and looked up in currentMenuList by their order. All other
  // actions need pendingMedia and return false without it, or for unknown ids.
  private final PopupMenu.OnMenuItemClickListener popupItemClick =
      new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

          if (item.getGroupId() == ViewIds.queue_alt_search) {

            Pair searchService = (Pair) currentMenuList.get(item.getOrder());

            openUriFromMenu((Uri) searchService.second);
            return true;
          }

          if (pendingMedia == null) return false;

          int itemId = item.getItemId();

          if (itemId == ViewIds.action_add_to_playlist) {
            addToPlaylist(pendingMedia);
          } else if (itemId == ViewIds.action_play) {
            playMedia(pendingMedia);
          } else if (itemId == ViewIds.action_details) {
            showTrackDetails(pendingMedia);
          } else if (itemId == ViewIds.action_copy_track_name) {
            copyTrackText(pendingMedia);
          } else if (itemId == ViewIds.action_equalizer) {
            showEqualizer();
          } else {
            return false;
          }
          return true;
        }
      };

  // Drops the item reference when the popup closes, by any path.
  private final PopupMenu.OnDismissListener dismissListener =
      new PopupMenu.OnDismissListener() {

        @Override
        public void onDismiss(PopupMenu popupMenu) {
          onMenuDismissed();
        }
      };

  // Set only by showEqualizer and cleared in onStop; each title it receives opens the search
  // dialog.
  private final MediaPlayerManager.IcyListener icyListener =
      new MediaPlayerManager.IcyListener() {
        @Override
        public void onIcyMessage(String trackTitle) {

          showSearchDialog(trackTitle);
        }
      };

  // A closed layout becomes GONE only after its fade-out, and leftPanel reappears at that moment.
  private final AnimatorListenerAdapter controlsAnimatorListener =
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator a) {

          if (!viewModel.bottomOpen) {
            controlsLayout.setVisibility(View.GONE);
            leftPanel.setVisibility(View.VISIBLE);
          }

          controlsAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator a) {

          controlsAnimator = a;
        }
      };

  // The hidden bottom bar becomes INVISIBLE, not GONE, so it keeps its space in the layout.
  private final AnimatorListenerAdapter bottomAnimatorListener =
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator a) {

          if (!viewModel.controlsShown) {
            bottomPanel.setVisibility(View.INVISIBLE);
          }

          bottomAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator a) {

          bottomAnimator = a;
        }
      };

  private final View.OnClickListener infoToggleClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          setInfoVisible(!viewModel.infoShown);
        }
      };

  private final View.OnClickListener controlsToggleClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          setControlsVisible(!viewModel.bottomOpen);
        }
      };

  private final View.OnClickListener eqClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            BackgroundSettings settings = playerState.getCommonViewConfig();
            settings.setReverseFreqOrder(!settings.isReverseFreqOrder());
        }
      };

  // Only forwards the click to player.notifyScreenChanged.
  private final View.OnClickListener shuffleClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          player.notifyScreenChanged();
        }
      };

  private final View.OnClickListener settingsClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          captureScreenshot();
        }
      };

  // In Kaleidoscope and ReflectiveProjectionPyramid modes it cycles the inscribing shape code
  // 0..4, so code 4 wraps to 0. Cast failures are swallowed and change nothing. In any other mode
  // it toggles fit-to-screen on the common config.
  private final View.OnClickListener modeClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PresetManager.ViewMode mode = playerState.getViewMode();
          switch (mode) {
            case Kaleidoscope:
              try {
                VisualizerSettings layout = (VisualizerSettings) playerState.getCurrentViewConfig();
                int n = layout.getInscribingMode().code + 1;
                if (n > 4) n = 0;

                layout.setInscribingMode(MaskedMirror.Shape.fromCode(n));
              } catch (Exception e) {
              }
              break;

            case ReflectiveProjectionPyramid:
              try {
                ProjectionSettings p = (ProjectionSettings) playerState.getCurrentViewConfig();
                int n = p.getInscribingMode().code + 1;
                if (n > 4) n = 0;
                p.setInscribingMode(MaskedMirror.Shape.fromCode(n));
              } catch (Exception e) {
              }
              break;

            default:
                  BackgroundSettings settings = playerState.getCommonViewConfig();
                  settings.setFitToScreen(!settings.isFitToScreen());
                  break;
          }
        }
      };

  // Runs once the player has rendered a frame for the capture. It gives up when the activity is
  // gone or finishing or the root has no window focus. The dialog needs the rendered bitmap and
  // both loader bitmaps. The loader fields are cleared on every path.
  private final PixelReader.Callback screenshotCallback = new PixelReader.Callback() {

    @Override
    public void onPixelsRead(PixelReader loader) {

      if (activity == null || activity.isFinishing() || !rootLayout.hasWindowFocus()) {

        screenshotBitmap = null;
        screenshotBackground = null;

        return;
      }

      Bitmap screenshot = loader.getBitmap();
      if ((screenshot == null) || screenshotBitmap == null ||
        (screenshotBackground == null)) {

        AppManager.showMessage("Failed to create Screenshot, please try again.", -1);

      } else
        showDialog(false, new ScreenshotDialogStage(screenshot, screenshotBitmap, screenshotBackground));

      screenshotBitmap = null;
      screenshotBackground = null;
    }
  };

  // The loaders are prepared lazily on first use and released in onDestroyView.
  private final ImageLoader portraitLoader = new PortraitLoader();
  private final ImageLoader landscapeLoader = new LandscapeLoader();

  // Moves the selection one band down, but not below band 0; the write happens under the
  // analyzer's lock.
  private final View.OnClickListener frequencyPrevClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          final AnalyzerOptions sensitivity = player.getSessionState();
          int index = sensitivity.getSelectedIndex();
          if (index > 0) {
            --index;
            synchronized (sensitivity.getLock()) {
              sensitivity.setSelectedIndex(index);
            }
          }
        }
      };

  // Moves the selection one band up, to at most getBarCount() - 1.
  private final View.OnClickListener frequencyNextClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          final AnalyzerOptions sensitivity = player.getSessionState();
          int index = sensitivity.getSelectedIndex();
          if (index < sensitivity.getBarCount() - 1) {
            ++index;

            synchronized (sensitivity.getLock()) {
              sensitivity.setSelectedIndex(index);
            }
          }
        }
      };

  // Index -1 means no band is selected; the next updateLevels then fades the readout out.
  private final View.OnClickListener frequencyResetClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          final AnalyzerOptions sensitivity = player.getSessionState();

          synchronized (sensitivity.getLock()) {
            sensitivity.setSelectedIndex(-1);
          }
        }
      };

  // After the readout fades out for good, it is removed from layout and hideHandler stops, ending
  // the level polling.
  private final AnimatorListenerAdapter panelAnimatorListener =
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator a) {

          if (!viewModel.bottomShown) {
            panelLayout.setVisibility(View.GONE);

            panelValueText.setSelected(false);
            hideHandler.setActive(false);
          }

          panelAnimator = null;
        }

        @Override
        public void onAnimationStart(Animator a) {

          panelAnimator = a;
        }
      };

  // Calls updateLevels from onDebounced; it is active only while the readout is shown or being
  // shown.
  private final Debouncer hideHandler =
      new Debouncer(100L) {
        @Override
        protected void onDebounced() {
          updateLevels();
        }
      };

  private final View.OnClickListener promotionClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          showBonusDialog();
        }
      };

  // Any preference change re-evaluates which notice the promotion icon offers.
  private final AppStore.PreferenceListener appStoreListener = new AppStore.PreferenceListener() {
    @Override
    public void onChanged(String name) {

      showPendingDialog();
    }
  };

  // Prepares the portrait loader against the root layout on first use; its bitmap becomes
  // screenshotBitmap.
  protected ImageLoader getQueueBitmapSource() {
    if (!portraitLoader.isPrepared()) portraitLoader.prepare(activity, rootLayout);

    return portraitLoader;
  }

  // Same lazy preparation for the landscape loader, whose bitmap becomes screenshotBackground.
  protected ImageLoader getRepeatBitmapSource() {
    if (!landscapeLoader.isPrepared()) landscapeLoader.prepare(activity, rootLayout);

    return landscapeLoader;
  }

  // The player icon, shown by chooseFlipBitmap in flip mode 0.
  public Bitmap getPortraitBitmap() {

    if (portraitBitmap == null) portraitBitmap = createGradientIcon(DrawableIds.data_ic_player);

    return portraitBitmap;
  }

  // The landscape icon, shown in flip mode 1.
  public Bitmap getLandscapeBitmap() {

    if (landscapeBitmap == null) landscapeBitmap = createGradientIcon(DrawableIds.data_ic_orientation_landscape);

    return landscapeBitmap;
  }

  // The settings icon, shown in flip mode 2.
  public Bitmap getSquareBitmap() {

    if (squareBitmap == null) squareBitmap = createGradientIcon(DrawableIds.data_ic_settings);

    return squareBitmap;
  }

  // Returns the info-panel timestamp from the view model; currentTrackId is not involved.
  public long getTrackId() {
    return viewModel.lastInteractionTime;
  }

  // Stores the id and immediately re-queries the favourite state so the button matches the new
  // track.
  public void setTrackId(long value) {
    currentTrackId = value;

    updateFavouriteUi();
  }

  // Requires a MainActivity host and throws for any other context. It clears the activity title
  // and picks up the session controller, service and preset manager that the rest of the class
  // uses.
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if ((context instanceof MainActivity)) {
      activity = (MainActivity) context;
    } else {

      throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
    }

    activity.setTitle("");
    player = activity.getSessionController();

    AppManager manager = AppManager.instance;

    service = manager.getService();
    playerState = manager.getPresetManager();
  }

  // A first creation with an item already playing starts with the info panel shown and stamped. A
  // reused model is marked Reinitializing instead.
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    viewModel = new androidx.lifecycle.ViewModelProvider(this).get(PlayerViewModel.class);

    // Load state
    if (viewModel.playbackState == MediaHelper.AppState.Initializing) {

      if (service.getCurrentItem() != null) {

        viewModel.infoShown = true;
        viewModel.lastInteractionTime = SystemClock.elapsedRealtime();
      }
    } else {

      viewModel.playbackState = MediaHelper.AppState.Reinitializing;
    }
  }

  // Binds every view and listener, then restores the four overlay visibilities from the view model
  // without animation. Finally it reads the flip mode from preferences.
  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);

    AudioManager audioManager = service.getAudioManager();

    // Assigned to the field only when usable; otherwise the field keeps its previous value, null
    // on a fresh instance.
    if (audioManager != null && (!audioManager.isVolumeFixed())) PlayerFragment.this.audioManager = audioManager;

    rootLayout = (RelativeLayout) inflater.inflate(LayoutIds.layout_player, container, false);

    infoPanel = (LinearLayout) rootLayout.findViewById(ViewIds.info_layout);

    titleText = (TextView) rootLayout.findViewById(ViewIds.info_track_name);
    artistText = (TextView) rootLayout.findViewById(ViewIds.info_artist_name);
    albumText = (TextView) rootLayout.findViewById(ViewIds.info_album_name);

    coverImage = (ImageView) rootLayout.findViewById(ViewIds.imgCover);
    placeholderImage = (ImageView) rootLayout.findViewById(ViewIds.fav_placeholder);

    playButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_play);
    playButton.setOnClickListener(favouriteClickListener);

    menuButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_menu);
    menuButton.setOnClickListener(menuClickListener);

    controlsLayout = (LinearLayout) rootLayout.findViewById(ViewIds.control_layout);

    previousButtonRef = (ImageButton) rootLayout.findViewById(ViewIds.btn_previous);
    nextTrackButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_next);

    previousButtonRef.setOnClickListener(stepClickListener);
    nextTrackButton.setOnClickListener(stepClickListener);

    volumeText = (TextView) rootLayout.findViewById(ViewIds.text_volume);
    volumeSeekBar = (SeekBar) rootLayout.findViewById(ViewIds.seek_volume);
    volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

    // Must run after volumeText and volumeSeekBar are bound, since it writes to both.
    refreshVolumeRange();

    bottomPanel = (LinearLayout) rootLayout.findViewById(ViewIds.bottom_layout);

    shuffleButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_shuffle);
    shuffleButton.setOnClickListener(infoToggleClickListener);

    repeatButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_repeat);
    repeatButton.setOnClickListener(controlsToggleClickListener);

    leftPanel = (LinearLayout) rootLayout.findViewById(ViewIds.bottom_left);

    eqButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_equalizer);
    eqButton.setOnClickListener(eqClickListener);

    vrButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_vr);
    vrButton.setOnClickListener(shuffleClickListener);

    vrPanel = rootLayout.findViewById(ViewIds.app_bar);

    backButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_back);
    backButton.setOnClickListener(settingsClickListener);

    controlsRow = rootLayout.findViewById(ViewIds.controls);

    settingsButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_view_mode);
    settingsButton.setOnClickListener(modeClickListener);

    flipView = (LinearLayout) rootLayout.findViewById(ViewIds.flip);
    flipImage = (ImageView) rootLayout.findViewById(ViewIds.imgFlip);

    panelLayout = (LinearLayout) rootLayout.findViewById(ViewIds.value_layout);
    panelValueText = (TextView) rootLayout.findViewById(ViewIds.value_layout_title);

    leftLevelText = (TextView) rootLayout.findViewById(ViewIds.text_left);
    rightLevelText = (TextView) rootLayout.findViewById(ViewIds.text_right);
    deltaLevelText = (TextView) rootLayout.findViewById(ViewIds.text_diff);

    prevButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_prev);
    prevButton.setOnClickListener(frequencyPrevClick);

    nextButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_next2);
    nextButton.setOnClickListener(frequencyNextClick);

    stopButton = (ImageButton) rootLayout.findViewById(ViewIds.btn_reset);
    stopButton.setOnClickListener(frequencyResetClick);

    promotionIcon = (ImageButton) rootLayout.findViewById(ViewIds.promotion_icon);
    promotionIcon.setOnClickListener(promotionClickListener);

    // Applies the view-mode button layout before the overlays are restored.
    updateUi();

    // Restored panels are made visible without animation and with the marquee selection on,
    // matching the state a finished fade-in leaves.
    if (viewModel.infoShown) {

      infoPanel.setVisibility(View.VISIBLE);
      titleText.setSelected(true);
      artistText.setSelected(true);
      albumText.setSelected(true);
    }

    if (viewModel.bottomOpen) {

      controlsLayout.setVisibility(View.VISIBLE);
      leftPanel.setVisibility(View.INVISIBLE);
    }

    if (viewModel.controlsShown) bottomPanel.setVisibility(View.VISIBLE);

    if (viewModel.bottomShown) panelLayout.setVisibility(View.VISIBLE);

    displayMode = AppManager.instance.getPreferences().getFlipMode();

    return rootLayout;
  }

  @Override
  public void onDestroy() {

      super.onDestroy();
  }

  // Releases prepared loaders, drops screenshot references and cancels running animations, so
  // nothing is kept for views that no longer exist.
  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (portraitLoader.isPrepared()) portraitLoader.release();

    if (landscapeLoader.isPrepared()) landscapeLoader.release();

    screenshotBitmap = null;
    screenshotBackground = null;

    stopAnimators();
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Cleared so the null checks in updateTrackDisplay, openPlayerUri and others stop work after
    // detach.
    activity = null;
    player = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  // Interactive is set first so dialogs dismissed from here on can clear themselves. It then
  // registers menu, service and store listeners and redraws the track display, animated unless the
  // activity's player fragment is fullscreen. Then it picks the pending notice and restarts level
  // polling if the readout is open. A due promotion is shown only when no other dialog is pending.
  @Override
  public void onStart() {
    super.onStart();

    viewModel.playbackState = MediaHelper.AppState.Interactive;

    requireActivity().addMenuProvider(menuCallback, getViewLifecycleOwner(), Lifecycle.State.STARTED);

    service.addTrackListener(trackListener);
    service.addSourceListener(sourceListener);
    service.addVolumeListener(volumeListener);
    // onStop released the audio effects; they are opened again on the player's session.
    service.getAudioEffects().stop();

    AppManager manager = AppManager.instance;
    AppStore store = manager.getStore();

    store.setChangeListener(appStoreListener);

    // Forces updateFrequencyLabel to rewrite the title on the next poll.
    lastShownIndex = -1;
    updateTrackDisplay(!activity.getPlayerFragment().isFullScreen());

    showPendingDialog();
    if (isPanelShown()) hideHandler.setActive(true);

    if  ((viewModel.pendingDialog == null) &&
        manager.isReady()  &&  store.isPromotionDue() )
      showDialog(false, new PromotionDialogStage(true));
  }

  // Mirrors onStart: it drops the icy listener and store listener, releases the audio effects,
  // stops polling and frees the portrait icon.
  @Override
  public void onStop() {
    super.onStop();

    viewModel.playbackState = MediaHelper.AppState.Idle;

    requireActivity().removeMenuProvider(menuCallback);

    service.removeSourceListener(sourceListener);
    service.removeTrackListener(trackListener);
    service.removeVolumeListener(volumeListener);

    service.setIcyListener(null);

    AppManager.instance.getStore().setChangeListener(null);

    portraitBitmap = null;
    service.getAudioEffects().release();

    hideHandler.setActive(false);
  }

  // Only a real restore re-attaches the pending stage; a fresh start has nothing to restore.
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    if (savedInstanceState == null) return;

    clearPendingFlags();
  }

  // Takes both loader bitmaps now, then asks the player to render; screenshotCallback combines all
  // three once the pixels are read.
  protected void captureScreenshot() {

    screenshotBitmap = getQueueBitmapSource().getBitmap();
    screenshotBackground = getRepeatBitmapSource().getBitmap();

    player.createRenderSource(screenshotCallback);
  }

  // Picks the preview for a horizontal flip. Beyond 0.5 it shows the next flip mode's icon, below
  // -0.5 the previous one, otherwise the current one, matching stepDisplayMode(angle > 0). For
  // example, in mode 0 an angle of 0.7 gives the landscape icon (mode 1) and -0.7 gives the
  // settings icon (mode 2).
  protected Bitmap chooseFlipBitmapForAngle(float angle) {
    if (angle > 0.5f) {
      switch (displayMode) {
        case 1:
          return getSquareBitmap();
        case 2:
          return getPortraitBitmap();
        case 0:
        default:
          return getLandscapeBitmap();
      }
    } else {
      if (angle < -0.5f) {
        switch (displayMode) {
          case 1:
            return getPortraitBitmap();
          case 2:
            return getLandscapeBitmap();
          case 0:
          default:
            return getSquareBitmap();
        }
      }
      switch (displayMode) {
        case 1:
          return getLandscapeBitmap();
        case 2:
          return getSquareBitmap();
        case 0:
        default:
          return getPortraitBitmap();
      }
    }
  }

  // Current flip mode's icon: player icon for 0 and any unknown value, landscape for 1, settings
  // for 2.
  protected Bitmap chooseFlipBitmap() {

    switch (displayMode) {
      case 1:
        return getLandscapeBitmap();
      case 2:
        return getSquareBitmap();
      case 0:
      default:
        return getPortraitBitmap();
    }
  }

  //
  // Helpers
  //

  public void updateLevels() {
    // Polled through hideHandler; it returns once the controller has been cleared by onDetach.
    if (player == null) return;

    AnalyzerOptions sensitivity = player.getSessionState();

    int index = sensitivity.getSelectedIndex();
    float level = sensitivity.getBandsPerOctave();

    // A selected band shows the readout. Both channel maxima are then printed in percent when
    // neither analyzer flag is set, and in dBFS otherwise.
    if (index >= 0) {

      updateFrequencyLabel(level, index);
      setBottomVisible(true);

      boolean loColourIsLinear = sensitivity.isPeaksEnabled();
      boolean hiColourIsLinear = sensitivity.isSwappedLayout();

      // Linear case: a frame maximum of 0.5 prints as "L:  50.000 %", and the difference is the
      // absolute gap in percent points.
      if (!loColourIsLinear && !hiColourIsLinear) {
        float ampl = 100.0F;
        float l = sensitivity.getFrameMax();
        float r = sensitivity.getFrameMaxY();
        l *= ampl;
        r *= ampl;
        Locale currentLocale = Locale.getDefault();
        leftLevelText.setText(
            String.format(currentLocale, "L: %1$7.3f %%", new Object[] {Float.valueOf(l)}));
        rightLevelText.setText(
            String.format(currentLocale, "R: %1$7.3f %%", new Object[] {Float.valueOf(r)}));

        float diff = (l > r) ? l - r : r - l;
        deltaLevelText.setText(
            String.format(currentLocale, "Δ: %1$7.3f %%", new Object[] {Float.valueOf(diff)}));
        return;
      }
      // Decibel case: 20·log10 of the maximum, so 0.5 gives about -6.021 dBFS. A maximum of zero
      // or below has no logarithm and prints as minus infinity.
      float a = sensitivity.getFrameMax();
      float b = sensitivity.getFrameMaxY();

      Locale currentLocale = Locale.getDefault();

      final char delta = 'Δ';

      boolean noLeftLevel = false;
      boolean noRightLevel = false;

      float valueA = 0.0F;
      if (a > 0.0F) {
        valueA = (float) (20.0D * Math.log10(a));
        leftLevelText.setText(
            String.format(
                currentLocale, "L: %1$7.3f dBFS", new Object[] {Float.valueOf(valueA)}));
      } else {
        noLeftLevel = true;

        leftLevelText.setText("L:   - ∞   dBFS");
      }

      float valueB = 0.0F;
      if (b > 0.0F) {
        valueB = (float) (20.0D * Math.log10(b));
        rightLevelText.setText(
            String.format(
                currentLocale, "R: %1$7.3f dBFS", new Object[] {Float.valueOf(valueB)}));
      } else {
        noRightLevel = true;

        rightLevelText.setText("R:   - ∞   dBFS");
      }

      // A difference is shown only when both sides have finite levels; otherwise the line is left
      // blank.
      if (noLeftLevel || noRightLevel) {
        deltaLevelText.setText("");
      } else {

        // The caret marks the louder side: L -6.021 and R -12.041 print "^Δ:  6.020 dB " with the
        // caret on the left, and the reverse puts it on the right.
        if (valueA > valueB) {

          float diff = valueA - valueB;
          deltaLevelText.setText(
              String.format(
                  currentLocale, "^" + delta + ": %1$6.3f dB ", new Object[] {Float.valueOf(diff)}));
        } else if (valueB > valueA) {

          float diff = valueB - valueA;
          deltaLevelText.setText(
              String.format(
                  currentLocale, " " + delta + ": %1$6.3f dB^", new Object[] {Float.valueOf(diff)}));
        } else {
          deltaLevelText.setText(" " + delta + ":  0.000 dB ");
        }
      }

    } else {

      // With no band selected, the readout fades out while the label cache still records the
      // index.
      setBottomVisible(false);
      updateFrequencyLabel(level, index);
    }
  }

  // unitScale above 1 divides as float: zoom value 50 with scale 10 shows "5.0". A nonzero scale
  // of 1 or less divides and truncates to int: latency value 5 with scale 0.1 shows "50" plus the
  // ms suffix. Zero shows the raw value.
  protected String formatVolumeText(int volume) {

    if (unitScale > 1.0F) return unitLabel + ": " + (volume / unitScale) + unitSuffix;
    if (unitScale != 0.0F) return unitLabel + ": " + (int) (volume / unitScale) + unitSuffix;

    return unitLabel + ": " + volume + unitSuffix;

  }

  // Public utility methods.
  public void refreshVolumeCache() {

    disableControlsOff();
    enableInfoOff();
  }

  // The player controller may consume the key first. Otherwise a volume key opens the controls on
  // slider mode 0 when they are closed, then moves the bar by one step. The suppress flag makes
  // the listener apply that step. If the controls are already open, the step goes to whatever
  // value the slider currently edits.
  public boolean onKeyVolume(int keyCode, KeyEvent event) {

    if (player.handleKeyEvent(keyCode, event)) return true;

    switch (event.getKeyCode()) {

      case KeyEvent.KEYCODE_VOLUME_UP:
        if (!isControlsVisible()) {

          setVolumeLevel(0);
          enableInfo();
        }

        this.suppressVolumeEvents = true; volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
        this.suppressVolumeEvents = false;
        return true;

      case KeyEvent.KEYCODE_VOLUME_DOWN:
        if (!isControlsVisible()) {

          setVolumeLevel(0);
          enableInfo();
        }

        this.suppressVolumeEvents = true; volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
        this.suppressVolumeEvents = false;

        return true;

      default:
        break;
    }

    return false;
  }

  // Shows a due promotion when the fragment is attached, no dialog is pending and the manager
  // status is active. In every other case it hands the activity to the store's ad logic.
  public void onVolumeRangeAction() {

    if (activity != null && viewModel.pendingDialog == null) {
      AppManager manager = AppManager.instance;
      if ((manager.getStatus().isActive()) &&
          manager.getStore().isPromotionDue()) {

        showDialog(false, new PromotionDialogStage(true));
        return;
      }
    }

    AppManager.instance.getStore().maybeShowAd(activity);
  }

  // Only with tag formatting enabled: the album line is rebuilt from the item's subtitle formatted
  // by the current track, and hidden when that yields nothing.
  public void refreshTrackInfo() {

    if (!AppManager.instance
            .getPreferences()
            .isTagFormatEnabled()) return;

    MediaItem mediaItem = service.getCurrentItem();
    if (mediaItem == null) return;

    TrackInfo trackInfo = mediaItem.getInfo();
    if (trackInfo == null) return;

    CharSequence inputText = trackInfo.getSubtitle();

    AudioPlayer.Track track = service.getCurrentTrack();
    if (track != null) inputText = track.format((String) inputText);

    albumText.setText(inputText);
    albumText.setVisibility((inputText != null && inputText != "") ? View.VISIBLE : View.GONE);
  }

  // Favourite lookups can be triggered from outside the fragment; any exception from them is
  // swallowed here and skipped after detach.
  public void refreshFavouriteSafely() {
    if (activity == null) return;

    try {
      updateFavouriteUi();
    } catch (Exception ignored) {
    }
  }

  protected void onMenuDismissed() {

    if (pendingMedia != null)
        pendingMedia = null;
  }

  protected void onFlipStart(CornerCoords.Orientation orientation, float angle) {
    animateFlip(orientation, angle);
  }

  // Opacity is (|V| − 0.1) × 10 capped at 1, so V = 0.15 gives 0.5 and full opacity is reached at
  // 0.2. A horizontal flip rotates about Y by -180·V and swaps the preview as the angle crosses
  // ±0.5. A vertical flip keeps one preview for the whole gesture and rotates about X by 180·V.
  protected void onFlipProgress(CornerCoords.Orientation orientation, float V) {
    float alpha;
    if (flipView.getVisibility() == View.GONE) flipView.setVisibility(View.VISIBLE);
    alpha = (Math.abs(V) - 0.1f) * 10;
    if (alpha > 1.0f) alpha = 1.0f;
    flipView.setAlpha(alpha);
    if (orientation == CornerCoords.Orientation.Horizontal) {
      Bitmap image = chooseFlipBitmapForAngle(V);
      if (flipBitmap != image) {
        flipBitmap = image;
        flipImage.setImageBitmap(image);
      }
      flipView.setRotationX(0.0F);
      flipView.setRotationY(-180.0F * V);
    } else {
      if (flipBitmap == null) {
        flipBitmap = chooseFlipBitmap();
        flipImage.setImageBitmap(flipBitmap);
      }

      flipView.setRotationX(180.0f * V);
      flipView.setRotationY(0.0F);
    }
  }

  // An accepted gesture animates to its end position, where FlipAnimationListener applies the
  // step. A rejected one hides the overlay at once and forgets the preview.
  protected void onFlipEnd(CornerCoords.Orientation orientation, float V, boolean accepted) {
    if (accepted) {
      animateFlip(orientation, V);
    } else {
      flipView.setVisibility(View.GONE);
      flipBitmap = null;
    }
  }

  public boolean isInfoVisible() {
    return viewModel.infoShown;
  }

  // The setters below start an animation only on a real change, so repeated calls with the same
  // value do not restart fades.
  public void setInfoVisible(boolean value) {
    if (viewModel.infoShown == value) return;

    viewModel.infoShown = value;
    animateInfoPanel();
  }

  public boolean isControlsVisible() {
     return  viewModel.bottomOpen;
  }

  public void setControlsVisible(boolean value) {
    if (viewModel.bottomOpen == value) return;

    viewModel.bottomOpen = value;
    animateControls();
  }

  // Controls bottomPanel, whose flag is controlsShown.
  public void setPanelVisible(boolean value) {
    if (viewModel.controlsShown == value) return;

    viewModel.controlsShown = value;
    animateBottom();
  }

  // Controls the frequency readout panelLayout, whose flag is bottomShown.
  public void setBottomVisible(boolean value) {
    if (viewModel.bottomShown == value) return;

    viewModel.bottomShown = value;
    animateSections();
  }

  public boolean isPanelShown() {
    return viewModel.bottomShown;
  }

  public boolean isBottomPanelVisible() {
    return viewModel.controlsShown;
  }

  // Wraps out-of-range modes: -1 becomes 4 and 5 becomes 0. The range is reloaded only when the
  // mode actually changes.
  public void setVolumeLevel(int i) {
    if (i < 0) i = 4;

    if (i > 4) i = 0;

    if (viewModel.displayModeIndex != i) { viewModel.displayModeIndex = i;
      refreshVolumeRange();
    }
  }

  // Writes the queue counter into the activity title when a playlist exists. Then it fills the
  // info panel from the current item, or hides the panel when there is no item or info. Finally it
  // may fade the info panel in.
  protected void updateTrackDisplay(boolean animate) {

    if (activity == null) return;

    if (service.getPlaylistSnapshotA() != null) {

      int current;
      // With shuffle on and shuffled numbering enabled, the counter uses the play-order position.
      // Index 2 of 10 shows "3/10"; no current index with 10 items shows "10"; an empty queue
      // shows nothing.
      if (service.isShuffleEnabled()
          && AppManager.instance.getPreferences().isShuffledNumbering())
        current = service.getPlaybackOrderIndex(false);
      else current = service.getCurrentIndex();
      int total =  service.getQueueSize();
      String s = "";

      if (current >= 0) {
          s = String.format("%1$s/%2$s", current + 1, total);
      }
      else if (total > 0) s = String.format("%1$s", total);

      activity.setTitle(s);
    }

    MediaItem mediaItem = service.getCurrentItem();
    if (mediaItem == null) {

      disableControlsOff();
      return;
    }

    TrackInfo trackInfo = mediaItem.getInfo();
    if (trackInfo == null) {

      disableControlsOff();
      return;
    }

    titleText.setText(trackInfo.getDescription());

    CharSequence artistName = trackInfo.getHeading();
    artistText.setText(artistName);
    artistText.setVisibility((artistName == null || artistName == "") ? View.GONE : View.VISIBLE);

    CharSequence AlbumName = trackInfo.getSubtitle();
    AppManager manager = AppManager.instance;

      if (manager.getPreferences().isTagFormatEnabled()) {
          AudioPlayer.Track track = service.getCurrentTrack();
          if (track != null) AlbumName = track.format((String)AlbumName);
      }

    albumText.setText(AlbumName);
    albumText.setVisibility((AlbumName == null || AlbumName == "") ? View.GONE : View.VISIBLE);

    // Resource id 0 means no icon, so the placeholder is cleared rather than loaded.
    if (trackInfo.getIconResId() != 0)
      placeholderImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), trackInfo.getIconResId(), null));
    else placeholderImage.setImageDrawable(null);

    Bitmap logo = service.getBitmap();
    Bitmap placeBitmap = (logo == null) ? service.getShellImage() : logo;

    coverImage.setImageBitmap(placeBitmap);

    // Setting the id also refreshes the favourite button for the new item.
    setTrackId(mediaItem.getPosition());

    // The panel is not auto-shown while the band readout is open, or in fullscreen while VR is
    // active or info auto-show is disabled; any exception while checking also skips it.
    if (!animate) return;

    try {
        if (viewModel.bottomShown) {
            return;
        }
        if (activity.getPlayerFragment().isFullScreen()) {
            if (player.isVrActive()) {
                return;
            }
            if (manager.getPreferences().isInfoAutoShowDisabled()) {
                return;
            }
        }
    } catch (Exception e) {
        return;
    }

    disableControls();
  }

  // The title is rewritten only when the band or scale changed. A negative index is still recorded
  // but leaves the old text, since the panel is fading out then.
  private void updateFrequencyLabel(float scale, int index) {

    if (lastShownIndex != index || lastScale != scale) {
      lastShownIndex = index;

      if (frequencyLabel == null) frequencyLabel = getString(StringIds.label_band);

      if (index >= 0) {
        panelValueText.setText(
                String.format(
                        "%1$s: %2$s - %3$s",
                        frequencyLabel,
                        Integer.valueOf(lastShownIndex + 1),
                        getFrequencyLabel(scale, lastShownIndex)));
      }
    }
  }

  // Cancels a running fade first. A fade-out leaves the panel visible until infoAnimator hides it
  // at the end; a fade-in starts from alpha 0 and stamps the interaction time.
  protected void animateInfoPanel() {

    if (fadeInAnimator != null) fadeInAnimator.cancel();

    if (!viewModel.infoShown) {

      ViewPropertyAnimator fadeOut = infoPanel.animate();
      fadeOut.alpha(0.0F);
      fadeOut.setListener(infoAnimator);

    } else {

      viewModel.lastInteractionTime = SystemClock.elapsedRealtime();

      infoPanel.setAlpha(0.0f);
      infoPanel.setVisibility(View.VISIBLE);
      ViewPropertyAnimator fadeIn = infoPanel.animate();
      fadeIn.alpha(1.0f);
      fadeIn.setListener(infoAnimator);

      titleText.setSelected(true);
      artistText.setSelected(true);
      albumText.setSelected(true);
    }
  }

  // Before fading in, the slider range is reloaded so the bar shows current values, and leftPanel
  // is hidden while the controls cover it.
  protected void animateControls() {

    if (controlsAnimator != null) controlsAnimator.cancel();

    if (!viewModel.bottomOpen) {

      ViewPropertyAnimator fadeOut = controlsLayout.animate();
      fadeOut.alpha(0.0F);
      fadeOut.setListener(controlsAnimatorListener);

    } else {
      refreshVolumeRange();

      controlsLayout.setAlpha(0.0f);
      controlsLayout.setVisibility(View.VISIBLE);
      leftPanel.setVisibility(View.INVISIBLE);

      ViewPropertyAnimator fadeIn = controlsLayout.animate();
      fadeIn.alpha(1.0f);
      fadeIn.setListener(controlsAnimatorListener);
    }
  }

  protected void animateBottom() {

    if (bottomAnimator != null) bottomAnimator.cancel();

    if (!viewModel.controlsShown) {

      ViewPropertyAnimator fadeOut = bottomPanel.animate();
      fadeOut.alpha(0.0F);
      fadeOut.setListener(bottomAnimatorListener);

    } else {

      bottomPanel.setAlpha(0.0f);
      bottomPanel.setVisibility(View.VISIBLE);
      ViewPropertyAnimator fadeIn = bottomPanel.animate();
      fadeIn.alpha(1.0f);
      fadeIn.setListener(bottomAnimatorListener);
    }
  }

  protected void animateSections() {

    if (panelAnimator != null) panelAnimator.cancel();

    if (!viewModel.bottomShown) {

      ViewPropertyAnimator fadeOut = panelLayout.animate();
      fadeOut.alpha(0.0F);
      fadeOut.setListener(panelAnimatorListener);

    } else {

      panelLayout.setAlpha(0.0f);
      panelLayout.setVisibility(View.VISIBLE);

      ViewPropertyAnimator fadeIn = panelLayout.animate();
      fadeIn.alpha(1.0f);
      fadeIn.setListener(panelAnimatorListener);

      panelValueText.setSelected(true);
      hideHandler.setActive(true);
    }
  }

  // Finishes a flip by fading the overlay out while rotating to ±180 degrees when |V| passed 0.5,
  // or back to 0 when it did not. The signs match the rotation used during progress.
  protected void animateFlip(CornerCoords.Orientation orientation, float V) {

    ViewPropertyAnimator flipAnimator = flipView.animate();

    flipAnimator.alpha(0.0f);
    flipAnimator.setListener(new FlipAnimationListener(orientation, V));

    if (orientation == CornerCoords.Orientation.Horizontal) {
      if (V > 0.5f) flipAnimator.rotationY(-180.0f);
      else if (V < -0.5f) flipAnimator.rotationY(180.0f);
      else flipAnimator.rotationY(0.0f);

    } else {
      if (V > 0.5f) flipAnimator.rotationX(180.0f);
      else if (V < -0.5f) flipAnimator.rotationX(-180.0f);
      else flipAnimator.rotationX(0.0f);
    }
  }

  // Writes the slider value to the target picked by displayModeIndex, then updates the label.
  // Examples: volume without an AudioManager applies 40 as 0.4, zoom applies 50 as 5.0, tints take
  // the raw percent, and mode 4 writes latency or offset as given. Stream volume errors are
  // printed and ignored.
  protected void applyVolume(int volume) {

    switch (viewModel.displayModeIndex) {

      case 0:
        if (audioManager != null) {
          try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
          } catch (Exception e) {

            e.printStackTrace();
          }
        } else service.setVolume(volume / unitScale);
        break;

      case 1:
        playerState.getCommonViewConfig().setSpectrumZoom(volume / unitScale);
        break;

      case 2:
        playerState.getCommonViewConfig().setSpectrogramBottomTintValue(volume);
        break;

      case 3:
        playerState.getCommonViewConfig().setSpectrogramTopTintValue(volume);
        break;

      case 4:

        switch (audioSyncMode) {

          case 1:
            service.setOutputLatency(volume);
            break;

          case 2:
            service.setInputLatency(volume);
            break;

          default:
            service.setAvOffset(volume);
            break;
        }

        break;
    }

    volumeText.setText(formatVolumeText(volume));
  }

  // Acts only when a route display exists: it enables the overlay when no presentation is showing
  // and disables it otherwise, then lets the player update the presentation.
  protected void toggleFavouriteMenu() {

    if (player.getRouteDisplay() != null) {
      AppStore store = AppManager.instance.getStore();

      store.setOverlayEnabled(player.getPresentationDisplay() == null, false);
      player.updatePresentation();
    }
  }

  // A shuffled target that supplies a PendingIntent runs the item action only after that intent
  // returns RESULT_OK. Without an intent, or for other targets, the action runs at once.
  protected void copyTrackDetailsAction(
      final MediaSource mediaItem, final PlaybackQueue change) {
    if (change.isShuffled()) {
      final PendingIntent permissionIntent = change.getPendingIntent();
      if (permissionIntent == null) {
        player.runItemAction(mediaItem, change);
      } else {
        activity.launchIntentSender(
            permissionIntent,
            new ActivityResultCallback() {
              @Override
              public void onActivityResult(Object result) {

                b((ActivityResult) result);
              }

              public void b(ActivityResult activityResult) {
                if (activityResult.getResultCode() == Activity.RESULT_OK)
                  player.runItemAction(mediaItem, change);
              }
            });
      }
    } else player.runItemAction(mediaItem, change);
  }

  // Registers the icy listener before the request so the returned title reaches showSearchDialog;
  // the listener stays until onStop.
  protected void showEqualizer() {

    service.setIcyListener(icyListener);

    service.requestIcyTitle();
  }

  protected void addToPlaylist(MediaSource mediaItem) {

    TrackSettings picker = new TrackSettings(player, getString(StringIds.title_add_to_playlist), mediaItem);
    PendingStage stage = new AddToPlaylistDialogStage(picker, mediaItem);
    showDialog(true, stage);
  }

  protected void playMedia(MediaSource mediaItem) {
      player.play(mediaItem);
  }

  protected void showTrackDetails(MediaSource mediaItem) {
    showDialog(true, new MediaDetailsDialogStage(mediaItem));
  }

  // Copies only when the item yields non-empty search text.
  protected void copyTrackText(MediaSource mediaItem) {
    String text = MediaText.getSearchText(mediaItem);
    if (!TextUtils.isEmpty(text)) {
      Clipboard.copy(text);
    }
  }

  // For a positive id, the favourite state is whatever the storage's seekTo reports. Without
  // storage it counts as not favourite. With no valid id the button is hidden and the placeholder
  // shown.
  protected void updateFavouriteUi() {
    if (currentTrackId > 0) {
      boolean favPlaceholder = false;

      PlaybackActions playbackActions = player.getStorageSource();

      if (playbackActions != null && playbackActions.seekTo(currentTrackId))
        favPlaceholder = true;

      isCurrentFavourite = favPlaceholder;

      playButton.setImageLevel(favPlaceholder ? 1 : 0);
      playButton.setVisibility(View.VISIBLE);
      placeholderImage.setVisibility(View.GONE);
    } else {
      isCurrentFavourite = false;
      playButton.setImageLevel(0);
      playButton.setVisibility(View.GONE);
      placeholderImage.setVisibility(View.VISIBLE);
    }
  }

  // A successful write refreshes the button only if the same track is still current; a failed
  // write shows the add or remove failure message.
  private void setFavouriteState(long trackId, boolean isFavourite) {

    MainScreenController ms = player;

    if (ms == null) return;

    PlaybackActions storage = ms.getStorageSource();

    if (storage == null) return;

    if (storage.setPosition(trackId, isFavourite)) {

      if (currentTrackId == trackId) updateFavouriteUi();

    } else
      AppManager.showMessage(
          getString(
              isFavourite ? StringIds.msg_favourite_add_failed : StringIds.msg_favourite_remove_failed),
          -1);
  }

  // Requests the opposite of the cached state. Active storage may first need a permission intent,
  // and the change is applied only on RESULT_OK. A null intent or inactive storage applies it
  // directly.
  public void toggleFavourite() {

    PlaybackActions storage = player.getStorageSource();
    final long trackId = currentTrackId;

    if (trackId > 0L && storage != null) {
      final boolean favourite = !isCurrentFavourite;

      if (storage.isActive()) {
        PendingIntent permissionIntent = storage.buildSeekIntent(trackId, favourite);
        if (permissionIntent == null) {
          setFavouriteState(trackId, favourite);
          return;
        }

        activity.launchIntentSender(
            permissionIntent,
            new ActivityResultCallback() {
              @Override
              public void onActivityResult(Object result) {

                b((ActivityResult) result);
              }

              public void b(ActivityResult activityResult) {
                if (activityResult.getResultCode() == Activity.RESULT_OK)
                  setFavouriteState(trackId, favourite);
              }
            });
      } else {
        setFavouriteState(trackId, favourite);
      }
    }
  }

  protected void openViewConfig() {

    openPlayerUri(Uri.parse("player://ViewConfig"));
  }

  protected void openQualitySettings() {

    openPlayerUri(Uri.parse("player://QualitySettings"));
  }

  // Navigation goes through the activity, so it is ignored after detach.
  protected void openPlayerUri(Uri uri) {
    if (activity == null) return;

      activity.navigateTo(uri);
  }

  protected void openLayoutPresets() {

    openPlayerUri(Uri.parse("player://LayoutPresets"));
  }

  protected void openLayoutPresetEditor() {
    openPlayerUri(Uri.parse("player://LayoutPresetEditor"));
  }

  protected void openColorPresetEditor() {
    openPlayerUri(Uri.parse("player://ColorPresetEditor"));
  }

  protected void openColorPresets() {
    openPlayerUri(Uri.parse("player://ColorPresets"));
  }

  protected void openAvSyncSettings() {
    openPlayerUri(Uri.parse("player://AVSyncSettings"));
  }

  // Opens the in-app audio effects page unless the effects use an external control panel. If
  // launching that panel fails, a message is shown.
  protected void openAudioFx() {

    if (!service.getAudioEffects()
        .isUseControlPanel()) openPlayerUri(Uri.parse("player://AudioFx"));
    else if (!activity.openAudioEffectsPanel())
      AppManager.showMessage("Failed to launch external Audion Effects control panel!", 0);
  }

  protected void openQueue() {
    openPlayerUri(Uri.parse("player://Queue"));
  }

  protected void openBonusPrograms() {

    openPlayerUri(Uri.parse("player://BonusPrograms"));
  }

  protected void showSleepTimerDialog() {

    showDialog(true, new SleepTimerDialogStage());
  }

  protected void showSettingsDialog() {

    showDialog(true, new OpenUrlDialogStage());
  }

  // The search dialog opens only while the activity is alive and the player window has focus.
  protected void showSearchDialog(String trackTitle) {

    Activity current = activity;
    if (current != null && !current.isFinishing() && rootLayout.hasWindowFocus()) {
      showDialog(false, new SearchDialogStage(trackTitle));
    }
  }

  protected void updateUi() {

    if (playerState.getViewMode() == PresetManager.ViewMode.SensorsAndVR) {
      settingsButton.setVisibility(View.GONE);
      controlsRow.setVisibility(View.GONE);
      vrButton.setVisibility(View.VISIBLE);
      vrPanel.setVisibility(View.VISIBLE);
    } else {
      settingsButton.setVisibility(View.VISIBLE);
      controlsRow.setVisibility(View.VISIBLE);
      vrButton.setVisibility(View.GONE);
      vrPanel.setVisibility(View.GONE);
    }
  }

  // Builds the popup for one item. The search submenu lists the item's sources, or is hidden when
  // there are none. Copy is offered only when search text exists, and the title lookup only when
  // the service supports it.
  public void showMediaMenu(MediaSource mediaItem) {

    if (mediaItem == null) {

      return;
    }

    pendingMedia = mediaItem;

    PopupMenu menu = new PopupMenu(activity, menuButton);

    MenuInflater inflater = menu.getMenuInflater();
    Menu list = menu.getMenu();

    inflater.inflate(MenuResIds.menu_queue_item_full, list);

    MenuItem searchMenu = list.findItem(ViewIds.menu_search);

    currentMenuList = player.findItemSources(mediaItem);

    if (currentMenuList == null)
      searchMenu.setVisible(false);
    else {
      Menu searchSubMenu = searchMenu.getSubMenu();
      int i = 0;

      // Order is set to the list index so popupItemClick can find the matching pair again.
      for (Pair searchService : (List<Pair>) currentMenuList) {

        searchSubMenu.add(ViewIds.queue_alt_search, i, i, (CharSequence) searchService.first);
        ++i;
      }
    }

    list.findItem(ViewIds.action_copy_track_name)
        .setVisible(MediaText.getSearchText(mediaItem) != null);

    list.findItem(ViewIds.action_equalizer)
        .setVisible(service.isIcySupported());

    menu.setOnMenuItemClickListener(popupItemClick);
    menu.setOnDismissListener(dismissListener);

    menu.show();
  }

  // The six helpers below map onto the three setters: enableInfo opens the controls layout,
  // disableControls shows the info panel, and enableControls shows the bottom bar. Their Off
  // counterparts close the same overlays.
  public void enableInfo() {
    setControlsVisible(true);
  }

  public void disableControls() {
    setInfoVisible(true);
  }

  public void enableControls() {
    setPanelVisible(true);
  }

  public void disableControlsOff() {
    setInfoVisible(false);
  }

  public void disableInfo() {
    setPanelVisible(false);
  }

  public void enableInfoOff() {
    setControlsVisible(false);
  }

  // Cycles the flip mode 0 → 1 → 2 → 0 (or the reverse) and saves it to preferences so
  // onCreateView restores it.
  public void stepDisplayMode(boolean next) {
    if (next) {
      displayMode += 1;
      if (displayMode > 2) displayMode = 0;
    } else {
      displayMode -= 1;
      if (displayMode < 0) displayMode = 2;
    }

    AppManager.instance.getPreferences().setFlipMode(displayMode);
  }

  // Mode 0 skips tracks. Modes 1 and 2 step the layout or colour preset index with wrap-around: 3
  // presets at index 2 step forward to 0. They are refused with a message while tasks run or a
  // preset of that kind is being edited.
  public void stepTrack(boolean isForward) {
      switch (displayMode) {
          case 0:
          default:
              if (isForward) service.skipToNext();
              else service.skipToPrevious();
              break;

          case 1:
              if (playerState.getBusyCount() > 0) {

                  AppManager.showMessage(getString((playerState.getBusyCount() > 1) ? StringIds.msg_tasks_running : StringIds.msg_task_running)
                          + " \r\n" + getString(StringIds.msg_try_later), 0);
              } else if (this.playerState.getActiveLayoutPreset() != null) {

                  AppManager.showMessage(String.format(getString(StringIds.msg_finish_editing_format), getString(StringIds.layout_preset)), 0);
              } else {

                  int first = playerState.getSelectedLayoutIndex(), last = playerState.getLayoutPresetCount();

                  if (isForward) {
                      ++first;
                      if (first >= last) first = 0;

                  } else {
                      --first;
                      if (first < 0) first = last - 1;
                  }

                  playerState.setLayoutIndex(first);
              }
              break;

          case 2:
              if (playerState.getBusyCount() > 0) {
                  AppManager.showMessage(getString((playerState.getBusyCount() > 1) ? StringIds.msg_tasks_running : StringIds.msg_task_running) + " \r\n"
                          + getString(StringIds.msg_try_later), 0);
              } else if (this.playerState.getActiveColorPreset() != null) {

                  AppManager.showMessage(String.format(getString(StringIds.msg_finish_editing_format), getString(StringIds.color_preset)), 0);
              } else {

                  int first = playerState.getColorIndex(), last = playerState.getColorPresetCount();

                  if (isForward) {
                      ++first;
                      if (first >= last) first = 0;
                  } else {
                      --first;
                      if (first < 0) first = last - 1;
                  }

                  playerState.setColorIndex(first);
              }

              break;
      }
  }

    protected void openUriFromMenu(Uri uri) {

        openUriInternal(uri);
    }

    // Navigation target used by the popup search entries and the store buttons; ignored after
    // detach.
    protected void openUriInternal(Uri uri)
    {
        if (activity == null) return;

        activity.navigateTo(uri);
    }

    // Loads label, range, scale and current value for the active slider mode. The bar spans max −
    // min and starts at current − min: the A/V offset range -10..10 gives a 0..20 bar, and offset
    // -3 sits at 7. This setProgress call is not applied back, because the listener ignores
    // non-user changes unless suppressVolumeEvents is set.
    protected void refreshVolumeRange() {
      int volumeLevel = viewModel.displayModeIndex;
      int min = 0, max = 0, current = 0;

      switch (volumeLevel) {

          case 0:
              unitLabel = getString(StringIds.label_volume);
              unitSuffix = "";
              if (audioManager == null) {

                  min = 0;
                  max = 100;
                  unitScale = 100.0F;

                  // Without an AudioManager the service volume is read as a fraction and shown as
                  // 0..100.
                  current = (int) (unitScale * service.getVolume());
              } else {
                  min = 0;
                  max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                  // A zero scale makes formatVolumeText show stream steps as raw integers.
                  unitScale = 0.0F;
                  current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
              }
              break;

          case 1:
              unitLabel = getString(StringIds.label_amplification);
              unitSuffix = "";
              min = 10;
              max = 100;
              unitScale = 10.0F;
              current = (int) (unitScale * playerState.getCommonViewConfig().getSpectrumZoom());
              break;

          case 2:
              unitLabel = getString(StringIds.label_primary_percent);
              unitSuffix = "\u202f%";
              min = 0;
              max = 100;
              unitScale = 0.0F;
              current = playerState.getCommonViewConfig().getSpectrogramBottomTintValue();
              break;

          case 3:
              unitLabel = getString(StringIds.label_secondary_percent);
              unitSuffix = "\u202f%";
              min = 0;
              max = 100;
              unitScale = 0.0F;
              current = playerState.getCommonViewConfig().getSpectrogramTopTintValue();
              break;

          case 4:

              // Remembered so applyVolume writes to the same setting read here.
              audioSyncMode = service.getSyncMode();
              switch (audioSyncMode) {

                  case 1:
                      unitLabel = getString(StringIds.label_latency);
                      unitSuffix = "\u202fms";
                      min = 0;
                      max = 100;
                      unitScale = 0.1F;
                      current = service.getOutputLatency();
                      break;

                  case 2:
                      unitLabel = getString(StringIds.label_latency);
                      unitSuffix = "\u202fms";
                      min = 0;
                      max = 100;
                      unitScale = 0.1F;
                      current = service.getInputLatency();
                      break;

                  default:
                      unitLabel = getString(StringIds.label_av_offset);
                      unitSuffix = "\u202fms";
                      min = -10;
                      max = 10;
                      unitScale = 0.1F;
                      current = service.getAvOffset();
                      break;
              }
              break;
      }
      this.rangeMin = min;
      this.rangeMax = max;

      volumeText.setText(formatVolumeText(current));
      volumeSeekBar.setMax(rangeMax - rangeMin);
      volumeSeekBar.setProgress(current - rangeMin);

    }

  // Out-of-range indices, including -1, give an empty string.
  public String getFrequencyLabel(float scale, int index) {
    String[] labels = getFrequencyLabels(scale);

    if (index >= 0 && index < labels.length) return labels[index];

    return "";
  }

    // Builds 120·scale labels spaced 2^(1/(12·scale)) apart. Scale 1 gives 120 labels a semitone
    // apart, and scale 0.5 gives 60 labels two semitones apart. Below scale 1 the labels are plain
    // frequencies. From scale 1 a note name is added every (int)scale labels. Decimal places
    // shrink as the frequency grows, from 4 below 100 Hz to 1 from 10 kHz.
    protected void buildFrequencyLabels(float scale) {
      int steps = (int) (120.0 * scale);

      double factor = Math.pow(2.0, 1.0 / (scale * 12.0));
      // Ratio of one equal-tempered semitone, 2^(1/12).
      double semitone = Math.pow(2.0, 0.08333333333333333);

      // Starts at E0, five semitones below A0 (27.5 Hz).
      double f = 27.5 / semitone / semitone / semitone / semitone / semitone;
      Locale locale = Locale.getDefault();

      frequencyLabels = new String[steps];
      lastScale = scale;
      String label;

      if (scale < 1.0f) {

        for (int i = 0; i < steps; ++i) {
          if (f >= 10000.0000) label = String.format(locale, "%1$.1f Hz", f);
          else if (f >= 1000.0000) label = String.format(locale, "%1$.2f Hz", f);
          else if (f >= 100.0000) label = String.format(locale, "%1$.3f Hz", f);
          else label = String.format(locale, "%1$.4f Hz", f);

          frequencyLabels[i] = label;
          f *= factor;
        }

      } else {

        String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

        // Offset 4 is "E", matching the start frequency. At scale 1, label 5 is "27.5000 Hz (A0)"
        // and label 8 is the first C, "(C1)".
        int noteOffset = 4;
        int octave = 0;
        int subStepsPerNote = (int) scale;

          for (int i = 0; i < steps; ++i) {

          int subStep = (i % subStepsPerNote);
          if (f >= 10000.0000) label = String.format(locale, "%1$.1f Hz", f);
          else if (f >= 1000.0000) label = String.format(locale, "%1$.2f Hz", f);
          else if (f >= 100.0000) label = String.format(locale, "%1$.3f Hz", f);
          else label = String.format(locale, "%1$.4f Hz", f);

          if (subStep == 0) {
            label += String.format(" (%1$s%2$s)", noteNames[noteOffset], octave);

            ++noteOffset;
              if (noteOffset > 11) {
                  ++octave;
                  noteOffset = 0;
              }
          }

          frequencyLabels[i] = label;
          f *= factor;
        }
      }
    }

  // Rebuilds only for a new scale, so per-poll label lookups reuse the cached array.
  public String[] getFrequencyLabels(float scale) {
    if (frequencyLabels == null || lastScale != scale)
        buildFrequencyLabels(scale);

    return frequencyLabels;
  }

  // Promotion dialog hosted in a PreferenceHost; a forced instance cannot be cancelled. In the
  // forced case the positive button shows another pending promotion or opens the bonus programs,
  // and the negative one re-enters fullscreen. Otherwise the positive button buys or retries the
  // selected offer when online, and the chosen option is saved and the promotion marked shown.
  private static class PromotionDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PreferenceHost dialog;
    private PlayerFragment owner;
    private final PromotionPage page;

    public PromotionDialogStage(boolean forced) {
      page = new PromotionPage(forced);
    }

    /**
     * Only the host this stage opened can clear it, so a late callback from an older host is
     * ignored.
     */
    @Override
    public void onDismissed(PreferenceHost host, DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null && dialog == host) {
        current.clearDialog(this);
        dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      AppStore store = AppManager.instance.getStore();
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
      page.setOffers(store.getOffers());
      builder.setPositiveButton(StringIds.action_promotion, this);
      builder.setNegativeButton(android.R.string.cancel, this);

      PreferenceHost host = PreferenceHost.newInstance(page);
      host.setModal(true);
      host.setDialogListener(this);
      host.setStyle(0, 0);
      host.setBuilder(builder);
      dialog = host;
      androidx.fragment.app.FragmentTransaction transaction = owner.activity.getSupportFragmentManager().beginTransaction();
      if (page.forced) {
        host.setCancelable(false);
      }
      host.show(transaction, "PromotionDialog");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppStore store = AppManager.instance.getStore();
      PromotionPage current = page;
      if (current.forced) {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        if (which == -1) {
          if (this != owner.pendingPromotion && owner.pendingPromotion instanceof PromotionDialogStage) {
            owner.showBonusDialog();
          } else {
            owner.openBonusPrograms();
          }
        } else {
          owner.activity.enterFullscreenMode();
        }
      } else {
        if (which == -1) {
          AppStore.Offer offer = current.getSelectedOffer();
          if (offer != null) {
            if (store.getConnectivity().isConnected()) {
              // A renewal with retries left retries the purchase instead of starting a new one.
              if (page.isRenewal() && store.getRetryCount() > 0) {
                store.selectOffer(offer);
                store.retryPurchase();
              } else {
                store.selectOffer(offer);
                store.startPurchase();
              }
            } else {
              AppManager.showMessage(owner.getString(StringIds.msg_no_connection), 0);
            }
          } else {
            owner.openBonusPrograms();
          }
        }
        store.setPromotionOption(page.getOption());
        store.markPromotionShown();
      }
    }
  }

  // Dialog that adds an entered address to the queue. The entered text must parse to a URI with a
  // non-empty path. It is appended to the list matching the shuffle state, the playlist timestamp
  // is updated, and playback starts after focus.
  private static class OpenUrlDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PreferenceHost dialog;
    private PlayerFragment owner;
    private final TextSettings page = new TextSettings();

    public OpenUrlDialogStage() {}

    @Override
    public void onDismissed(PreferenceHost host, DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null && dialog == host) {
        current.clearDialog(this);
        dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setPositiveButton(android.R.string.ok, this);
      builder.setNegativeButton(android.R.string.cancel, this);

      PreferenceHost host = PreferenceHost.newInstance(page);
      host.setModal(true);
      host.setDialogListener(this);
      host.setStyle(0, 0);
      host.setBuilder(builder);
      dialog = host;
      host.show(owner.activity.getSupportFragmentManager().beginTransaction(), "OpenURLStage");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      if (which == -1) {
        Uri uri = Uri.parse(page.getSubtitle());
        if (TextUtils.isEmpty(uri.getPath())) {
          AppManager.showMessageRes(StringIds.msg_invalid_url, 0);
          return;
        }

        PlaylistStore queue = owner.service.getPlaylistSnapshot();
        queue.getList(owner.service.isShuffleEnabled()).add(new MediaItem(uri, page.getTitle()));
        queue.setTimestamp(SystemClock.elapsedRealtime());
        owner.service.playAfterFocus();
      }
    }
  }

  // Shows the playback options page with a single OK button; the options page handles its own
  // changes, so the click does nothing here.
  private static class SleepTimerDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PreferenceHost dialog;
    private PlayerFragment owner;
    private final PlaybackOptionsPage page = new PlaybackOptionsPage();

    public SleepTimerDialogStage() {}

    @Override
    public void onDismissed(PreferenceHost host, DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null && dialog == host) {
        current.clearDialog(this);
        dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setPositiveButton(android.R.string.ok, this);

      PreferenceHost host = PreferenceHost.newInstance(page);
      host.setModal(true);
      host.setDialogListener(this);
      host.setStyle(0, 0);
      host.setBuilder(builder);
      dialog = host;
      host.show(owner.activity.getSupportFragmentManager().beginTransaction(), "SleepTimerStage");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {}
  }

  // Copies the item to the chosen playlist, or to a newly created one when nothing is selected. If
  // neither exists, a message is shown.
  private static class AddToPlaylistDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PreferenceHost dialog;
    private PlayerFragment owner;
    public final MediaSource media;
    private final TrackSettings picker;

    public AddToPlaylistDialogStage(TrackSettings picker, MediaSource media) {
      this.media = media;
      this.picker = picker;
    }

    @Override
    public void onDismissed(PreferenceHost host, DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null && dialog == host) {
        current.clearDialog(this);
        dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setPositiveButton(android.R.string.ok, this);
      builder.setNegativeButton(android.R.string.cancel, this);

      PreferenceHost host = PreferenceHost.newInstance(picker);
      host.setModal(true);
      host.setDialogListener(this);
      host.setStyle(0, 0);
      host.setBuilder(builder);
      dialog = host;
      host.show(owner.activity.getSupportFragmentManager().beginTransaction(), "AddToPlaylistStage");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      if (which == -1) {
        PlaybackQueue target = picker.getSelectedPlaylist();
        if (target == null) {
          target = picker.getNewPlaylist();
        }
        if (target != null) {
          owner.copyTrackDetailsAction(media, target);
        } else {
          AppManager.showMessageRes(StringIds.msg_no_playlist_selected, 0);
        }
      }
    }
  }

  // Read-only details dialog built from the player's item source for the media; the OK click does
  // nothing more.
  private static class MediaDetailsDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PreferenceHost dialog;
    private PlayerFragment owner;
    public final MediaSource media;

    public MediaDetailsDialogStage(MediaSource media) {
      this.media = media;
    }

    @Override
    public void onDismissed(PreferenceHost host, DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null && dialog == host) {
        current.clearDialog(this);
        dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setPositiveButton(android.R.string.ok, this);

      PreferenceHost host = PreferenceHost.newInstance(owner.player.createItemSource(media));
      host.setModal(true);
      host.setDialogListener(this);
      host.setStyle(0, 0);
      host.setBuilder(builder);
      dialog = host;
      host.show(owner.activity.getSupportFragmentManager().beginTransaction(), "MediaDetailsStage");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {}
  }

  // Plain alert showing a looked-up track title. The neutral button (-3) opens a web search for
  // the title through an ACTION_VIEW intent, printing launch errors. Styling failures are ignored
  // so the dialog still shows.
  private static class SearchDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;
    private final String title;

    public SearchDialogStage(String title) {
      this.title = title;
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setTitle(StringIds.title_track_search);
      builder.setMessage(title);
      builder.setPositiveButton(android.R.string.ok, this);
      builder.setNeutralButton(StringIds.action_search, this);
      builder.setOnDismissListener(this);
      androidx.appcompat.app.AlertDialog alert = builder.show();
      try {
        DialogStyler.styleIcon(alert);
        DialogStyler.styleMessage(alert);
        DialogStyler.applyButtonBackground(alert);
      } catch (Exception e) {
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      if (which == -3) {
        Uri uri = Uri.parse("https://www.google.com/search").buildUpon().appendQueryParameter("q", title).build();
        try {
          Intent intent = new Intent("android.intent.action.VIEW", uri);
          owner.activity.startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Runs after animateFlip's fade-out. It always hides the overlay and drops the preview, and
  // applies a step only when the fragment is Interactive and the gesture passed 0.5. Horizontal
  // gestures change the flip mode; vertical ones step a track or preset.
  private class FlipAnimationListener extends AnimatorListenerAdapter {

    private final CornerCoords.Orientation orientation;
    private final float angle;

    public FlipAnimationListener(CornerCoords.Orientation orientation, float angle) {
      this.orientation = orientation;
      this.angle = angle;
    }

    @Override
    public void onAnimationEnd(Animator animator) {

      flipView.setVisibility(View.GONE);
      flipBitmap = null;

      if (viewModel.playbackState != MediaHelper.AppState.Interactive) return;

      if (Math.abs(angle) > 0.5F) {
        if (orientation == CornerCoords.Orientation.Horizontal) {
          stepDisplayMode(angle > 0.0F);
        } else {
          stepTrack(angle > 0.0F);
        }
      }
    }
  }

  // First-run notice. At license level 0 it lists current limits as bullets, adds a no-limits line
  // when there are none, and adds a more-info line during the first two launches. Otherwise only
  // the feature-limit bullet can appear. Clicking marks it shown, moves on to the next notice and,
  // on tiers above 0, may open the store.
  private static class WelcomeDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;

    public void show(PlayerFragment fragment) {

      owner = fragment;
      AppStore store = AppManager.instance.getStore();
      int licenseLevel = store.getLicenseLevel();
      String items = "";
      String message;

      if (licenseLevel == 0) {
        String template = MediaHelper.readRawText(owner.activity, RawIds.welcome_basic);
        if (store.hasFeatureLimit()) {
          items = "\r\n\u2022 " + owner.getString(StringIds.welcome_feature_title) + " " + owner.getString(StringIds.welcome_feature_detail);
        }
        if (owner.playerState.getDisplayMode() > 0) {
          items = items + "\r\n\u2022 " + owner.getString(StringIds.welcome_reduced_mode);
        }
        if (owner.playerState.getBusyCount() > 0) {
          items = items + "\r\n\u2022 "
              + owner.getString(owner.playerState.getBusyCount() > 1 ? StringIds.msg_tasks_running : StringIds.msg_task_running);
        }
        if (items.isEmpty()) {
          items = items + "\r\n\u2022 " + owner.getString(StringIds.welcome_no_limits);
        } else if (store.getLaunchCount() < 2) {
          items = items + "\r\n\u2022 " + owner.getString(StringIds.welcome_more_info);
        }
        message = String.format(template, items);
      } else {
        message = String.format(MediaHelper.readRawText(owner.activity, RawIds.welcome_upgraded),
            store.hasFeatureLimit()
                ? "\r\n\u2022 " + owner.getString(StringIds.welcome_feature_title) + " " + owner.getString(StringIds.welcome_feature_detail)
                : items);
      }

      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
      builder.setTitle(StringIds.title_notice);
      builder.setMessage(message);
      if (App.getInstance().getTier() > 0) {
        builder.setPositiveButton(StringIds.action_open_store, this);
        builder.setNegativeButton(android.R.string.cancel, this);
      } else {
        builder.setPositiveButton(android.R.string.ok, this);
      }
      builder.setOnDismissListener(this);
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().welcomeShown = true;
      owner.showPendingDialog();
      if (App.getInstance().getTier() > 0 && which == -1) {
        owner.openPlayerUri(Uri.parse("browser://Store"));
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Bonus dialog chosen by the bonus state. A freshly loaded bonus (under 5 whole minutes,
  // auto-activate, online) is activated without showing anything. Loaded offers Activate, Failed
  // offers Retry or Reload, and other states skip to the next notice.
  private static class UpgradeDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PreferenceHost dialog;
    private PlayerFragment owner;
    private boolean retry;
    private final BonusInfoPage page = new BonusInfoPage();

    public UpgradeDialogStage() {}

    @Override
    public void onDismissed(PreferenceHost host, DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null && dialog == host) {
        current.clearDialog(this);
        dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      AppStore store = AppManager.instance.getStore();
      boolean connected = store.getConnectivity().isConnected();
      String prefix = "";

      switch (store.getBonusState()) {
        case Loaded:
          {
            // currentTimeMillis is in milliseconds, so dividing by 60000 gives whole minutes; 4
            // min 59 s counts as 4 and still qualifies.
            if (store.isBonusAutoActivate() && connected
                && (System.currentTimeMillis() - store.getBonusLoadedTime()) / 60000L < 5L) {
              owner.viewModel.pendingDialog = null;
              store.activateBonus();
              owner.showPendingDialog();
              return;
            }
            page.setTitle(owner.getString(StringIds.title_bonus_ready));
            AppStore.Offer offer = store.getSelectedOffer();
            String text = (offer != null ? offer.description : prefix) + "\r\n\r\n\u2022 " + owner.getString(StringIds.msg_bonus_ready);
            String message = !connected ? text + "\r\n\u2022 " + owner.getString(StringIds.msg_no_connection) : text;
            page.setMessage(message);
            builder.setPositiveButton(StringIds.action_activate, this);
            break;
          }
        case Failed:
          {
            if (store.getRetryCount() > 0) {
              retry = true;
              page.setTitle(owner.getString(StringIds.title_bonus_failed));
              AppStore.Offer offer = store.getSelectedOffer();
              String text = (offer != null ? offer.description : prefix) + "\r\n\r\n\u2022 " + owner.getString(StringIds.msg_bonus_retry);
              String message = !connected ? text + "\r\n\u2022 " + owner.getString(StringIds.msg_no_connection) : text;
              page.setMessage(message);
              builder.setPositiveButton(StringIds.action_retry, this);
              break;
            }
            page.setTitle(owner.getString(StringIds.title_bonus_failed));
            AppStore.Offer offer = store.getSelectedOffer();
            if (offer != null) {
              prefix = offer.description;
            }
            String message = !connected ? prefix + "\r\n\r\n\u2022 " + owner.getString(StringIds.msg_no_connection) : prefix;
            page.setMessage(message);
            builder.setPositiveButton(StringIds.action_reload, this);
            break;
          }
        default:
          owner.viewModel.pendingDialog = null;
          owner.showPendingDialog();
          return;
      }

      builder.setNegativeButton(android.R.string.cancel, this);

      PreferenceHost host = PreferenceHost.newInstance(page);
      host.setModal(true);
      host.setDialogListener(this);
      host.setStyle(0, 0);
      host.setBuilder(builder);
      dialog = host;
      host.show(owner.activity.getSupportFragmentManager().beginTransaction(), "BonusPeriodDialog");
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppStore store = AppManager.instance.getStore();
      boolean connected = store.getConnectivity().isConnected();

      // The positive action needs a connection; offline it only shows a message and re-evaluates
      // notices.
      if (which == -1) {
        if (!connected) {
          AppManager.showMessage(owner.getString(StringIds.msg_no_connection), 0);
          owner.showPendingDialog();
          return;
        }
        switch (store.getBonusState()) {
          case Loaded:
            store.activateBonus();
            break;
          case Failed:
            store.getConnectivity().reset();
            if (retry) {
              store.retryPurchase();
              break;
            }
            store.startPurchase();
            break;
          default:
            break;
        }
      } else {
        switch (store.getBonusState()) {
          case Loaded:
            // Dismissing a loaded bonus offline after more than 5 whole minutes sets
            // bonusDismissed, which keeps showPendingDialog from choosing this stage again.
            if (!connected && (System.currentTimeMillis() - store.getBonusLoadedTime()) / 60000L > 5L) {
              store.bonusDismissed = true;
            }
            break;
          case Failed:
            store.getConnectivity().reset();
            break;
          default:
            break;
        }
      }

      owner.showPendingDialog();
    }
  }

  // Lists the display names of disabled options; names missing from the map are skipped. Any
  // listed option other than the literal "cusy" raises the notice count and adds a Settings
  // button. Clicking clears the list, moves on and, for the neutral button, opens quality
  // settings.
  private static class ReleaseNotesDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;

    public void show(PlayerFragment fragment) {

      owner = fragment;
      AppStore store = AppManager.instance.getStore();
      String message = owner.getString(StringIds.msg_disabled_options) + "\r\n";
      String[] options = store.getDisabledOptions();
      Map names = AppStore.getOptionNames(owner.activity);
      boolean qualityAffected = false;

      for (String option : options) {
        String name = (String) names.get(option);
        if (name != null) {
          if (!option.equals("cusy")) {
            qualityAffected = true;
          }
          message = message + String.format("\r\n\"%1$s\"", name);
        }
      }

      if (qualityAffected) {
        message = message + "\r\n\r\n" + owner.getString(StringIds.msg_check_quality);
        store.setNoticeCount(store.getNoticeCount() + 1, true);
      }

      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
      builder.setTitle(StringIds.title_notice);
      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, this);
      builder.setOnDismissListener(this);
      if (qualityAffected) {
        builder.setNeutralButton(StringIds.action_settings, this);
      }
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().clearDisabledOptions();
      owner.showPendingDialog();
      if (which == -3) {
        owner.openQualitySettings();
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Lists pending purchases and adds a closing line chosen from licensing and how few notices were
  // shown. The store button and cancel both dismiss the notice first.
  private static class PurchaseDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      String message = owner.getString(StringIds.msg_purchase_intro);
      AppStore store = AppManager.instance.getStore();

      if (store.isFirstPurchasePending()) {
        message = message + "\r\n \u2022 " + owner.activity.getString(StringIds.purchase_item_first);
      }
      if (store.isSecondPurchasePending()) {
        message = message + "\r\n \u2022 " + owner.activity.getString(StringIds.purchase_item_second);
      }

      boolean licensed = store.isLicensed();
      boolean fewNotices = store.getNoticeCount() < 4;

      // Both conditions pick the combined text, only unlicensed picks its own text, and fewer than
      // 4 notices alone picks the third; licensed with 4 or more adds nothing.
      if (!licensed || fewNotices) {
        String prefix = message + "\r\n\r\n";
        if (!licensed && fewNotices) {
          message = prefix + owner.getString(StringIds.purchase_outro_both);
        } else if (!licensed) {
          message = prefix + owner.getString(StringIds.purchase_outro_unlicensed);
        } else {
          message = prefix + owner.getString(StringIds.purchase_outro_new);
        }
      }

      builder.setTitle(StringIds.title_notice);
      builder.setMessage(message);
      builder.setPositiveButton(StringIds.action_open_store, this);
      builder.setNegativeButton(android.R.string.cancel, this);
      builder.setOnDismissListener(this);
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().dismissPurchaseNotice();
      owner.showPendingDialog();
      if (which == -1) {
        owner.openUriInternal(Uri.parse("browser://Store"));
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // With showPrompt the activity's retry prompt is shown instead of this dialog. Otherwise an info
  // text is shown whose click marks the trial notice seen and, for OK, opens the store page.
  private static class TrialDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;
    private final boolean showPrompt;

    public TrialDialogStage(boolean showPrompt) {
      this.showPrompt = showPrompt;
    }

    public void show(PlayerFragment fragment) {

      owner = fragment;
      if (showPrompt) {
        fragment.activity.showRetryPromptDialog();
        return;
      }

      String message = MediaHelper.readRawText(owner.activity, RawIds.trial_info) + "\r\n" + owner.getText(StringIds.msg_trial_info);
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
      builder.setTitle(StringIds.title_notice);
      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, this);
      builder.setNegativeButton(android.R.string.cancel, this);
      builder.setOnDismissListener(this);
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().trialNoticeShown = true;
      owner.showPendingDialog();
      if (which == -1) {
        AppStore.openStorePage(owner.activity);
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Overlay offer: Yes enables it and No disables it, then the presentation is updated to match.
  private static class SubscriptionDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setTitle(StringIds.title_notice);
      builder.setMessage(StringIds.msg_overlay_offer);
      builder.setPositiveButton(StringIds.action_yes, this);
      builder.setNegativeButton(StringIds.action_no, this);
      builder.setOnDismissListener(this);
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().setOverlayEnabled(which == -1, false);
      owner.showPendingDialog();
      owner.activity.getSessionController().updatePresentation();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Renewal offer; either button dismisses the notice, and the positive one also opens the store.
  private static class RenewDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setTitle(StringIds.title_notice);
      builder.setMessage(StringIds.msg_renew_offer);
      builder.setPositiveButton(StringIds.action_open_store, this);
      builder.setNegativeButton(android.R.string.cancel, this);
      builder.setOnDismissListener(this);
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().dismissRenewalNotice();
      owner.showPendingDialog();
      if (which == -1) {
        owner.openUriInternal(Uri.parse("browser://Store"));
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Bonus period notice; either button marks it seen, and the positive one opens the store page.
  private static class BonusPeriodDialogStage implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, PendingStage {

    private PlayerFragment owner;

    public void show(PlayerFragment fragment) {

      owner = fragment;
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.activity);
      builder.setTitle(StringIds.title_notice);
      builder.setMessage(StringIds.msg_bonus_period);
      builder.setPositiveButton(StringIds.action_rate, this);
      builder.setNegativeButton(android.R.string.cancel, this);
      builder.setOnDismissListener(this);
      builder.show();
    }

    @Override
    public void attach(Object target) {

      show((PlayerFragment) target);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

      if (owner == null) return;

      AppManager.instance.getStore().bonusNoticeShown = true;
      owner.showPendingDialog();
      if (which == -1) {
        AppStore.openStorePage(owner.activity);
      }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

      PlayerFragment current = owner;
      if (current != null) {
        current.clearDialog(this);
        owner = null;
      }
    }
  }

  // Share-card dialog built from the rendered frame and the two loader bitmaps: OK saves, the
  // neutral button shares, and cancel only closes.
  private static class ScreenshotDialogStage implements DialogInterface.OnClickListener, PreferenceHost.DialogListener, PendingStage {

    private PlayerFragment owner;

    private final ShareCardSettings model;

    private PreferenceHost dialog;

    public ScreenshotDialogStage(Bitmap qrCode, Bitmap background, Bitmap post) {

      model = new ShareCardSettings(qrCode, background, post);
    }

    @Override
    public void onDismissed(PreferenceHost dialog, DialogInterface afterScreenshotDialog) {

      PlayerFragment current = owner;
      if (current != null && PlayerFragment.ScreenshotDialogStage.this.dialog == dialog) {

        current.clearDialog(this);
        PlayerFragment.ScreenshotDialogStage.this.dialog = null;
        owner = null;
      }
    }

    @Override
    public void attach(Object requireActivity) {

      show((PlayerFragment) requireActivity);
    }

    public void show(PlayerFragment activity) {

      owner = activity;
      androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(owner.activity);
      b.setPositiveButton(android.R.string.ok, this);
      b.setNegativeButton(android.R.string.cancel, this);
      b.setNeutralButton(StringIds.action_share, this);

      PreferenceHost dialog;
      dialog = PreferenceHost.newInstance(model);
      dialog.setModal(true);
      dialog.setDialogListener(this);
      dialog.setStyle(PreferenceHost.STYLE_NORMAL, 0);
      dialog.setBuilder(b);
      this.dialog = dialog;
      dialog.show(owner.activity.getSupportFragmentManager().beginTransaction(), "ScreenshotStage");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

      if (owner == null) return;

      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          model.save(owner.activity);
          break;

        case DialogInterface.BUTTON_NEUTRAL:
          model.share(owner.activity);
          break;
      }
    }
  }
}
