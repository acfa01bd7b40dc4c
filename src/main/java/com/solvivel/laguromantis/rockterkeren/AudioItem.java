/*
 * Describes one playlist track and how to reach it. The source decides whether AudioService opens
 * the uri as an asset or hands it to the MediaPlayer, and whether the cache may download it. A
 * track is identified by its uri alone, so two items with equal uris count as one track whatever
 * their titles. All eight fields travel through a Parcel in one fixed order.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; parsed from its track_types entry ("asset", "remote", "live"). */
    public enum Source {
        ASSET, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, null, "", null);

    /**
     * Only source, uri, title and description are set by the constructor; the other fields stay
     * null until assigned.
     */
    public String title, artist, album, year, uri, description, genre;
    public Source source;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The shared placeholder for "nothing current"; it has no uri, so no track is the same. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri belongs in share and now-playing text. */
    boolean isStream() {
        // True for both REMOTE and LIVE.
        return source != Source.ASSET;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the track can be downloaded into the cache. */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    boolean isSameTrack(AudioItem other) {
        // A null uri on either side never matches, so empty() matches no track, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false: a directly, b through isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in CREATOR; the source goes by its enum name.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take source, uri, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
