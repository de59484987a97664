/*
 * Holds a playlist track's text fields and kind, and travels between components as a Parcelable.
 * TrackType maps the playlist's type strings to kinds. The address tests decide whether a track is
 * remote, bundled or neither.
 */
package com.ixlerel.dev14664.app744123;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file bundled in the playlist's assets folder, a remote file, a live
 * stream or a podcast feed that expands into its episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as named in a playlist's track types array ("file", "stream", "podcast").
     */
    public enum TrackType {
        FILE("file"),
        LIVE_STREAM("stream"),
        PODCAST("podcast");

        /**
         * The lower-case word used in playlist arrays; fromName also accepts the constant's own
         * name.
         */
        private final String key;

        TrackType(String key) {
            this.key = key;
        }

        /** Live streams have no end and no length; they are neither cached nor set as sounds */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** A feed stands for the episodes it lists */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * The type a track types entry names, by key or constant name; anything else is a file
         */
        public static TrackType fromName(String name) {
            if (name != null) {
                String trimmed = name.trim();
                for (TrackType type : values()) {
                    // The match is trimmed and ignores case: " Stream " and "live_stream" both
                    // give LIVE_STREAM, while "video" gives FILE.
                    if (type.key.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        // A null type becomes FILE, so this constructor never leaves type null.
        this.type = type != null ? type : TrackType.FILE;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one side without the other
     * mixes the fields up.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The constant name written by writeToParcel comes back through fromName, which accepts
        // it; a null name gives FILE.
        type = TrackType.fromName(in.readString());
    }

    /** An item with no title and no url, equal to no real track */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** Whether the track is fetched over http or https */
    public boolean isRemote() {
        if (url == null) {
            return false;
        }
        // Leading spaces and capitals still count: an address with HTTPS in capitals after a space
        // is remote. Locale.US keeps the lower-casing independent of the device language.
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Whether the track is bundled with the app: a relative path inside the playlist's assets
     * folder
     */
    public boolean isAsset() {
        // "music/a.mp3" is an asset; "/sdcard/a.mp3", being absolute, is not, nor is "content:x"
        // or "file:x", which contain a scheme colon; an empty url is not an asset either.
        return url != null && url.length() > 0 && !isRemote() && !url.startsWith("/") && !url.contains(":");
    }

    /** Network tracks can be shared by their address; a bundled file's path means nothing to others */
    public boolean showsUrl() {
        return isRemote();
    }

    /** Same track: same url and same title */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Only url and title count; description, artist, album, year and type may differ.
        return equal(url, other.url) && equal(title, other.title);
    }

    /** Like {@link #isSameAs(AudioItem)}, allowing nulls; two nulls are the same track */
    public static boolean sameTrack(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            // Two nulls give true, and exactly one null gives false.
            return first == second;
        }
        return first.isSameAs(second);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Writes the constant's name, not the playlist key; fromName reads either one back.
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * Required by Parcelable; it rebuilds items through the Parcel constructor.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
