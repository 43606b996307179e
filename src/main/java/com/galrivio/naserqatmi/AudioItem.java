package com.galrivio.naserqatmi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where its audio is (uri) and what the screens show about it.
 */
public class AudioItem implements Parcelable
{
    /** The kinds of entry; the *_track_types arrays hold their names. */
    public enum TrackType
    {
        /** An audio file: bundled as an asset, on the device, or on a server. */
        AUDIO,
        /** A stream without an end, such as a radio station. */
        LIVE_STREAM,
        /** A podcast feed, which a build expands into its episodes. */
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /** An asset name (under the playlist's folder), a file path or file: URI, or a URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The date as the source wrote it, such as a feed's pubDate. */
    public String date;
    public String author;
    public String subtitle;
    /** The length in seconds; 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        author = in.readString();
        subtitle = in.readString();
        duration = in.readInt();
        type = TrackType.valueOf(in.readString());
    }

    /** An item without a uri: it is the same track as none. */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, TrackType.AUDIO);
    }

    /** Whether both are the same track; false when either is null. */
    public static boolean isSameItem(AudioItem first, AudioItem second)
    {
        return (first != null) && first.isSameTrack(second);
    }

    /** Whether the other item is the same track: the same uri and title. */
    public boolean isSameTrack(AudioItem other)
    {
        return (other != null) && (uri != null) && uri.equals(other.uri) &&
            TextUtils.equals(title, other.title);
    }

    /** Whether there is a uri to play (and to share). */
    public boolean isPlayable()
    {
        return !TextUtils.isEmpty(uri);
    }

    /** Whether the track ships in the app's assets. */
    public boolean isAsset()
    {
        return isPlayable() && (scheme() == null) && !uri.startsWith("/");
    }

    public boolean isLocalFile()
    {
        return isPlayable() && (uri.startsWith("/") || "file".equalsIgnoreCase(scheme()));
    }

    /** Whether the track is fetched from a server. */
    public boolean isRemote()
    {
        String scheme = scheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Whether the track can be downloaded into the cache: a remote file, not a live stream. */
    public boolean isCacheable()
    {
        return isRemote() && !type.isLiveStream();
    }

    private String scheme()
    {
        return isPlayable() ? Uri.parse(uri).getScheme() : null;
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
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
