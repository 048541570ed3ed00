/*
 * Holds the data of one browser layer in public fields and writes it to and rebuilds it from a
 * Parcel.
 */
package com.DradaVio.VcMusicPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One screen of the library browser's back stack (FragmentFiles.layers): its type ("last",
 * "album", "albumTrack", "artist", "genre" or "playlist") and what is needed to show it again.
 */
public class LayerInfo implements Parcelable {
    public String type;
    public String query;
    public String trackQuery;
    public int albumId;
    public int artistId;
    public String title;
    public int number;
    public int scrollPosition;
    /**
     * Null when the eight-argument constructor is used.
     */
    public String caller;

    public LayerInfo(String type, String query, String trackQuery, int albumId, int artistId, String title, int number, int scrollPosition) {
        this(type, query, trackQuery, albumId, artistId, title, number, scrollPosition, null);
    }

    public LayerInfo(String type, String query, String trackQuery, int albumId, int artistId, String title, int number, int scrollPosition, String caller) {
        this.type = type;
        this.query = query;
        this.trackQuery = trackQuery;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.number = number;
        this.scrollPosition = scrollPosition;
        this.caller = caller;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added in one method
     * must be added at the same place in the other, or every later field gets another field's
     * value. Null strings, such as caller, come back as null.
     */
    private LayerInfo(Parcel in) {
        type = in.readString();
        query = in.readString();
        trackQuery = in.readString();
        albumId = in.readInt();
        artistId = in.readInt();
        title = in.readString();
        number = in.readInt();
        scrollPosition = in.readInt();
        caller = in.readString();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(query);
        dest.writeString(trackQuery);
        dest.writeInt(albumId);
        dest.writeInt(artistId);
        dest.writeString(title);
        dest.writeInt(number);
        dest.writeInt(scrollPosition);
        dest.writeString(caller);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<LayerInfo> CREATOR = new Parcelable.Creator<LayerInfo>() {
        @Override
        public LayerInfo createFromParcel(Parcel in) {
            return new LayerInfo(in);
        }

        @Override
        public LayerInfo[] newArray(int size) {
            return new LayerInfo[size];
        }
    };
}
