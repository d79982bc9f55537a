package com.ralsator.sourateyasinmustaphalahouni;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. The track-types resource arrays hold these names.
     */
    public enum Type {
        ASSET,          // a file in the app's assets, relative to the playlist folder
        FILE,           // a file on the device
        DIRECTORY,      // a folder on the device
        REMOTE_FILE,    // a file on a web server, streamed or downloaded
        LIVE_STREAM,    // an endless stream: never downloaded, its status page gives track info
        FEED;           // a podcast feed, expanded into its episodes

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    // Compared by reference by the screens, so there is only one.
    private static final AudioItem EMPTY = new AudioItem(Type.FILE, "", null, null);

    public final Type type;
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String date;         // as the source gives it, e.g. a feed's RFC 822 pubDate
    public int duration;        // seconds, 0 when unknown

    public AudioItem(Type type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * The sentinel that matches no track, for "nothing is playing here".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * The same track: same type and address. A copy that went through a parcel still matches.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && url != null && url.length() > 0
                && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * An asset's path in the assets: its name under the playlist folder, if there is one.
     */
    public String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isDirectory() {
        return type == Type.DIRECTORY;
    }

    /**
     * On the device: an asset, a file or a folder.
     */
    public boolean isLocal() {
        return type == Type.ASSET || type == Type.FILE || type == Type.DIRECTORY;
    }

    /**
     * Played from a web server, so it can be streamed and, unless it is a live stream, downloaded.
     */
    public boolean isStreamable() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /**
     * Only a web address means something to the person a track is shared with.
     */
    public boolean hasShareableUrl() {
        return isStreamable() && url != null && url.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
