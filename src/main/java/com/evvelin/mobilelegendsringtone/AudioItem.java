/*
 * Holds one track's uri, text fields and Type. Two items count as the same track only when both
 * type and uri match. It is Parcelable and writes every field as a string in a fixed order, with
 * the type written by its enum name.
 */
package com.evvelin.mobilelegendsringtone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of item, named by the type strings of the track arrays (asset, file, link, stream).
     */
    public enum Type
    {
        /** A local file path. */
        FILE,
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A remote file. */
        LINK,
        /** A live network stream. */
        STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * Its null type and uri make isSameTrack false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same track as no real item.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * A finite remote file, which the cache may download.
     */
    public boolean isDownloadable()
    {
        return type == Type.LINK;
    }

    /**
     * The uri is a public link that may go into shared text.
     */
    public boolean hasShareableUri()
    {
        return (type == Type.LINK) || (type == Type.STREAM);
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Title and the other text fields play no part, and an item with a null type or uri
        // matches nothing. Example: two LINK items with the same uri match, while a FILE and a
        // LINK with that uri do not.
        return (other != null) && (type != null) && (type == other.type) && (uri != null) && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second)
    {
        // A null first item matches nothing; a null second item is handled by isSameTrack.
        return (first != null) && first.isSameTrack(second);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This write order must match the read order in CREATOR exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A name that is not a Type constant makes valueOf throw.
            item.type = (type != null) ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
