/*
 * Shows a now-playing screen made of a collapsing app bar with an info panel for a selected
 * TrackInfo, a container whose child fragment openUri picks from the URI, and playback controls
 * driven by the shared MediaPlayerManager. onAttach takes the MainActivity, its session controller
 * and the player. onCreateView inflates and wires the views, then replays requests that came in
 * before the fragment was added. onStart registers player and image-cache listeners and refreshes
 * every control, and onStop removes them. NowPlayingViewModel keeps the track, the current child
 * fragment and the expanded flag across view instances, and ProgressArcDrawable draws playback
 * position as an arc behind the cover art.
 */
package com.seltenex.spectrolizer.ui;

import androidx.core.view.ViewCompat;

import app.res.ColorRes;
import app.res.Debouncer;
import app.res.DrawableIds;
import app.res.FragmentAnimations;
import app.res.LayoutIds;
import app.res.ViewIds;

import app.audio.AudioPlayer.PlaybackState;
import app.audio.MediaItem;

import app.colorpicker.PreferenceHost;

import app.imagecache.ImageCache;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.service.MediaPlayerManager.ActiveListener;
import com.seltenex.spectrolizer.service.MediaPlayerManager.QueueListener;
import com.seltenex.spectrolizer.service.MediaPlayerManager.StateListener;
import com.seltenex.spectrolizer.service.MediaPlayerManager.TrackListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * The host must be a MainActivity: onAttach throws a RuntimeException for any other context, and
 * many listeners and onCreateView call the activity directly.
 */
@SuppressLint("SyntheticAccessor, UnknownNullness")
public class NowPlayingFragment extends Fragment {

    /**
     * Set in onAttach and set to null in onDetach, so code that runs between those two calls can
     * use it.
     */
    private MainActivity activity;
    /**
     * Session controller taken from the activity; onCreateView uses it for the snackbar anchor and
     * cleared in onDetach.
     */
    private MainScreenController host;
    /**
     * Player service from the AppManager singleton, fetched in onAttach and kept after detach.
     */
    private MediaPlayerManager player;
    /**
     * Mirrors the last value passed to updatePlayIcon and decides whether a play/pause click plays
     * or pauses.
     */
    private boolean paused;
    /**
     * Created through ViewModelProvider(this), so it lives as long as the fragment rather than
     * each inflated view, which lets track and content survive onCreateView running again.
     */
    private NowPlayingViewModel viewModel;

    //region Track List View
    private View rootView;

    private AppBarLayout appBarLayout;
    private FrameLayout progressContainer;
    private ContentLoadingProgressBar progressBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private FrameLayout infoPanel;
    private androidx.appcompat.widget.Toolbar toolbar;
    private FrameLayout fragmentContainer;
    private com.google.android.material.floatingactionbutton.FloatingActionButton fab;
    /**
     * The FAB's layout params from the inflated layout; setFabAction puts them back when an action
     * is shown.
     */
    private CoordinatorLayout.LayoutParams shownParams;
    /**
     * Copy of shownParams with width and height 0, used to hide the FAB by shrinking it instead of
     * changing its visibility.
     */
    private CoordinatorLayout.LayoutParams hiddenParams;

