/*
 * Counts one user's likes and comments on the account's photos. InstagramApi.addAdmirers creates
 * one instance per user id and calls sumLike or sumComment once per entry. It is Parcelable,
 * writing id, name, image, likes and comments in that order. The Parcel constructor reads them
 * back in the same order.
 */
package com.ixtanix.picstatistics.Apis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user who liked or commented on the account's photos, with how many times.
 */
public class UserCounterData implements Parcelable {

    private String id;
    private String userName;
    private String userImg;
    private int likes;
    private int comments;

    public UserCounterData(String id, String userName, String userImg) {
        this.id = id;
        this.userName = userName;
        this.userImg = userImg;
    }

    private UserCounterData(Parcel in) {
        // Java evaluates arguments left to right, so the three strings come off the Parcel in the
        // order they were written.
        this(in.readString(), in.readString(), in.readString());
        likes = in.readInt();
        comments = in.readInt();
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImg() {
        return userImg;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    /**
     * addAdmirers calls these from the thread that reads the futures, not from the executor's
     * worker threads.
     */
    public void sumLike() {
        likes++;
    }

    public void sumComment() {
        comments++;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(userName);
        out.writeString(userImg);
        out.writeInt(likes);
        out.writeInt(comments);
    }

    public static final Creator<UserCounterData> CREATOR = new Creator<UserCounterData>() {
        public UserCounterData createFromParcel(Parcel in) {
            return new UserCounterData(in);
        }

        public UserCounterData[] newArray(int size) {
            return new UserCounterData[size];
        }
    };
}
