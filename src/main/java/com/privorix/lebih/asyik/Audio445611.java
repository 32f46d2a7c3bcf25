/*
 * Runs an audio playlist screen: it builds the track list from bundled array resources or asks a
 * playlist manager service to load, expand and save it, binds to a playback service and a cache
 * service, and turns button taps and menu picks into service calls or service intents. The
 * playlist field is the shared hub: it is handed to the playback service, shown by the adapter,
 * and replaced when the manager broadcasts a loaded or expanded list. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves the list, unbinds and
 * unregisters them. Service references are therefore usable only between those calls, and only
 * after their connection callbacks have run. Shuffle and repeat modes are persisted in preferences
 * and pushed to both the local and the service playlist. Track info dialogs, permission requests
 * and cache synchronisation run as side paths that report back on the main thread.
 */
package com.privorix.lebih.asyik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this for all of them
 * when it creates the adapter.
 */
public class Audio445611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must match on
     * both sides, or the value comes back as null, false or 0 after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7HTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String INTENT_AUTO_PLAY = "AutoPlayTrack";
    /**
     * Name of the SharedPreferences file returned by getSettingsPrefs, which holds only the
     * shuffle and repeat modes below; scroll position and playback state go to the activity's own
     * getPreferences file instead.
     */
    protected static final String PREFS_NAME = "com.privorix.lebih.asyik.AudioActivity";
    /**
     * Both mode keys store an enum constant's name() and are read back with valueOf, so renaming a
     * Playlist enum constant makes a previously stored value throw on read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen started in requestSettingsPermission;
     * onActivityResult matches on it to resume the pending sound assignment.
     */
    private static final int RC_PICK_PERMISSION_REQUEST = 50;
    /**
     * Context menu group ids. The group id selects the action in onContextItemSelected while the
     * item id carries the playlist position, so these values must stay distinct from each other.
     */
    private static final int CM_GROUP_RINGTONE= 1;
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_DOWNLOAD = 11;
    private static final int CM_GROUP_DOWNLOAD_QUEUE = 12;
    private static final int CM_GROUP_DOWNLOAD_ABORT = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_PLAY_URL = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_RESTART = 18;
    private static final int CM_GROUP_FLUSH_CACHE = 19;
    private static final int CM_GROUP_TRACK_INFO = 6;
    /**
     * Dialog ids used with showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    
    /**
     * Sound-request codes that pick the RingtoneManager type in setAudioWithPermission and
     * onRequestPermissionsResult. None of them may be -1, which the pending fields use to mean
     * nothing is pending.
     */
    private static final int PERMISSION_TO_USE_RINGTONE = 1;
    private static final int PERMISSION_TO_USE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_TO_USE_ALARM_SOUND = 3;
    
    /**
     * Playlist file name given to the manager service for load, save and expand, and also baked
     * into the reload PendingIntent of the download-and-play action.
     */
    private static final String DEFAULT_FILENAME = "Audio445611_playlist.json";

    private static boolean featureEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity uses the material
     * theme.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();

    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Content of the track info dialog. The fetch listeners and fillTrackInfo fill these fields,
     * onPrepareDialog renders them, and they are saved and restored so an open dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String statusText;
    /**
     * True while the track info dialog is up. The OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog views only when it is set.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track info text. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * -1 in both fields means no request is pending. pendingTrackIndex holds a playlist
     * position.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and read by
     * onPrepareDialog to start the fetch. showTrackInfo, a cancel or a failure clears it. It is
     * saved as a Parcelable, so a progress dialog restored after rotation starts a fresh fetch for
     * the same item.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * All three receivers are registered on this manager, so only broadcasts sent inside this
     * app's process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is null while unregistered; onStart checks for null so a receiver is never
     * registered twice, and onStop nulls each one after unregistering it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy. Binding completes
     * asynchronously, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up the text and scroll views inside it.
     */
    private View trackInfoView;
    /**
     * Looked up in updateNowPlayingUi and nulled in onStop, which also ends the positionUpdater
     * loop at its next tick because that runnable requires a non-null seek bar.
     */
    private SeekBar seekBar;
    /**
     * Flags gating the sound, share and share-menu entries. They are checked both when the menus
     * are built and again when a pick is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * When true the playlist comes from the manager service (load, expand, save); when false it is
     * built in-process from resources. onRestart and onStop act only for expandable playlists.
     */
    private boolean playlistExpandable;
    /**
     * Toggled by each blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Request to start track 0 once both a playlist and a bound service exist; onServiceConnected
     * and refreshPlaylistView consume it. An explicit autoPlayTrack index takes precedence over
     * it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The refresh menu item, or null before the options menu is created or when the menu drops it.
     * showRefreshAction needs it to swap in the progress view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner was requested before refreshItem existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * String resource of the app name, resolved once in onCreate while still -1; share messages
     * fall back to it when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Last live-stream URL whose Shoutcast fetch returned null or empty info, so isNewFailedUrl
     * can skip an immediate refetch of it. volatile makes a write from the fetch callback visible
     * on the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * The activity's playlist. It may be swapped for the service's own instance on connect, or
     * replaced by a manager broadcast. It stays null while an expandable playlist is still
     * loading.
     */
    private Playlist playlist;

    /**
     * One toast is reused so repeated mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Cache service reference, set in cacheConnection; cacheTask is the running sync and is
     * cancelled in onStop, and cacheRequest is cleared when the cache service disconnects.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheRequest;
    /**
     * Initial icon colours, replaced by applyThemeColors, which onCreate calls, and again by
     * onToolbarSwatchReady.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is issued, so an onStart that runs before
     * onServiceConnected does not bind again. onStop unbinds when either flag is set. cacheBound
     * takes the result of bindService itself.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks run where dialogs and toasts may be touched.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent, with -1 meaning none. It is consumed once by
     * onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the playback service binds. It redraws the now-playing controls, reconciles the
     * activity's playlist with the service's, starts any requested auto-play, and refreshes the
     * mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The UI can now read service state, so the controls are redrawn straight away.
            serviceBound = true;
            updateNowPlayingUi();

            // A service already paused on this playlist gets the blinking time display that a
            // freshly created view would otherwise lack.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation has three outcomes. A non-empty service playlist with the same
            // identity is adopted. A non-empty service playlist with a different identity is left
            // alone, so the other session keeps playing. A null or empty service playlist is
            // replaced with ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the service holds the same playlist with 5 tracks, so this activity
                // switches to that instance; the service holds 0 tracks, so it receives this
                // activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // make sure we work on the exact same playlist instance
                        playlist = servicePlaylist;
                        // The retry count is reset and resuming turned off whenever this
                        // activity adopts the service's playlist.
                        audioService.retryCount = 0;
                        // Turning off resume here keeps the service from resuming a remembered
                        // position for the playlist it has just handed over or received.
                        audioService.setResumeEnabled(false);

                        // The adapter is pointed at the same instance, so rows reflect the current
                        // index the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no usable playlist, so this activity's playlist becomes the
                    // service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                }

                // An explicit index from the intent wins over pendingAutoPlay. Both are cleared
                // afterwards so a later reconnect does not start playback again. playTrack still
                // needs the adapter to hold an item at that index.
                if (autoPlayTrack >= 0) {
                    // auto-play the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // auto-play the first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are redrawn here because getShuffleMode and getRepeatMode may fall back to
            // values held by the service.
            updateModeIcons();
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It selects the shared cache file, merges this screen's
     * cache file into it, then starts a CacheSyncTask that reconciles the cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            // bind our cache service
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            // Marked bound here as well as in onStart, so onStop unbinds whichever way the flag
            // was set.
            cacheBound = true;

            // The shared cache is selected before the screen-specific file is merged and deleted,
            // and the service is called in that order.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio445611_cache.dat");
            // Brings the list's cache states in line with the cache now that it is bound.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread, so the reference is set before execute.
            cacheTask.activity = Audio445611.this;
            cacheTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheRequest are reset here; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so successive ticks
     * alternate. Nothing happens until the label has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second while playing, and schedules its next run
     * only while the service reports isPlaying. A null service or seek bar ends the loop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String curTime = TimeFormat.format(position);
                    setCurrentTimeText(curTime);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Builds the controls and list, restores saved dialog and menu state, reads the auto-play
     * request, and then either builds the playlist from resources or asks the manager service to
     * load it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445611_activity_title);

        // inflate controls from stub
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // ViewStub.NO_ID lets the inflated controls keep the id from their own layout instead of
        // taking one from the stub, which later findViewById lookups rely on.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();

            // If nothing was inflated, the stub is hidden so it takes no space.
            if (inflated == null) controlsStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only when their field is still null, the same lazy lookup that
        // updatePlayPauseButtons uses.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; the code dereferences it without a null check.
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The fallback title resource is resolved only once; later share messages use it.
        if (appNameRes == -1) appNameRes = AppInfo.getFallbackTitleRes(this);

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // On recreation the dialog flags, the last failed URL, the track info texts and the menu
        // flags all come back from the bundle.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            // Restoring the failed URL keeps a reopened info dialog from refetching a stream that
            // just failed.
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means the progress dialog will be restored, and onPrepareDialog
            // will start the fetch for that item again.
            if (pendingItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The status line reappears right away instead of waiting for the service to connect.
            if (statusText != null) setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // INTENT_AUTO_PLAY carries the track index to play; -1 means none was requested. A
            // recreated screen leaves it unread, so the track is not started again.
            autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Every create starts without a pending auto-play of track 0; only an explicit intent
        // index can request playback here.
        pendingAutoPlay = false;

        // When the manager service is idle, this method decides how to obtain the playlist itself.
        // When the manager is busy, a broadcast will deliver the playlist later, so only the menu
        // flags and the spinner are set up.
        if (!Audio445611_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and files array
            // resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445611_track_types, R.array.Audio445611_track_files);

            // Expandable lists always show the refresh action and are loaded asynchronously; the
            // reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is the accepted age of the saved playlist. While track
                // info is shown or pending, the age limit passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // build the playlist from the bundled resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used in expandPlaylist; the two must match for playlists to be
                // recognised as one.
                builder.name = "Audio445611/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio445611_track_files,
                        R.array.Audio445611_track_titles,
                        R.array.Audio445611_track_descriptions,
                        R.array.Audio445611_track_types);
                // The resource-built list gets automatic expand mode and the current saved modes,
                // so it starts in the same shuffle and repeat state as the icons.
                resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Records this activity's class name on the playlist.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter and, if the service is already bound, applies any auto-play
                // request.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio445611_track_types, R.array.Audio445611_track_files);
            }

            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio445611_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the banner layout; onDelayedAdLoad repeats this call.
        AdHelper.loadContentAd(this, bannerLayout);

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // A value of -1 tells applyThemeColors to derive the icon colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * True when the parent checker finds the material theme in use for this activity.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.usesTheme(this, "material");
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445611_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent class names come from an array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The framework keeps a built dialog per id until removeDialog. The progress dialog is removed
     * by showTrackInfo, by its cancel handler and by the failure paths, so it is rebuilt for each
     * request.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container. The view
                // is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and drops pendingItem. It also removes the
                // dialog, so the next request builds it again and restarts the fetch in
                // onPrepareDialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called on every showDialog, including the automatic reshow after recreation. For the info
     * dialog it fills the views from the track info fields; for the progress dialog it starts the
     * fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The views are filled only while the flag is set, so a restored info dialog shows saved
        // text rather than stale layout defaults.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the no-title placeholder instead of a blank line.
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // Each metadata section (artist, album, year, Shoutcast, description) has a heading, a
            // divider line and a text view that are shown or hidden together. Example: an empty
            // artist hides all three artist views.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Scrolling must wait until the text has been laid out, so the saved offset is
                    // applied through a runnable posted to the scroll view.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_PROGRESS) {
            // The item is captured in a final local so the listeners below can use it after
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A new fetch starts without the previous track's metadata.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // For live streams, Shoutcast info is fetched unless this URL failed last time, in
                // which case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    // Example: lastFailedUrl is "u1". An item with uri "u1" skips the fetch, while
                    // one with "u2" starts a FetchShoutcastTask.
                    if (isNewFailedUrl(item.uri)) {
                        FetchShoutcastTask.FetchShoutcastListener listener = new FetchShoutcastTask.FetchShoutcastListener() {
                            @Override public void onGetShoutcastInfo(String url, ShoutcastInfo info) {
                                // Both null and the exact instance returned by
                                // ShoutcastInfo.empty(), compared by reference, count as a
                                // failure, and the URL is remembered.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastFailedUrl = url;
                                }

                                showTrackInfo(item, info);
                            }
                        };

                        // pendingItem stays set during the fetch so a rotation restores the
                        // progress dialog and retries.
                        pendingItem = item;
                        FetchShoutcastTask shoutcastTask = new FetchShoutcastTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Non-stream items read tag metadata: assets through an AssetInfoTask, anything
                // else through a FetchTrackInfoTask on the URI.
                pendingItem = item;
                TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                    @Override
                    public void onGetTrackInfo(String title, String artist, String album, String year, String description) {
                        // Title and description stay the item's; the file's metadata adds the rest.
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        showTrackInfo(item, null);
                    }
                };

                // Local assets are opened from the APK. When playlist.folder is non-empty it is
                // prepended, so a folder "music" and a URL "a.mp3" open "music/a.mp3". A dialog
                // restored while the playlist still loads has no folder.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            filename = playlist.folder + "/" + filename;
                        }

                        // openFd throws IOException when the asset is absent, and also when the
                        // asset is stored compressed inside the APK.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException ioe) {
                        // On failure the task and item are dropped. Removing the dialog and
                        // showing the toast are posted, so they run after onPrepareDialog has
                        // returned.
                        ioe.printStackTrace();
                        trackInfoTask = null;

                        pendingItem = null;
                        if (mainHandler != null) mainHandler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                final String msg = getString(R.string.unable_to_get_track_info);
                                Toast.makeText(Audio445611.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Anything that is neither a stream nor an asset is fetched by its URI.
                FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(listener);
                trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
            } else {
                // A progress dialog restored with no pending item has nothing to fetch, so it is
                // removed on the next loop turn.
                if (mainHandler != null) mainHandler.post(new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * True only for a non-null URL that differs from the last failure. Example: lastFailedUrl "u1"
     * gives false for "u1" and for null, and true for "u2".
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public final void onItemClick(int position) {
        // The adapter reports a negative position when no row applies, and such clicks are
        // ignored.
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Trace: "Audio" lower-cased is "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each entry uses the row position as its item id and its action as its group id, which
     * onContextItemSelected decodes. Invalid positions get no menu at all.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The playlist must exist and the position must be valid before any entry is added.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and telephony support; hasTelephony also counts a
        // device with no TelephonyManager as able to ring.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // The cache and playback entries (groups 11-19), each where its handler in
        // onContextItemSelected acts.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Download entries appear only for downloadable items that are not live streams, the
            // same test the handlers apply again.
            menu.add(CM_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CM_GROUP_DOWNLOAD_QUEUE, position, 0, R.string.audio_context_menu_download);
            // Cancel is offered only while the cache service is bound, because its handler calls
            // the bound service directly.
            if (cacheService != null) {
                menu.add(CM_GROUP_DOWNLOAD_ABORT, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(CM_GROUP_FLUSH_CACHE, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Play is always offered once the menu exists.
        menu.add(CM_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        // Pause and stop appear only for the current track of the playlist the service is playing.
        boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if (isCurrentTrack) {
            menu.add(CM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(CM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // && binds tighter than ||, so restart appears for the current track, or for any row while
        // both services are bound.
        if (isCurrentTrack || audioService != null && cacheService != null) {
            menu.add(CM_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * Share is forced to an always-shown action with its own icon. The refresh item is kept only
     * when needed, and a spinner requested before the menu existed is shown now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Showing the spinner here also clears startProgressWhenReady, because refreshItem now
            // exists.
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            // Without a refresh action, refreshItem is nulled so showRefreshAction only records
            // later requests.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Every mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleModeId = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedItem = shuffleModeMenu.findItem(shuffleModeId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // Unknown repeat modes check the off item, the same as OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatModeMenu.findItem(repeatModeId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch was found; the controls bar then keeps its layout colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        // The text colour becomes the active icon colour; a value of -1 makes applyThemeColors
        // read the toolbar theme instead.
        applyThemeColors(textColor);
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks an item
        // this activity did not add.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Showing the progress dialog is what starts the fetch, in onPrepareDialog, using the
            // pendingItem set just before.
            case CM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            case CM_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Sound assignment first needs the system write-settings grant on Android M
                    // and later, and then the storage permission checked in
                    // setAudioWithPermission.
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_TO_USE_RINGTONE, position);
                    } else {
                        // Without the grant, the sound type and position are remembered and the
                        // user is sent to the settings screen; onActivityResult continues from
                        // there.
                        requestSettingsPermission(PERMISSION_TO_USE_RINGTONE, position);
                    }
                }
                break;
            case CM_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_TO_USE_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(PERMISSION_TO_USE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CM_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_TO_USE_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(PERMISSION_TO_USE_ALARM_SOUND, position);
                    }
                }
                break;
            case CM_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;

                    // The share text names the chosen row. If the built text is empty, the app
                    // name is used instead; a missing item or playlist gives an error toast and no
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Both play groups start the chosen position through playTrack.
            case CM_GROUP_PLAY:
            case CM_GROUP_PLAY_URL:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case CM_GROUP_PAUSE:
                // Pause and stop act only when the service is playing this same playlist and the
                // position is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The retry count is reset and resume disabled before each command sent from
                    // this menu.
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);

                    // Pause is sent as a service command using the service's own action string,
                    // not as a direct call on the bound instance.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            case CM_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case CM_GROUP_RESTART:
                // Restart on the current track seeks to 0 and records a size of 0 for its cache
                // entry. On any other row it only records the size, and only while the cache
                // service is bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);

                        // Seek to beginning
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUri(position), 0);
                        }

                        // The list is redrawn so rows pick up the changed cache state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else if (cacheService != null){
                        cacheService.setItemSize(playlist.getTrackUri(position), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            // Download-and-play builds a PLAY intent and hands it to the cache service as a
            // PendingIntent, so playback can start after the download. Live streams and
            // non-downloadable items are skipped.
            case CM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents that differ only in extras
                            // are treated as the same, so a shared code would let a later request
                            // overwrite an earlier one.
                            int pendingCode = RequestCodes.next();
                            // The PLAY intent carries the track index, a player type of 0, the
                            // playlist id, the manager prefix and, when present, the title.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.privorix.lebih.asyik.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_MANAGER_PREFIX", Audio445611_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) playIntent.putExtra("com.privorix.lebih.asyik.extra.TITLE", title);

                            // A nested PendingIntent lets the playback service reload the saved
                            // playlist file, and it gets its own request code as well.
                            Intent intent = Audio445611_PlaylistManager.createLoadIntent(this, DEFAULT_FILENAME);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an explicit DOWNLOAD intent starts the
                                // service with the URI, an auto-play flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            // Queue-only download: the same routing as above, but the intent sets AUTOPLAY to
            // false and carries no play intent.
            case CM_GROUP_DOWNLOAD_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            // Cancelling a download calls the bound cache service directly, so nothing happens
            // while it is unbound.
            case CM_GROUP_DOWNLOAD_ABORT:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                }

                break;
            // Deleting a cached copy goes through the bound service, or through a DELETE intent
            // when it is unbound.
            case CM_GROUP_FLUSH_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            default:
                // Groups this activity does not know go to super; every handled group returns
                // true, even if its guards let nothing happen.
                return super.onContextItemSelected(item);
        }

        // True marks the pick as consumed for every group handled above.
        return true;
    }

    /**
     * Cancelling the fetch keeps its listener from touching dialogs of a destroyed activity. The
     * service reference is dropped so the destroyed activity no longer uses it.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Before refreshing, the scroll position and playback state are saved; expandPlaylist
            // then rebuilds the list and shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The share text prefers the service's now-playing text, unless it is empty or equals
            // the no-track string, and appends a shareable URI. Without a service track it uses
            // the playlist's current item, and the app name is the last fallback.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Example: the now-playing text "Song" and a shareable uri U give the
                    // listening_to text for "Song" followed by a space and U.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // Repeat changes need a playlist, while shuffle changes below apply even without one.
            // Menu picks pass a null message, so no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
        }

        // Unhandled ids, including repeat picks made without a playlist, fall through to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            // Play hands the current playlist to the service and starts its current index, or
            // index 0 when there is no playlist. Nothing happens before the service binds.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            // When the service is playing this playlist, the command goes to the service.
            // Otherwise only the local current index moves, with the MANUAL reason, and the list
            // is redrawn without starting playback.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            // Previous follows the same split: a service command when this playlist is playing,
            // otherwise only a local move.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            // The shuffle button toggles between sequential and shuffle and confirms the change
            // with a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming each new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is in progress, and its presence is what
        // restores the progress dialog in onCreate.
        if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_7HTML, lastFailedUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * This applies only to expandable playlists. An EXPANDED status expands again; a SAVED one
     * reloads with the 24-hour age limit. Other statuses need
     * nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // check playlist status to see if we need to do anything
            PlaylistStatus status = Audio445611_PlaylistManager.readStatus(this);
            // The return matters: an expansion replaces the list, so the SAVED check below must
            // not also start a load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bannerLayout);
    }

    /**
     * Binds both services once per start, registers the three local receivers if they are not
     * registered yet, and redraws the controls, which show the no-track state until the service
     * connects.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags together keep a start that runs before onServiceConnected from issuing a
        // second bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent targets AudioService explicitly, carries the START action and a
            // player type of 0, and BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.privorix.lebih.asyik.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            // cacheBound takes bindService's return value immediately, so onStop can unbind a
            // cache bind that has not connected yet.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Playback broadcasts cover state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.broadcast.STATE_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privorix.lebih.asyik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this shows the disabled, no-track controls;
        // onServiceConnected redraws them.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist, stops cache syncing, releases both bindings and all receivers,
     * and drops cached view references, reversing onStart.
     */
    @Override public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding, so two writes of
        // the playlist file never overlap from here.
        if (playlistExpandable && !Audio445611_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task checks isCancelled in its loops and skips its redraw once cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is undone too, so the connection does not outlive the screen.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache connection is released separately, using its own flag.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the seek bar ends the positionUpdater loop at its next tick; updateNowPlayingUi
        // looks the view up again.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        hideRefreshAction();
    }

    @Override public void onPause() {
        super.onPause();

        // Playback state and scroll position are written on every pause, before the process may be
        // killed.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Return from the system write-settings screen. If the grant was given, the remembered sound
     * assignment continues; otherwise the pending values are cleared.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_PICK_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled rationale dialog has already reset
                // them to -1.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The spinner can be shown only once the menu item exists; until then the request is recorded
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to load the saved playlist file. The age limit goes along with it,
     * and the answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.privorix.lebih.asyik.Audio445611.PlaylistManager.action.LOAD", null, this, Audio445611_PlaylistManager.class);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * With info, the title is the item title, a blank line and the stream name; if the name is
     * empty, only the item title is used. For example, "Radio" and "Jazz" give "Radio", an empty
     * line, then "Jazz". The Shoutcast block lists status, current/total listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are left as the fetch set them, and the
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder message = new StringBuilder();
            // A status of 0 shows the offline text; any other value shows online.
            message.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
            message.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
            message.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
            message.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
            message.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = message.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. The task and item are cleared at once, while all dialog
     * work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) mainHandler.post(new Runnable() {
            @Override public void run() {
                removeDialog(DIALOG_PROGRESS);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                // The flag is set before showDialog so onPrepareDialog fills the views with the
                // new info.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewFailedUrl(item.uri);
            }
        });
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the inactive colour; SHUFFLE
     * keeps the current drawable and uses the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton!= null) {
            int colorFilter;

            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist takes the mode and is reshuffled when shuffle turns on. The service's
     * playlist takes the mode too, and is shuffled only when its order differs from ours or when
     * we have none. The mode is stored with commit, which writes synchronously. Menu callers pass
     * null, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The local playlist is reshuffled each time shuffle is turned on, even if it was already
        // on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service's playlist can be a different instance, so it is updated separately from the
        // local one.
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
                } else servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF show the plain repeat drawable.
     * Both repeating modes end with the active colour, while OFF and unknown modes use the
     * inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon!= null) {
            int colorFilter;

            switch(mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeIconColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter and the local playlist through its field.
     * The mode is then committed to preferences, and a toast is shown only when a message is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Redraws both indicators from the effective modes, which prefer saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Remembers the sound type and position, then shows a rationale dialog. Its positive button
     * opens the system screen where the user grants write-settings access to this app, while the
     * negative button or a cancel clears the remembered values.
     */
    private void requestSettingsPermission(final int permissionRequestCode, int position) {
        pendingPermissionCode = permissionRequestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the system screen open for this app's own entry.
                        intent.setData(Uri.parse("package:com.privorix.lebih.asyik"));
                        // The result returns to onActivityResult under RC_PICK_PERMISSION_REQUEST.
                        startActivityForResult(intent, RC_PICK_PERMISSION_REQUEST);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String rationale = getString(R.string.write_settings_permission_request);
        showChoiceDialog(rationale, listener, cancelListener);
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. The permission code doubles as the runtime
     * request code, so onRequestPermissionsResult knows which sound type was asked for.
     * pendingTrackIndex holds the playlist position.
     */
    private void setAudioWithPermission(int permissionRequestCode, final int position) {
        pendingPermissionCode = permissionRequestCode;
        pendingTrackIndex = position;

        // The sound service needs external storage write access; without it, a runtime request is
        // made and the pending values stay set for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user sees the explanation
            // first, and the request is made only after a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio445611.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String rationale = getString(R.string.file_save_permission_request);
                showChoiceDialog(rationale, listener, cancelListener);
            } else {
                // Without a rationale, the system prompt is shown directly, using the same code as
                // the request code.
                ActivityCompat.requestPermissions(
                        Audio445611.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // permission already granted, so set the sound right away
            switch (permissionRequestCode) {
                case PERMISSION_TO_USE_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_TO_USE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TO_USE_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }

            // With the permission already granted, the sound was assigned synchronously above, so
            // nothing remains pending.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The granted sound is applied to the position remembered in pendingTrackIndex. The
     * pending values are cleared for every request code, including codes passed on to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TO_USE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case PERMISSION_TO_USE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case PERMISSION_TO_USE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here also covers a denied or empty result, since the request is finished either
        // way.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener handles back presses and outside taps.
     */
    private void showChoiceDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused for
     * every later message.
     */
    private void showToast(String messageText) {
        if (messageText == null || messageText.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(messageText);
            toast.show();
        }
    }

    /**
     * Refuses when external storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is requested on a device without telephony. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int listIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            String soundName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            // An invalid index leaves audioItem null, which leads to the could-not-get-item toast.
            if (playlist.isValidIndex(listIndex)) audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String soundName = getSoundTypeName(soundType);
                    String message = getString(R.string.unable_to_set_live_stream, soundName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; for example, an alarm sound on a device without a
                // phone radio is still passed on.
                if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The folder is sent so the service can resolve asset items the same way the
                    // info fetch does.
                    intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and this class passes only the three types handled.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return getString(resId);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privorix.lebih.asyik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The label is looked up on first use and cached in its field.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Pause shows only when playing and when the service holds this playlist; otherwise play
     * shows. Exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink ticks.
     */
    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * Stopping needs the label, so the time is left visible, never stuck hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is absent, so the saved state and later
        // comparisons with the no-track string still see it.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Turns playback service broadcasts into control updates. Every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.privorix.lebih.asyik.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws for null or unknown names.
                String stateName = intent.getStringExtra("com.privorix.lebih.asyik.extra.STATE");
                intent.getIntExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking, and
                        // zeroes the position.
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title unless it already reads no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    case Playing:
                        // Playing redraws everything from the service, including the seek bar
                        // maximum and the update loop.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    case Paused:
                        // Paused shows play and blinks the time label.
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row highlights follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts update the bar and label only while the seek bar is
                    // present.
                    int position = intent.getIntExtra("com.privorix.lebih.asyik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no-track string; "Song" while the service is
                // stopped becomes "" unless the status already reads no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // if the player is stopped, clear the text unless it already shows "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if (!"com.privorix.lebih.asyik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privorix.lebih.asyik.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.privorix.lebih.asyik.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitleText(errorMessage);
            }
        }

    }

    /**
     * Applies results from the playlist manager: it adopts loaded or expanded lists, falls back to
     * expanding when no saved list exists, and hides the spinner when expansion fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if audio service is playing the same thing as the service playlist
                boolean playingSameAsService = true;
                // Computed before the playlist is replaced: true when the service is bound and
                // holds either no playlist or one with this playlist's identity.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingSameAsService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's current-playlist slot, not from the
                // broadcast intent.
                Playlist loaded = Audio445611_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    // The saved modes are reapplied, so the loaded list follows the icons rather
                    // than whatever modes it was stored with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The adopted list is handed back to the manager to be saved.
                    savePlaylist();

                    if (playingSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlayingUi();

                    // A service paused on this list gets the blinking time label back after the
                    // list is replaced.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand it
                expandPlaylist();
                return;
            }

            if ("com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if audio service is playing the same thing as the service playlist
                boolean playingSameAsService = true;
                // The expanded case mirrors the loaded case without a save, because the expansion
                // was requested with SAVE_AFTER_EXPANDING.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingSameAsService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio445611_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when no playlist could be read.
                hideRefreshAction();
                return;
            }

            // SAVED needs no action. ERROR carries a PlaylistStatus name in the status extra, and
            // valueOf throws on unknown names; only ERROR_EXPANDING hides the spinner.
            if (!"com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privorix.lebih.asyik.Audio445611.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // carries the service's playback position and state over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped entirely while the service is unbound. When the service's list equals the
        // current one, only the player state is copied. When it is a different playlist, the
        // method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before isEqualTo and must keep that order.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is reused when that slot still holds the playing
                    // item; otherwise the playing item is searched in the new list by item and
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service sits at index 3, but the playing item is now at
                    // position 5 of the new list, so indexOf gives 5; with no playing item the
                    // index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service has a playlist, so rows can
                // render paused or playing.
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up holding the new list once this point is reached.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * gives for it exists on disk.
     */
    private boolean isCachedFilePresent(String file) {
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getFilePath(file)).exists();
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when the key is absent, so the
     * playlist and service fallbacks run only if the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // retrieve saved value from preferences
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // retrieve saved value from preferences
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        // If no value is stored, OFF.name() is used as the default string, and valueOf turns it
        // back into OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        return prefs != null? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Builds the share sentence for one item: the title plus a parenthesised artist, album and
     * year when present, then the shareable URI. An item without a title uses its URI, and a null
     * item passes empty text to the format string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: the title "Song" with artist "A" and album "B" gives "Song (A, B)";
                // with only album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String artistStuff = title + " (";
                    if (hasArtist) {
                        artistStuff += artist;
                        if (hasAlbum) {
                            artistStuff += ", " + album;
                        }
                        if (hasYear) {
                            artistStuff += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistStuff += album;
                        if (hasYear) {
                            artistStuff += ", " + year;
                        }
                    } else if (hasYear) {
                        artistStuff += year;
                    }

                    title = artistStuff + ")";
                }

                // The URI is appended after a space only when the item reports it as shareable.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                text = title;
            } else {
                // A missing title falls back to the raw URI, so a null or empty URI leaves the
                // text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index to the
     * activity's own preferences file, separate from the mode settings file.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty or not yet laid out list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                // fall back to the top of the list
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // save current view position in the playlist
                    editor.putInt("listIndex", position);

                    // save current playing state and index
                    if (playlist != null) {
                        // The state and index are written only when a playlist exists; the scroll
                        // position is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, restores the scroll
     * position, and then applies any pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter receives this activity as its context and both listeners, plus the row
        // layout resource.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445611));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Auto-play needs a bound service. Without one, autoPlayTrack and pendingAutoPlay are
        // left for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // A requested track starts only when the service is stopped, or is paused
                // on a different playlist. The index is consumed either way, so a running or
                // same-playlist session is never interrupted twice.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no request at all, the method returns here without touching
                // pendingAutoPlay.
                if (!pendingAutoPlay) return;

                boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrack(0);
                }
            }

            // Both requests end consumed once a bound service has seen them.
            pendingAutoPlay = false;
        }
    }

    /**
     * Sets the current index, takes the item from the adapter (so the adapter must hold the same
     * list), hands the playlist to the service, and sends a PLAY command for the index. Nothing is
     * sent if either the item or the service is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Clearing the cached title view forces updateNowPlayingUi to refetch the now-playing
            // text, because its title update runs whenever that field is null.
            trackTitleView = null;

            // If the binding has lapsed, the play intent is also used to bind again; otherwise the
            // controls are redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Before Android M, write-settings access is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Identity test used throughout to decide whether service state belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts an empty playlist with the same name and current modes into the manager's slot, then
     * starts an EXPAND with the four array resources and the file name. The reply arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.privorix.lebih.asyik.Audio445611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445611_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio445611/playlist_3";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The slot is filled before the service is started, so the playlist is in place when the
        // request runs.
        Audio445611_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445611_track_files);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445611_track_titles);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445611_track_descriptions);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445611_track_types);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // save again.
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Passes the current playlist through the manager's static slot and then starts a SAVE for the
     * default file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.privorix.lebih.asyik.Audio445611.PlaylistManager.action.SAVE", null, this, Audio445611_PlaylistManager.class);
        serviceIntent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);

        Audio445611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A value of -1 derives the active colour from the toolbar theme's text colour, and any other
     * value is used directly. The inactive colour is the theme's secondary text colour, defaulting
     * to the active one. Transport controls and times get the active colour, the shuffle and
     * repeat indicators the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarThemeId));
            }
        } else {
            activeIconColor = color;
        }

        // The inactive colour starts equal to the active one, so it still has a value when no
        // toolbar theme attribute resolves.
        inactiveIconColor = activeIconColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarThemeId), activeIconColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null){
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeIconColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null )currentTime.setTextColor(activeIconColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive; updateModeIcons later picks the colour for the actual
        // mode.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null )totalTime.setTextColor(activeIconColor);
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call, and the method does nothing when the layout lacks one.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Only a service holding this playlist drives the controls; any other case shows the
        // disabled no-track state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // The duration becomes the seek bar maximum, so progress values are in the same units
            // the service reports for position.
            if (audioService.hasTrack()){
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached yet or the
                // status is empty or reads no track, which keeps an error or status text already
                // shown.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String curTime = TimeFormat.format(position);
                    setCurrentTimeText(curTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    String totalTime = TimeFormat.format(duration);
                    setTotalTimeText(totalTime);
                } else {
                    setTotalTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                // Starts the once-a-second position loop while playing.
                if (isPlaying) seekBar.postDelayed(positionUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags seek, and the label updates
            // even when the service has moved to another playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
                @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else {
            // Without this playlist playing, the bar is disabled and zeroed, the title shows no
            // track, blinking stops, and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Brings cache entries in line with the playlist in the background and reports whether
     * anything changed. A kept file loses its flag unless storage is usable and the file exists. A
     * downloaded file gains the flag under the same test, or is reset to NONE.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task uses raw AsyncTask types, so its result
         * travels as Object and is cast back to Boolean in onPostExecute.
         */
        Audio445611 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed, which decides the
         * redraw in onPostExecute.
         */
        @Override protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and network availability are read once per run and applied to every
                // item.
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean isOnline = ConnectivityUtils.isConnected();

                // With the playback service bound, stale playing states are also corrected and the
                // live state of the current item is written.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is what each row
                    // is matched against.
                    AudioItem playing = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Each pass checks isCancelled, so onStop ends the scan early.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(playing);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    // only care if the file should be deleted
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // only care if the flag needs to be updated
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // When online, a QUEUED downloadable item is queued again. An
                                // entry marked PLAYING or STREAMING that is not the current item
                                // of this playlist is reset to STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // item is queued for download, so request it
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // item is listed as playing, but isn't, so reset its status
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the current item the service state wins: streaming, playing or
                            // paused. For any other service state the entry is left alone.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()){
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // continue skips the write and leaves changed as it was.
                                    continue;
                                }

                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file-presence checks run; each
                    // continue leaves an entry that needs no change, and changed is not set for
                    // it.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // only care if the file should be deleted
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) continue;

                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Entries that are neither flagged nor DOWNLOADED need no
                                    // change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    // only care if the flag needs to be updated
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed, and the
         * recycler still exists.
         */
        @Override protected final void onPostExecute(Object object) {
            Boolean modified = (Boolean)object;

            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
}
