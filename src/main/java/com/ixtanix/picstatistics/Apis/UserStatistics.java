/*
 * Holds one period's totals of likes, comments, photos, followers and followings for a user, with
 * percentage changes against the period before it, and passes them between Android components as a
 * Parcelable. Per-admirer and per-media counters arrive as maps. getTopAdmirers and getTopMedia
 * sort these maps, keep at most Constants.NumberItemListTop entries, cache the result and drop the
 * map. writeToParcel goes through those getters, so only the top lists survive a parcel round
 * trip. readFromParcel must read fields in exactly the order writeToParcel writes them.
 */
package com.ixtanix.picstatistics.Apis;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtanix.picstatistics.Utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class UserStatistics implements Parcelable{

    /**
     * Start and end of the period are boxed and may be null; writeValue and readValue carry a null
     * through the parcel unchanged.
     */
    private Long timeStampIni;
    private Long timeStampEnd;
    private int totalLikes;
    private int totalComments;
    private int totalPhotos;
    private double likesPercentage;        // Percentage difference between actual month and previous month
    private double commentsPercentage;     // Percentage difference between actual month and previous month
    private double mediaPercentage;        // Percentage difference between actual month and previous month
    /**
     * Raw counters keyed by item id, as the merge in UserStatisticsData fills them; set to null
     * once getTopAdmirers has built topAdmirers.
     */
    private HashMap<String, UserCounterData> admirers;
    private HashMap<String, MediaCounterData> media;

    // Top lists built on demand from admirers and media, these are the ones written to the parcel
    private ArrayList<UserCounterData> topAdmirers;
    private ArrayList<MediaCounterData> topMedia;

    // Fields regarding followed/follower data
    private int numFollowers;
    private int numFollowings;
    private double numFollowersPercentage;        // Percentage difference between actual month and previous month
    private double numFollowingsPercentage;        // Percentage difference between actual month and previous month


    /**
     * Only the totals and the three activity percentages are set here; follower fields keep the
     * int default 0, and maps and timestamps stay null.
     */
    public UserStatistics(){
        setTotalLikes(0);
        setTotalComments(0);
        setTotalPhotos(0);
        setMediaPercentage(0);
        setLikesPercentage(0);
        setCommentsPercentage(0);
    }

    /**
     * Only the three totals are set; every percentage starts at the Java default 0.0.
     */
    public UserStatistics(int nTotalLikes, int nTotalComments, int nTotalPhotos){
        setTotalLikes(nTotalLikes);
        setTotalComments(nTotalComments);
        setTotalPhotos(nTotalPhotos);
    }

    public int getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(int nlikes) {
        this.totalLikes = nlikes;
    }

    /**
     * Adds to the running total rather than replacing it; UserStatisticsData.Calculate uses this
     * to fold months 1 and 2 into month 3. int overflow wraps around.
     */
    public void addTotalLikes(int nlikes) {
        this.totalLikes += nlikes;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void addTotalComments(int ncomments) {
        this.totalComments += ncomments;
    }

    public void setTotalComments(int ncomments) {
        this.totalComments = ncomments;
    }

    public int getTotalPhotos() {
        return totalPhotos;
    }

    public void setTotalPhotos(int nphotos) {
        this.totalPhotos = nphotos;
    }

    public void addTotalPhotos(int nphotos) {
        this.totalPhotos += nphotos;
    }

    public HashMap<String, UserCounterData> getAdmirers() {
        return admirers;
    }

    /**
     * Builds the top list once. It sorts a copy of the media values with
     * MediaCounterDataComparator, keeps the first Constants.NumberItemListTop, caches them in
     * topMedia and nulls media, so getMedia returns null afterwards. When media is null or empty,
     * an empty list is cached instead. Once topMedia is non-null, a later setMedia call is never
     * reflected here.
     */
    public ArrayList<MediaCounterData> getTopMedia() {
        ArrayList<MediaCounterData> actualMedia = new ArrayList<>();
        if(topMedia == null && media != null && !media.isEmpty()) {
            ArrayList<MediaCounterData> mediaArray = new ArrayList<>(media.values());
            Collections.sort(mediaArray, new MediaCounterDataComparator());

            int numToRead = mediaArray.size();
            // Example: with 15 entries and a limit of 10, subList(0, 10) keeps the first ten in
            // comparator order; addAll copies them, so no view of mediaArray is kept.
            if(numToRead>Constants.NumberItemListTop) {
                numToRead = Constants.NumberItemListTop;
                actualMedia.addAll(mediaArray.subList(0, numToRead));
            }else{
                actualMedia.addAll(mediaArray);
            }

            topMedia = actualMedia;
            // The raw per-id counters are gone after the first call, including the call that
            // writeToParcel makes.
            media = null;
        }

        if(topMedia ==null)topMedia = new ArrayList<>();

        return topMedia;
    }

    /**
     * Same one-time build and caching as getTopMedia, over admirers with
     * UserCounterDataComparator; admirers is nulled once the list exists.
     */
    public ArrayList<UserCounterData> getTopAdmirers() {
        ArrayList<UserCounterData> actualTopAdmirers = new ArrayList<>();
        if(topAdmirers == null && admirers != null && !admirers.isEmpty()) {
            ArrayList<UserCounterData> admirersArray = new ArrayList<>(admirers.values());
            Collections.sort(admirersArray, new UserCounterDataComparator());

            int numToRead = admirersArray.size();
            if(numToRead>Constants.NumberItemListTop) {
                numToRead = Constants.NumberItemListTop;
                actualTopAdmirers.addAll(admirersArray.subList(0, numToRead));
            }else{
                actualTopAdmirers.addAll(admirersArray);
            }

            topAdmirers = actualTopAdmirers;
            admirers = null;
        }

        if(topAdmirers ==null)topAdmirers = new ArrayList<>();

        return topAdmirers;
    }

    public void setAdmirers(HashMap<String, UserCounterData> admirers) {
        this.admirers = admirers;
    }

    public HashMap<String, MediaCounterData> getMedia() {
        return media;
    }

    public void setMedia(HashMap<String, MediaCounterData> media) {
        this.media = media;
    }

    public double getMediaPercentage() {
        return mediaPercentage;
    }

    public void setMediaPercentage(double mediaPercent) {
        this.mediaPercentage = mediaPercent;
    }

    public double getLikesPercentage() {
        return likesPercentage;
    }

    public void setLikesPercentage(double likesPercent) {
        this.likesPercentage = likesPercent;
    }

    public double getCommentsPercentage() {
        return commentsPercentage;
    }

    public void setCommentsPercentage(double commentsPercent) {
        this.commentsPercentage = commentsPercent;
    }

    public int getNumFollowers() {
        return numFollowers;
    }

    public void setNumFollowers(int numFollowers) {
        // -9999 is stored as zero
        if(numFollowers == Constants.NoIntegerValue)
            this.numFollowers = 0;
        else
            this.numFollowers = numFollowers;
    }

    public int getNumFollowings() {
        return numFollowings;
    }

    /**
     * Same handling as setNumFollowers: Constants.NoIntegerValue becomes 0, so a missing count
     * takes part in percentage maths as zero.
     */
    public void setNumFollowings(int numFollowings) {
        if(numFollowings == Constants.NoIntegerValue)
            this.numFollowings = 0;
        else
            this.numFollowings = numFollowings;
    }

    public double getNumFollowersPercentage() {
        return numFollowersPercentage;
    }

    public void setNumFollowersPercentage(double numFollowersPercentage) {
        this.numFollowersPercentage = numFollowersPercentage;
    }

    public double getNumFollowingsPercentage() {
        return numFollowingsPercentage;
    }

    public void setNumFollowingsPercentage(double numFollowingsPercentage) {
        this.numFollowingsPercentage = numFollowingsPercentage;
    }

    public Long getTimeStampIni() {
        return timeStampIni;
    }

    public void setTimeStampIni(Long timeStampIni) {
        this.timeStampIni = timeStampIni;
    }

    public Long getTimeStampEnd() {
        return timeStampEnd;
    }

    public void setTimeStampEnd(Long timeStampEnd) {
        this.timeStampEnd = timeStampEnd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order is the wire format; readFromParcel reads the same sequence, so any
        // added or moved field must change in both.
        out.writeInt(getTotalLikes());
        out.writeInt(getTotalComments());
        out.writeInt(getTotalPhotos());

        // getTopMedia is also called for its side effect: the first call builds the list and
        // discards media. The list is copied into a typed array because writeParcelableArray takes
        // an array.
        MediaCounterData[] tempMedia = new MediaCounterData[getTopMedia().size()];
        getTopMedia().toArray(tempMedia);
        out.writeParcelableArray(tempMedia,0);

        UserCounterData[] tempAdmirers = new UserCounterData[getTopAdmirers().size()];
        getTopAdmirers().toArray(tempAdmirers);
        out.writeParcelableArray(tempAdmirers,0);

        out.writeDouble(getMediaPercentage());
        out.writeDouble(getLikesPercentage());
        out.writeDouble(getCommentsPercentage());

        out.writeInt(getNumFollowers());
        out.writeInt(getNumFollowings());
        out.writeDouble(getNumFollowersPercentage());
        out.writeDouble(getNumFollowingsPercentage());

        // writeValue stores a type tag with the value, so a null timestamp comes back as null.
        out.writeValue(getTimeStampIni());
        out.writeValue(getTimeStampEnd());
    }

    /**
     * Starts from the no-argument constructor, then overwrites every written field through
     * readFromParcel.
     */
    public static final Creator<UserStatistics> CREATOR = new Creator<UserStatistics>() {
        public UserStatistics createFromParcel(Parcel in) {
            UserStatistics statistics = new UserStatistics();
            statistics.readFromParcel(in);
            return statistics;
        }

        public UserStatistics[] newArray(int size) {
            return new UserStatistics[size];
        }
    };

    /**
     * Restores only the top lists. admirers and media stay null, so on a copy read from a parcel
     * getAdmirers and getMedia return null while the getTop methods return the restored lists.
     * Follower counts pass through the setters again, so the sentinel mapping is reapplied.
     */
    public void readFromParcel(Parcel in){
        setTotalLikes(in.readInt());
        setTotalComments(in.readInt());
        setTotalPhotos(in.readInt());

        // The parcel returns a plain Parcelable[], so each element is cast on its own
        Parcelable[] tempMedia = in.readParcelableArray(MediaCounterData.class.getClassLoader());
        topMedia = new ArrayList<>(tempMedia.length);
        for(Parcelable p : tempMedia){
            topMedia.add((MediaCounterData)p);
        }

        Parcelable[] tempAdmirers = in.readParcelableArray(UserCounterData.class.getClassLoader());
        topAdmirers = new ArrayList<>(tempAdmirers.length);
        for(Parcelable p : tempAdmirers){
            topAdmirers.add((UserCounterData)p);
        }

        setMediaPercentage(in.readDouble());
        setLikesPercentage(in.readDouble());
        setCommentsPercentage(in.readDouble());

        setNumFollowers(in.readInt());
        setNumFollowings(in.readInt());
        setNumFollowersPercentage(in.readDouble());
        setNumFollowingsPercentage(in.readDouble());

        // readValue(null) uses the default class loader, which is enough for Long, and returns
        // null when null was written.
        setTimeStampIni((Long) in.readValue(null));
        setTimeStampEnd((Long) in.readValue(null));
    }
}
