/*
 * Screens either send ACTION_* intents or call the public methods on the bound instance; both lead
 * to play(index), which releases any player, builds a new MediaPlayer for the item and prepares it
 * asynchronously. The MediaPlayer callbacks then move the state on: onPrepared starts playback,
 * onCompletion repeats or advances, and onError retries or gives up. Every change goes through
 * setState, which mirrors the state into the playlist, enters or leaves the foreground and
 * broadcasts STATE_CHANGED. Playlists loaded on other threads come in through the static hooks and
 * are posted to the main thread before the service takes them.
 */
package com.privorix.lebih.asyik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of the playlist the screens give it with a MediaPlayer: asset items from the
 * app's assets under the playlist's folder, remote files and live streams from their URL. It
 * reports every change as a local broadcast and runs in the foreground while a track plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing and Playing keep the service in the foreground; Paused and Stopped take it out.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Matched in onStartCommand; the getters below hand these strings to the screens so they can
     * build their intents.
     */
    static final String ACTION_PLAY = "com.privorix.lebih.asyik.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.privorix.lebih.asyik.audio.action.PAUSE";
    static final String ACTION_STOP = "com.privorix.lebih.asyik.audio.action.STOP";
    static final String ACTION_NEXT = "com.privorix.lebih.asyik.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.privorix.lebih.asyik.audio.action.PREVIOUS";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added (see broadcast), so only
     * receivers in this process get them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.privorix.lebih.asyik.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.privorix.lebih.asyik.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.privorix.lebih.asyik.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.privorix.lebih.asyik.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.privorix.lebih.asyik.broadcast.ERROR";

    static final String EXTRA_STATE = "com.privorix.lebih.asyik.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.privorix.lebih.asyik.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.privorix.lebih.asyik.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.privorix.lebih.asyik.extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = "com.privorix.lebih.asyik.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.privorix.lebih.asyik.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The channel is created in onCreate on Android O and later, where notifications need one.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 445600;
    /** Times a failing track is tried again before the service stops with an error. */
    private static final int MAX_RETRIES = 2;

    /** The created instance, for the playlist managers' static hooks. */
    private static volatile AudioService running;

    /** Retries of the current track after a player error; the screens reset it to 0. */
    public int retryCount;
    /** Whether a retry resumes at the position where the track failed, rather than from its start. */
    private boolean resumeEnabled;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Milliseconds at which the next prepared track starts; only a retry with resume on sets it
     * above 0.
     */
    private int startPosition;
    /** A PLAY for a playlist the service does not hold waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * -1 until a PLAY has to wait for a playlist; takePlaylist plays it once the awaited playlist
     * arrives.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so hand-overs from worker threads run on the same thread as
     * onStartCommand and the player calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, so handOver never reaches an instance whose broadcast manager is not yet set.
        running = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so handOver posts nothing new to a service that is going away.
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients reach
        // the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so the call only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a TRACK_INDEX extra, the held playlist's current index is used, or 0 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // A PLAY for a different playlist that comes with a load intent is parked; a PLAY
            // without a load intent falls to play() with whatever playlist is held.
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id)))
            {
                // The playlist manager loads it and hands it over through onPlaylistLoaded.
                pendingPlaylistId = id;
                pendingIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled load intent drops the wait, and this PLAY is not carried out.
                    pendingPlaylistId = null;
                }
            }
            else
            {
                // play returns without effect when no playlist is held or the index is invalid for
                // it.
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
        {
            // When next returns false, the condition fails, no branch below matches, and the
            // player is left as it is.
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null)
        {
            // previous() is called whatever the position; play then starts the index it leaves
            // current, or resumes if paused on that same item.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated with a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Swaps the playlist without touching the player or a pending PLAY; the current track
        // keeps playing.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while a prepared track is playing or paused, so position and duration are known. */
    public boolean hasTrack()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current item comes over the network rather than from the app's assets. */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds into the track, or -1 without a prepared track. */
    public int getCurrentPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 without a prepared track (or for a live stream). */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        // Falls back to the uri when the title is null or empty, so an untitled stream shows its
        // URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position)
    {
        // Seeking while preparing or stopped is ignored, and then no POSITION_CHANGED is sent.
        if (hasTrack())
        {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setResumeEnabled(boolean enabled)
    {
        resumeEnabled = enabled;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            // Kept on the playlist object; takePlaylist copies it onto a reloaded instance of the
            // same playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the mode reads as OFF, which also makes onCompletion skip the
        // one-track repeat.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the playlist managers (on their worker thread) when a playlist has been loaded. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /** Called by the playlist managers (on their worker thread) when a playlist has been expanded. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist)
    {
        // Read once into a local, so the null check and the post use the same instance even if
        // onDestroy clears the field in between.
        final AudioService service = running;
        if (service != null && newPlaylist != null)
        {
            // The managers call in from a worker thread; posting moves the swap onto the main
            // thread, where the player is driven.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /** Takes a new instance of the playlist it plays (or waits for), keeping the current track. */
    private void takePlaylist(Playlist newPlaylist)
    {
        // An awaited playlist takes priority: it replaces the held one and the parked index is
        // played.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            // pendingIndex is left as it is; play ignores an index that is not valid in the new
            // playlist.
            play(pendingIndex);
        }
        else if (playlist != null && playlist.isSamePlaylist(newPlaylist))
        {
            // The current track is found in the new instance by uri; if it is gone, the new
            // instance keeps its own current index.
            int index = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
            if (newPlaylist.isValidIndex(index))
            {
                newPlaylist.setCurrentIndex(index);
            }
            // Repeat and shuffle settings belong to the old instance, so they are carried over
            // before the swap.
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            playlist = newPlaylist;
            // The new instance is given the current state, as setState does for the held one.
            playlist.playerState = state;
        }
    }

    /** Plays the playlist's item at index; the current item, when paused, resumes where it stopped. */
    private void play(int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        // Resume only when paused on the same index and the item there is still the current track
        // (same uri); otherwise the track restarts from 0.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && playlist.getItem(index).matches(currentItem))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        // A new track always starts at 0; only onError sets a start position other than 0.
        startPosition = 0;
        start(playlist.getCurrentItem());
    }

    private void start(AudioItem item)
    {
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a null or
                // empty folder leaves "a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The asset may sit inside a packed file, so the player gets its offset and
                // length; the descriptor can be closed once setDataSource returns.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later on the player's callbacks.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // A failure to open or set the source, such as a missing asset or a bad URL, stops the
            // service with an error at once, without retries.
            fail();
            return;
        }
        // Sent only after preparation has begun: first TRACK_CHANGED, then the new title, then the
        // Preparing state.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (startPosition > 0)
        {
            // The seek comes before start, so a resumed retry does not first play from the
            // beginning.
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same track again, the next one, or a stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A track that plays to the end clears the retry count, so the next track gets its full
        // retries.
        retryCount = 0;
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
        {
            startPosition = 0;
            // ONE_TRACK replays the current item through start, leaving the playlist's index
            // unchanged.
            start(currentItem);
        }
        else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            // After the last track: stop releases the player, leaves the foreground and ends the
            // started service.
            stop();
        }
    }

    /** A failing track is tried again MAX_RETRIES times before the service stops with an error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // With MAX_RETRIES 2 a track gets three attempts: the first error sets retryCount to 1,
        // the second to 2, and the third error calls fail.
        if (retryCount < MAX_RETRIES && currentItem != null)
        {
            retryCount++;
            // hasTrack is true only when the error came after onPrepared, so an error while
            // preparing restarts at 0; the position is read before start releases mp.
            startPosition = resumeEnabled && hasTrack() ? mp.getCurrentPosition() : 0;
            start(currentItem);
        }
        else
        {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports the error, so the screens show the message after clearing the title. */
    private void fail()
    {
        stop();
        Intent intent = broadcast(BROADCAST_ERROR);
        // The message names the failed track, since stop does not clear currentItem.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_failed, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause()
    {
        // A pause while preparing or stopped is ignored.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; a client still bound keeps the instance alive until
        // it unbinds.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Nulled so later release calls skip it, and so no code keeps a released player.
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The playlist carries the player state, so code holding only the playlist sees it.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
        {
            // Called again on every Preparing or Playing change, which also refreshes the
            // notification's title.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else
        {
            // true removes the notification along with the foreground status.
            stopForeground(true);
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification opens the playing screen, whose class name is the playlist's id. */
    private Notification buildNotification()
    {
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_UPDATE_CURRENT
        // alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setOngoing(true)
                .build();
    }

    private static Intent broadcast(String action)
    {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on an intent must
        // be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
