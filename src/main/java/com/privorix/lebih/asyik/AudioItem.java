/*
 * Plain data for one playlist entry, passed between screens and AudioService as a Parcelable. Two
 * kinds of equality serve different needs: matches compares only the uri to tell whether two
 * entries are the same track, while areSame compares every field. type decides how the service
 * opens the uri and whether the item may be downloaded or shared.
 */
package com.privorix.lebih.asyik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder) for an
 * asset, or an http(s) URL for a remote file or a live stream. Artist, album and year start empty
 * and are filled from the file's metadata by the screens.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track entry stands for. The R.array.*_track_types arrays hold these names.
     */
    public enum TrackType
    {
        /** A file in the app's assets. */
        ASSET,
        /** An audio file served over HTTP; it can be downloaded to the cache. */
        REMOTE,
        /** An endless stream (e.g. a SHOUTcast server). */
        LIVE_STREAM,
        /** An M3U playlist (asset path or URL) that the playlist builder expands into its tracks. */
        M3U;

        public boolean isLiveStream()
        {
            // Only LIVE_STREAM counts; REMOTE files and M3U entries are not live.
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    /**
     * These start as empty strings rather than null, so eq and the screens see "" until metadata
     * fills them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track": it matches no track of any playlist.
     */
    public static AudioItem empty()
    {
        // The null uri makes matches false against every item, including another empty().
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    /**
     * Whether both are the same item, every field alike (or both null).
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; a null and a non-null never do.
        if (a == null || b == null)
            return a == b;
        // Unlike matches, a change in any tag, such as a newly read artist, makes two entries with
        // the same uri differ.
        return eq(a.uri, b.uri) && eq(a.title, b.title) && eq(a.artist, b.artist) && eq(a.album, b.album)
                && eq(a.year, b.year) && eq(a.description, b.description) && a.type == b.type;
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded; a live stream cannot.
     */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /**
     * Whether the uri means something outside the app (a URL), so sharing may name it.
     */
    public boolean hasShareableUri()
    {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Whether this is the same track as the other: the same uri.
     */
    public boolean matches(AudioItem other)
    {
        // Only the uri is compared, so the same file with different metadata still matches; a null
        // uri on this side never matches.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The type is written as its enum name, and createFromParcel turns it back with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Strings are read back in the order writeToParcel wrote them; the constructor's null
            // description and type are replaced a few lines below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
