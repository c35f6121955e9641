/*
 * Carries one photo's id, thumbnail URL and like and comment counts. It can be written to a
 * Parcel, so a list of photos can travel as an Intent extra, as MediaCounterListActivity reads it.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them: id,
 * thumbnail, likes, comments.
 */
package com.ixtanix.picstatistics.Apis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of the account with its thumbnail and its numbers of likes and comments.
 */
public class MediaCounterData implements Parcelable {

    private String id;
    private String thumbnailUrl;
    private int numberLikes;
    private int numberComments;

    public MediaCounterData(String id) {
        this.id = id;
    }

    /**
     * Chaining to the public constructor reads the id first. Any change to the write order in
     * writeToParcel must be mirrored here, or the fields would be read into the wrong places.
     */
    private MediaCounterData(Parcel in) {
        this(in.readString());
        thumbnailUrl = in.readString();
        numberLikes = in.readInt();
        numberComments = in.readInt();
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getNumberLikes() {
        return numberLikes;
    }

    public void setNumberLikes(int numberLikes) {
        this.numberLikes = numberLikes;
    }

    public int getNumberComments() {
        return numberComments;
    }

    public void setNumberComments(int numberComments) {
        this.numberComments = numberComments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(thumbnailUrl);
        out.writeInt(numberLikes);
        out.writeInt(numberComments);
    }

    /**
     * Android's Parcel handling looks up this field by name to rebuild instances, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<MediaCounterData> CREATOR = new Creator<MediaCounterData>() {
        public MediaCounterData createFromParcel(Parcel in) {
            return new MediaCounterData(in);
        }

        public MediaCounterData[] newArray(int size) {
            return new MediaCounterData[size];
        }
    };
}
