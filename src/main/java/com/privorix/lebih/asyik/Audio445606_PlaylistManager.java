package com.privorix.lebih.asyik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background {@link IntentService}/manager for playlists.  This allows for loading,
 * expanding, and saving playlists in a background thread, preventing these
 * operations from blocking the main (UI) thread.  It can also provide access to
 * the current playlist for retrieval by other components.  Each of these operations
 * is asynchronous.
 *
 */
public class Audio445606_PlaylistManager
    extends IntentService
{
    /**
     * Actions and broadcasts all start with getActionPrefix(), so changing the prefix changes
     * every string that other components match on.
     */
    public static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own literal prefix, not getActionPrefix(), so they stay the same if the
     * prefix changes.
     */
    public static final String EXTRA_FILENAME =
        "com.privorix.lebih.asyik.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.privorix.lebih.asyik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.privorix.lebih.asyik.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.privorix.lebih.asyik.PlaylistManager.extra.STATUS";

    /**
     * Preferences key for the last status. persistStatus and readStatus must use the same key.
     */
    private static final String PREF_KEY_STATUS =
        "STATUS";

    public static final String EXTRA_TITLES_RES_ID =
        "com.privorix.lebih.asyik.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.privorix.lebih.asyik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.privorix.lebih.asyik.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.privorix.lebih.asyik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.privorix.lebih.asyik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file name is the action prefix without its trailing dot, e.g.
     * "com.privorix.lebih.asyik.Audio445606.PlaylistManager".
     */
    private static final String PLAYLIST_STATUS_CACHE_NAME =
        getActionPrefix().substring(0, getActionPrefix().length() - 1);

    /**
     * volatile because onStartCommand writes these on the main thread while onHandleIntent runs on
     * the IntentService worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a new {@link Audio445606_PlaylistManager} instance.
     */
    public Audio445606_PlaylistManager() {
        super(Audio445606_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an {@link Intent} suitable to start the playlist manager service
     * and load a specific playlist from a filesystem path.  This {@link Intent}
     * can be passed as an argument to the {@link Context#startService(Intent)} method.
     *
     * @param context the application context
     * @param path    the path of the playlist file to use
     *
     * @return a new {@link Intent} object
     */
    static Intent createLoadIntent(Context context, String path) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio445606_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // A max age of 0 disables the staleness check in loadPlaylist. A load intent without this
        // extra defaults to 24 hours instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist synchronously using a {@link Playlist.PlaylistFile} object and the
     * specified filename, returning the playlist on success.
     *
     * @param filename      the playlist file to use
     * @param maxAgeMillisecs the maximum age (in milliseconds), relative to now, to use for
     *                      determining whether the playlist is considered stale
     *
     * @return the {@link Playlist} if successfully loaded, otherwise {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before open, so the time spent opening does not count toward the age.
            long now = System.currentTimeMillis();

            loader.open(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            long age = now - loader.timestamp;

            // Example: max 86400000 (24 h) and a file modified 25 h ago gives age 90000000, which
            // is STALE. A modification time in the future also counts as stale.
            if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void updateStatus(PlaylistStatus status) {

        // Every change is persisted, so readStatus reports it even when no service instance is
        // running.
        this.status = status;

        persistStatus(PREF_KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or an empty filename fails with ERROR_SAVING and an error broadcast, and
        // no file is written.
        if (playlist == null) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else if ((filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Replacing loader means a later cancel or onDestroy acts on this writer, not on an
        // earlier reader.
        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name must match a PlaylistStatus constant,
     * because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_STATUS_CACHE_NAME,
            MODE_PRIVATE);

        if ((sp != null) && sp.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status name that explains the error. Filename and playlist id are only
        // added when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences sp = getSharedPreferences(PLAYLIST_STATUS_CACHE_NAME, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor tmpEditor = sp.edit();
            if (tmpEditor != null) {
                tmpEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before processing
                // continues.
                tmpEditor.commit();
            }
        }
    }

    /**
     * Gets the prefix that is common to all action strings used for this activity.
     *
     * @return a prefix that is common to all action strings used for this activity
     */
    public static String getActionPrefix() {
        return "com.privorix.lebih.asyik.Audio445606.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current in-memory state of the global playlist to the supplied playlist.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so any component can call them with
     * just a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus tmpStatus = readStatus(context);

        return (tmpStatus == PlaylistStatus.LOADING) ||
               (tmpStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus tmpStatus = readStatus(context);

        return (tmpStatus == PlaylistStatus.SAVING) ||
               (tmpStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A load is cancelled on destroy, but while the status is SAVING the loader is left alone
        // so the write can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            loader.isRunning()) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles actions for loading, expanding, and saving of playlists.
     *
     * @param intent the {@link Intent} containing parameters comprising the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so a missing or empty filename
            // ends as ERROR_LOADING.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: 24 hours.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);

            if ((filename == null) || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            /*
             * Check whether or not the thread was interrupted.
             */
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {

                if (playlist != null) {

                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     //Update global, therein making the current playlist
                     //immediately available to any static listeners.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);

                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);

                } else {

                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the in-memory playlist only. With none set, it ends as
            // ERROR_EXPANDING with no playlist id.
            final Playlist source = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;

            if (source != null) {
                playlistId = source.id;

                // Each id defaults to 0 when its extra is missing, and all four are passed to
                // getStringArray.
                final int entriesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
                final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. It is rejected later in savePlaylist, which
                // sets ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false) && !"".equals(filename);

                /*
                 * Check whether or not the thread was interrupted.
                 */
                 if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {

                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(entriesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypes = resources.getStringArray(typesRes);

                            // The expanded playlist copies these fields from the source. Id and
                            // name go through the builder constructor.
                            expander.directory = source.directory;
                            expander.path = source.path;
                            expander.author =
                                source.author;
                            expander.flags =
                                source.flags;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }
                }

                // A cancel during the build returns before any broadcast of success or save.
                if ((expander != null) && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update global, therein making the current playlist immediately
                    // available to any static listeners.
                    currentPlaylist = expandedPlaylist;

                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);

                    // Runs after the broadcast, so EXPANDED is then overwritten by SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {

            updateStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds at this moment, which may have changed since
            // the intent was sent.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            // The intents queued before this one have seen it; it is cleared for the later ones.
            cancelled = false;
            expander = null;
        }
    }

    /**
     * Handler for when the {@link IntentService} is started (i.e., through the
     * use of {@link Context#startService(Intent)}).
     *
     * @param intent  the {@link Intent} containing parameters comprising the action to perform
     * @param flags   flags describing the start request
     * @param startId a unique integer representing this specific request to start
     *
     * @return an integer representing how the {@link IntentService} should
     *         continue running if the service is killed by the OS
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Gracefully cancel loading/expanding/saving operation (when possible).
         */
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so a running job
            // sees the cancel at once rather than after finishing.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent later clears the cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