    /**
     * Keeps the view model's content in step with the child fragment shown in fragmentContainer.
     * Registered in onCreateView without recursion, so only direct children are reported, and
     * unregistered in onDestroyView.
     */
    private final FragmentManager.FragmentLifecycleCallbacks backStackListener =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment fragment) {
                    // Clears the record only when the destroyed fragment is the one stored, so
                    // destroying an older back-stack entry leaves the current content alone.
                    if (NowPlayingViewModel.contentOf(viewModel) == fragment) {
                        NowPlayingViewModel.setContent(viewModel, null);
                    }
                }

                @Override
                public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                    View v = fragment.getView();
                    // A resumed fragment counts as content only when its root view sits directly
                    // in fragmentContainer; fragments with no view or placed elsewhere are
                    // ignored.
                    if (v != null && fragmentContainer == v.getParent())
                        NowPlayingViewModel.setContent(viewModel, fragment);
                }
            };
    private TextView titleText;
    private TextView artistText;
    private TextView albumText;
    private ImageView thumbnailView;
    //endregion

    //region Player ViewModel
    private ImageCache artLoader;
    private ImageView coverArt;
    private TextView titleView;
    private TextView artistView;
    private TextView positionView;
    private TextView durationView;
    private TextView previousCountView;
    private TextView nextCountView;
    private LinearLayout playbackControls;
    private ImageButton previousButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private FrameLayout artFrame;
    private CircularProgressIndicator loadingIndicator;
    /**
     * Background of artFrame. onPlaybackStateChanged swaps it for null while the loading spinner
     * shows and puts it back when the spinner hides.
     */
    private ProgressArcDrawable progressDrawable;

    /**
     * Set when popChildFragments is called before the fragment is added; onCreateView checks it
     * and replays the pop.
     */
    private boolean pendingPopBack;
    /**
     * Last URI passed to openUri before the fragment was added; only the latest is kept, and
     * onCreateView opens it.
     */
    private Uri pendingUri;

    /**
     * The image cache reports loads for any URI, so a bitmap is applied only when it matches the
     * current track's uri; loads that finish after the track changed are dropped.
     */
    private final ImageCache.ImageListener artListener = new ImageCache.ImageListener() {
        @Override
        public void onImageLoaded(String uri, Bitmap art) {
            if (NowPlayingViewModel.trackOf(viewModel) != null && uri.equals(NowPlayingViewModel.trackOf(viewModel).uri))
                thumbnailView.setImageBitmap(art);
        }
    };

    /**
     * Toggles the app bar when a track panel is visible. The collapsing title is enabled while the
     * bar is not fully expanded, so setExpanded(isTitleEnabled()) expands a collapsed bar and
     * collapses an expanded one, with animation.
     */
    private final OnClickListener toolbarClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NowPlayingViewModel.trackOf(viewModel) != null && infoPanel.getVisibility() == View.VISIBLE)
                appBarLayout.setExpanded(collapsingToolbar.isTitleEnabled(), true);
        }
    };
    /**
     * Long press opens the player screen; while detached it returns false so the press is not
     * consumed.
     */
    private final OnLongClickListener toolbarLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (activity != null) {
                activity.navigateTo(Uri.parse("player://"));
                return true;
            } else
                return false;
        }
    };

    /**
     * Switches the title between the info panel and the collapsing toolbar as the bar moves. The
     * change is posted to a handler so the toolbar is not altered inside the offset callback
     * itself.
     */
    private final AppBarLayout.OnOffsetChangedListener appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener(){
        private final Handler handler = new Handler();
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, final int verticalOffset) {
            // The active view in toolbar switches depending on the expanded state.
            if (infoPanel.getVisibility() == View.VISIBLE) {
                // An offset of 0 means the bar is fully expanded, so the panel's own title should
                // show; any other offset hands the title to the collapsing toolbar.
                if (verticalOffset == 0) {
                    // Posts only when the title state must change, so scrolling does not queue one
                    // runnable per offset event.
                    if (collapsingToolbar.isTitleEnabled())
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCollapsingTitle(true);
                            }
                        });
                } else {
                    if (!collapsingToolbar.isTitleEnabled()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCollapsingTitle(false);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Tapping the controls area opens the player screen through the activity.
     */
    private final OnClickListener controlsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.navigateTo(Uri.parse("player://"));
        }
    };

    private final OnClickListener previousClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 steps back one track; the next button passes +1.
            player.skipTrack(-1);
        }
    };

    private final OnLongClickListener previousLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long press on previous seeks to the start instead of changing track.
            player.jumpToStart();
            return true;
        }
    };


    private final OnClickListener playPauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the paused flag from updatePlayIcon rather than asking the player, so the
            // action matches the icon on screen.
            if (paused)
                player.playAfterFocus();
            else
                player.pause();
        }
    };

    private final OnLongClickListener stopLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Stops only when not already stopped; returning false when stopped leaves the long
            // press unconsumed.
            if (player.getPlaybackState() != PlaybackState.Stopped) {
                player.stop(true);
                return true;
            } else
                return false;
        }
    };

    private final OnClickListener nextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            player.skipTrack(1);
        }
    };

    private final OnLongClickListener nextLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long press on next jumps to the end of the current item.
            player.jumpToEnd();
            return true;
        }
    };

    private final StateListener playbackStateListener = new StateListener() {
        @Override
        public void onStateChanged(PlaybackState state) {
            onPlaybackStateChanged(state);
        }
    };

    private final ActiveListener playingListener = new ActiveListener() {
        @Override
        public void onActiveChanged(boolean active) {
            // Ignores the reported flag and reads isPlayingNow from the player to set the icon.
            updatePlayIcon(player.isPlayingNow());
        }
    };

    private final TrackListener trackListener = new TrackListener() {
        @Override
        public void onVolumeChanged(int volume) {
            // A volume change also triggers a full track-info refresh.
            updateTrackInfo();
        }

        @Override
        public void onTrackChanged(MediaItem item, int numRetries) {
            updateTrackInfo();
            // While stopped, onPlaybackStateChanged has switched the debounced updater off, so
            // times are refreshed once here after a track change.
            if (player.getPlaybackState() == PlaybackState.Stopped)
                updateTimes();
        }
    };

    private final QueueListener queueListener = new QueueListener() {
        @Override
        public void onQueueChanged() {
            // Queue changes only change the previous and next counts.
            updateCounts();
        }
    };

    /**
     * Last values written by updateTimes. Reset to -2 in onStart and onStop so that the first
     * update after a restart normally differs and rewrites the views and arc.
     */
    private long lastDuration = -2;
    private long lastPosition = -2;

    /**
     * Constructed with 200; its onDebounced callback refreshes the times. startUiUpdates and
     * stopUiUpdates turn it on and off through setActive, depending on whether playback is
     * stopped.
     */
    private final Debouncer delayedUpdater = new Debouncer(200) {
        @Override
        protected void onDebounced() {
            updateTimes();
        }
    };
    //endregion

    // region Record view model status
    private void updateVisibleFlag() {
        // The flag is true only when a track is set, the panel is shown and the collapsing title
        // is off, meaning the bar was expanded. onStop records it and the next onCreateView passes
        // it to updateInfoPanel, so an expanded panel expands again.
        NowPlayingViewModel.setVisible(viewModel, NowPlayingViewModel.trackOf(viewModel) != null &&
                infoPanel.getVisibility() == View.VISIBLE && !collapsingToolbar.isTitleEnabled());
    }

    /**
     * show true moves the title from the collapsing toolbar into the panel, and false does the
     * reverse. Nothing happens while the panel is hidden, and each branch acts only when the state
     * differs, so repeated posts do nothing.
     */
    private void updateCollapsingTitle(boolean show) {
        if (infoPanel.getVisibility() == View.VISIBLE) {
            if (show) {
                if (collapsingToolbar.isTitleEnabled()) {
                    collapsingToolbar.setTitleEnabled(false);
                    titleText.setVisibility(View.VISIBLE);
                }
            } else {
                if (!collapsingToolbar.isTitleEnabled()) {
                    collapsingToolbar.setTitleEnabled(true);
                    // Copies the panel's current title so the collapsed bar shows the same text.
                    collapsingToolbar.setTitle(titleText.getText());
                    // INVISIBLE rather than GONE keeps the panel's layout unchanged while the
                    // title moves to the toolbar.
                    titleText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    // endregion

    public void setProgressState(int i) {
        // 1 shows the container without the bar, 2 shows both, and any other value removes the
        // container; openUri passes 0.
        switch (i) {
            case 1:
                progressBar.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                break;

            case 2:
                progressBar.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                break;

            default:
                progressBar.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.GONE);
        }
    }

    protected void updatePlayIcon(boolean playing) {
        // The icon shows the action the button will take: play while not playing, pause while
        // playing.
        paused = !playing;
        if (!playing) {
            playPauseButton.setImageResource(DrawableIds.play);
        } else {
            playPauseButton.setImageResource(DrawableIds.pause);
        }
    }

    /**
     * Picks one of three ways to fill the position and duration views and redraws the arc only
     * when a shown value changed. A known duration is shown directly. With no duration, buffer
     * length stands in for either the position or the duration, as below.
     */
    public void updateTimes() {

        // Despite its name, max holds the current position in ms; -1 is treated as unknown.
        long max = player.getPositionMs();
        long dur = player.getDurationMs();
        boolean update = false;
        final String BLANK = "--:--";

        // A duration of 0 or less means none is known. With an unknown position, the buffer length
        // is shown as the position and the duration is blanked.
        if (dur <= 0) {
            if (max == -1) {
                max = player.getBufferLength();
                if (max == -1)
                    max = 0;

                if (lastDuration != dur) {
                    // Text is compared before setText so identical values do not reset the view on
                    // every tick.
                    if (!durationView.getText().equals(BLANK))
                        durationView.setText(BLANK);
                    lastDuration = dur;
                    update = true;
                }
                if (lastPosition != max) {
                    String text = MediaHelper.formatDurationMs(max);
                    if (!positionView.getText().equals(text))
                        positionView.setText(text);
                    lastPosition = max;
                    update = true;
                }
            } else {
                // With a known position and no duration, the buffer length becomes the duration.
                // It is shown only when at least 1000 ms ahead of the position: at position 61000,
                // a buffer of 61500 shows "--:--" and a buffer of 65000 shows the formatted 65000.
                dur = player.getBufferLength();
                if (dur == -1)
                    dur = 0;

                if (lastDuration != dur) {
                    String text = BLANK;
                    if (dur - max >= 1000)
                        text = MediaHelper.formatDurationMs(dur);
                    if (!durationView.getText().equals(text))
                        durationView.setText(text);
                    lastDuration = dur;
                    update = true;
                }
                if (lastPosition != max) {
                    String text = MediaHelper.formatDurationMs(max);
                    if (!positionView.getText().equals(text))
                        positionView.setText(text);
                    lastPosition = max;
                    update = true;
                }
            }
        } else {
            // With a known duration, an unknown position shows as 0.
            if (max == -1)
                max = 0;

            if (lastDuration != dur) {
                String text = MediaHelper.formatDurationMs(dur);
                if (!durationView.getText().equals(text))
                    durationView.setText(text);
                lastDuration = dur;
                update = true;
            }
            if (lastPosition != max) {
                String text = MediaHelper.formatDurationMs(max);
                if (!positionView.getText().equals(text))
                    positionView.setText(text);
                lastPosition = max;
                update = true;
            }
        }
        // Redraw the progress arc only when a value changed
        if (update)
            progressDrawable.setProgress(dur, max);
    }

    protected void updateCounts() {
        // With 3 earlier and 5 later items this gives "<3" and "5>"; counts of 0 leave the views
        // empty.
        final String SKIP_FORMAT = "<%1$s";
        final String NEXT_FORMAT = "%1$s>";

        int numPrevious = player.getPreviousCount();
        int numNext = player.getNextCount();

        // Don't show count if it is 0.
        previousCountView.setText(numPrevious == 0 ? "" : String.format(SKIP_FORMAT, numPrevious));
        nextCountView.setText(numNext == 0 ? "" : String.format(NEXT_FORMAT, numNext));
    }

    protected void updateTrackInfo() {

        MediaItem item = player.getCurrentItem();
        // With no item or no info the method returns early, leaving the previous text and art on
        // screen.
        if (item == null)
            return;

        app.imagecache.TrackInfo info = item.getInfo();
        if (info == null)
            return;

        // The large title line shows the heading and the second line the subtitle.
        titleView.setText(info.getHeading());
        artistView.setText(info.getSubtitle());
        //Fire marquee
        titleView.setSelected(true);
        artistView.setSelected(true);

        // Falls back to the active station image; if both are null the cover is cleared.
        Bitmap art = player.getBitmap();
        if (art == null)
            art = player.getActiveStationImage();
        coverArt.setImageBitmap(art);
    }

    protected void onPlaybackStateChanged(PlaybackState state) {
        // Draw progress icon for connecting/buffering states.
        MediaItem track = player.getCurrentItem();
        // The spinner is used only when the current item's source type is -1; any other item hides
        // it and restores the arc.
        if (track != null && track.getSourceType() == -1) {
            switch (state) {
                case Connecting:
                    // Connecting shows the spinner fully opaque and Buffering at half alpha, and
                    // both remove the arc so it is not drawn under the spinner.
                    loadingIndicator.setVisibility(View.VISIBLE);
                    loadingIndicator.setAlpha(1f);
                    artFrame.setBackground(null);
                    break;
                case Buffering:
                    loadingIndicator.setVisibility(View.VISIBLE);
                    loadingIndicator.setAlpha(0.5f);
                    artFrame.setBackground(null);
                    break;
                // Transition leaves the spinner and arc as they are.
                case Transition:
                    break;
                default:
                    // Other states hide the spinner and put the arc back only if the spinner was
                    // showing.
                    if (loadingIndicator.getVisibility() == View.VISIBLE) {
                        loadingIndicator.setVisibility(View.GONE);
                        artFrame.setBackground(progressDrawable);
                    }
                    break;
            }
        } else {
            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                loadingIndicator.setVisibility(View.GONE);
                artFrame.setBackground(progressDrawable);
            }
        }

        // Timed updates run in every state except Stopped.
        if (state == PlaybackState.Stopped)
            stopUiUpdates();
        else
            startUiUpdates();
    }

    //region Fragment lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            host = activity.getSessionController();
            // The player comes from a process-wide singleton, not from the activity.
            player = AppManager.INSTANCE.getPlayerService();
        } else
            throw new RuntimeException(context + " must be instance of MainActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is scoped to this fragment, so a view model that already holds a child
        // fragment means the view is being built again.
        viewModel = new ViewModelProvider(this).get(NowPlayingViewModel.class);

        // A child fragment is left from a previous view instance.
        if (NowPlayingViewModel.contentOf(viewModel) != null)
            NowPlayingViewModel.setUiState(viewModel, MediaHelper.AppState.Reinitializing);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The image cache is the object returned by the session controller's getAppState.
        artLoader = activity.getSessionController().getAppState();
        rootView = inflater.inflate(LayoutIds.nowPlaying, container, false);
        appBarLayout = rootView.findViewById(ViewIds.appBar);
        progressContainer = rootView.findViewById(ViewIds.progressContainer);
        progressBar = progressContainer.findViewById(ViewIds.progressBar);
        collapsingToolbar = rootView.findViewById(ViewIds.collapsingToolbar);
        infoPanel = rootView.findViewById(ViewIds.infoPanel);
        toolbar = rootView.findViewById(ViewIds.toolbar);
        fragmentContainer = rootView.findViewById(ViewIds.fragmentContainer);
        fab = rootView.findViewById(ViewIds.fab);
        shownParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        // A copy is made so changing its size leaves shownParams, and the FAB's original layout,
        // untouched.
        hiddenParams = new CoordinatorLayout.LayoutParams(shownParams);
        hiddenParams.width = 0;
        hiddenParams.height = 0;
        titleText = infoPanel.findViewById(ViewIds.infoTitle);
        artistText = infoPanel.findViewById(ViewIds.infoArtist);
        albumText = infoPanel.findViewById(ViewIds.infoAlbum);
        thumbnailView = infoPanel.findViewById(ViewIds.infoImage);

        coverArt = rootView.findViewById(ViewIds.playerCoverArt);
        titleView = rootView.findViewById(ViewIds.playerTitle);
        artistView = rootView.findViewById(ViewIds.playerArtist);
        positionView = rootView.findViewById(ViewIds.playerPosition);
        durationView = rootView.findViewById(ViewIds.playerDuration);
        previousCountView = rootView.findViewById(ViewIds.playerPreviousCount);
        nextCountView = rootView.findViewById(ViewIds.playerNextCount);
        playbackControls = rootView.findViewById(ViewIds.playerControls);
        playbackControls.setOnClickListener(controlsClickListener);
        previousButton = playbackControls.findViewById(ViewIds.playerPrevious);
        previousButton.setOnClickListener(previousClickListener);
        previousButton.setOnLongClickListener(previousLongClickListener);
        playPauseButton = playbackControls.findViewById(ViewIds.playerPlayPause);
        playPauseButton.setOnClickListener(playPauseClickListener);
        playPauseButton.setOnLongClickListener(stopLongClickListener);
        nextButton = playbackControls.findViewById(ViewIds.playerNext);
        nextButton.setOnClickListener(nextClickListener);
        nextButton.setOnLongClickListener(nextLongClickListener);
        artFrame = playbackControls.findViewById(ViewIds.playerArtFrame);
        loadingIndicator = playbackControls.findViewById(ViewIds.playerLoading);
        // Built here because its constructor reads the context and activity for paint colors and
        // widths, which need the fragment to be attached.
        progressDrawable = new ProgressArcDrawable();
        artFrame.setBackground(progressDrawable);
        // Listen for changes on the app bar
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);

        toolbar.setOnClickListener(toolbarClickListener);
        toolbar.setOnLongClickListener(toolbarLongClickListener);
        activity.setupToolbar(toolbar);
        host.setSnackbarAnchor(rootView.findViewById(ViewIds.snackbarAnchor));

        // Adds 16 dp to the expanded title's top margin, for example 32 px at density 2. The
        // toolbar is freshly inflated each time, so the margin does not grow across view
        // instances.
        collapsingToolbar.setExpandedTitleMarginTop(collapsingToolbar.getExpandedTitleMarginTop()
                + (int) (MediaHelper.getDensity(activity) * 16));
        // Passing the saved flag as refreshPanel expands the bar again only if it was expanded
        // when the last view stopped.
        updateInfoPanel(NowPlayingViewModel.isVisibleOf(viewModel));
        FragmentManager fm = getChildFragmentManager();
        fm.registerFragmentLifecycleCallbacks(backStackListener, false);

        // Seeds content with whatever fragment the child manager already holds in the container,
        // or null.
        androidx.fragment.app.Fragment top = fm.findFragmentById(ViewIds.fragmentContainer);
        NowPlayingViewModel.setContent(viewModel, top);

        //Process pending requests.
        if (pendingPopBack)
            popChildFragments();

        if (pendingUri != null)
            openUri(pendingUri);
        ViewCompat.setImportantForAccessibility(rootView, 1);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The child fragment record is dropped only when the fragment itself is destroyed, not
        // when just its view goes.
        NowPlayingViewModel.setContent(viewModel, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so a later view does not get a second
        // callback.
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(backStackListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the state Interactive before listeners are added; onStop sets Idle.
        NowPlayingViewModel.setUiState(viewModel, MediaHelper.AppState.Interactive);
        // Forces the next updateTimes to rewrite both views and the arc.
        lastDuration = lastPosition = -2;
        player.addStateListener(playbackStateListener);
        player.addActiveListener(playingListener);
        player.addTrackListener(trackListener);
        player.addQueueListener(queueListener);
        artLoader.addListener(artListener);

        PlaybackState state = player.getPlaybackState();
        // After registering, every control is refreshed from the player's current state instead of
        // waiting for a callback. onPlaybackStateChanged also starts or stops the debounced
        // updater.
        updatePlayIcon(player.isPlayingNow());
        onPlaybackStateChanged(state);
        updateCounts();
        updateTrackInfo();
        updateTimes();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must run while the views still show the final bar state, so the next view instance can
        // restore it.
        updateVisibleFlag();
        NowPlayingViewModel.setUiState(viewModel, MediaHelper.AppState.Idle);
        player.removeStateListener(playbackStateListener);
        player.removeActiveListener(playingListener);
        player.removeTrackListener(trackListener);
        player.removeQueueListener(queueListener);
        artLoader.removeListener(artListener);
        // Removes each listener added in onStart and stops timed updates, so nothing updates views
        // while the fragment is stopped.
        stopUiUpdates();
        lastDuration = lastPosition = -2;
    }

    //endregion

    //region Player methods

    public void popChildFragments() {
        // Defer the request until the fragment is added
        if (!isAdded()) {
            // Deferred until the fragment is added; onCreateView replays it.
            pendingPopBack = true;
            return;
        } else
            pendingPopBack = false;
        try {
            // Clear the child back stack
            final FragmentManager fm = getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // Pops back to the id of the oldest entry with flag 1. Any exception is printed
                // and not rethrown.
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setExpanded(boolean expanded) {
        appBarLayout.setExpanded(expanded);
    }

    public void collapseAppBar(boolean expand) {
        // Acts only when the panel is shown and the bar is expanded, where the collapsing title is
        // off. The parameter is passed as the animation flag.
        if (NowPlayingViewModel.trackOf(viewModel) != null && infoPanel.getVisibility() == View.VISIBLE &&
                !collapsingToolbar.isTitleEnabled())
            appBarLayout.setExpanded(false, expand);
    }

    public void openUri(Uri uri) {
        // Before the fragment is added only the latest URI is kept, and onCreateView opens it.
        if (!isAdded()) {
            pendingUri = uri;
            return;
        } else
            pendingUri = null;

        setProgressState(0);

        String schemeName = uri.getScheme();
        String host = uri.getSchemeSpecificPart();
        androidx.fragment.app.Fragment fragment;

        // Four browser targets, matched ignoring case, clear the track and open preference
        // fragments. Any other browser target or scheme opens a media list for the URI.
        if ("browser".equalsIgnoreCase(schemeName)) {
            if ("//Settings".equalsIgnoreCase(host)) {
                setTrack(null);
                fragment = PreferenceHost.createFragment("AppSettingsUIProxy");
            } else if ("//Store".equalsIgnoreCase(host)) {
                setTrack(null);
                fragment = PreferenceHost.createFragment("AppStoreUIProxy");
            } else if ("//Offers".equalsIgnoreCase(host)) {
                setTrack(null);
                fragment = PreferenceHost.createFragment("OffersUIProxy");
            } else if ("//Info".equalsIgnoreCase(host)) {
                setTrack(null);
                fragment = PreferenceHost.createFragment("AppAboutUIProxy");
            } else
                fragment = MediaItemListFragment.newInstance(uri, 1);

        } else
            fragment = MediaItemListFragment.newInstance(uri, 1);

        // Use the URI as fragment tag.
        String tag = uri.toString();
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();

        // Animations are used only when something is already shown, so the first fragment appears
        // without a transition.
        if (NowPlayingViewModel.contentOf(viewModel) != null) {
            trans.setCustomAnimations(FragmentAnimations.enter,
                    FragmentAnimations.exit,
                    FragmentAnimations.popEnter,
                    FragmentAnimations.popExit);
        }
        trans.replace(ViewIds.fragmentContainer, fragment, tag);
        trans.addToBackStack(tag);

        // A failed commit is printed and not rethrown; playback is still requested afterwards.
        try {
            trans.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.requestPlayback();
    }

    public void setTrack(TrackInfo track) {
        // The reference comparison means an equal but distinct TrackInfo still counts as a change.
        // This variant always refreshes the panel without expanding or collapsing the bar.
        if (NowPlayingViewModel.trackOf(viewModel) != track) {
            NowPlayingViewModel.setTrack(viewModel, track);
            updateInfoPanel(false);
        }
    }

    public void setTrackAndRefresh(TrackInfo track, boolean animate) {
        if (NowPlayingViewModel.trackOf(viewModel) != track) {
            NowPlayingViewModel.setTrack(viewModel, track);
            // Same as setTrack, but the caller decides whether the bar is expanded or collapsed to
            // fit the new panel.
            updateInfoPanel(animate);
        }
    }

    protected void startUiUpdates() {
        delayedUpdater.setActive(true);
    }

    protected void stopUiUpdates() {
        delayedUpdater.setActive(false);
    }

    public void setFabAction(int icon, OnClickListener clickListener) {
        // A zero icon or a null listener hides the FAB by shrinking it; the icon and listener are
        // still applied either way.
        if (icon == 0 || clickListener == null)
            fab.setLayoutParams(hiddenParams);
        else
            fab.setLayoutParams(shownParams);

        fab.setImageResource(icon);
        fab.setOnClickListener(clickListener);
    }

    public void updateInfoPanel(boolean refreshPanel) {
        // On a television the panel is always hidden, whatever the track.
        boolean hideTrackInfo = (AppManager.INSTANCE.isTelevision());
        if (NowPlayingViewModel.trackOf(viewModel) == null || hideTrackInfo) {

            infoPanel.setVisibility(View.GONE);
            collapsingToolbar.setTitleEnabled(false);
            collapsingToolbar.setTitle(null);

            titleText.setText(null);
            artistText.setText(null);
            albumText.setText(null);
            thumbnailView.setImageBitmap(null);

            if (refreshPanel)
                appBarLayout.setExpanded(false, false);
        } else {
            titleText.setText(NowPlayingViewModel.trackOf(viewModel).title);
            // Counts the hidden parts of title, artist, album and thumbnail; a count of 4 means
            // nothing would show and the whole panel is hidden. A track with only a title gives 3
            // and keeps the panel.
            int hiddenEntries = 0;

            if (NowPlayingViewModel.trackOf(viewModel).title == null || NowPlayingViewModel.trackOf(viewModel).title.length() == 0) {
                hiddenEntries++;
                titleText.setSelected(false);
                titleText.setVisibility(View.GONE);
            } else {
                // Needed for Marquee
                titleText.setVisibility(View.VISIBLE);
                titleText.setSelected(true);
            }
            artistText.setText(NowPlayingViewModel.trackOf(viewModel).artist);
            if (NowPlayingViewModel.trackOf(viewModel).artist == null || NowPlayingViewModel.trackOf(viewModel).artist.length() == 0) {
                hiddenEntries++;
                artistText.setSelected(false);
                artistText.setVisibility(View.GONE);
            } else {
                // Needed for Marquee
                artistText.setVisibility(View.VISIBLE);
                artistText.setSelected(true);
            }
            albumText.setText(NowPlayingViewModel.trackOf(viewModel).album);
            if (NowPlayingViewModel.trackOf(viewModel).album == null || NowPlayingViewModel.trackOf(viewModel).album.length() == 0) {
                hiddenEntries++;
                albumText.setSelected(false);
                albumText.setVisibility(View.GONE);
            } else {
                // Needed for Marquee
                albumText.setVisibility(View.VISIBLE);
                albumText.setSelected(true);
            }

            Bitmap art;
            String uri = NowPlayingViewModel.trackOf(viewModel).uri;
            // A cached bitmap for the uri wins; the bitmap carried by the track is the fallback.
            if (TextUtils.isEmpty(uri))
                art = null;
            else
                art = artLoader.getCachedBitmap(uri);
            //Last try
            if (art == null)
                art = NowPlayingViewModel.trackOf(viewModel).art;

            thumbnailView.setImageBitmap(art);
            // The thumbnail is hidden only when both art and uri are null. With a uri whose image
            // is not cached yet it stays visible, so artListener can fill it later.
            if (NowPlayingViewModel.trackOf(viewModel).art == null && NowPlayingViewModel.trackOf(viewModel).uri == null) {
                thumbnailView.setVisibility(View.GONE);
                hiddenEntries++;
            } else
                thumbnailView.setVisibility(View.VISIBLE);

            // Hide if all are hidden
            if (hiddenEntries == 4) {
                infoPanel.setVisibility(View.GONE);
                collapsingToolbar.setTitleEnabled(false);
                collapsingToolbar.setTitle(null);

                if (refreshPanel)
                    appBarLayout.setExpanded(false, false);
            } else {
                infoPanel.setVisibility(View.VISIBLE);
                // The panel starts in collapsed-title mode. When refreshPanel expands the bar, the
                // offset listener sees 0 and moves the title back into the panel.
                collapsingToolbar.setTitleEnabled(true);
                collapsingToolbar.setTitle(NowPlayingViewModel.trackOf(viewModel).title);
                // Force collapsing view.
                titleText.setVisibility(View.INVISIBLE);
                if (refreshPanel)
                    appBarLayout.setExpanded(true, false);
            }
        }
    }
    //endregion

    //region View model class
    public static class NowPlayingViewModel extends ViewModel {

        /**
         * The fragment moves it to Reinitializing in onCreate, Interactive in onStart and Idle in
         * onStop.
         */
        private MediaHelper.AppState uiState = MediaHelper.AppState.Initializing;
        /**
         * Written by updateVisibleFlag in onStop and read by onCreateView to restore the expanded
         * panel.
         */
        private boolean visible;
        private TrackInfo track = null;
        /**
         * The child fragment currently in the container; kept across view instances and cleared
         * when the fragment or that child is destroyed.
         */
        private Fragment content;

        static TrackInfo trackOf(NowPlayingViewModel instance) {
            return instance.track;
        }

        static androidx.fragment.app.Fragment contentOf(NowPlayingViewModel instance) {
            return instance.content;
        }

        static boolean isVisibleOf(NowPlayingViewModel instance) {
            return instance.visible;
        }

        static void setTrack(NowPlayingViewModel instance, TrackInfo info) {
            instance.track = info;
        }

        static void setContent(NowPlayingViewModel instance, androidx.fragment.app.Fragment content) {
            instance.content = content;
        }

        static void setVisible(NowPlayingViewModel instance, boolean visible) {
            instance.visible = visible;
        }

        static void setUiState(NowPlayingViewModel instance, MediaHelper.AppState state) {
            instance.uiState = state;
        }
    }
    //endregion

    public static class TrackInfo {

        /**
         * All fields are final. title feeds both the panel and the collapsed title, and uri serves
         * as the image-cache key and as the match key in artListener.
         */
        public final CharSequence title;
        public final CharSequence artist;
        public final CharSequence album;
        public final String uri;
        public final Bitmap art;
        public final boolean enabled;

        public TrackInfo(CharSequence title, CharSequence artist, CharSequence album,
                         String uri, Bitmap art, boolean enabled) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.uri = uri;
            this.art = art;
            this.enabled = enabled;
        }
    }

    /**
     * An inner class because its constructor reads the fragment's context and activity, so it must
     * be created while the fragment is attached.
     */
    private class ProgressArcDrawable extends Drawable {
        private final Paint progressPaint;
        private final Paint trackPaint;
        private final RectF bounds = new RectF();
        private float progress = 0f;

        public ProgressArcDrawable() {
            Context ctx = NowPlayingFragment.this.getContext();
            int progressWidth = (int) MediaHelper.dpToPx(ctx, 2);
            // The track stroke is 3 dp and the progress stroke 2 dp, so the progress sits inside
            // the wider track.
            int trackWidth = (int) MediaHelper.dpToPx(ctx, 3);

            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setColor(MediaHelper.getAccentColor(activity));
            progressPaint.setStrokeWidth(progressWidth);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);

            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setColor(activity.getResources().getColor(ColorRes.progressTrack));
            trackPaint.setStrokeWidth(trackWidth);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Maps position to sweep degrees: max 200000 and progress 50000 give 350 × 0.25 = 87.5.
         * Progress above max is clamped to the full 350, and max 0 or less gives 0. Redraw is
         * requested only when the sweep changes.
         */
        public void setProgress(float max, float progress) {
            float maxSweep = 350f;
            float newProgress = 0f;
            if (max > 0f) {
                if (progress > max)
                    progress = max;
                newProgress = maxSweep * (progress / max);
            }
            if (this.progress != newProgress) {
                this.progress = newProgress;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {

            // Canvas angles run clockwise from 3 o'clock, so the arc starts at 95 and ends at 445,
            // that is 85, leaving a 10-degree gap centered at the bottom.
            float startAngle = 95f;
            float sweepAngle = 350f;
            canvas.drawArc(bounds, startAngle, sweepAngle, false, trackPaint);
            canvas.drawArc(bounds, startAngle, progress, false, progressPaint);

        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Pulls the oval 5 px in from every edge; strokes are centered on the oval's outline.
            this.bounds.set(bounds);
            this.bounds.inset(5, 5);
        }

        @Override
        public void setAlpha(int alpha) {
            // Not implemented
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Not implemented
        }

        @Override
        public int getOpacity() {
            // Reports TRANSLUCENT because the arcs cover only part of the bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
