/*
 * Holds one photo's url and carries it through a Parcel as a single string.
 */
package com.belsadex.sujithaparna.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of the album, as the server lists it under "images".
 */
public class MediaItem implements Parcelable {
    private String url;

    public MediaItem() {
    }

    /**
     * Reads back the one string that writeToParcel wrote, so the two must stay in the same order
     * if fields are added.
     */
    protected MediaItem(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first and only, matching the read in the Parcel constructor.
        dest.writeString(url);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
