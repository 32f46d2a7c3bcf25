/*
 * Presents one audio playlist as a scrolling list with a player bar, and drives playback through a
 * bound AudioService while AudioCacheService keeps track of downloaded tracks. onCreate either
 * builds the playlist straight from resource arrays or asks Audio445616_PlaylistManager to load or
 * expand it. onStart binds both services and registers local broadcast receivers, and onStop saves
 * the playlist, unbinds the services and unregisters the receivers. The playlist field,
 * audioService and cacheService are shared by the click handlers, the receivers and the background
 * CacheSyncTask, and a newly loaded list is synced into the service before it replaces the
 * activity's own list. Shuffle and repeat modes persist in a named preferences file and the scroll
 * position in the activity's own preferences, while ringtone actions carry a pending type and
 * index across the write-settings screen and the storage permission prompt.
 */
package com.privorix.lebih.asyik;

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
 * Handles clicks on its own player bar buttons and row clicks and long-press menus from
 * PlaylistAdapter. Each handler decides between changing the local list and sending an intent to
 * the audio service.
 */
public class Audio445616
        extends AndromoActivity
        implements  View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ItemContextMenuListener {
    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
     * runs on every showDialog to fill in the track info or start the fetch behind the progress
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the ringtone types 1 to 3, which double as storage permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static and shared by every instance; isParentReachable uses it to test whether the
     * "material" theme is in use.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    private static boolean sEnabled = true;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means "not registered" and onStart registers each one only once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Seed color from the toolbar swatch, also painted behind the player controls.
     */
    private int toolbarColor;

    /* Cache service stuff. */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop, so a sync does not keep
     * running after the screen is stopped.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 means not resolved yet; onCreate then fills in the fallback title resource, which the
     * share text uses when nothing better is available.
     */
    int appNameRes = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index held across a permission
     * prompt or the write-settings screen. Both go back to -1 once the request is answered, denied
     * or cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Read from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that a new message replaces the text of the toast already showing
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors runs: primaryColor paints active controls and tintColor
     * paints inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /** The current playlist. */
    private Playlist playlist;
    /** True if the service is bound, so we can update controls. */
    private boolean serviceBound = false;
    /** True if binding was requested so we don't repeat the request. */
    private boolean bindRequested = false;

    /**
     * Set when the cache service connects. cacheBound records whether bindService succeeded, so
     * onStop unbinds only a real binding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private StatusListener cacheObserver;
    /**
     * Track whose info is being fetched. It is set before DIALOG_PROGRESS is shown, read by
     * onPrepareDialog to start the fetch, and saved in instance state so a recreated screen starts
     * the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL whose last info fetch returned no data. isNewHtml compares against it so that URL
     * is not fetched again; it is volatile because the fetch listener writes it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Null until playerConnection connects, and cleared in onDestroy; nearly every playback action
     * is skipped while it is null.
     */
    private AudioService audioService;
    /**
     * Views are looked up lazily and cached. titleView and seekBar are nulled in onStop, and
     * titleView also in playTrack, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by the blink runnable on each tick, so the current time alternates between shown and
     * hidden while paused.
     */
    private boolean textBlinkVisible = false;
    private BlinkController blinkController;

    /**
     * shareEnabled controls the share entry in the long-press menu; shareActionVisible controls
     * the share action on the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Row list and its linear layout manager, both set up in onCreate; the layout manager also
     * supplies the scroll position that is saved and restored.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Start playing next time we connect to service and refresh. */
    private boolean playPending;
    /** The index of the audio item that we should auto-start playing when track list loads. */
    private int autoPlayTrack = -1;
    /** True while the activity hands over its instance for a configuration change. */
    private boolean retainingInstance;

    /**
     * Toolbar refresh item, kept so the progress action view can be set on it; null when the menu
     * was built without it.
     */
    private MenuItem refreshItem;
    /** Start the refresh animation as soon as the refresh item is available. */
    private boolean progressWhenReady;
    /** Whether the refresh action is shown in the options menu. */
    private boolean refreshNeeded;
    /**
     * Each flag gates one ringtone entry in the long-press menu and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /* Values to be restored when recreating the activity. */
    private View trackInfoView;
    /**
     * Filled by showTrackInfo or the track info listener right before showDialog. onPrepareDialog
     * hides each row whose value is null or empty, and the values are saved with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, read from the live view on save and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True from showDialog(DIALOG_TRACK_INFO) until the dialog's OK or cancel; onCreate also uses
     * it to pick a max age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Mirror of the text last put into the title view, so code can compare it with the no_track
     * string even when the view is not found.
     */
    private String statusText;

    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until the display is known.
     */
    private int rotation = -1;

    /**
     * Named preferences shared by every instance, holding PLAYLIST_MODE and REPEAT_MODE. This is
     * separate from getPreferences, which is per activity and holds the scroll position and player
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list or
            // when one row is taller than the list, so 0 is stored instead.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if an audio item from this playlist is playing.
     */
    private boolean isPlayingThisPlaylist() {
        // Before the service connects, or before any playlist exists, nothing on this screen
        // counts as playing.
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int pos = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so only newer
     * releases need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Any other value throws, so callers
     * must pass one of the three RingtoneManager constants, not the 1 to 3 request types.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The up arrow is offered only when the activity uses the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.usesTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: super.onCreate inflates the layout through setContentView, the player bar
     * must be inflated before its buttons are looked up, and the recycler view must exist before
     * the playlist is built or loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needFetchTask;

        super.onCreate(savedInstanceState);

        // Fetched here because onStart registers the receivers with it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445616_activity_title);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout, and
            // later lookups find them under that id.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, because updatePlayPauseButtons also fills them
        // lazily.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the rows do not change the list's own
        // size, so a data change does not trigger a full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the field starts at -1.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getFallbackTitleRes(this);
        }

        // Becomes true when a track info fetch was still running when the instance state was
        // saved.
        needFetchTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needFetchTask = pendingItem != null;

            /* Restoring track info dialog or pending task. */
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The player bar title is put back at once, before any service connection can refresh
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore properties for refresh button and menu.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* Check if we need to play a specific track index (not again on a recreated screen). */
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track is auto-played; the value is used once the playlist and service
            // are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here and set by nothing else in this class, so only autoPlayTrack can start
        // playback on connect.
        playPending = false;

        /* Load or build playlist. */
        if (!Audio445616_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445616_track_types,
                    R.array.Audio445616_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed when a track info dialog or fetch is being restored.
                // Otherwise a saved list up to a day old may be used.
                loadPlaylist(showingTrackInfo || needFetchTask ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays. The
                // name and owner class match those in expandPlaylist, so both paths produce lists
                // named alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio445616/playlist_5";
                builder = builder.fromResources(this,
                        R.array.Audio445616_track_files,
                        R.array.Audio445616_track_titles,
                        R.array.Audio445616_track_descriptions,
                        R.array.Audio445616_track_types);
                builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied before build so the new list
                // starts in the user's chosen order.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // No manager broadcast follows on this path, so the adapter is attached here.
                refreshPlaylistView();
            }
        } else {
            // On a recreated screen playlistExpandable and refreshNeeded already came from the
            // bundle; only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio445616_track_types,
                        R.array.Audio445616_track_files);
                refreshNeeded = playlistExpandable;
            }

            /* If manager is expanding, start refresh indicator. */
            if (Audio445616_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, in which case rotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the toolbar when shareActionVisible; refresh stays only when the list can
     * be refreshed, and a refresh animation requested earlier starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /* Get menu items that we might want to animate. */
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu too, with false as its extra argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called when delayed ad load finishes. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for the items handled here. Repeat items count as handled only when a playlist
     * exists, so otherwise the base class gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text, in order of preference: the service's now-playing text plus the track
            // URI when a track is loaded; otherwise the list's current item; otherwise the app
            // name. For example, playing "Song" with a shareable URI gives the listening_to text
            // for "Song" followed by a space and the URI.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(item2);
                        }
                    }
                } else {
                    /* Playing now. */
                    nowPlayingText = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not worth sharing, so it is treated
                    // like an empty text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                }
                // Only reached with empty text, for example when no track is loaded and the list
                // has no current index.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved before expanding, so the rebuilt list can return to the
            // same row when refreshPlaylistView restores it.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Stop goes through startService with the service's stop action instead of a direct
            // method call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every showDialog. For track info it fills in the fields; for the progress dialog it
     * starts the fetch matching the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each of the five rows (title aside) has a heading, a divider and a text view;
                // all three are shown when the value is non-empty and removed with GONE otherwise,
                // so empty fields leave no gap.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View line2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    line = trackInfoView.findViewById(R.id.album_heading);
                    line2 = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    line = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    line = trackInfoView.findViewById(R.id.description_heading);
                    line2 = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted because the dialog has not been laid out yet,
                            // and a scrollTo before layout has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Copied into a final local so the listeners below keep the item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get stream server info, other tracks get tag data. A stream
                    // whose URL last failed skips the fetch and shows the basic info at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            FetchShoutcastTask.FetchShoutcastListener l = new FetchShoutcastTask.FetchShoutcastListener() {
                                public void onGetShoutcastInfo(String url, ShoutcastInfo trackInfo) {
                                    // A null result records the URL as bad, so the next request
                                    // for the same stream skips the fetch.
                                    if (trackInfo == null) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            FetchShoutcastTask task = new FetchShoutcastTask(l);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoTask.TrackInfoListener l = new TrackInfoTask.TrackInfoListener() {
                            public void onGetTrackInfo(final String title, final String artist,
                                                         final String album, final String year, final String description) {
                                // Cleared on the callback's thread, then the dialog work is posted
                                // to the handler's thread.
                                pendingTask = null;
                                pendingItem = null;
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        // An empty tag title falls back to the playlist item's
                                        // title; the description comes from the playlist item, not
                                        // from the tags.
                                        trackInfoTitle = title != null && title.length() > 0 ?
                                                title :
                                                item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // An empty string hides the stream-status row in
                                        // onPrepareDialog.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Bundled assets are read through a file descriptor from AssetManager;
                        // openFd throws IOException when the file is missing or stored compressed.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(l);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under playlist.folder when one is set. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3". A dialog
                                // restored while the playlist still loads has no folder.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audio445616.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are fetched by URI.
                            FetchTrackInfoTask task = new FetchTrackInfoTask(l);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, as after a restore without a running fetch, so the progress
                    // dialog is removed. The removal is posted so it runs after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Dialogs built here are cached by id until removeDialog. The progress dialog is removed after
     * each use so the next showDialog creates and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // a dismissed dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog; with no task running the dialog is left as it is.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Gets a shuffle mode from saved preferences, or null if there aren't any.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Valid modes are stored as enum names. valueOf throws IllegalArgumentException for any
        // stored string that is not a ShuffleMode name, and SEQUENTIAL is used when the key is
        // missing.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Gets a repeat mode from saved preferences, or null if there aren't any.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // As with shuffle, a stored string that is not a RepeatMode name makes valueOf throw, and
        // OFF is used when the key is missing.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Gets the shuffle mode to apply to a playlist, with preference for a saved state, then the
     * current playlist's mode, then from the audio service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns SEQUENTIAL when nothing was saved, so the playlist, service and
        // default branches apply only when no preferences object is available.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Gets the repeat mode to apply to a playlist, with preference for a saved state, then the
     * current playlist's mode, then from the audio service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing was saved, so the later branches apply only when
        // no preferences object is available.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Marks the submenu entry matching the current mode each time the menu is shown, so the check
     * mark follows changes made through the player bar buttons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        /* Set checked state for shuffle or repeat submenus. */
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // OFF is preselected, so a mode outside the three cases still checks the "off"
                // entry.
                int checkId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ALL_TRACKS: {
                        checkId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF: {
                        checkId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        checkId = R.id.repeat_mode_single;
                        break;
                    }
                }
                menuItem = submenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the listening_to text for one item. For title "Song", no album, artist "Band" and
     * year "1999" the inner part is "Song (Band, 1999)", followed by a space and the URI when the
     * item has a shareable URI. An item without a title falls back to its URI alone, and a null
     * item to an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    track += " (";

                    /* Format will be: (album, artist, year), skipping missing parts. */
                    if (haveAlbum) {
                        track += album;

                        if (haveArtist) {
                            track += ", " + artist;
                        }

                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveArtist) {
                        track += artist;
                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveYear) {
                        track += year;
                    }

                    track += ")";
                }
                if (item.hasShareableUri()) {
                    /* Add a space as separator before the URI. */
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                title = track;
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * The mode goes to both the activity's list and the service's list, then to the icon and the
     * preferences, and the toast comes last.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its order
                // differs from the local one, so a list whose order already matches the local list
                // is not shuffled again.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first through setRepeatMode, then the local list, icon and preferences
     * follow, mirroring setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on draws the icon in primaryColor; any other mode restores the plain drawable and
     * the dimmer tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int tint;

            switch (mode) {
                case SHUFFLE: {
                    tint = primaryColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = tintColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS keeps the plain drawable; both use
     * primaryColor, while OFF and anything else use tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            int tint;

            switch (mode) {
                case ALL_TRACKS: {
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = tintColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages show nothing. The toast is created once with empty text and its text
     * is replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called when the toolbar swatch is ready, so the player controls can match the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int seedColor, int themeIndex) {
        // -1 means no seed color; the player bar background is only changed for a real color.
        if (seedColor != -1) {
            toolbarColor = seedColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        // Any value other than -1 is taken by applyThemeColors as the primary color itself.
        applyThemeColors(themeIndex);
    }

    /**
     * With -1 the primary color comes from the toolbar theme's text color and stays at its
     * previous value when the theme attribute resolves to 0. Otherwise the argument is used as the
     * color, for example 0xff202020 becomes primaryColor. tintColor starts equal to primaryColor
     * and is replaced by the theme's secondary text color when the theme resolves.
     */
    private void applyThemeColors(int themeIndex) {
        if (themeIndex == -1) {
            themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarStyle(this, themeIndex));
            }
        } else {
            primaryColor = themeIndex;
        }
        tintColor = primaryColor;
        themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, themeIndex), primaryColor);
        }

        // Play, pause, prev, next and both time labels take primaryColor; the shuffle and repeat
        // indicators take tintColor until updateShuffleIcon or updateRepeatIcon recolors them.
        ImageView feature;

        feature = (ImageView) findViewById(R.id.play);
        if (feature != null) {
            feature.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        feature = (ImageView) findViewById(R.id.pause);
        if (feature != null) {
            feature.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        feature = (ImageView) findViewById(R.id.prev);
        if (feature != null) {
            feature.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        feature = (ImageView) findViewById(R.id.next);
        if (feature != null) {
            feature.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        feature = (ImageView) findViewById(R.id.indicator_shuffle);
        if (feature != null) {
            feature.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        feature = (ImageView) findViewById(R.id.indicator_repeat);
        if (feature != null) {
            feature.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony when the type is a ringtone. Only then does SetRingtoneService get the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        boolean storageMounted = isExternalStorageMounted();

        if (storageMounted) {
            if (playlist != null) {
                // An out-of-range index gives a null item, reported as "could not get selected
                // item" below.
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound; they are
     * also used as permission request codes.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Stored before any prompt so the permission callbacks know which track and type to set.
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;
        int grant = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            // When the user denied before, an explanation dialog comes first and the permission is
            // requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio445616.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the request type is mapped to the RingtoneManager constant and the
            // pending values are cleared at once.
            switch (type) {
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the button constant
     * passed as which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(cancel);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        /* Button Play or Pause depending on state. */
        boolean showPause = playing && isPlayingThisPlaylist();
        // Exactly one of play or pause is visible at a time: pause only while the service is
        // playing this playlist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URL that last failed, so only those skip the fetch.
     */
    private boolean isNewHtml(String uriString) {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /** True if a cached file with the given name exists in the audio cache. */
    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service reports.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static boolean isExternalStorageMounted() {
        // Any state other than MEDIA_MOUNTED, including read-only mounting, counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        // Cleared at once on the calling thread; the dialog work below is posted to the handler's
        // thread.
        pendingTask = null;
        pendingItem = null;

        handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_PROGRESS);

                String trackTitle;
                String shoutcastText;
                // ShoutcastInfo.empty() is compared by identity, so the placeholder passed when a
                // fetch is skipped shows just the item title.
                if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                    String line = getString(R.string.metadata_status_online);
                    // A status of 0 shows the offline line; any other value shows online.
                    if (trackInfo.status == 0) {
                        line = getString(R.string.metadata_status_offline);
                    }
                    String sysLine = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line and
                    // the song, for example "Radio", "", "Song" on three lines.
                    trackTitle = trackInfo.getSongTitle().length() > 0 ?
                            item.title + sysLine + sysLine + trackInfo.getSongTitle() :
                            item.title;
                    shoutcastText = line
                            + sysLine
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sysLine
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sysLine
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sysLine
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else {
                    trackTitle = item.title;
                    shoutcastText = "";
                }
                trackInfoTitle = trackTitle;
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are blanked so their rows are hidden for streams.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0; // Reset scroll position.

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Moves the list to the tapped row and asks the service to play that index. Nothing is sent
     * when the adapter has no item at that position or the service is not yet connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this list first so the index in the intent refers to it; the
                // retry count is reset and resume turned off before the play request.
                audioService.setPlaylist(playlist);
                // The retry count is reset and resume turned off before the play request is sent.
                audioService.retryCount = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", position);
                startService(intent);

                // Nulled so the next setTrackTitle looks the view up again.
                titleView = null;

                // The play intent is reused for binding when no binding exists yet; otherwise the
                // controls are refreshed right away.
                if (!serviceBound) {
                    // Bind to Service
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /* Menu and context menu handling. */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void startRefreshAnimation() {
        /* If this toolbar item is not in the menu, delay the animation in case it should be added. */
        progressWhenReady = refreshItem == null;
        // The progress layout replaces the refresh icon as the item's action view until
        // stopRefreshAnimation clears it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
        }
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The group id encodes the action and the item id the row position: 6 track info, 1 to 3 the
     * ringtone types, 4 share, 11 to 19 cache and playback. Entries are added only for a valid
     * index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; notification and alarm entries do not.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }

                // The cache and playback entries (groups 11-19), each where its handler in
                // onContextItemSelected acts.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    if (cacheService != null) {
                        contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the row the service is currently playing
                // from this list.
                boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                if (isCurrentTrack || audioService != null && cacheService != null) {
                    contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Player bar handler. Prev and next go to the service only while it plays this list; otherwise
     * they move the list's current row locally and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list the play request asks for index 0.
                    intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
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
            }
        }
    }

    /** @return true if the context menu item was handled by this implementation, false otherwise. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        Intent intent = null;

        int menuId = item.getItemId();
        // For the groups built in onCreateItemContextMenu, the item id is the track position, so
        // menuId is used as a playlist index below. An id of -1 goes straight to the superclass.
        if (menuId != -1) {
            // The group id picks the action; ids not listed here go to the base class.
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Ringtone requests first need the write-settings permission, then the
                        // storage permission in setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, menuId);
                        } else {
                            requestWriteSettingsPermission(1, menuId);
                        }
                    }
                    // The entry counts as handled even when its feature flag is off, so the base
                    // class never sees it.
                    handled = true;
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, menuId);
                        } else {
                            requestWriteSettingsPermission(2, menuId);
                        }
                    }
                    handled = true;
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, menuId);
                        } else {
                            requestWriteSettingsPermission(3, menuId);
                        }
                    }
                    handled = true;
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            // The share text is built from the long-pressed item, not from what is
                            // playing.
                            AudioItem item2 = playlist.getItem(menuId);
                            if (item2 != null) {
                                String nowPlayingText = buildNowPlayingText(item2);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuId);
                        if (item2 != null) {
                            // showDialog then calls onPrepareDialog, which reads pendingItem and
                            // starts the fetch.
                            pendingItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                }

                case 11: {
                    Intent downloadIntent;

                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so intents for different tracks are kept as
                            // separate PendingIntents instead of being treated as one.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            // Play intent fired after the download finishes. It carries the track
                            // index, the playlist id, the manager's action prefix and a
                            // PendingIntent that loads the saved playlist file, so the service can
                            // find the list again.
                            Intent playIntent = new Intent(
                                    "com.privorix.lebih.asyik.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio445616_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.privorix.lebih.asyik.extra.TITLE", title);
                            }
                            Intent playlistIntent =
                                    Audio445616_PlaylistManager.createLoadIntent(this, "Audio445616_playlist.json");
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the call directly; otherwise the
                                // download is started through an intent with AUTOPLAY and the same
                                // play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    downloadIntent = new Intent(
                                            "com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    Intent downloadIntent;

                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the download without playback, through the bound service or
                            // an intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                downloadIntent = new Intent(
                                        "com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    handled = true;
                    if (playlist != null) {
                        // Cancel works only through the bound cache service; without it nothing is
                        // sent.
                        if (cacheService != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 16: {
                    Intent pauseIntent;

                    handled = true;
                    boolean isCurrentTrack = false;
                    // Pause acts only when the row is the current one in the list the service
                    // plays.
                    if (audioService != null && playlist != null) {
                        isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(menuId);
                    }

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {
                    Intent stopIntent;

                    handled = true;
                    boolean isCurrentTrack = false;
                    // Stop has the same current-row check as pause.
                    if (audioService != null && playlist != null) {
                        isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(menuId);
                    }

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case 18: {
                    handled = true;

                    boolean isCurrentTrack;
                    boolean reset = false;
                    // Restart seeks the current track to 0 and resets the cached size to 0. For a
                    // row not being played only the cached size is reset, and the rows redraw when
                    // anything changed.
                    if (audioService != null) {
                        if (playlist != null) {
                            isCurrentTrack =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(menuId);
                            if (isCurrentTrack) {
                                audioService.retryCount = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getTrackUri(menuId), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getTrackUri(menuId), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14: {
                    handled = true;

                    playTrack(menuId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    handled = true;

                    playTrack(menuId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 19: {
                    Intent deleteIntent;

                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service, or an intent with the
                            // DELETE action when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                deleteIntent = new Intent(
                                        "com.privorix.lebih.asyik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Event name for analytics. Used by {@link Audio445616#onItemClick(int)}.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Updates the player bar from the audio service's broadcasts. Everything is ignored unless the
     * service plays this screen's list, so broadcasts about another list leave the bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.privorix.lebih.asyik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.privorix.lebih.asyik.extra.STATE");
                intent.getIntExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name; valueOf throws IllegalArgumentException on any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and pause button and resets the position to
                    // 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused keeps the current time and starts blinking it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    // Stopped resets the bar and blanks the title, unless it already shows the
                    // no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The rows are redrawn after each state change so the playing indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updateControls has looked up the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.privorix.lebih.asyik.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a text arriving while the service is stopped is
                // blanked unless the title already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.privorix.lebih.asyik.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.privorix.lebih.asyik.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privorix.lebih.asyik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded lists replace the local one after being
     * synced into the service; a list that failed to load is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service counts as on this list when it
                // has none or the same list.
                boolean serviceOnThisList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the old list's modes are the fallback
                // rather than the new list's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio445616_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Synced before it replaces the current playlist, which the sync compares with.
                    syncServicePlaylist(p);
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again, after the current playlist handed to the
                    // manager has been set to it.
                    savePlaylist();

                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are refreshed, and a paused track starts its blinking time
                    // again.
                    updateControls();

                    /* If player is paused, show it by blinking the time. */
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved list could not be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without a save here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean serviceOnThisList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio445616_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Synced before it replaces the current playlist, which the sync compares with.
                    syncServicePlaylist(p);
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING changes anything
                    // here, by ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and player
     * state when the service plays from the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A servicePlaylist equal to the current list keeps its index untouched. A different list
        // not named like newPlaylist makes the method return before handing anything over. For a
        // matching list, the current index is taken over, or found again.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Done before the isEqualTo comparison below.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service is
                    // playing. For example, if index 3 holds "a.mp3" but "c.mp3" is playing,
                    // "c.mp3" is looked up in the new list, by item first and by URI second.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                /* Match by URI as a fallback. */
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playing, paused or
                // stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list yet also receives the new list here, with its retry count
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True if the device has some form of telephony, false if it's a tablet without LTE/etc.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony, so only PHONE_TYPE_NONE hides
        // ringtone actions.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Binds both services once per start and registers the three receivers; updateControls shows
     * the idle bar until the audio service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to Service */
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.privorix.lebih.asyik.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // Storing the result of bindService means onStop unbinds the cache service only when
            // the bind succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privorix.lebih.asyik.broadcast.STATE_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so the broadcasts must carry that category to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privorix.lebih.asyik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privorix.lebih.asyik.Audio445616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Runs once the audio service binding completes; the binder holds a reference to the service,
     * fetched through serviceRef.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();
            // A paused service playing this list resumes the blinking time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // When the service holds a non-empty list with the same identity, the activity
                // adopts it, because that object carries the current playback index and state, and
                // the adapter is pointed at it.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        /* Take over the service's playlist, which holds the current playback state. */
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    /* Service playlist is null or empty, so hand it ours. */
                    audioService.setPlaylist(playlist);
                    // The service had no list or an empty one, so it receives this screen's list;
                    // a service playing another non-empty list keeps it.
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                }
                // A pending auto-play runs once here and is cleared, so a later reconnect does not
                // start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }

            // The icons follow the modes now that the service may supply them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; switchToCache and mergeAndDeleteCache run on each connect,
     * before the sync task reads the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache files are switched and merged on every connect, before other cache calls.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio445616_cache.dat");
            // Brings the list's cache states in line with the cache now that it is bound.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding is lost, so cacheBound is cleared and onStop does not unbind.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    {
        // Each tick toggles the current time between visible and invisible; the runnable does
        // nothing until the time view has been looked up.
        blinkController = new BlinkController(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(textBlinkVisible ?
                            View.VISIBLE :
                            View.INVISIBLE);
                    textBlinkVisible = !textBlinkVisible;
                }
            }
        });
    }

    /**
     * Refreshes the whole player bar. While the service plays this list, the seek bar is enabled
     * with the track's duration and position, and a one-second progress update is scheduled when
     * playing. Otherwise the bar shows 0:00, no_track and a disabled seek bar.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                /* Use audio service's position, since it could have been updated if activity
                   was recreated during playback. */
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when nothing real is shown yet:
                    // no view, no text or the no_track text.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 means none is known, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != -1) {
                        totalTime = TimeFormat.format(totalDuration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // A 1000 ms delay, so the time label advances once per second while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list; the time label
                // follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                String noTime = "0:00";
                setCurrentTime(noTime);
                setTotalTime(noTime);

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the position from the service and posts itself again after 1000 ms while the service
     * is playing, so the loop ends when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445616.PlaylistManager.action.SAVE",
                null, this, Audio445616_PlaylistManager.class);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445616_playlist.json");
        Audio445616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the blink and makes sure the time is left visible, not caught in its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons with
     * no_track still work.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the manager a list with only a name and modes and no tracks; the manager expands it
     * from the four resource arrays and saves it to the playlist file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445616.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445616_PlaylistManager.class);

        /* Start by building minimal playlist for the manager to expand. */
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio445616/playlist_5";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio445616_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445616_track_files);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445616_track_titles);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445616_track_descriptions);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445616_track_types);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445616_playlist.json");
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter the first time and swaps the list afterwards, then restores the scroll
     * position. A pending auto-play runs only when the service is stopped, or paused on another
     * list, so it does not cut into playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this,
                            playlist,
                            R.layout.audio_list_row_audio445616));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServiceList)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is used up even when the service state prevented playback.
                autoPlayTrack = -1;
            } else if (playPending) {
                boolean sameAsServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServiceList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so playPending is left as it is.
                return;
            }
            playPending = false;
        }
    }

    /**
     * maxAge is in milliseconds; 0 is sent when restoring a dialog or fetch, and DAY_IN_MILLIS
     * (86,400,000) otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445616.PlaylistManager.action.LOAD",
                null, this, Audio445616_PlaylistManager.class);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445616_playlist.json");
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the write-settings explanation. OK opens the system screen for this package, and the
     * answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS; Cancel or dismissal
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int index) {
        pendingRingtoneType = pendingType;
        pendingRingtoneIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privorix.lebih.asyik"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the system screen the permission is checked again; with a grant the
        // storage permission step runs for the pending type and index.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the ringtone type set in setRingtoneWithPermission. Empty grantResults,
     * as when the request is interrupted, count as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared for every request code, answered or not.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Saves the list when it is expandable and the manager is idle, cancels the cache sync,
     * unbinds and unregisters, and drops cached views so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        /* Save playlist as needed for resume on next foreground activation. */
        if (playlistExpandable && !Audio445616_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled here because the task reads the service fields, which are released below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset together with serviceBound, so onStart binds again. A bind still
        // pending is undone too, so the connection does not outlive the screen.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its result does not arrive after the activity is
        // gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over its instance for a configuration change and cleared
        // again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on each pause, before the activity may be stopped or
        // destroyed.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll position is taken from the
     * live view only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* Save the track info dialog state and the pending track info request. */
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the foreground an expandable list is re-expanded when the manager last
        // expanded it, or reloaded with a day's max age when it was saved.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio445616_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the
     * current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist list = playlist;
            boolean changed = false;
            if (list != null && cacheService != null) {
                boolean storageReady = ConnectivityUtils.isStorageAvailable();
                boolean networkReady = ConnectivityUtils.isConnected();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            // When the service is not playing this list, current is the empty
                            // item, so no track is treated as current.
                            boolean isCurrent = track.matches(current);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag without the file on ready storage is
                                    // cleared.
                                    if (!(storageReady && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are sent again only when the network is up and
                                // the track is downloadable and not a live stream.
                                if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left alone.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-presence checks on downloaded and
                    // DOWNLOADED entries run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows redraw only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
