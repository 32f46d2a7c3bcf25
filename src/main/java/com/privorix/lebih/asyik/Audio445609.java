/*
 * Runs a music-player screen for one fixed playlist: a RecyclerView of tracks, play, pause,
 * previous and next buttons, a seek bar with elapsed and total time, and shuffle and repeat
 * indicators whose choices persist in shared preferences. Playback is delegated to AudioService
 * and downloads to AudioCacheService; both are bound in onStart and unbound in onStop, and
 * commands reach them as startService intents or as direct calls once bound. The playlist is
 * either built straight from string-array resources or, when expandable, loaded and expanded by
 * Audio445609_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. Service state changes also arrive as local broadcasts, and
 * AudioServiceReceiver applies them only while the service holds a list that isSamePlaylist as the
 * local one. A per-track context menu sets ringtones after a two-step permission flow, shares,
 * manages downloads and opens a track info dialog that background fetch tasks fill.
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
 * This activity is the click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so all user input on the screen lands in this class. The playlist and
 * audioService fields are the state that nearly every handler reads.
 */
public class Audio445609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Background color from onToolbarSwatchReady, painted behind the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title. It is kept even when the view is missing, saved as
     * "StatusText", and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, so callers test it before use.
     */
    private AudioService audioService;
    private Audio445609.AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart and becomes true again on connect; onStop
     * unbinds cacheConnection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio445609.SetRingtoneReceiver setRingtoneReceiver;
    private Audio445609.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache sync started on each cache connection; onStop cancels it so a finished task does
     * not touch a stopped screen.
     */
    private Audio445609.CacheSyncTask cacheTask;
    /**
     * Root view of the info dialog (id 2), inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState find the section views and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, read back in onCreate, and applied by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what the info dialog displays. They survive recreation through
     * the instance state, and a null or empty one hides its heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads it
     * to start the fetch. A non-null value is saved as "GettingTrackInfo", and onCreate then loads
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream url for which isNewTrackInfo answers false, so onPrepareDialog shows it with empty
     * Shoutcast info instead of fetching again. It is volatile because it may be written off the
     * main thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file arrays describe a playlist that Playlist.isExpandable
     * accepts. It decides between loading through the manager and building from resources in
     * onCreate, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a playlist and a bound service exist;
     * refreshPlaylistAdapter and onServiceConnected consume and clear it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean resumeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefreshAction is set; showRefreshMenu swaps its
     * action view for a progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before onCreateOptionsMenu ran, so the menu starts the
     * spinner when it is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK button and cancel both reset it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. onServiceConnected may swap it for the service's own instance, and
     * PlaylistManagerReceiver replaces it with the manager's result.
     */
    private Playlist playlist;
    private AudioCacheApi infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves a fallback title resource; used as the app name in share text.
     */
    int appNameRes = -1;
    /**
     * The pending ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track index
     * it applies to. Both are kept across permission dialogs and the settings screen, and -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons and text color for the title and times; applyThemeColors
     * overwrites both this and iconColor.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blinker tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; showTrackInfo relies on this when it is called from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. Besides storing the service, it reconciles playlists and honors
     * a pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through its serviceRef field. audioService is set before
            // serviceBound, so updateControls below already sees the connected service.
            Audio445609.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio445609.this.serviceBound = true;
            Audio445609.this.updateControls();
            Audio445609.isDebugBuild();
            // A paused service on this list makes the elapsed time blink, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if(Audio445609.this.audioService != null && Audio445609.this.isCurrentPlaylistPlaying() && Audio445609.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio445609.this.startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSamePlaylist as ours, the service's instance is adopted, so index and player state come
            // from it. If it holds none or an empty one, ours is handed to it. A different
            // non-empty playlist in the service is left untouched.
            if(Audio445609.this.playlist != null && Audio445609.this.audioService != null) {
                Playlist servicePlaylist = Audio445609.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio445609.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio445609.this.playlist = servicePlaylist;
                        // retryCount is reset every time a playlist is handed to or adopted from
                        // the service, here and at every other setPlaylist call.
                        Audio445609.this.audioService.retryCount = 0;
                        Audio445609.this.audioService.setResumeEnabled(Audio445609.isCachingEnabled());
                        Audio445609.isCachingEnabled();
                        // The adapter is switched to the adopted instance so rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio445609.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio445609.this.audioService.setPlaylist(Audio445609.this.playlist);
                    Audio445609.this.audioService.retryCount = 0;
                    Audio445609.this.audioService.setResumeEnabled(Audio445609.isCachingEnabled());
                }

                Audio445609.isCachingEnabled();
                // An autoplay index takes precedence over refreshPending; both are cleared so
                // refreshPlaylistAdapter will not start playback a second time.
                if(Audio445609.this.autoPlayTrack >= 0) {
                    Audio445609.this.playTrack(Audio445609.this.autoPlayTrack);
                    Audio445609.this.autoPlayTrack = -1;
                    Audio445609.this.refreshPending = false;
                } else if(Audio445609.this.refreshPending) {
                    Audio445609.this.playTrack(0);
                    Audio445609.this.refreshPending = false;
                }
            }

            // The indicators show the saved modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            Audio445609.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio445609.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. The service is adopted, its cache file is set up, and a
     * CacheSyncTask then aligns the cache with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Audio445609.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio445609.this.cacheBound = true;
            // The service is first pointed at the shared cache file "audio_cache.dat", and only
            // then is the per-screen name "Audio445609_cache.dat" passed to mergeAndDeleteCache;
            // this order lets the merge land in the shared file.
            Audio445609.this.audioCacheService.switchToCache("audio_cache.dat");
            Audio445609.this.audioCacheService.mergeAndDeleteCache("Audio445609_cache.dat");
            // Brings the list's cache states in line with the cache now that it is bound.
            Audio445609.this.cacheTask = new Audio445609.CacheSyncTask();
            Audio445609.this.cacheTask.activity = Audio445609.this;
            Audio445609.this.cacheTask.execute();
            Audio445609.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio445609.this.cacheBound = false;
            // The info loader is dropped together with the cache binding.
            Audio445609.this.infoLoader = null;
            Audio445609.isCachingEnabled();
        }
    };
    /**
     * Blink tick for the paused state. Visibility alternates between VISIBLE (0) and INVISIBLE
     * (4); INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Audio445609.this.currentTimeView != null) {
                Audio445609.this.currentTimeView.setVisibility(Audio445609.this.blinkVisible ? 0 : 4);
                Audio445609.this.blinkVisible = !Audio445609.this.blinkVisible;
            }
        }
    });
    /**
     * Seek-bar refresh loop. Each run copies the service position into the bar and the elapsed
     * label, and reposts itself 1000 ms later only while the service reports playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio445609.this.audioService != null) {
                if(Audio445609.this.seekBar != null) {
                    int position = Audio445609.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads "0:00".
                    if(position != -1) {
                        Audio445609.this.seekBar.setProgress(position);
                        Audio445609.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio445609.this.seekBar.setProgress(position);
                        Audio445609.this.setCurrentTimeText("0:00");
                    }

                    if(Audio445609.this.audioService.isPlaying()) {
                        Audio445609.this.seekBar.postDelayed(Audio445609.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar the loop is not rescheduled.
                Audio445609.isDebugBuild();
            }
        }
    };

    /**
     * Builds the share line for an item. With title "Song", album "Best", no artist and year
     * "1999", the inner text is "Song (Best, 1999)". For a remote item the uri follows after a
     * space. An item without a title uses its uri alone. A non-empty result is passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem metadata) {
        String text = "";
        if(metadata != null && metadata.title != null && metadata.title.length() > 0) {
            boolean hasAlbum = metadata.album != null && metadata.album.length() > 0;
            boolean hasArtist = metadata.artist != null && metadata.artist.length() > 0;
            boolean hasYear = metadata.year != null && metadata.year.length() > 0;
            text = metadata.title;
            // The parenthesis is added only when at least one of album, artist or year is present;
            // a title alone stays bare.
            if(hasAlbum || hasArtist || hasYear) {
                text = text + " (";
                if(hasAlbum) {
                    text = text + metadata.album;
                    if(hasArtist) {
                        text = text + ", " + metadata.artist;
                    }

                    if(hasYear) {
                        text = text + ", " + metadata.year;
                    }
                } else if(hasArtist) {
                    text = text + metadata.artist;
                    if(hasYear) {
                        text = text + ", " + metadata.year;
                    }
                } else if(hasYear) {
                    text = text + metadata.year;
                }

                text = text + ")";
            }

            if(metadata.hasShareableUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }

                text = text + metadata.uri;
            }
        } else if(metadata != null && metadata.uri != null && metadata.uri.length() > 0) {
            text = metadata.uri;
        }

        // An empty result stays empty so that callers can substitute the app name instead.
        text = text.length() == 0 ? text : this.getString(com.privorix.lebih.asyik.R.string.listening_to, text);
        return text;
    }

    /**
     * Ringtone step two: needs WRITE_EXTERNAL_STORAGE. Request codes 1, 2 and 3 map to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. With the permission granted the tone is
     * applied at once and the pending pair cleared; otherwise the system request reuses the same
     * code, and onRequestPermissionsResult finishes with pendingTrackIndex.
     */
    private void applyRingtoneWithPermission(int requestCode, int itemPosition) {
        // Stored before any dialog opens, because the dialog listeners and
        // onRequestPermissionsResult read these fields rather than the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemPosition;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation when the user has already declined once; the
            // rationale dialog then decides whether the request is made.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(com.privorix.lebih.asyik.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio445609.this.pendingRequestCode = -1;
                                Audio445609.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used, so the code stored at the start reaches the
                                // permission callback.
                                ActivityCompat.requestPermissions(Audio445609.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio445609.this.pendingRequestCode);
                                break;
                            default:
                                Audio445609.this.pendingRequestCode = -1;
                                Audio445609.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio445609.this.pendingRequestCode = -1;
                        Audio445609.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system request goes out directly with the caller's
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: codes outside 1 to 3 do nothing, and the pending pair is
            // cleared in every case.
            switch(requestCode) {
                case 1:
                    this.setRingtoneOfType(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfType(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfType(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the manager service to load "Audio445609_playlist.json" if it is no older than maxAge
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445609.PlaylistManager.action.LOAD", null, this, Audio445609_PlaylistManager.class);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445609_playlist.json");
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the trackInfo fields for a stream. Info counts as missing when it is null or is the
     * very instance ShoutcastInfo.empty() returns, compared by reference. Artist, album and year
     * are cleared so those sections hide.
     */
    private void setShoutcastTrackInfo(AudioItem trackItem, ShoutcastInfo metadata) {
        String shoutcastText;
        if(metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line, e.g. "Radio X",
            // blank line, "Live Now"; an empty one leaves just "Radio X".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : trackItem.title;
            // Five lines: online or offline (status non-zero means online), current and unique
            // listeners, peak, maximum, and bitrate, each formatted by its string resource.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? com.privorix.lebih.asyik.R.string.metadata_status_online : com.privorix.lebih.asyik.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(com.privorix.lebih.asyik.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(com.privorix.lebih.asyik.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(com.privorix.lebih.asyik.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(com.privorix.lebih.asyik.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    /**
     * Called when a fetch finishes, possibly off the main thread. The pending fields are cleared
     * at once; the dialog work is posted to the main-thread handler, where progress dialog 3 is
     * removed, the fields are filled, the scroll is reset, and the info dialog is rebuilt and
     * shown.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio445609.this.removeDialog(3);
                    Audio445609.this.setShoutcastTrackInfo(trackItem, metadata);
                    Audio445609.this.trackInfoScrollY = 0;
                    Audio445609.this.showingTrackInfo = true;
                    Audio445609.this.refreshTrackInfoViews();
                    Audio445609.this.showDialog(2);
                    Audio445609.this.isNewTrackInfo(trackItem.uri);
                }
            });
        }

    }

    /**
     * A fetch has delivered: the pending task and item are dropped, as showTrackInfo does.
     */
    void clearPendingFetch() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * The info dialog is dropped, so the following showDialog(2) builds it anew and onPrepareDialog
     * fills it from the trackInfo fields just set (a host that prepares a managed dialog only when
     * it creates it would otherwise show the previous track's info).
     */
    void refreshTrackInfoViews() {
        this.removeDialog(2);
    }

    /**
     * A newly opened info dialog starts at the top.
     */
    void resetTrackInfoPanel() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted iconColor. SHUFFLE keeps the current drawable and
     * tints it primaryColor. Any other value resets the icon to iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.privorix.lebih.asyik.R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.privorix.lebih.asyik.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist, updates the
     * indicator, persists the enum name under "PLAYLIST_MODE", and toasts the prompt when one is
     * given. Menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String prompt) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the local order immediately; turning it off only
                // changes the mode.
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service playlist is reshuffled only when hasSameOrder reports it does not
            // already match the local playlist.
            if(shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffle);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so getShuffleMode reads the new value right
                // afterwards.
                editor.commit();
            }
        }

        if(prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }

    }

    /**
     * OFF shows the plain repeat icon in iconColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor. Other values reset to the plain icon in
     * iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.privorix.lebih.asyik.R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.privorix.lebih.asyik.R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.privorix.lebih.asyik.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.privorix.lebih.asyik.R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.privorix.lebih.asyik.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the mode on the service first and then on the local playlist, refreshes the indicator,
     * persists the name under "REPEAT_MODE", and toasts the prompt when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String prompt) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }

        this.updateRepeatIndicator(repeat);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if(prompt != null && prompt.length() > 0) {
            this.showToast(prompt);
        }

    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE). Pause shows only when the
     * caller says playing and the service holds this screen's list, so playback of another list
     * leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }

    }

    // Constant flags checked at a few call sites; their results are not used.
    static boolean refreshOnPlay() {
        return true;
    }

    /**
     * Resolves the file name to a path through the cache service and checks the disk. The answer
     * is false when the cache service is unbound or the name is null or empty.
     */
    boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url and for the url remembered in lastBadHtml; true otherwise.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Ringtone step one on API 23 and later: a rationale dialog always comes first. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * picks the request up again from the pending fields; Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemPosition;
        this.showPermissionDialog(this.getString(com.privorix.lebih.asyik.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio445609.this.pendingRequestCode = -1;
                        Audio445609.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.privorix.lebih.asyik"));
                        Audio445609.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio445609.this.pendingRequestCode = -1;
                        Audio445609.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio445609.this.pendingRequestCode = -1;
                Audio445609.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while preserving what the service
     * is doing. It must run before the caller replaces this.playlist, because the first comparison
     * uses the old local list. A service holding a different, unrelated list is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist differs from the old local one but isSamePlaylist as the new
                // one, the service's current track is carried over into the new list.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays some other list: nothing is handed over.
                        return;
                    }

                    // The service's own index is kept if its item still matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri; e.g. a track found at 5 in the new list makes 5
                    // current there.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currItem = this.audioService.getCurrentItem();
                        if(currItem != null) {
                            index = newPlaylist.indexOf(currItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A miss (-1) leaves the new list's own current index in place.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied even when the two lists are equal, so
                // rows show the right play or pause state.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached for a null service playlist as well, which gives the service this list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    static boolean isDebugBuild() {
        return false;
    }

    /**
     * Derives the two control colors. A toolbarColor of -1 means the toolbar theme's text color is
     * used when the theme attribute resolves; if it does not, primaryColor keeps its value.
     * iconColor is the theme's secondary text color, falling back to primaryColor.
     */
    private void applyThemeColors(int toolbarColor) {
        if(toolbarColor == -1) {
            int toolbarStyleResId = ThemeUtils.resolveResourceId(this, com.privorix.lebih.asyik.R.attr.toolbar_theme);
            if(toolbarStyleResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarStyleResId));
                this.primaryColor = toolbarColor;
            }
        } else {
            this.primaryColor = toolbarColor;
        }

        this.iconColor = this.primaryColor;
        int toolbarStyleResId = ThemeUtils.resolveResourceId(this, com.privorix.lebih.asyik.R.attr.toolbar_theme);
        if(toolbarStyleResId != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarStyleResId), this.primaryColor);
        }

        // primaryColor tints play, pause, previous and next and colors the title and both time
        // labels; iconColor tints only the shuffle and repeat indicators.
        ImageView image1 = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.play);
        if(image1 != null) {
            image1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image1 = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.pause);
        if(image1 != null) {
            image1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(com.privorix.lebih.asyik.R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        titleView = (TextView)this.findViewById(com.privorix.lebih.asyik.R.id.time_current);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        image1 = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.prev);
        if(image1 != null) {
            image1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image1 = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.next);
        if(image1 != null) {
            image1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image1 = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.indicator_shuffle);
        if(image1 != null) {
            image1.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        image1 = (ImageView)this.findViewById(com.privorix.lebih.asyik.R.id.indicator_repeat);
        if(image1 != null) {
            image1.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView)this.findViewById(com.privorix.lebih.asyik.R.id.time_total);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Validates before handing the job to SetRingtoneService. The checks run in order: external
     * storage mounted, a playlist present, a valid index, a non-live item, and a telephony device
     * when a ringtone is asked for. The first failing check shows a toast; the service's answer
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int itemPosition, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemPosition)) {
                    item = this.playlist.getItem(itemPosition);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.privorix.lebih.asyik.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.privorix.lebih.asyik.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent as well, so the item's path can be resolved
                        // relative to it.
                        serviceIntent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.privorix.lebih.asyik.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The label is looked up once and cached; onStop does not clear it.
     */
    private void setTotalTimeText(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.privorix.lebih.asyik.R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Makes position current, hands this playlist to the service with resuming off, and starts
     * playback of that index. If the adapter has no item there or no service is connected, only
     * the index changes.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumeEnabled(false);
            // The action and target class come from the bound service object, and the same intent
            // is reused below for binding.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Dropping the cached title view makes updateControls take the new track's now-playing
            // text, since it replaces the title whenever trackTitleView is null.
            this.trackTitleView = null;
            // If not yet bound, binding leads to
            // onServiceConnected, which calls updateControls. serviceStarted stops onStart from
            // binding a second time.
            if(!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    private void setCurrentTimeText(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.privorix.lebih.asyik.R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.privorix.lebih.asyik.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.privorix.lebih.asyik.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = com.privorix.lebih.asyik.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return this.getString(id);
    }

    /**
     * statusText is updated even if the view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.privorix.lebih.asyik.R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays. A playlist carrying
     * only name, modes and owner class is stored on the manager as the template, then EXPAND is
     * sent with the array ids and a request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445609.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio445609_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio445609/playlist_2";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio445609_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID", com.privorix.lebih.asyik.R.array.Audio445609_track_files);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID", com.privorix.lebih.asyik.R.array.Audio445609_track_titles);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.privorix.lebih.asyik.R.array.Audio445609_track_descriptions);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.privorix.lebih.asyik.R.array.Audio445609_track_types);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445609_playlist.json");
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Puts this.playlist on screen. The first call creates the adapter with this activity as
     * item-click and context-menu listener; later calls swap the list. It then restores the saved
     * scroll and, when a service is bound, consumes autoPlayTrack or refreshPending.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.privorix.lebih.asyik.R.layout.audio_list_row_audio445609));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if(this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list, so
                // a track already playing or paused on this list is not interrupted. Stopped plays
                // regardless; paused on this same list does not.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With neither an autoplay index nor a refresh request the method ends here.
                if(!this.refreshPending) {
                    return;
                }

                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.refreshPending = false;
        }
    }

    /**
     * A named preferences file for the modes, separate from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readSavedRepeatMode defaults to OFF when nothing is stored, so
     * the playlist, service and OFF fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            // The stored value is an enum name written by setRepeatMode; a name missing from the
            // enum makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            // Same rule as the repeat mode, for names written by setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when none was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

    }

    private void saveListPosition() {
        if(this.layoutManager != null) {
            // NO_POSITION, e.g. when no row is fully visible, is saved as 0.
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if(this.playlist != null) {
                        // The player state and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * The seek bar is looked up lazily here, unlike updateControls, which looks it up on every
     * call.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(com.privorix.lebih.asyik.R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The service counts as playing this activity's list only when its playlist isSamePlaylist as the
     * local one. Most controls check this before acting.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is treated as a device
     * without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshMenu() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, com.privorix.lebih.asyik.R.layout.action_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Restores the normal refresh icon and drops any remembered spinner request.
     */
    private void hideRefreshMenu() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings every control in line with the service. When the service holds this list, the bar is
     * enabled, sized to the duration, positioned, and fed by progressUpdater while playing.
     * Otherwise everything resets to zero and the no_track title, blinking stops, and the list
     * redraws.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(com.privorix.lebih.asyik.R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, no text is set,
                    // or the text is still no_track, so titles set by broadcasts are not
                    // overwritten on each call.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.privorix.lebih.asyik.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTimeText(time);
                    int total = this.audioService.getDuration();
                    // A duration of -1 shows "0:00", e.g. 185000 ms shows as
                    // TimeFormat.format(185000).
                    this.setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");
                    if(this.audioService.isPlaying()) {
                        // Starts the once-a-second refresh loop that keeps itself going while
                        // playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; seeking happens only while the service holds this
                        // list, while the label follows the drag in any case.
                        if(fromUser && Audio445609.this.audioService != null) {
                            if(Audio445609.this.isCurrentPlaylistPlaying()) {
                                Audio445609.this.audioService.seekTo(progress);
                            }

                            Audio445609.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(com.privorix.lebih.asyik.R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The manager reads the playlist from its static slot, so the list is stored there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privorix.lebih.asyik.Audio445609.PlaylistManager.action.SAVE", null, this, Audio445609_PlaylistManager.class);
        intent.putExtra("com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445609_playlist.json");
        Audio445609_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Both indicators are redrawn from the resolved modes, preferences first.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * After stopping, the label is left visible so it is not stuck in the hidden phase.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView positions can be NO_POSITION (-1); negative values are ignored.
        if(position < 0) {
            return;
        }
        this.playTrack(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action (1 to 4, 6, 11 to 19) and
     * its item id carries the track position, which onContextItemSelected decodes. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item just gets the generic
                // header.
                menu.add(6, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.privorix.lebih.asyik.R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on telephony devices, the same rule
            // setRingtoneOfType enforces.
            if(this.ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(1, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_share);
            }

            // The cache and playback entries (groups 11-19), each where its handler in
            // onContextItemSelected acts.
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_download);
                if(this.audioCacheService != null) {
                    menu.add(13, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_delete_download);
            }

            menu.add(14, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_play);
            // Pause and stop appear only for the track that is current in a list the service
            // holds.
            boolean isCurrentTrack = this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position);
            if(isCurrentTrack) {
                menu.add(16, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_pause);
                menu.add(17, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_stop);
            }

            // Restart is offered for that current track, or for any track when both services are
            // bound, because the handler can then reset the cached size.
            if(isCurrentTrack || this.audioService != null && this.audioCacheService != null) {
                menu.add(18, position, 0, com.privorix.lebih.asyik.R.string.audio_context_menu_restart);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.privorix.lebih.asyik.R.string.Audio445609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.privorix.lebih.asyik.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the "material" theme.
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // settings screen.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both pending values must still be set; the flow continues with the storage
                // permission step.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.applyRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                // Write access still missing: the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the local list to the service and starts its current index;
     * previous and next go to the service only while it holds this list, and otherwise just move
     * the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == com.privorix.lebih.asyik.R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    startIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == com.privorix.lebih.asyik.R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == com.privorix.lebih.asyik.R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == com.privorix.lebih.asyik.R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == com.privorix.lebih.asyik.R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == com.privorix.lebih.asyik.R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each with a confirming toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.privorix.lebih.asyik.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.privorix.lebih.asyik.R.string.audio_shuffle_is_off));
                }
            } else if(viewId == com.privorix.lebih.asyik.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.privorix.lebih.asyik.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.privorix.lebih.asyik.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.privorix.lebih.asyik.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Dispatches context menu choices. The item id is the track position set by
     * onCreateItemContextMenu and the group id selects the action; an id of -1 or an unknown group
     * falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            if(groupId == 6) {
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        this.pendingTrackItem = trackItem;
                        // showDialog(3) runs onPrepareDialog, which starts the fetch for
                        // pendingTrackItem.
                        this.showDialog(3);
                    }
                }

                return true;
            }

            Intent shareIntent = null;
            switch(groupId) {
                case 1:
                    if(this.ringtoneEnabled) {
                        // Ringtone flow: write-settings access first, then the storage permission,
                        // then setRingtoneOfType; requests 2 and 3 below follow the same path.
                        if(this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        if(this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(position);
                            if(sharedItem != null) {
                                String text = this.buildNowPlayingText(sharedItem);
                                if(text.length() == 0) {
                                    // An item that yields no text is shared as "listening to" the
                                    // app name.
                                    text = this.getString(com.privorix.lebih.asyik.R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Download and play. A PendingIntent that plays this position of this playlist is
                // built and handed to the cache service, which fires it when the download
                // completes.
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the play and load PendingIntents do not collide with each other or
                            // with earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.privorix.lebih.asyik.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_MANAGER_PREFIX", Audio445609_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.privorix.lebih.asyik.extra.TITLE", title);
                            }

                            // A nested PendingIntent that reloads the playlist file travels with
                            // the play intent.
                            Intent loadIntent = Audio445609_PlaylistManager.createLoadIntent(this, "Audio445609_playlist.json");
                            playIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts it.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventKey();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.privorix.lebih.asyik.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem queuedItem = this.playlist.getItem(position);
                        if(queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream()) {
                            // Download only: without a bound service a DOWNLOAD intent with
                            // AUTOPLAY false is sent, otherwise the uri is queued directly.
                            if(this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", queuedItem.uri);
                                downloadIntent.putExtra("com.privorix.lebih.asyik.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.queueDownload(queuedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelledItem = this.playlist.getItem(position);
                        if(cancelledItem != null) {
                            this.audioCacheService.cancelDownload(cancelledItem.uri);
                        }
                    }
                    break;
                // 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the current track of a list the service holds;
                    // resuming is turned off before the command is sent.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumeEnabled(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumeEnabled(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart: the current track of this list is seeked to 0, and with a bound cache
                // service any track's stored size is reset to 0. The list redraws only if one of
                // these happened.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setResumeEnabled(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getTrackUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when bound and through a DELETE intent
                // otherwise.
                case 19:
                    if(this.playlist != null) {
                        AudioItem deletedItem = this.playlist.getItem(position);
                        if(deletedItem != null) {
                            if(this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.privorix.lebih.asyik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.privorix.lebih.asyik.extra.FROM_URI", deletedItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCache(deletedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state, reads the autoplay request, and obtains
     * the playlist: loaded through the manager when expandable, built from resources otherwise, or
     * left to the manager's pending broadcast when it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.privorix.lebih.asyik.R.string.Audio445609_activity_title);
        // The music_controls stub is replaced by the controls layout; if inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(com.privorix.lebih.asyik.R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(com.privorix.lebih.asyik.R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(com.privorix.lebih.asyik.R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(com.privorix.lebih.asyik.R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes do not trigger a
        // full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the app name resource has not been read yet.
        if(this.appNameRes == -1) {
            this.appNameRes = AppInfo.getFallbackTitleRes(this);
        }

        boolean force;
        if(savedInstanceState != null) {
            // force starts as the saved dialog flag and also becomes true when an info fetch was
            // pending.
            force = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = force;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                force = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            force = false;
        }

        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            // -1 means no autoplay. The index is consumed by refreshPlaylistAdapter or
            // onServiceConnected, whichever first has both a playlist and a service. A recreated
            // screen leaves it unread, so the track is not started again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each new instance starts without a pending refresh.
        this.refreshPending = false;
        // Unless the manager is busy loading, an expandable playlist is loaded from its JSON file.
        // The maximum age is 86400000 ms (24 hours) on a plain start, and 0 when the info dialog
        // was open or a track info fetch was pending.
        if(!Audio445609_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.privorix.lebih.asyik.R.array.Audio445609_track_types, com.privorix.lebih.asyik.R.array.Audio445609_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !force ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio445609/playlist_2";
                builder = builder.fromResources(this, com.privorix.lebih.asyik.R.array.Audio445609_track_files, com.privorix.lebih.asyik.R.array.Audio445609_track_titles, com.privorix.lebih.asyik.R.array.Audio445609_track_descriptions, com.privorix.lebih.asyik.R.array.Audio445609_track_types);
                builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // A non-expandable list is built synchronously and shown at once, with the saved
                // modes applied.
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is still busy from an earlier instance. A fresh start computes the flags
            // here so the refresh item appears, and the spinner shows if an expansion is running;
            // the result arrives as a broadcast.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.privorix.lebih.asyik.R.array.Audio445609_track_types, com.privorix.lebih.asyik.R.array.Audio445609_track_files);
            }

            if(Audio445609_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.privorix.lebih.asyik.R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Two managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.privorix.lebih.asyik.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // OK and cancel both mark the info dialog closed, so it is not restored
                        // after recreation.
                        Audio445609.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio445609.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.privorix.lebih.asyik.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the fetch with interruption and
                        // removes the dialog so the next request builds a new one.
                        if(Audio445609.this.pendingTask != null) {
                            Audio445609.this.pendingTask.cancel(true);
                            Audio445609.this.pendingTask = null;
                            Audio445609.this.pendingTrackItem = null;
                            Audio445609.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is always shown on the bar. The refresh item exists only
     * for expandable playlists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.privorix.lebih.asyik.R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.privorix.lebih.asyik.R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.privorix.lebih.asyik.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.privorix.lebih.asyik.R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.privorix.lebih.asyik.R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.privorix.lebih.asyik.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.privorix.lebih.asyik.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it cannot call back into a destroyed activity.
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. The repeat items count as handled only when a playlist exists;
     * otherwise they fall to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case com.privorix.lebih.asyik.R.id.goto_current_track:
                // This item shows only the no_current_track toast.
                Toast.makeText(this, com.privorix.lebih.asyik.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.privorix.lebih.asyik.R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.privorix.lebih.asyik.R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.privorix.lebih.asyik.R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.privorix.lebih.asyik.R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.privorix.lebih.asyik.R.id.share:
                String what = "";
                // A service with a track shares its now-playing text (ignored when empty or equal
                // to no_track) followed by the item's shareable uri; otherwise the local current
                // item is described by buildNowPlayingText.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.privorix.lebih.asyik.R.string.no_track))) {
                        what = this.getString(com.privorix.lebih.asyik.R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(what.length() > 0) {
                            what = what + " ";
                        }

                        what = what + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    what = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Nothing to describe: the app name is shared instead.
                if(what.length() == 0) {
                    what = this.getString(com.privorix.lebih.asyik.R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", what);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case com.privorix.lebih.asyik.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case com.privorix.lebih.asyik.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case com.privorix.lebih.asyik.R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position, player state and current index are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.resumeRetained = false;
    }

    /**
     * Runs on every showDialog. For 2 it fills the info views from the trackInfo fields; for 3 it
     * starts the fetch that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.privorix.lebih.asyik.R.string.track_has_no_title));
                }

                View info = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.artist_heading);
                View containerView = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.artist_line);
                TextView scroller = (TextView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.artist_text);
                // Each of the five sections is shown (0) when its text is non-empty and fully
                // removed (8) otherwise, together with its heading and separator line.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(info != null) {
                        info.setVisibility(0);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(0);
                    }

                    if(scroller != null) {
                        scroller.setText(this.trackInfoArtist);
                        scroller.setVisibility(0);
                    }
                } else {
                    if(info != null) {
                        info.setVisibility(8);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(8);
                    }

                    if(scroller != null) {
                        scroller.setVisibility(8);
                    }
                }

                info = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.album_heading);
                containerView = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.album_line);
                scroller = (TextView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(info != null) {
                        info.setVisibility(0);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(0);
                    }

                    if(scroller != null) {
                        scroller.setText(this.trackInfoAlbum);
                        scroller.setVisibility(0);
                    }
                } else {
                    if(info != null) {
                        info.setVisibility(8);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(8);
                    }

                    if(scroller != null) {
                        scroller.setVisibility(8);
                    }
                }

                info = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.year_heading);
                containerView = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.year_line);
                scroller = (TextView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(info != null) {
                        info.setVisibility(0);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(0);
                    }

                    if(scroller != null) {
                        scroller.setText(this.trackInfoYear);
                        scroller.setVisibility(0);
                    }
                } else {
                    if(info != null) {
                        info.setVisibility(8);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(8);
                    }

                    if(scroller != null) {
                        scroller.setVisibility(8);
                    }
                }

                info = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.shoutcast_heading);
                containerView = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.shoutcast_line);
                scroller = (TextView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(info != null) {
                        info.setVisibility(0);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(0);
                    }

                    if(scroller != null) {
                        scroller.setText(this.trackInfoShoutcast);
                        scroller.setVisibility(0);
                    }
                } else {
                    if(info != null) {
                        info.setVisibility(8);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(8);
                    }

                    if(scroller != null) {
                        scroller.setVisibility(8);
                    }
                }

                info = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.description_heading);
                containerView = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.description_line);
                scroller = (TextView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(info != null) {
                        info.setVisibility(0);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(0);
                    }

                    if(scroller != null) {
                        scroller.setText(this.trackInfoDescription);
                        scroller.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is restored in a posted runnable so it runs after the
                            // description has been laid out; scrolling earlier would be clamped to
                            // the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio445609.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(info != null) {
                        info.setVisibility(8);
                    }

                    if(containerView != null) {
                        containerView.setVisibility(8);
                    }

                    if(scroller != null) {
                        scroller.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem trackItem = this.pendingTrackItem;
            if(trackItem != null) {
                // Live streams get Shoutcast info, unless their url is the one remembered in
                // lastBadHtml, which is shown at once with empty info.
                if(trackItem.type.isLiveStream()) {
                    if(this.isNewTrackInfo(trackItem.uri)) {
                        Audio445609TrackLoadListener shoutcastListener = new Audio445609TrackLoadListener(this, trackItem);
                        FetchShoutcastTask fetchShoutcastTask = new FetchShoutcastTask(shoutcastListener);
                        this.pendingTask = fetchShoutcastTask;
                        fetchShoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                Audio445609MetadataListener infoListener = new Audio445609MetadataListener(this, trackItem);
                // Packaged assets are read from an AssetFileDescriptor; remote items go to
                // FetchTrackInfoTask with their uri.
                if(trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.pendingTask = assetTask;
                    try {
                        String path = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set. With
                        // folder "tracks" and uri "a.mp3", the asset opened is "tracks/a.mp3"; a
                        // null or empty folder opens "a.mp3", as does a dialog restored while the
                        // playlist still loads.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio445609TrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }

                FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(infoListener);
                this.pendingTask = fetchTask;
                fetchTask.execute(new String[]{trackItem.uri});
                return;
            }

            // Dialog 3 without a pending item, e.g. restored after the item was lost, posts the
            // error runnable.
            if(this.handler != null) {
                this.handler.post(new Audio445609ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; a repeat mode
     * outside ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.privorix.lebih.asyik.R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if(shuffleSub != null) {
                MenuItem checkedItem = shuffleSub.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.privorix.lebih.asyik.R.id.shuffle_mode_off : com.privorix.lebih.asyik.R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.privorix.lebih.asyik.R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if(repeatSub != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int repeatModeId = com.privorix.lebih.asyik.R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        repeatModeId = com.privorix.lebih.asyik.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = com.privorix.lebih.asyik.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatSub.findItem(repeatModeId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // A cancelled request yields an empty grantResults array, so length is checked
                // before index 0; a denial does nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable list is refreshed from the manager's last
     * status: EXPANDED re-runs the expansion, SAVED reloads the file with a 24-hour (86400000 ms)
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio445609_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and fetch state, the spinner and refresh flags, and the title, so
     * onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no offset is written and onCreate reads 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View child = this.trackInfoView.findViewById(com.privorix.lebih.asyik.R.id.scrollview);
            if(child != null) {
                this.trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the services and registers the three local receivers, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarted keeps onStart and playTrack from binding a second time before
        // onServiceConnected sets serviceBound.
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.privorix.lebih.asyik.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // cacheBound records whether the bind was accepted, so onStop unbinds only a
            // connection that exists.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when the field is null; onStop nulls them, so each start
        // registers each receiver once.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.broadcast.STATE_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.TRACK_CHANGED");
            filter.addAction("com.privorix.lebih.asyik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio445609.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privorix.lebih.asyik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio445609.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio445609.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views so they are
     * looked up again on return, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio445609_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still pending is undone too, so the connection does not outlive the screen.
        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the title view lets updateControls in the next onStart set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // -1 means no background color was found; the text color is passed on in either case, and
        // -1 there makes applyThemeColors fall back to the theme.
        if(background != -1) {
            this.toolbarColor = background;
            LinearLayout musicControlsView = (LinearLayout)this.findViewById(com.privorix.lebih.asyik.R.id.music_controls);
            if(musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.privorix.lebih.asyik.R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privorix.lebih.asyik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one,
     * a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist, or when it holds one that isSamePlaylist as the old local playlist. A service
                // playing some other list is therefore left alone.
                boolean updateService = !(Audio445609.this.audioService == null || Audio445609.this.audioService.getPlaylist() != null && !Audio445609.this.audioService.getPlaylist().isSamePlaylist(Audio445609.this.playlist));
                // The modes are read before the replacement so the saved choices override whatever
                // modes the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio445609.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio445609.this.getShuffleMode();
                Playlist newPlaylist = Audio445609_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    // Synced before it replaces the current playlist, which the sync compares with.
                    Audio445609.this.syncServicePlaylist(newPlaylist);
                    Audio445609.this.playlist = newPlaylist;
                    Audio445609.this.playlist.repeatMode = repeatMode;
                    Audio445609.this.playlist.shuffleMode = shuffleMode;
                    Audio445609.this.refreshPlaylistAdapter();
                    Audio445609.this.updateModeIndicators();
                    // The loaded list is written back through the manager with the modes just
                    // applied.
                    Audio445609.this.savePlaylist();
                    // syncServicePlaylist has already handed the list over when it applied, so
                    // this second handover mainly covers a service that held no playlist.
                    if(updateService) {
                        Audio445609.this.audioService.setPlaylist(Audio445609.this.playlist);
                        Audio445609.this.audioService.retryCount = 0;
                    }

                    Audio445609.refreshOnPlay();
                    Audio445609.this.updateControls();
                    Audio445609.isDebugBuild();
                    if(Audio445609.this.audioService != null && Audio445609.this.isCurrentPlaylistPlaying() && Audio445609.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio445609.this.startBlinking();
                    }

                    Audio445609.isCachingEnabled();
                }
                return;
            }

            // No usable saved file: the list is rebuilt from resources.
            if("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio445609.this.expandPlaylist();
                return;
            }

            if("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(Audio445609.this.audioService == null || Audio445609.this.audioService.getPlaylist() != null && !Audio445609.this.audioService.getPlaylist().isSamePlaylist(Audio445609.this.playlist));
                Playlist.RepeatMode repeatMode = Audio445609.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio445609.this.getShuffleMode();
                Playlist newPlaylist = Audio445609_PlaylistManager.getPlaylist();
                // Unlike the load branch, no save follows here, because expandPlaylist asks the
                // manager to save after expanding.
                if(newPlaylist != null) {
                    // Synced before it replaces the current playlist, which the sync compares with.
                    Audio445609.this.syncServicePlaylist(newPlaylist);
                    Audio445609.this.playlist = newPlaylist;
                    Audio445609.this.playlist.repeatMode = repeatMode;
                    Audio445609.this.playlist.shuffleMode = shuffleMode;
                    Audio445609.this.refreshPlaylistAdapter();
                    Audio445609.this.updateModeIndicators();
                    if(updateService) {
                        Audio445609.this.audioService.setPlaylist(Audio445609.this.playlist);
                        Audio445609.this.audioService.retryCount = 0;
                    }

                    Audio445609.isCachingEnabled();
                }

                // The spinner stops even if the manager returned no playlist.
                Audio445609.this.hideRefreshMenu();
                return;
            }

            if("com.privorix.lebih.asyik.Audio445609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.privorix.lebih.asyik.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws on a status name outside PlaylistStatus; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio445609.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio445609.isCachingEnabled();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored while the
     * service holds a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio445609.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.privorix.lebih.asyik.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.privorix.lebih.asyik.extra.STATE");
                intent.getIntExtra("com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name; valueOf maps it back to the enum.
                switch(AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress before any position arrives.
                    case Preparing:
                        if(Audio445609.this.audioService != null) {
                            Audio445609.this.setTrackTitle(Audio445609.this.audioService.getNowPlayingText());
                        }

                        Audio445609.this.updatePlayPauseButtons(true);
                        Audio445609.this.stopBlinking();
                        if(Audio445609.this.seekBar != null) {
                            Audio445609.this.seekBar.setProgress(0);
                        }

                        Audio445609.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio445609.this.resetProgress();
                        Audio445609.this.updatePlayPauseButtons(false);
                        Audio445609.this.stopBlinking();
                        // A stopped player clears a real title to "" but leaves a no_track title
                        // in place.
                        if(Audio445609.this.statusText != null && !Audio445609.this.statusText.equals(Audio445609.this.getString(com.privorix.lebih.asyik.R.string.no_track))) {
                            Audio445609.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls resizes the bar to the new duration and starts the
                        // refresh loop.
                        Audio445609.refreshOnPlay();
                        Audio445609.this.updateControls();
                        Audio445609.this.updatePlayPauseButtons(true);
                        Audio445609.this.stopBlinking();
                        break;
                    case Paused:
                        Audio445609.this.updatePlayPauseButtons(false);
                        Audio445609.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current track's row shows the new
                // state.
                RecyclerView.Adapter adapter = Audio445609.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.privorix.lebih.asyik.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio445609.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.privorix.lebih.asyik.extra.SEEK_POSITION", 0);
                    Audio445609.this.seekBar.setProgress(position);
                    Audio445609.this.setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                Audio445609.isDebugBuild();
                return;
            }

            if("com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio445609.isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped and a real title is already shown is replaced by "", matching the
                // Stopped case above.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Audio445609.this.audioService != null && Audio445609.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio445609.this.statusText != null && !Audio445609.this.statusText.equals(Audio445609.this.getString(com.privorix.lebih.asyik.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio445609.this.getString(com.privorix.lebih.asyik.R.string.no_track);
                }

                Audio445609.this.setTrackTitle(nowPlaying);
                return;
            }

            // A service error message replaces the title.
            if("com.privorix.lebih.asyik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.privorix.lebih.asyik.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio445609.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * service's current track. It runs off the main thread and reads the activity's fields
     * directly; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio445609 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean connected = ConnectivityUtils.isConnected();
                if(this.activity.audioService != null) {
                    // Items count as current only when the service holds this list; otherwise
                    // AudioItem.empty() stands in, so no row is treated as current.
                    boolean onThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = onThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag. A record in state DOWNLOADED
                                // without the flag regains it if the file exists, or is reset to
                                // NONE otherwise.
                                if(cacheItem.downloaded) {
                                    if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when connected and only for
                                // downloadable, non-live items. A PLAYING or STREAMING state left
                                // on an item that is no longer current becomes STOPPED.
                                if(connected && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onThisPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if(onThisPlaylist && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. The continue statements
                    // skip records that need no change, so modified becomes true only when a
                    // record is corrected; e.g. a downloaded record with its file present is left
                    // alone.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Returned as a Boolean, which onPostExecute unboxes.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list redraws only when a record changed and the task was not cancelled.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
