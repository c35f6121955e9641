/*
 * Holds a user's id, name, picture URL, media, follower and following counts, and the requiresAuth
 * flag. It is Parcelable so it can be passed between components. InstagramApi.getUserInfo fills it
 * through the three-field constructor and the count setters. The Parcel constructor reads the
 * fields back in the order writeToParcel writes them.
 */
package com.ixtanix.picstatistics.Apis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile and totals as the APIs return them. requiresAuth marks a reply that asked for
 * authentication instead of giving the user.
 */
public class UserInfo implements Parcelable {

    private String id;
    private String userName;
    private String userImg;
    private int numMedia;
    private int numFollowers;
    private int numFollowings;
    private boolean requiresAuth;

    /**
     * Leaves every field null, zero or false.
     */
    public UserInfo() {
    }

    public UserInfo(String id, String userName, String userImg) {
        this.id = id;
        this.userName = userName;
        this.userImg = userImg;
    }

    /**
     * Unlike the other Parcel constructors here, this one is public.
     */
    public UserInfo(Parcel in) {
        id = in.readString();
        userName = in.readString();
        userImg = in.readString();
        numMedia = in.readInt();
        numFollowers = in.readInt();
        numFollowings = in.readInt();
        // Any stored value other than 1 reads back as false.
        requiresAuth = in.readInt() == 1;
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

    public int getNumMedia() {
        return numMedia;
    }

    public void setNumMedia(int numMedia) {
        this.numMedia = numMedia;
    }

    public int getNumFollowers() {
        return numFollowers;
    }

    public void setNumFollowers(int numFollowers) {
        this.numFollowers = numFollowers;
    }

    public int getNumFollowings() {
        return numFollowings;
    }

    public void setNumFollowings(int numFollowings) {
        this.numFollowings = numFollowings;
    }

    public void setRequiresAuth(boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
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
        out.writeInt(numMedia);
        out.writeInt(numFollowers);
        out.writeInt(numFollowings);
        // The flag is stored as 1 or 0 to match the read in the Parcel constructor.
        out.writeInt(requiresAuth ? 1 : 0);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
