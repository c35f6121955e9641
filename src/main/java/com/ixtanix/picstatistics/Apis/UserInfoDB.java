/*
 * Holds one row of stored totals: the row id, the moment it was taken, the user, and the follower,
 * following and media counts. FollowersChart plots one point per instance from its timestamp and
 * its two follow counts. All fields are set once in the constructor and have no setters.
 */
package com.ixtanix.picstatistics.Apis;

/**
 * One stored snapshot of a user's counts, as DataBaseHandler reads it from the totalData table.
 */
public class UserInfoDB {

    private int idRow;
    private long timeStamp;
    private String userId;
    private int numFollowers;
    private int numFollowings;
    private int numMedia;

    public UserInfoDB(int idRow, long timeStamp, String userId, int numFollowers, int numFollowings, int numMedia) {
        this.idRow = idRow;
        this.timeStamp = timeStamp;
        this.userId = userId;
        this.numFollowers = numFollowers;
        this.numFollowings = numFollowings;
        this.numMedia = numMedia;
    }

    public int getIdRow() {
        return idRow;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getNumFollowers() {
        return numFollowers;
    }

    public int getNumFollowings() {
        return numFollowings;
    }
}
