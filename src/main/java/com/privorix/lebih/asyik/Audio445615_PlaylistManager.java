/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread, announcing each outcome through local broadcasts and recording a status both in a
 * volatile field and in private SharedPreferences so other components can poll it through the
 * static helpers. A successful load or expansion replaces the static current playlist, which
 * expansion and saving then read, so a load or setCurrentPlaylist call must come first. Cancel
 * requests act in onStartCommand on the main thread by flagging the shared loader and expander,
 * and the queued cancel intent later clears the flag for requests behind it.
 */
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

public class Audio445615_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.privorix.lebih.asyik.Audio445615.PlaylistManager.";
    /**
     * Extras use this prefix, which lacks the Audio445615 segment that action and broadcast names
     * carry, so senders and receivers must use these constants rather than build keys from
     * getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.privorix.lebih.asyik.PlaylistManager.";
    private static final String PREF_NAME = "com.privorix.lebih.asyik.Audio445615.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance and outlives a stopped service while the process
     * lives; load and expand write it on the worker thread, and setCurrentPlaylist lets callers
     * write it too.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError copies its current name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel a read, write or expansion in progress. The same loader field serves both
     * reading and writing.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;

    public Audio445615_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio445615_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio445615_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so a load started from this
        // intent accepts a file of any age; without the extra, onHandleIntent falls back to one
        // day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null if the file was cancelled, failed, stale, missing or unreadable. A cancelled or
     * failed read ends in CANCELLED_LOADING or ERROR_LOADING. Example: a file saved 30 h ago with
     * maxAge 86,400,000 has age 108,000,000 > maxAge, giving STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus newStatus = null;
        // Stored in the field before open so a cancel arriving on the main thread can mark this
        // read cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Sampled before opening, so age is measured from the request time. A timestamp
                // after now gives a negative age, e.g. now 1,000,000 and timestamp 1,000,500 give
                // -500, which is STALE unless maxAge is 0 or less.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                } else {
                    long ageMillis = nowMillis - loader.timestamp;
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch(FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled or failed open leaves newStatus null, so the status stays at what the
            // caller set before loading.
            if (newStatus != null) {
                updateStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so the static checks below work
     * from any component without a service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // Stored strings come from saveStatus via name(), so valueOf maps them back; a
                // string that is no constant name would make valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Fails before touching the loader; with a null filename the error broadcast carries no
        // filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader with one built from the playlist; while status is SAVING, onDestroy
        // leaves it running, though a cancel request still marks it cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            if (loader != null) {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field must be set before broadcastError is called, since that method reads it for
        // the broadcast.
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so each caller updates it first; for example
        // savePlaylist sets ERROR_SAVING and then broadcasts it.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast path finds the manager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is not cancelled on destroy; only a read still running or pending is marked
        // cancelled, and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The values supplied to {@link Context#startService}, including
     *               the action and other extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports the load while it runs, including the
                // early error return below.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent lacks the max-age extra; createLoadIntent always sets
                // 0, so its loads skip the age check.
                long defaultMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Any of three cancel signals wins over the result, even a loaded playlist; the
                // expander is checked because a cancel may have flagged one left from an earlier
                // expansion.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before notifying AudioService and broadcasting, so listeners that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = result;
                    AudioService.onPlaylistLoaded(result);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                String originalPlaylistId = null;
                // Expansion builds on the current playlist, so without a prior load or
                // setCurrentPlaylist it ends at ERROR_EXPANDING with neither filename nor id in
                // the broadcast.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancel and error broadcasts below name the base playlist even when
                // no result exists.
                originalPlaylistId = basePlaylist.id;
                // All four ids must be supplied: an absent extra gives 0, which names no resource,
                // so getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra set and a filename that is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Catches a cancel that arrived while this request was queued, since the flag
                // stays set until the queued cancel intent is handled.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the base playlist's id and name, so the expanded
                        // result carries the base id; the assignments below hand it the base's
                        // options, settings, attributes and extras.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.options = basePlaylist.options;
                            expander.settings = basePlaylist.settings;
                            expander.attributes = basePlaylist.attributes;
                            expander.extras = basePlaylist.extras;

                            result = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }
                // Checked even when build returned a result, so a cancel during building discards
                // it.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (result != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced after AudioService is notified but before the broadcast goes out.
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save follows the expanded broadcast, so listeners see EXPANDED first and
                    // then the save's own outcome, SAVED or ERROR_SAVING, with its broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(result, saveFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist; with no current playlist savePlaylist
                // turns it into ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                // the intents queued before this one have seen it; it is cleared for the later ones
                cancelled = false;
                // Dropping the expander keeps a later load from reading a cancelled builder as a
                // cancel of its own.
                expander = null;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so cancel reaches a load or expansion
     * already in progress. The queued cancel intent clears the cancel in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before super queues this intent, so load and expand requests queued ahead of
                // it report a cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
