/*
 * Holds a screen's tracks and play position, builds them from resource arrays and M3U files, and
 * saves them as JSON. PlaylistBuilder gathers AudioItems in addTracks, checking for a cancel
 * between tracks and lines, and build turns them into a Playlist, fixing the start index and the
 * play order. move drives previous and next over either the list order or playOrder, and shuffle
 * rebuilds playOrder around the current track. PlaylistFile wraps toJson and fromJson with a
 * timestamp and a state that a cancel from another thread freezes.
 */
package com.privorix.lebih.asyik;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track and the repeat and shuffle modes that next and
 * previous follow. The items keep the order of the screen's arrays (the order the list shows);
 * shuffling changes only the play order.
 * <p>
 * {@link #id} is the class name of the screen that owns the playlist (the same playlist has the same
 * id), {@link #name} the source it was built from (e.g. "Audio445599/playlist_0"), {@link #folder}
 * the asset folder that asset uris are relative to ("" for the root of the assets).
 */
public class Playlist extends PlaylistDetails
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** How a builder treats the entries that stand for a list of tracks: it expands them. */
    public enum PlaylistExpandMode
    {
        AUTOMATIC
    }

    /** Why the playlist moves on: the listener asked for it. */
    public enum AdvanceReason
    {
        MANUAL
    }

    public String id;
    public String name;
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state while it played this playlist, which the screens save. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The current item's index, -1 for none. */
    int currentIndex = -1;
    /** The item indexes in the order SHUFFLE plays them. */
    int[] playOrder = new int[0];
    private final List<AudioItem> items = new ArrayList<>();

    Playlist()
    {
    }

    public int size()
    {
        return items.size();
    }

    /**
     * The item at the index, or null when the index is not valid.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        // With no current track (-1) this returns null through getItem.
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /**
     * The index of the first item that is the same item (AudioItem.areSame), or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSame(items.get(i), item))
                return i;
        return -1;
    }

    /**
     * The index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * The uri of the item at the index, or null when the index is not valid.
     */
    public String getTrackUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track before the current one: in the list's order, or in the play order under
     * SHUFFLE. From the first track it goes round to the last under ALL_TRACKS and stays otherwise.
     */
    public void previous()
    {
        move(-1);
    }

    /**
     * Moves to the track after the current one: in the list's order, or in the play order under
     * SHUFFLE. From the last track it goes round to the first under ALL_TRACKS and stays otherwise
     * (ONE_TRACK repeats a track when it ends, which is the player's part; a move skips it).
     *
     * @return false when it stayed at the last track (so a player at the end of a track stops)
     */
    public boolean next(AdvanceReason reason)
    {
        // The reason is not used; every call moves the same way.
        return move(1);
    }

    private boolean move(int step)
    {
        int count = items.size();
        // An empty playlist never moves and keeps currentIndex as it is.
        if (count == 0)
            return false;
        // Without SHUFFLE the order 0 to count-1 is built fresh on every call, so playOrder only
        // matters in SHUFFLE mode.
        int[] order = shuffleMode == ShuffleMode.SHUFFLE ? playOrder : inOrder(count);
        int position = -1;
        // Finds where the current index sits in the order; a current index of -1 or out of range
        // is not found.
        for (int i = 0; i < count; i++)
            if (order[i] == currentIndex)
                position = i;
        // With no current track, either move starts at the first track.
        if (position == -1)
            position = 0;
        else
        {
            position += step;
            if (position < 0 || position >= count)
            {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                // Wraps only under ALL_TRACKS: with 3 tracks, position 3 after the last becomes
                // (3+3)%3 = 0, and position -1 before the first becomes (-1+3)%3 = 2. In the other
                // modes the current index stays.
                position = (position + count) % count;
            }
        }
        // The position maps back through the order, e.g. with play order [2,0,1] and current index
        // 0 (position 1), next moves to index 1.
        currentIndex = order[position];
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        // Collects every index except the current one, shuffles them and puts the current one
        // first, e.g. 4 tracks with current 2 give 2 followed by 0, 1 and 3 in random order. With
        // no valid current track, all indexes are shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++)
            playOrder[i] = order.get(i);
    }

    private static int[] inOrder(int count)
    {
        int[] order = new int[count];
        for (int i = 0; i < count; i++)
            order[i] = i;
        return order;
    }

    /**
     * Whether the other playlist has the same play order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // Compares only the play orders, element by element, and not the items.
        return other != null && Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * Whether the other is the same playlist (the same id), whatever its tracks; false for null.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Whether the other has the same content: the same id and name and the same items in the same
     * order; false for null.
     */
    public boolean isEqualTo(Playlist other)
    {
        if (other == this)
            return true;
        // repeatMode, shuffleMode, currentIndex and playOrder are not compared, so a playlist that
        // has moved to another track still counts as equal.
        if (!isSamePlaylist(other) || !(name == null ? other.name == null : name.equals(other.name))
                || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /**
     * Called by the screens before they compare playlists; the comparisons need nothing prepared.
     */
    public static void prepareComparison()
    {
    }

    /**
     * Whether the screen's arrays hold an entry that stands for a list of tracks (type M3U with a
     * file), so that its playlist manager expands the playlist.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++)
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.M3U && files[i].length() > 0)
                return true;
        return false;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // Details are put first, and the keys that follow would replace any detail of the same
        // name, so a String field added to PlaylistDetails must not share a name with these keys.
        putDetails(json);
        json.put("id", id).put("name", name).put("folder", folder).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("playerState", playerState.name())
                .put("currentIndex", currentIndex);
        JSONArray order = new JSONArray();
        for (int index : playOrder)
            order.put(index);
        json.put("playOrder", order);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("description", item.description)
                    .put("type", item.type.name()));
        json.put("items", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.readDetails(json);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        // currentIndex and playOrder are restored as saved, without being checked against the
        // items.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.getJSONArray("playOrder");
        playlist.playOrder = new int[order.length()];
        for (int i = 0; i < order.length(); i++)
            playlist.playOrder[i] = order.getInt(i);
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            // Tracks come back in their saved order through the AudioItem constructor, with
            // artist, album and year set afterwards; a missing key comes back as null.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from the four track arrays of a screen (files, titles, descriptions, types),
     * expanding each M3U entry into its tracks. Screens build with (Context); playlist managers,
     * working from a playlist they hold, with (id, name).
     */
    public static class PlaylistBuilder extends PlaylistDetails
    {
        public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The source the playlist is built from; becomes Playlist.name. */
        public String name;
        /** The class name of the owning screen; becomes Playlist.id. */
        public String ownerClassName;
        /** The current index to start at, when valid for the built playlist (else the first track). */
        int currentIndex = -1;
        /** The play order to keep, when it fits the built playlist (else a new one). */
        int[] playOrder;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because addTracks may run on one thread while cancel and the state checks run
         * on another.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private boolean built;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four resource arrays, see addTracks.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; an M3U entry adds the tracks its file lists (read from the assets
         * for an asset path, over HTTP for a URL). When a file cannot be read, build returns null.
         * A cancel stops it between tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            running = true;
            try
            {
                // cancelled is checked before each entry and, inside expand, before each line; a
                // cancel keeps the tracks added so far, but build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.M3U)
                        expand(files[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A read failure skips the remaining entries, and failed makes build return null
                // rather than a partial playlist.
                failed = true;
            }
            // Once addTracks returns normally, isRunning reads false.
            running = false;
            return this;
        }

        /**
         * Adds the tracks of an M3U file: each line that is not blank or a #comment is a track, titled
         * by the #EXTINF line before it or else by its file name. A relative entry is relative to the
         * M3U file's own folder or URL.
         */
        private void expand(String file, String description) throws IOException
        {
            // A file containing "://" is read as a URL; anything else is a path inside the assets.
            boolean remote = file.contains("://");
            InputStream in = remote ? new URL(file).openStream() : AudioApplication.instance.getAssets().open(file);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
            {
                String title = null;
                for (String line; !cancelled && (line = reader.readLine()) != null; )
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                        title = line.substring(line.indexOf(',') + 1);
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        String uri = line.contains("://") ? line
                                : remote ? new URL(new URL(file), line).toString()
                                : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        // Without #EXTINF the title is the last path segment, e.g. dir/song.mp3
                        // gives song.mp3; the type follows the resolved uri.
                        items.add(new AudioItem(uri, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                description, uri.contains("://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        title = null;
                    }
                }
            }
        }

        /**
         * The playlist, starting at currentIndex when set and valid, else at its first track; in
         * SHUFFLE mode shuffled unless a fitting playOrder was given. Null when the build was
         * cancelled or a file could not be read.
         */
        public Playlist build()
        {
            // built is set even when the result is null, so isPending turns false after any build.
            built = true;
            if (cancelled || failed)
                return null;
            Playlist playlist = new Playlist();
            copyDetailsTo(playlist);
            playlist.id = ownerClassName;
            playlist.name = name;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            // The index is checked on the new playlist after its items are added, e.g.
            // currentIndex 5 with 3 tracks starts at 0, and an empty build gets -1.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : items.isEmpty() ? -1 : 0;
            playlist.playOrder = inOrder(items.size());
            // A given order is used only when its length equals the track count, in either shuffle
            // mode. It is cloned, so later changes to the builder's array do not reach the
            // playlist. shuffle runs after currentIndex is set, so the current track comes first.
            if (playOrder != null && playOrder.length == items.size())
                playlist.playOrder = playOrder.clone();
            else if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Not yet adding tracks nor built. */
        public boolean isPending()
        {
            // A cancel ends pending even before addTracks has run.
            return !running && !built && !cancelled;
        }

        /** Adding tracks. */
        public boolean isRunning()
        {
            return running;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was saved. A playlist
     * manager opens it (then reads timestamp and toPlaylist) or writes a playlist; it may set state to
     * CANCELLED from another thread.
     */
    public static class PlaylistFile
    {
        public enum FileState
        {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for writing, or by open when reading.
         */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no saved playlist
         */
        public void open(Context context, String fileName) throws IOException
        {
            // When cancelled before reading starts, open returns normally and no playlist is read;
            // callers check isCancelled rather than expect an exception.
            moveTo(FileState.READING);
            if (state == FileState.CANCELLED)
                return;
            try (InputStream in = context.openFileInput(fileName))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel is checked between reads of up to 8192 bytes, and try-with-resources
                // closes the stream on every return.
                for (int n; state != FileState.CANCELLED && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                if (state == FileState.CANCELLED)
                    return;
                // Nothing is parsed until the whole file has been read, so a cancelled read leaves
                // timestamp and playlist unchanged.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
            catch (JSONException e)
            {
                // JSON errors are wrapped so callers handle one IOException type;
                // FileNotFoundException is an IOException, so a missing file is also marked
                // FAILED.
                moveTo(FileState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                moveTo(FileState.FAILED);
                throw e;
            }
            // moveTo keeps CANCELLED, so a cancel during parsing still reads as cancelled even
            // though the playlist was loaded.
            moveTo(FileState.DONE);
        }

        /**
         * The playlist that open read (null before).
         */
        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancel does not stop it, so
         * no half-written file is left.
         */
        public void write(Context context, String fileName) throws IOException
        {
            moveTo(FileState.WRITING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                // The timestamp field is set before the JSON is built, so it matches the saved
                // value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                moveTo(FileState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                moveTo(FileState.FAILED);
                throw e;
            }
            // A cancel set during writing remains the state even after a complete write.
            moveTo(FileState.DONE);
        }

        /** A cancel set by another thread stands. */
        private void moveTo(FileState next)
        {
            if (state != FileState.CANCELLED)
                state = next;
        }

        public boolean hasFailed()
        {
            return state == FileState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /** Reading or writing. */
        public boolean isRunning()
        {
            return state == FileState.READING || state == FileState.WRITING;
        }

        /** Neither read nor written yet. */
        public boolean isPending()
        {
            return state == FileState.PENDING;
        }
    }
}

/**
 * Details of a playlist that the playlist managers copy into the builder of its expansion; the
 * builder passes them on to the new playlist and the playlist file keeps them. Nothing reads them
 * otherwise.
 */
class PlaylistDetails
{
    /**
     * Every String field here is picked up by FIELDS, so a new String field is copied, saved and
     * restored with no further code.
     */
    public String location, format, category, version, directory, path, author, flags, mode, style, options,
            description, source, artwork, settings, attributes, extras, creationDate, durations;

    /** The String fields above. */
    private static final List<Field> FIELDS = new ArrayList<>();

    static
    {
        // getDeclaredFields also lists private and static fields; the type test keeps only the
        // String fields, which leaves out FIELDS itself.
        for (Field field : PlaylistDetails.class.getDeclaredFields())
            if (field.getType() == String.class)
                FIELDS.add(field);
    }

    void copyDetailsTo(PlaylistDetails other)
    {
        try
        {
            for (Field field : FIELDS)
                field.set(other, field.get(this));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void putDetails(JSONObject json) throws JSONException
    {
        try
        {
            for (Field field : FIELDS)
                json.put(field.getName(), field.get(this));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void readDetails(JSONObject json)
    {
        try
        {
            for (Field field : FIELDS)
                field.set(this, json.optString(field.getName(), null));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
