package com.ixlerel.dev5495.app636482;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track or episode of a playlist. Travels in Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the names are those of the track_types arrays. */
    public enum Type {
        /** A remote file, which may be downloaded. */
        AUDIO,
        /** A live stream: never downloaded. */
        STREAM,
        /** Bundled in the APK's assets, at Playlist.folder + "/" + uri. */
        ASSET,
        /** A file already on the device. */
        FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /** Playable location: URL, file path or asset name; the cache key. */
    public String uri;
    public String title;
    /** Plain text. */
    public String description;
    public String artist;
    public String album;
    /** The date as the feed gives it; DateParser reads it. */
    public String date;
    /** Length in seconds; 0 or less when unknown. */
    public int duration;
    public Type type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    AudioItem(final Type type, final String uri, final String title, final String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A placeholder that no real item is the same as. */
    public static AudioItem empty() {
        return new AudioItem(Type.AUDIO, null, null, null);
    }

    /** Null-safe isSameItem: false when either is null. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    /** The same episode: equal uri. */
    public boolean isSameItem(final AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isDownloadable() {
        return type == Type.AUDIO;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Played directly, without the download cache: a bundled asset or a live stream. */
    public boolean isStreamable() {
        return isAsset() || isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }
}
