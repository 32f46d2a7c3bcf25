/*
 * Shows one playlist of audio tracks in a list with playback controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. onCreate builds the
 * playlist from resources or asks the playlist manager service to load or expand it; the manager
 * answers with local broadcasts, and PlaylistManagerReceiver then replaces the playlist, syncs it
 * with the service's playlist and refreshes the adapter. onStart binds both services and registers
 * three receivers, and onStop unbinds and unregisters them, so service state reaches the screen
 * only between those two calls. Player broadcasts move the seek bar, title and play/pause buttons,
 * while CacheSyncTask brings each track's cache state in line with the files on disk and the
 * player. Shuffle and repeat modes are stored in shared preferences and applied to both the local
 * and the service playlist.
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
 * One instance is the click listener for the control buttons, the item-click listener for list
 * rows and the context-menu builder for each row. Button taps, row taps and row menus therefore
 * all land on methods of this class and share its fields, above all playlist, audioService and
 * audioCacheService.
 */
public class Audio445599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getBroadcastEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     * DIALOG_PROGRESS shows while track details are fetched, and DIALOG_TRACK_INFO_ID then shows
     * the results.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the codes 1 to 3 that the storage permission requests use in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean verboseLogging = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity uses the
     * "material" theme.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /**
     * Made on first use by showToast and then reused, so a new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Colours for enabled and dimmed control icons. applyThemeColors overwrites both in onCreate;
     * if no toolbar theme resolves, activeTint keeps this starting value and inactiveTint copies
     * it.
     */
    private int activeTint = -0x20000001;
    private int inactiveTint = -0x20000001;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both so a second bind is not issued while the first
     * connection is still pending, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder on connect and cleared only in onDestroy. Most methods test it for null
     * because it is missing until the first bind completes.
     */
    private AudioService audioService;
    /**
     * Found in onCreate and then used without null checks by several handlers, so they rely on the
     * layout holding the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Feature switches read by onCreateItemContextMenu to decide which entries appear and by
     * onContextItemSelected to decide whether a chosen entry acts; shareInActionBar is read by
     * onCreateOptionsMenu to pin or remove the share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * True when the options menu keeps its refresh action. It is set for expandable playlists and
     * carried across recreation in the saved state as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. It decides whether the
     * playlist goes through the playlist manager (load, expand, save) or is built directly from
     * resources, and whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean retainedForConfig;
    /**
     * When true, track 0 is played once both a playlist and the service exist; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * Connection to AudioService. On connect it adopts the service, exchanges playlists with it
     * and runs any autoplay request left by onCreate; the steps are ordered because playTrack
     * needs both the service and the playlist in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef; if get() yields null, the null
            // checks below skip the playlist and autoplay steps.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed from the service before the playlist is exchanged, so
            // they show what the service is already doing.
            updateControls();
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused  )
            {
                startBlink();
            }

            // Exchanging playlists and autoplay both need a local playlist and the service.
            // Without a playlist yet, PlaylistManagerReceiver hands the playlist over when it
            // arrives.
            if ( playlist != null && audioService != null )
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist. The
                // retry count is zeroed and resume is turned off, as in the other places here that
                // give the service a playlist.
                if ( oldPlaylist == null || oldPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled( false );
                }
                else
                {
                    // if there's an old playlist being used by the service that is compatible
                    // with our current one then replace the current one with the old one.
                    if ( playlist.isSamePlaylist( oldPlaylist ) )
                    {
                        playlist = oldPlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled( false );
                        // The list rows are pointed at the adopted playlist so their current-index
                        // and state marks match what the service is playing.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( oldPlaylist );
                        }
                    }
                }

                // An explicit track index from the launching intent wins over autoPlayPending.
                // Both are cleared after one use, so a later reconnect does not start playback
                // again.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The icons are updated last because getShuffleMode and getRepeatMode may fall back to
            // the playlist that was just swapped in.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its old reference, so later calls still
            // reach it, and playTrack binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingTask;
    /**
     * Connection to AudioCacheService, which holds the per-track download and cache state shown in
     * the list.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name is given first and the screen-specific file name to merge
            // and delete second; the sync task starts only after both calls.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio445599_cache.dat");
            // Brings the list's cache states in line with the cache now that it is bound.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheSyncTask.activity = Audio445599.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the flag keeps onStop from unbinding a connection that is already gone.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Polls the service once a second while it plays. Each run reposts itself through the seek
     * bar, and the chain ends on the first run that finds the service not playing, the seek bar
     * gone or no service.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService == null )
            {
                return;
            }

            if ( seekBar != null )
            {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition reports -1 when it has no position; the time then reads
                // "0:00" instead of a formatted -1.
                if ( position != -1 )
                {
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position ) );
                }
                else
                {
                    seekBar.setProgress( position );
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed( seekUpdater, 1000 );
                }
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created when the activity object is constructed, on the main thread, and used to post dialog
     * changes there from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose details are being fetched for the progress dialog. It is set before
     * showDialog(DIALOG_PROGRESS), read in onPrepareDialog, cleared when the fetch ends or is
     * cancelled, and saved as "GettingTrackInfo" so a recreated screen starts the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Fetch currently running for the track-info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A ringtone request waiting on a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * with -1 meaning none. Both fields survive the trip through the write-settings screen and the
     * permission prompt and are reset to -1 once the request ends either way.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each tick of the blinker flips the current-time view between visible and invisible;
     * blinkVisible holds the state applied on the next tick.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * it is live only while the screen is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private int rotation = -1;
    /**
     * String resource for the app name, used in share text when no track text exists; -1 until
     * onCreate picks a fallback.
     */
    int appNameRes = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 when none was asked for or it has
     * already been played.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * The menu's refresh item, or null when the menu has not been created yet or the item was
     * removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
     * it; also saved across recreation.
     */
    private boolean progressRequested;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The player
     * handlers compare it with the no_track string to decide whether to overwrite or blank the
     * title.
     */
    private String statusText;
    private Playlist playlist;

    /**
     * Stream uri whose track-info fetch returned nothing; isNewHtml then skips fetching that uri
     * again. Declared volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState also reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, held in fields rather than only in views so
     * onSaveInstanceState can save them and onCreate can restore them; onPrepareDialog then
     * refills the views. showingTrackInfo is cleared when the dialog is closed with OK or
     * cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Builds the share text for one track. A title with any of artist, album or year gets them in
     * parentheses, comma-separated, in that order; for example title "Song", artist "Ann" and year
     * "1999" give "Song (Ann, 1999)". With no title the uri alone is used, and a null track or one
     * with neither gives an empty string. The result is passed into the listening_to format
     * string.
     */
    private String describeTrack( AudioItem trackInfo )
    {
        String title = "";

        if ( trackInfo != null )
        {
            String name = trackInfo.title;
            if ( name != null && name.length() > 0 )
            {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAny = hasArtist || hasAlbum || hasYear;
                if ( hasAny )
                {
                    name += " (";
                    if ( hasArtist )
                    {
                        name += artist;
                        if ( hasAlbum )
                        {
                            name += ", ";
                            name += album;
                        }
                        if ( hasYear )
                        {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        name += album;
                        if ( hasYear )
                        {
                            name += ", ";
                            name += year;
                        }
                    }
                    else if ( hasYear )
                    {
                        name += year;
                    }

                    name += ")";
                }

                // A uri that hasShareableUri allows follows the title after one space.
                if ( trackInfo.hasShareableUri() )
                {
                    if ( name.length() > 0 )
                    {
                        name += " ";
                    }
                    name += trackInfo.uri;
                }

                title = name;
            }
            else
            {
                if ( trackInfo.uri != null && trackInfo.uri.length() > 0 )
                {
                    title = trackInfo.uri;
                }
            }
        }

        return getString( R.string.listening_to, title );
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the current modes each time the
     * menu is shown, so the check marks follow changes made with the control buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if ( sub != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL ticks the on entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem( id );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu sub = repeatItem.getSubMenu();
            if ( sub != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch ( repeatMode )
                {
                    // A repeat mode not listed below ticks the off entry, sharing the OFF case.
                    default:
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = sub.findItem( id );
                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; every step reads the playlist and both
         * services through it rather than through copies taken at start.
         */
        Audio445599 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            // Without a playlist or a bound cache there is nothing to compare, and false keeps the
            // list from being redrawn.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ( playlist == null || activity.audioCacheService == null )
            {
                return changed;
            }

            // Both checks are made once per run. With no storage every downloaded file counts as
            // missing; with no connection queued downloads are left queued.
            boolean allowCache = ConnectivityUtils.isStorageAvailable();
            boolean queueDownloads = ConnectivityUtils.isConnected();
            // With the service present, play states are reconciled as well; the else branch only
            // checks downloaded files against the disk.
            if ( activity.audioService != null )
            {
                boolean isPlaylistCurrent = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                // AudioItem.empty() stands in when the service plays another playlist, so no track
                // of this playlist counts as current.
                AudioItem currentTrackInfo = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // The loop checks isCancelled before each track, so the cancel from onStop stops
                // it between tracks.
                for ( int i = 0; i < count && !isCancelled(); i++ )
                {
                    AudioItem trackInfo = activity.playlist.getItem( i );
                    if ( trackInfo != null )
                    {
                        String url = trackInfo.uri;
                        boolean isCurrentTrack = trackInfo.matches( currentTrackInfo );
                        if ( activity.audioCacheService.hasItem( url ) )
                        {
                            CacheItem cacheInfo = activity.audioCacheService.getItem( url );
                            // A track flagged as downloaded whose file is missing loses the flag.
                            if ( cacheInfo.downloaded )
                            {
                                boolean fileExists = allowCache && activity.cachedFileExists( cacheInfo.fileName );
                                if ( !fileExists )
                                {
                                    activity.audioCacheService.setItemFlag( url, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheInfo.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                boolean fileExists = allowCache && activity.cachedFileExists( cacheInfo.fileName );
                                if ( fileExists )
                                {
                                    activity.audioCacheService.setItemFlag( url, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheInfo.state;
                            // Queued downloads are handed to the cache again only when connected,
                            // and only for downloadable tracks that are not live streams.
                            if ( queueDownloads && cacheState == CacheItem.CacheState.QUEUED )
                            {
                                if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload( trackInfo.uri );
                                }
                            }
                            else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                            {
                                if ( !isPlaylistCurrent || !isCurrentTrack )
                                {
                                    activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED when paused. changed is set even if the mark was already right,
                        // so the list is redrawn after each run while a track of this playlist
                        // plays or is paused.
                        if ( isPlaylistCurrent && isCurrentTrack )
                        {
                            if ( activity.audioService.isPlaying() )
                            {
                                CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus( url, cacheState );
                                changed = true;
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                int count = activity.playlist.size();
                for ( int i = 0; i < count && !isCancelled(); i++ )
                {
                    AudioItem trackInfo = activity.playlist.getItem( i );
                    if ( trackInfo != null )
                    {
                        String url = trackInfo.uri;
                        if ( activity.audioCacheService.hasItem( url ) )
                        {
                            CacheItem cacheInfo = activity.audioCacheService.getItem( url );
                            // Same file checks as the branch above, but tracks whose state already
                            // matches their file are skipped with continue so they do not mark the
                            // list changed.
                            boolean fileExists = allowCache && activity.cachedFileExists( cacheInfo.fileName );
                            if ( cacheInfo.downloaded )
                            {
                                if ( fileExists )
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag( url, false );
                            }
                            else
                            {
                                if ( cacheInfo.state != CacheItem.CacheState.DOWNLOADED )
                                {
                                    continue;
                                }
                                if ( fileExists )
                                {
                                    activity.audioCacheService.setItemFlag( url, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            // doInBackground returns a boolean, boxed here; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles player broadcasts from AudioService. Every broadcast is dropped unless the service
     * is on this screen's playlist, so playback of another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() )
            {
                return;
            }

            if ( "com.privorix.lebih.asyik.broadcast.STATE_CHANGED".equals( action ) )
            {
                // valueOf needs the extra to be the exact name of a PlaybackState constant.
                String stateText = intent.getStringExtra( "com.privorix.lebih.asyik.extra.STATE" );
                intent.getIntExtra( "com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0 );
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
                switch ( state )
                {
                    // While preparing, the title takes the service's now-playing text, the pause
                    // button shows, blinking stops and the position resets to 0:00.
                    case Preparing:
                    {
                        // update title bar for live streams prepared message
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        stopBlink();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );

                        break;
                    }

                    // Playing redraws all controls, which also starts the seek updater, then shows
                    // the pause button.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons( true );
                        stopBlink();
                        break;
                    }

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        startBlink();
                        break;
                    }

                    case Stopped:
                    {
                        // onStop nulls seekBar, so it is looked up again here.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlink();
                        // Any title other than no_track, such as a track name or an error message,
                        // is blanked; the no_track text stays.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    }
                }

                // Every state change redraws the list so the row of the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.privorix.lebih.asyik.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates are shown only while the seek bar is known; updateControls and
                // the Stopped case set it.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.privorix.lebih.asyik.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position ) );
                }
            }
            else if ( "com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String title = intent.getStringExtra( "com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT" );
                // An empty text shows no_track. While the service is stopped, a new text is
                // replaced by a blank title unless the title currently shows no_track.
                if ( title == null || title.length() == 0 )
                {
                    title = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        title = "";
                    }
                }
                setTrackTitle( title );
            }
            else if ( "com.privorix.lebih.asyik.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.privorix.lebih.asyik.broadcast.ERROR".equals( action ) )
            {
                // Error text replaces the title; a missing message leaves the title as it is.
                String message = intent.getStringExtra( "com.privorix.lebih.asyik.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.privorix.lebih.asyik.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Receives results from the playlist manager service. A loaded or expanded playlist replaces
     * the local one, a failed load starts an expansion, and an expansion error hides the refresh
     * spinner; PLAYLIST_SAVED matches no branch and is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Decides whether the new playlist is also handed to the service.
            boolean applyToService = true;
            if ( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // && binds tighter than ||: the service is skipped when there is none, or when it
                // holds a non-null playlist that is not this one. A service with no playlist does
                // receive it.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
                {
                    applyToService = false;
                }
                // The modes are read before the playlist is replaced and copied onto the new one,
                // so modes stored in the loaded file do not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot rather than in the broadcast.
                Playlist loadedPlaylist = Audio445599_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null )
                {
                    // Synced before it replaces the current playlist, which the sync compares with.
                    syncWithServicePlaylist( loadedPlaylist );
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is sent back to the manager for saving, which also puts
                    // it in the static slot.
                    savePlaylist();
                    if ( applyToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // Blinking resumes if the service was paused on this playlist.
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startBlink();
                    }
                }
            }
            else if ( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // With no saved playlist to load, the list is built by expansion instead.
                expandPlaylist();
            }
            else if ( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same rule as for a loaded playlist: no service, or a service on a different
                // non-null playlist, is left alone.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
                {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio445599_PlaylistManager.getLoadedPlaylist();
                if ( expandedPlaylist != null )
                {
                    // Synced before it replaces the current playlist, which the sync compares with.
                    syncWithServicePlaylist( expandedPlaylist );
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save is started here; the expand request already carries
                    // SAVE_AFTER_EXPANDING set to true. The spinner is hidden whether or not a
                    // playlist came back.
                    refreshAdapter();
                    updateModeIcons();
                    if ( applyToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // Only an expansion error hides the spinner; valueOf needs the exact name of a
                    // PlaylistStatus constant.
                    if ( PlaylistStatus.valueOf( status ) == PlaylistStatus.ERROR_EXPANDING )
                    {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so later comparisons and the saved
     * state see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if ( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( title );
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Starts expansion by the playlist manager. A playlist with this screen's name, modes and
     * owner class, built without fromResources, goes into the manager's static slot first; the
     * manager gets the resource array ids for files, titles, descriptions and types, the save file
     * name and a request to save when done. The refresh spinner then shows until an EXPANDED or
     * expansion-error broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445599_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio445599/playlist_0";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio445599_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445599_track_files );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445599_track_titles );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445599_track_descriptions );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445599_track_types );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445599_playlist.json" );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with maxAgeMillis as age limit. onCreate
     * passes one day, or 0 while a track-info dialog is showing or being restored, and onRestart
     * passes one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.LOAD", null, this, Audio445599_PlaylistManager.class );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445599_playlist.json" );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * The intent names only the file; the playlist itself goes through the manager's static slot,
     * which is filled before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.action.SAVE", null, this, Audio445599_PlaylistManager.class );
        intent.putExtra( "com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME", "Audio445599_playlist.json" );
        Audio445599_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Binds the current playlist to the list, making the adapter on first use and re-pointing it
     * after, then scrolls to the saved row. With the service bound it also handles a pending
     * autoplay; without the service the request waits for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if(recyclerView!=null) {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445599));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay does not interrupt other playback: it plays only when the service
                    // is stopped, or paused on some other playlist. The requested index is cleared
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending)
                {
                    boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
                    {
                        playTrack(0);
                    }
                } else
                {
                    // No autoplay was requested, so autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays track index of this playlist. The index is set on the playlist first, so the service,
     * which is then given this playlist, starts from it. The track is looked up through the
     * adapter, so nothing plays without an adapter, a track at that index or a service.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackInfo = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null )
        {
            trackInfo = adapter.getItem( index );
        }
        if ( trackInfo != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);

            // The play request goes through startService with the index as TRACK_INDEX, so the
            // service runs as a started service and keeps playing after this screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.privorix.lebih.asyik.extra.TRACK_INDEX", index );
            startService(intent);
            // Nulled so the next setTrackTitle looks the view up again.
            titleView = null;
            // serviceBound is false after onServiceDisconnected even though audioService still
            // holds a reference; the service is then bound again with the same intent, and the
            // controls refresh on connect.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * The file name is fixed rather than derived from this class, so shuffle and repeat choices
     * live in one shared preferences file of that name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.privorix.lebih.asyik.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Resolves the repeat mode: stored preference first, then the playlist, then the service, then
     * OFF. loadRepeatPref returns null only when getPrefs gives null, since a missing key yields
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the last default; a missing key yields
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if ( shuffleMode == null)
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            return Playlist.RepeatMode.valueOf(modeName);
        }
        else
        {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads from the activity's own preferences (getPreferences), not the shared file holding the
     * modes; saveListPosition writes the row there.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when a service exists and is on a playlist that isSamePlaylist reports equal to this
     * one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row so restoreListPosition can scroll back to it, plus the
     * playlist's player state and current index. findFirstCompletelyVisibleItemPosition gives
     * NO_POSITION (-1) when no row is fully visible, which is stored as 0. commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor edit = prefs.edit();
                if ( edit != null )
                {
                    edit.putInt( "listIndex", first);

                    Playlist pl = playlist;
                    if ( pl != null )
                    {
                        edit.putString( "playerState", playlist.playerState.name());
                        edit.putInt( "currentTrack", pl.getCurrentIndex() );
                    }

                    edit.commit();
                }
            }
        }
    }

    // takes over the track position and player state of the service's playlist
    private void syncWithServicePlaylist( Playlist newPlaylist )
    {
        // Works only with both a service and a new playlist; otherwise nothing is changed.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // prepareComparison is called before the isEqualTo check below.
                Playlist.prepareComparison();
                // When the service's playlist equals the current local one, the new playlist keeps
                // its own index and only the player state is copied. Otherwise the new playlist
                // must be the same playlist by isSamePlaylist, or the method returns and the
                // service keeps its list.
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it points at the item the service is
                    // playing. If not, that item is searched in the new playlist with indexOf,
                    // then indexOfUri; for example a service at index 3 whose playing item sits at
                    // index 5 of the new list gives index 5. No item or no match gives -1, which
                    // isValidIndex rejects, so the new list keeps its own index.
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new playlist takes over the service's play state, and the service is then
                // given it with a fresh retry count.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty names count as missing without touching the disk; otherwise the cache service
     * turns the name into a path that is checked on disk.
     */
    private boolean cachedFileExists( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    private void updateModeIcons()
    {
        updateShuffleIcon( getShuffleMode() );
        updateRepeatIcon( getRepeatMode() );
    }

    /**
     * Each row's menu entries carry the track index as item id and the action as group id, as
     * added in onCreateItemContextMenu. Groups 1 to 3 set the track as ringtone, notification or
     * alarm after the write-settings and storage permission steps; the others share, show info,
     * download, play, pause, stop, restart or delete. A handled group returns true even when its
     * feature switch made it do nothing.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int trackIndex = item.getItemId();
        if ( trackIndex != -1)
        {
            boolean trackAnalytics = false;
            switch ( item.getGroupId() )
            {
                case 1:
                {
                    // ringtone
                    if ( ringtoneEnabled )
                    {
                        // Write-settings permission is checked first; storage permission follows
                        // in ensureStoragePermission, which calls setTrackAs once both are
                        // granted.
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermission( 1, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, trackIndex );
                        }
                    }
                    break;
                }
                case 2:
                {
                    // notification sound
                    if ( notificationEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermission( 2, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, trackIndex );
                        }
                    }
                    break;
                }

                case 3:
                {
                    // alarm sound
                    if ( alarmEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            ensureStoragePermission( 3, trackIndex );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3 , trackIndex);
                        }
                    }
                    break;
                }

                case 4:
                {
                    // share
                    if ( shareEnabled )
                    {
                        Intent intent = null;
                        if ( playlist != null )
                        {
                            AudioItem trackInfo = playlist.getItem( trackIndex );
                            if ( trackInfo != null )
                            {
                                String listeningTo = describeTrack( trackInfo );
                                if ( listeningTo.length() == 0 )
                                {
                                    listeningTo = getString( R.string.listening_to, AppInfo.getAppName( this, appNameRes ) );
                                }

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    break;
                }

                case 6:
                {
                    // track info
                    if ( playlist != null )
                    {
                        AudioItem trackInfo = playlist.getItem( trackIndex );
                        if ( trackInfo != null )
                        {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch.
                            pendingTrack = trackInfo;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;
                }

                case 11:
                {
                    // download and play
                    if ( playlist != null )
                    {
                        AudioItem trackInfo = playlist.getItem( trackIndex );
                        // Downloads the track and then starts playback. A PLAY intent for
                        // AudioService, with the index, player type 0, playlist id, manager prefix
                        // and title, is wrapped in a PendingIntent and given to the cache, which
                        // can fire it after the download.
                        if ( trackInfo != null  && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code. With flags 0, asking
                            // for a PendingIntent whose intent filterEquals an existing one with
                            // the same request code returns the existing one with its old extras,
                            // so distinct codes keep this track's extras.
                            int playRequestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String name = trackInfo.title;
                            Intent playIntent = new Intent( "com.privorix.lebih.asyik.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.privorix.lebih.asyik.extra.TRACK_INDEX", trackIndex );
                            playIntent.putExtra( "com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0 );
                            if ( pl != null )
                            {
                                playIntent.putExtra( "com.privorix.lebih.asyik.extra.PLAYLIST_ID", pl.id );
                            }
                            playIntent.putExtra( "com.privorix.lebih.asyik.extra.PLAYLIST_MANAGER_PREFIX", Audio445599_PlaylistManager.getActionPrefix() );
                            if ( name != null && !name.isEmpty() )
                            {
                                playIntent.putExtra( "com.privorix.lebih.asyik.extra.TITLE", name );
                            }

                            // lets the service reload the playlist in case it has expired since the item was added
                            Intent loadPlaylistIntent = Audio445599_PlaylistManager.createLoadIntent( this, "Audio445599_playlist.json" );
                            // The load PendingIntent rides inside the play intent's extras, so the
                            // service can reload the playlist file by itself.
                            playIntent.putExtra( "com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, 0 ) );

                            PendingIntent playbackIntent = PendingIntent.getService(
                                    this,
                                    playRequestCode,
                                    playIntent,
                                    0
                            );

                            if ( playbackIntent != null )
                            {
                                // With the cache bound the call goes to it directly; otherwise a
                                // DOWNLOAD intent starts the cache service with the same
                                // PendingIntent as AUTOPLAY_INTENT.
                                if ( audioCacheService != null )
                                {
                                    audioCacheService.download( trackInfo.uri, false, true, playbackIntent );
                                }
                                else
                                {
                                    Intent intent = new Intent( "com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.privorix.lebih.asyik.extra.FROM_URI", trackInfo.uri );
                                    intent.putExtra( "com.privorix.lebih.asyik.extra.AUTOPLAY", true );
                                    intent.putExtra( "com.privorix.lebih.asyik.extra.AUTOPLAY_INTENT", playbackIntent );
                                    startService( intent );
                                }
                                trackAnalytics = true;
                            }
                            else
                            {
                                Toast.makeText( Audio445599.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }

                    break;
                }

                case 12:
                {
                    // download
                    if ( playlist != null )
                    {
                        AudioItem trackInfo = playlist.getItem( trackIndex );
                        if ( trackInfo != null  && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                        {
                            // Download only: queued on the bound cache, or sent as a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.queueDownload( trackInfo.uri );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.privorix.lebih.asyik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.privorix.lebih.asyik.extra.FROM_URI", trackInfo.uri );
                                intent.putExtra( "com.privorix.lebih.asyik.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    // cancel download
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem trackInfo = playlist.getItem( trackIndex );
                        if ( trackInfo != null )
                        {
                            audioCacheService.cancelDownload( trackInfo.uri );
                        }
                    }

                    break;
                }

                // Both play groups go through playTrack; onCreateItemContextMenu adds only group
                // 14.
                case 14:
                case 15:
                {
                    // play
                    playTrack( trackIndex );
                    trackAnalytics = true;
                    break;
                }

                case 16:
                {
                    // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled( false );

                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService(intent);
                    }
                    break;
                }

                case 17:
                {
                    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled( false );

                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService(intent);
                    }
                    break;
                }

                case 18:
                {
                    // restart from the beginning
                    if ( audioService != null && playlist != null )
                    {
                        boolean changed = false;
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
                        {
                            audioService.retryCount = 0;
                            audioService.setResumeEnabled( false );

                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                audioCacheService.setItemSize( playlist.getTrackUri( trackIndex ), 0 );
                            }
                            changed = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setItemSize( playlist.getTrackUri( trackIndex ), 0 );
                            changed = true;
                        }

                        if ( changed )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    // delete download
                    if ( playlist != null )
                    {
                        AudioItem trackInfo = playlist.getItem( trackIndex );
                        if ( trackInfo != null )
                        {
                            // Deletes the cached file through the bound cache, or through a DELETE
                            // intent to the cache service when it is not bound.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteCache( trackInfo.uri );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.privorix.lebih.asyik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.privorix.lebih.asyik.extra.FROM_URI", trackInfo.uri );
                                startService( intent );
                            }
                        }
                    }

                    break;
                }

                default:
                    // Groups not handled here, such as those of other menus, go to the superclass.
                    return super.onContextItemSelected( item );
            }

            if ( trackAnalytics )
            {
                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected( item );
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions write access counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite( this );
        }
        return canWriteSettings;
    }

    /**
     * Asks the user to open the system write-settings screen. The request type and track are kept
     * so onActivityResult can continue with ensureStoragePermission; OK opens the screen for this
     * package, and cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission( int requestType, int trackIndex )
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri sends the system screen straight to this app's entry.
                        intent.setData(Uri.parse("package:com.privorix.lebih.asyik"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * handles back or a tap outside the dialog.
     */
    private void showConfirmDialog( String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage( messageText )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener );

        alertDialogBuilder.create().show();
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, redraws the icon, stores the
     * mode under "PLAYLIST_MODE" and shows toastText if given. SHUFFLE reshuffles the local list;
     * the service's list is reshuffled when there is no local list or hasSameOrder says its order
     * differs. SEQUENTIAL only sets the fields here, with no reordering.
     */
    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, String toastText )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( shuffleMode );

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }

    }
    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon and stores it
     * under "REPEAT_MODE". The menu passes null text, so no toast shows there, while the repeat
     * button passes one.
     */
    private void setRepeatMode( final Playlist.RepeatMode repeatMode, String toastText )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon( repeatMode );


        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    private void showToast( String text )
    {
        // Null or empty text shows nothing.
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL resets the drawable and uses the dimmed tint; SHUFFLE keeps the current
        // drawable with the active tint. Both end in one SRC_IN colour filter after the switch.
        ImageButton shuffleIcon = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null )
        {
            int tint;
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    tint = inactiveTint;
                    break;
                }
                case SHUFFLE:
                {
                    tint = activeTint;
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIcon.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
                    return;
                }
            }
            shuffleIcon.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
    {
        // ONE_TRACK gets the single-repeat drawable and the other modes the plain repeat drawable.
        // OFF is dimmed, while ONE_TRACK and ALL_TRACKS use the active tint through the filter
        // applied after the switch.
        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIcon != null )
        {
            int tint;
            switch ( repeatMode )
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    tint = inactiveTint;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    tint = activeTint;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIcon.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
                    return;
                }
            }
            repeatIcon.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setCurrentTimeText( String time )
    {
        // Looked up lazily, so the view is found again after onStop or a layout change; nothing
        // happens if the layout has no time_current view.
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    private void startBlink()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        // Blinking stops only when the view is known; the view is then forced visible, since the
        // blinker may have stopped on an invisible phase.
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void setTotalTimeText( String time )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // When both buttons are found, exactly one is visible. Pause shows only when isPlaying is
        // true and the service is on this playlist, so playback of another playlist leaves the
        // play button here.
        boolean playingThis = isPlaying && isPlayingCurrentPlaylist();
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setVisibility( playingThis ? View.GONE : View.VISIBLE );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playingThis )
            {
                pauseButton.setVisibility( View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * on this playlist, the bar is enabled and, with a track loaded, gets the duration as max, the
     * position as progress and, while playing, the once-a-second updater. Otherwise everything
     * resets: disabled bar, 0:00 times, the no_track title, no blink and a redrawn list. Nothing
     * happens if the layout has no seek bar.
     */
    private void updateControls()
    {
        // Looked up on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    // The max is set before the progress, so the progress is not clamped to an old
                    // range.
                    seekBar.setMax( audioService.getDuration() );
                    // The service's text replaces the title when the view has not been looked up
                    // since onStop or playTrack, when no title is set, or when it shows no_track;
                    // other text, such as an error message, stays.
                    if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int position = audioService.getCurrentPosition();
                    String time;
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        time = TimeFormat.format( position );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        time = "0:00";
                    }
                    setCurrentTimeText( time );

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText( duration != -1 ? TimeFormat.format( duration ) : "0:00" );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( seekUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is set on each call. A user drag seeks the service only while it
                // is on this playlist; the time text follows the drag either way, and progress set
                // by code is ignored.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar bar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar bar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. In order it
     * needs mounted external storage, a playlist, a valid index, a track that is not a live stream
     * and, for a ringtone, a phone; each failure shows a toast instead. The service gets the
     * track, the playlist folder and the type.
     */
    private void setTrackAs( int trackIndex, int ringtoneType )
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem trackInfo = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if ( trackInfo != null )
                {
                    if ( trackInfo.type.isLiveStream() )
                    {
                        String text = getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) );
                        Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.privorix.lebih.asyik.SetRingtoneService.AUDIO_ITEM", trackInfo );
                            intent.putExtra( "com.privorix.lebih.asyik.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
    {
        // A device reporting PHONE_TYPE_NONE has no phone; a missing TelephonyManager is treated
        // as having one.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs the ringtone request once WRITE_EXTERNAL_STORAGE is granted. Without it, a rationale
     * dialog or the system prompt appears with the request type as request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to the ringtone types while the pending
     * fields hold the track. With the permission, the request runs now and the pending fields are
     * cleared.
     */
    private void ensureStoragePermission( int requestType, final int trackIndex )
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestType still holds requestType here, as it was set
                                // on entry.
                                ActivityCompat.requestPermissions( Audio445599.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType );
            }
        }
        else
        {
            switch ( requestType )
            {
                case 1:
                {
                    setTrackAs( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                }
                case 2:
                {
                    setTrackAs( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }
                case 3:
                {
                    setTrackAs( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getTypeLabel( int ringtoneType )
    {
        // Throws for any type other than the three RingtoneManager types that setTrackAs receives
        // from its callers here.
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString( R.string.ringtone );
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString( R.string.notification_sound );
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString( R.string.alarm_sound );
            }

            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void showRefreshAction()
    {
        // Replaces the refresh item with a progress view. Before the menu exists only
        // progressRequested is set, and onCreateOptionsMenu shows the spinner once refreshItem is
        // found.
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView( refreshItem, R.layout.action_progress );
            progressRequested = false;
        }
        else
        {
            progressRequested = true;
        }
    }

    private void hideRefreshAction()
    {
        // Clears the progress view and any deferred spinner request.
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView( refreshItem, null );
        }
        progressRequested = false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflates the options menu. The share item is pinned to the action bar with its icon when
        // shareInActionBar is set and removed otherwise; the refresh item is kept only when
        // needRefresh is set, and a spinner requested earlier is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if ( shareInActionBar )
        {
            MenuItem shareItem = menu.findItem( R.id.share);
            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressRequested )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the options menu. Shuffle entries always apply; repeat entries need a playlist
        // and otherwise fall through to the superclass. Share builds text from the service's
        // now-playing text and current item when the service has a track, else from the playlist's
        // current track, and falls back to the app name.
        boolean handled = false;
        switch ( item.getItemId() )
        {
            case R.id.refresh:
            {
                // The scroll row is saved before the playlist is rebuilt, so refreshAdapter can
                // scroll back to it.
                saveListPosition();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null );
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String title = "";
                // hasTrack is checked for whatever playlist the service holds, not only this one.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text is not shared; a shareable uri is still appended.
                    if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying );
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if ( trackInfo != null && trackInfo.hasShareableUri() )
                    {
                        if ( title.length() > 0 )
                        {
                            title =  title + " ";
                        }
                        title += trackInfo.uri;
                    }
                }
                else
                {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        AudioItem trackInfo = playlist.getCurrentItem();
                        title = describeTrack( trackInfo );
                    }
                }

                if ( title.length() == 0 )
                {
                    title = getString( R.string.listening_to, AppInfo.getAppName( this, appNameRes ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, title );
                startActivity( intent );
                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stop is sent to the service whatever playlist it is on.
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if ( handled )
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick( View v )
    {
        // Handles the control buttons. Play hands this playlist to the service and plays its
        // current index; pause and stop go to the service; prev and next go to the service when it
        // is on this playlist and otherwise only move the local index and redraw the list without
        // playing. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS, then OFF, each with a toast.
        if ( v == null )
        {
            return;
        }
        int id = v.getId();

        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
                // Without a playlist the index defaults to 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.privorix.lebih.asyik.extra.TRACK_INDEX", trackIndex );
                intent.putExtra( "com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0 );
                startService(intent);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService(intent);
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService(intent);
            }
        }
        else if ( id == R.id.prev )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch ( repeatMode )
            {
                case OFF:
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song) );
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs) );
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off) );
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in order: controls inflated into the stub, buttons wired, list set up,
        // saved state restored, autoplay extra read, then the playlist. With the manager idle, an
        // expandable playlist is loaded through it and a plain one is built from resources at
        // once; with the manager busy, its later broadcast supplies the playlist. Theme colours
        // are applied last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio445599_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );

            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId( View.NO_ID );
            // A stub that inflates to nothing is hidden.
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // The buttons are looked up after inflation so the controls from the stub are found.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
        {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener( this );
        }

        // The layout must contain the recycler, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 means no title resource has been chosen yet.
        if ( appNameRes == -1 )
        {
            appNameRes = AppInfo.getFallbackTitleRes( this );
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo is true when a dialog was showing or a fetch was in progress, as
            // a saved pendingTrack shows.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrack != null )
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again right away.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            progressRequested = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the extras.
        if ( intent != null && savedInstanceState == null )
        {
            // -1 means no track was requested. refreshAdapter or onServiceConnected plays the
            // index once a playlist and a service exist. A recreated screen leaves it unread, so
            // the track is not started again.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;

        // The playlist manager is not busy. An expandable playlist is loaded from file if it is
        // under a day old. While a track-info dialog is
        // showing or being restored, a max age of 0 is passed instead.
        if ( !Audio445599_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // True means the playlist manager handles the list and the refresh action is offered.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio445599_track_types, R.array.Audio445599_track_files );
            if ( playlistExpandable )
            {
                needRefresh = true;
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = "Audio445599/playlist_0";
                builder = builder.fromResources( this, R.array.Audio445599_track_files, R.array.Audio445599_track_titles, R.array.Audio445599_track_descriptions, R.array.Audio445599_track_types );
                builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A plain playlist is ready at once and shown; autoplay waits for the service if
                // it is not bound yet.
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy, so no playlist is built here. The flags are computed only on a
            // fresh start, since a recreated screen restored them above, and the spinner shows
            // while the manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445599_track_types, R.array.Audio445599_track_files);
                needRefresh = playlistExpandable;
            }

            if ( Audio445599_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors( -1);
    }

    @Override
    public void onItemClick( int position )
    {
        // Negative positions, such as NO_POSITION, are ignored; otherwise the tapped row is
        // played.
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );

        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        // Builds the long-press menu for row index, each entry with a group id as action and the
        // index as item id, matched in onContextItemSelected. Track info needs a track, ringtone
        // needs a phone, cache entries need a downloadable non-live track, cancel download needs
        // the bound cache, pause and stop need the row to be the service's current track on this
        // playlist, and restart needs that or both services.
        if ( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem trackInfo = playlist.getItem( index );
            if (trackInfo != null)
            {
                menu.setHeaderTitle(trackInfo.title);
                menu.add( 6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasPhoneService() )
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if ( notificationEnabled )
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmEnabled )
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareEnabled )
            {
                menu.add( 4, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache and playback entries (groups 11-19), each where its handler in
            // onContextItemSelected acts.
            if ( trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream() )
            {
                menu.add( 11, index, Menu.NONE, R.string.audio_context_menu_download_and_play );
                menu.add( 12, index, Menu.NONE, R.string.audio_context_menu_download );
                if ( audioCacheService != null )
                {
                    menu.add( 13, index, Menu.NONE, R.string.audio_context_menu_cancel_download );
                }
                menu.add( 19, index, Menu.NONE, R.string.audio_context_menu_delete_download );
            }
            menu.add( 14, index, Menu.NONE, R.string.audio_context_menu_play );
            boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex( index );
            if ( isCurrentTrack )
            {
                menu.add( 16, index, Menu.NONE, R.string.audio_context_menu_pause );
                menu.add( 17, index, Menu.NONE, R.string.audio_context_menu_stop );
            }
            // && binds tighter than ||, so restart appears for the current track, or for any row
            // while both services are known.
            if ( isCurrentTrack || audioService != null && audioCacheService != null )
            {
                menu.add( 18, index, Menu.NONE, R.string.audio_context_menu_restart );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio445599_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.usesTheme(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the write-settings screen is handled here. Its result code is not used; the
        // permission is checked again, and if granted with a request pending the flow goes on to
        // the storage check, while a refusal drops the request.
        switch ( requestCode )
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if ( canWriteSettings() )
                {
                    if ( pendingRequestType != -1 && pendingTrackIndex != -1 )
                    {
                        ensureStoragePermission( pendingRequestType, pendingTrackIndex );
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request codes 1, 2 and 3 are the ringtone request types passed by
        // ensureStoragePermission. A grant runs setTrackAs for the pending track; a denial or an
        // empty result does nothing. The pending fields are cleared after every result, including
        // codes passed to the superclass.
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onStart()
    {
        // Binds AudioService and AudioCacheService and registers the player, ringtone and playlist
        // receivers on the local broadcast manager. Binding happens only when neither bound nor
        // requested, and the cache bind shares that condition. updateControls runs last, showing
        // the known service state until the connection callback refreshes it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent intent = new Intent( "com.privorix.lebih.asyik.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.privorix.lebih.asyik.extra.PLAYER_TYPE", 0 );
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // cacheBound takes bindService's result, so it is true once the bind is requested and
            // onStop unbinds even if the connection never arrived.
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter broadcastFilter = new IntentFilter( "com.privorix.lebih.asyik.broadcast.STATE_CHANGED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.broadcast.POSITION_CHANGED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.broadcast.TRACK_CHANGED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.broadcast.ERROR" );
            broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver( audioServiceReceiver, broadcastFilter );
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter broadcastFilter = new IntentFilter( "com.privorix.lebih.asyik.SetRingtoneService.RINGTONE_SET" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.SetRingtoneService.ERROR" );
            broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, broadcastFilter );
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter broadcastFilter = new IntentFilter( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            // PLAYLIST_SAVED is received but matches no branch in PlaylistManagerReceiver.
            broadcastFilter.addAction( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            broadcastFilter.addAction( "com.privorix.lebih.asyik.Audio445599.PlaylistManager.broadcast.ERROR" );
            broadcastFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, broadcastFilter );
            }
        }

        // update ui from service state
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        // On coming back from stopped, an expandable playlist is refreshed by the manager's
        // status: EXPANDED starts a new expansion, SAVED reloads the file if it is under a day
        // old, and other statuses do nothing.
        super.onRestart();
        if ( playlistExpandable )
        {
            AdHelper.reset();

            // when we restart, check the state of the saved playlist to see whether it needs to be expanded or reloaded.
            PlaylistStatus status = Audio445599_PlaylistManager.getStatus( this );
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Saves the track-info dialog state, the refresh and expansion flags and the title text.
        // The dialog's scroll offset is read only while it is showing; otherwise no offset is
        // saved and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if ( pendingTrack != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrack );
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById( R.id.scrollview );
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean( "StartProgressWhenActionReady", progressRequested );
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll row is saved on each pause so a new instance can restore it.
        saveListPosition();

        retainedForConfig = false;
    }

    @Override
    public void onStop()
    {
        // Undoes what onStart set up. An expandable playlist is saved unless the manager is
        // already saving or expanding; the cache sync is cancelled, both services are unbound, the
        // receivers are unregistered and nulled so onStart makes new ones, and the cached views
        // are nulled so they are looked up again.
        super.onStop();

        if ( playlistExpandable && !Audio445599_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null)
        {
            // cancel(true) lets the sync stop between tracks through its isCancelled checks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone too, so the connection does not outlive the screen.
        if ( serviceBound || bindRequested )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( cacheBound )
        {
            unbindService( cacheServiceConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Also clears a deferred spinner request, so it is not shown when the menu is next
        // created.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running track-info fetch and drops the pending track and the service reference
        // before the superclass finishes.
        if ( infoTask != null )
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadContentAd( this, adLayout );
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A background of -1 means no colour, and the controls bar keeps its background. textColor
        // is passed on, and -1 there makes applyThemeColors use the toolbar theme.
        if ( bgColor != -1 )
        {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null )
            {
                controls.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( textColor );
    }

    /**
     * Tints the controls. Play, pause, prev, next, the title and both times use activeTint; the
     * shuffle and repeat icons get inactiveTint until updateShuffleIcon and updateRepeatIcon
     * retint them. inactiveTint starts as activeTint and, when a toolbar theme exists, becomes the
     * theme's secondary text colour with activeTint passed along.
     */
    private void applyThemeColors( int color )
    {
        // With -1, the active tint is the text colour of the toolbar theme.
        // Without a toolbar theme, the previous active tint is kept.
        if ( color == -1 )
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( toolbarThemeId != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.obtainToolbarStyle( this, toolbarThemeId ) );
                activeTint = color;
            }
        }
        else
        {
            activeTint = color;
        }

        inactiveTint = activeTint;

        int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if (toolbarThemeId != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryTextColor( ThemeUtils.obtainToolbarStyle( this, toolbarThemeId ), activeTint );
        }

        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null )
        {
            play.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }

        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null )
        {
            pause.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }

        TextView title = (TextView) findViewById( R.id.track_title );
        if ( title != null )
        {
            title.setTextColor( activeTint );
        }
        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if ( currentTime != null )
        {
            currentTime.setTextColor( activeTint );
        }

        ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }

        ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null )
        {
            next.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null )
        {
            shuffleIcon.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIcon != null )
        {
            repeatIcon.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
        }
        TextView totalTime = (TextView) findViewById( R.id.time_total );
        if ( totalTime != null )
        {
            totalTime.setTextColor( activeTint );
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Called each time a dialog is shown. For the track-info dialog it fills the title and
        // shows or hides each of artist, album, year, stream and description, heading, line and
        // text together, by whether the field is empty. For the progress dialog it starts the
        // fetch for pendingTrack.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID)
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null )
                {
                    // An empty or null title shows the track_has_no_title text.
                    textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title ) );
                }

                final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                final View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistTextView != null )
                    {
                        artistTextView.setText( trackInfoArtist );
                        artistTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistTextView != null )
                    {
                        artistTextView.setVisibility( View.GONE );
                    }
                }

                final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                final View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( albumTextView != null )
                    {
                        albumTextView.setText( trackInfoAlbum );
                        albumTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( albumTextView != null )
                    {
                        albumTextView.setVisibility( View.GONE );
                    }
                }

                final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                final View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( yearTextView != null )
                    {
                        yearTextView.setText( trackInfoYear );
                        yearTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( yearTextView != null )
                    {
                        yearTextView.setVisibility( View.GONE );
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastTextView != null )
                    {
                        shoutcastTextView.setText( trackInfoShoutcast );
                        shoutcastTextView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcastTextView != null )
                    {
                        shoutcastTextView.setVisibility( View.GONE );
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionTextView != null )
                    {
                        descriptionTextView.setText( trackInfoDescription );
                        descriptionTextView.setVisibility( View.VISIBLE );

                        // restore the scroll position once the text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation; the offset is restored only when a description is shown.
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( descriptionTextView != null )
                    {
                        descriptionTextView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_PROGRESS )
        {
            // A live stream is fetched only when its uri is not the last one that failed;
            // otherwise the dialog shows at once with empty stream info. Other tracks have their
            // tags read from an asset or a remote file.
            final AudioItem trackInfo = pendingTrack;
            if ( trackInfo != null )
            {
                if (trackInfo.type.isLiveStream())
                {
                    if ( isNewHtml(trackInfo.uri) )
                    {
                        pendingTrack = trackInfo;

                        // A null info records the url as failed so the next request for it skips
                        // the fetch; the dialog then shows with what the track itself holds.
                        FetchShoutcastTask.FetchShoutcastListener listener = new FetchShoutcastTask.FetchShoutcastListener()
                        {
                            @Override
                            public void onGetShoutcastInfo(String url, ShoutcastInfo info)
                            {
                                infoTask = null;
                                if ( info == null )
                                {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(trackInfo, info);
                            }
                        };
                        FetchShoutcastTask task = new FetchShoutcastTask( listener );
                        infoTask = task;
                        task.execute( new String[] { trackInfo.uri } );
                    }
                    else
                    {
                        showTrackInfo( trackInfo, ShoutcastInfo.empty() );
                    }
                }
                else
                {
                    pendingTrack = trackInfo;
                    // Fetched title and description win; empty ones fall back to the track's own.
                    // The stream field is blanked so that section hides, and the scroll starts at
                    // the top.
                    TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener()
                    {
                        @Override
                        public void onGetTrackInfo(String title, String artist, String album, String year, String description)
                        {
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog( DIALOG_PROGRESS );

                            trackInfoTitle = title != null && title.length() > 0 ? title : trackInfo.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description != null && description.length() > 0 ? description : trackInfo.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog( DIALOG_TRACK_INFO_ID );
                        }
                    };

                    // Assets are read from the app package through a file descriptor; other uris
                    // go to FetchTrackInfoTask.
                    if (trackInfo.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String assetFile = trackInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset tracks are opened relative to the playlist folder when one is
                            // set. Example: folder "music" and file "a.mp3" give "music/a.mp3". A
                            // dialog restored while the playlist still loads has no folder.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText( Audio445599.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] { trackInfo.uri });
                    }
                }
            }
            else
            {
                // No track to fetch, as after a restore without one: the progress dialog is
                // removed through a post, which runs after showDialog returns.
                if ( handler != null )
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_PROGRESS );
                        }
                    } );
                }
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        // True for a non-null url other than the last failed one; a null url gives false, so such
        // a stream's info is shown without a fetch.
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Fills the track-info fields for a live stream and shows the dialog. It is also called from
     * the fetch listener, and the UI work is posted to the main thread. Only an info other than
     * the ShoutcastInfo.empty() instance, compared by reference, adds the song title after a blank
     * line and the status, listener, peak, max and bitrate lines; status 0 shows offline. Artist,
     * album and year are blanked so their sections hide.
     */
    private void showTrackInfo( final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        pendingTrack = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_PROGRESS );

                    String title;
                    String shoutcastText = "";
                    if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if ( shoutcastInfo.getSongTitle().length() > 0 )
                        {
                            title = trackInfo.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            title = trackInfo.title;
                        }
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator + getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners );
                        shoutcastText += lineSeparator + getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners );
                        shoutcastText += lineSeparator + getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners );
                        shoutcastText += lineSeparator + getString( R.string.metadata_bitrate, shoutcastInfo.bitrate );
                    }
                    else
                    {
                        title = trackInfo.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(trackInfo.uri);
                }
            } );
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates each dialog the first time its id is shown; the activity keeps it until
        // removeDialog, and onPrepareDialog runs before every showing. The track-info view is
        // inflated here, which onPrepareDialog needs. OK or cancel clears showingTrackInfo so a
        // recreated screen does not restore it.
        Dialog dialog;
        switch ( id )
        {
            case DIALOG_TRACK_INFO_ID:
            {
                trackInfoView = LayoutInflater.from( this ).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                } ).create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString( R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // fresh one; with no task running, the cancel only closes it.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if ( infoTask != null )
                        {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog( DIALOG_PROGRESS );
                        }
                    }
                } );
                break;
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }
}
