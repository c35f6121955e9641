/*
 * Keeps UserStatistics for three consecutive months of one user, keyed 1 to 3, with 1 the most
 * recent, and computes their month-over-month changes. Calculate first fills the percentages from
 * the per-month totals. It then queries follower and following counts for each month window from
 * the database. Last, it folds months 1 and 2 into month 3, so month 3 ends up with three-month
 * totals and merged admirer and media maps. Because this folding changes month 3 in place, a
 * second Calculate call adds months 1 and 2 into it again. The set is parcelled as user id, app
 * type ordinal, then key-value pairs.
 */
package com.ixtanix.picstatistics.Apis;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.DateHelper;

import java.util.HashMap;

public class UserStatisticsData implements Parcelable{

    private String userId;
    private ApiConfigBase.AppType appType;
    /**
     * Keys match the windows Calculate queries: 1 is the last month up to now, 2 the month before
     * it, 3 the one before that.
     */
    private HashMap<Integer, UserStatistics> userStatisticsByMonth;

    /**
     * Seeds all three months with empty statistics, so GetByMonth(1), (2) and (3) return objects
     * before any data is loaded; CREATOR passes a null appType here.
     */
    public UserStatisticsData(ApiConfigBase.AppType appType){
        this.appType = appType;
        this.userStatisticsByMonth = new HashMap<>();
        this.userStatisticsByMonth.put(1, new UserStatistics());
        this.userStatisticsByMonth.put(2, new UserStatistics());
        this.userStatisticsByMonth.put(3, new UserStatistics());
    }

    /**
     * Returns null for any key other than those put in by the constructor or by readFromParcel.
     */
    public UserStatistics GetByMonth(int n){
        return userStatisticsByMonth.get(n);
    }

    /**
     * Order matters: each pair of months gets its percentage before month 3's totals become
     * cumulative, because the percentages need month 3's own values. The appType parameter, not
     * the field, goes to the database queries.
     */
    public void Calculate(ApiConfigBase.AppType appType, Context ctx){

        // BALANCE OF LIKES, COMMENTS AND MEDIA
        int dif = GetByMonth(1).getTotalLikes()-GetByMonth(2).getTotalLikes();
        // Example: month 1 with 30 likes and month 2 with 20 gives dif 10 and ref 20, so month 1's
        // likesPercentage becomes 50.0; month 2 is compared with month 3 the same way.
        int ref = GetByMonth(2).getTotalLikes();
        GetByMonth(1).setLikesPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(2).getTotalLikes()-GetByMonth(3).getTotalLikes();
        ref = GetByMonth(3).getTotalLikes();
        GetByMonth(2).setLikesPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(1).getTotalComments()-GetByMonth(2).getTotalComments();
        ref = GetByMonth(2).getTotalComments();
        GetByMonth(1).setCommentsPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(2).getTotalComments()-GetByMonth(3).getTotalComments();
        ref = GetByMonth(3).getTotalComments();
        GetByMonth(2).setCommentsPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(1).getTotalPhotos()-GetByMonth(2).getTotalPhotos();
        ref = GetByMonth(2).getTotalPhotos();
        GetByMonth(1).setMediaPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(2).getTotalPhotos()-GetByMonth(3).getTotalPhotos();
        ref = GetByMonth(3).getTotalPhotos();
        GetByMonth(2).setMediaPercentage(CalculatePercentage(dif, ref));

        // Turns month 3 into the three-month total; this must follow the percentage steps above,
        // which read month 3's single-month values. Example: 30, 20 and 10 likes leave month 3
        // with 60.
        GetByMonth(3).addTotalLikes(GetByMonth(1).getTotalLikes());
        GetByMonth(3).addTotalLikes(GetByMonth(2).getTotalLikes());

        GetByMonth(3).addTotalComments(GetByMonth(1).getTotalComments());
        GetByMonth(3).addTotalComments(GetByMonth(2).getTotalComments());

        GetByMonth(3).addTotalPhotos(GetByMonth(1).getTotalPhotos());
        GetByMonth(3).addTotalPhotos(GetByMonth(2).getTotalPhotos());

        // FOLLOWINGS AND FOLLOWERS
        DataBaseHandler dbHandler = new DataBaseHandler(ctx);
        // Month 1 runs from one month ago up to now; each window below steps back one month and
        // ends where the more recent window starts.
        Long tsIni = DateHelper.GetMonthAgoUnixTimeStamp(1);
        Long tsEnd = DateHelper.GetCurrentUnixTimeStamp();
        // A count equal to Constants.NoIntegerValue is stored as 0 by the setter, which then acts
        // as a zero reference in CalculatePercentage.
        GetByMonth(1).setNumFollowers(dbHandler.GetNumFollowers(getUserId(), appType, tsIni, tsEnd));
        GetByMonth(1).setNumFollowings(dbHandler.GetNumFollowings(getUserId(), appType, tsIni, tsEnd));

        tsIni = DateHelper.GetMonthAgoUnixTimeStamp(2);
        tsEnd = DateHelper.GetMonthAgoUnixTimeStamp(1);
        GetByMonth(2).setNumFollowers(dbHandler.GetNumFollowers(userId, appType, tsIni, tsEnd));
        GetByMonth(2).setNumFollowings(dbHandler.GetNumFollowings(userId, appType, tsIni, tsEnd));

        tsIni = DateHelper.GetMonthAgoUnixTimeStamp(3);
        tsEnd = DateHelper.GetMonthAgoUnixTimeStamp(2);
        GetByMonth(3).setNumFollowers(dbHandler.GetNumFollowers(userId, appType, tsIni, tsEnd));
        GetByMonth(3).setNumFollowings(dbHandler.GetNumFollowings(userId, appType, tsIni, tsEnd));

        // Follower and following percentages are taken here, before month 3 is overwritten with
        // the three-month sum below.
        dif = GetByMonth(1).getNumFollowers()- GetByMonth(2).getNumFollowers();
        ref = GetByMonth(2).getNumFollowers();
        GetByMonth(1).setNumFollowersPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(2).getNumFollowers()- GetByMonth(3).getNumFollowers();
        ref = GetByMonth(3).getNumFollowers();
        GetByMonth(2).setNumFollowersPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(1).getNumFollowings()- GetByMonth(2).getNumFollowings();
        ref = GetByMonth(2).getNumFollowings();
        GetByMonth(1).setNumFollowingsPercentage(CalculatePercentage(dif, ref));

        dif = GetByMonth(2).getNumFollowings()- GetByMonth(3).getNumFollowings();
        ref = GetByMonth(3).getNumFollowings();
        GetByMonth(2).setNumFollowingsPercentage(CalculatePercentage(dif, ref));

        // Month 3's own count is read into the sum before setNumFollowers replaces it; example: 5,
        // 7 and 9 followers leave month 3 with 21.
        Integer cumFollowers = 0;
        cumFollowers += GetByMonth(3).getNumFollowers();
        cumFollowers += GetByMonth(2).getNumFollowers();
        cumFollowers += GetByMonth(1).getNumFollowers();
        GetByMonth(3).setNumFollowers(cumFollowers);

        Integer cumFollowings = 0;
        cumFollowings += GetByMonth(3).getNumFollowings();
        cumFollowings += GetByMonth(2).getNumFollowings();
        cumFollowings += GetByMonth(1).getNumFollowings();
        GetByMonth(3).setNumFollowings(cumFollowings);

        // UNITE ADMIRERS AND MEDIA. IF THEY ARE IN DIFFERENT MONTHS, ADD THE DATA UP
        HashMap<String, UserCounterData> admDef = GetByMonth(3).getAdmirers();
        // Month 3 gets an empty map when it had no admirers, so months 1 and 2 are still merged.
        if(admDef == null) GetByMonth(3).setAdmirers(admDef = new HashMap<String, UserCounterData>());
        if(admDef != null) {
            // Merges months 1 and 2 into month 3's map by id. An id already present gets its likes
            // and comments added to the existing entry, so month 3's own objects change.
            for(int i=1;i<=2;i++){
                HashMap<String, UserCounterData> admirers = GetByMonth(i).getAdmirers();
                if(admirers != null && admirers.size()>0){
                    for(UserCounterData item : admirers.values()){
                        if(item != null) {
                            if (admDef.containsKey(item.getId())) {
                                UserCounterData data = admDef.get(item.getId());
                                data.setComments(data.getComments() + item.getComments());
                                data.setLikes(data.getLikes() + item.getLikes());
                            } else {
                                // A new id gets a fresh copy rather than the month's own object,
                                // so additions from month 2 never change month 1's entry.
                                UserCounterData user = new UserCounterData(item.getId(), item.getUserName(), item.getUserImg());
                                user.setLikes(item.getLikes());
                                user.setComments(item.getComments());

                                admDef.put(item.getId(), user);
                            }
                        }
                    }
                }
            }
        }

        // Same merge for media by id; a media item absent from month 3 is copied with its
        // thumbnail, likes and comments.
        HashMap<String, MediaCounterData> medDef = GetByMonth(3).getMedia();
        if(medDef == null) GetByMonth(3).setMedia(medDef = new HashMap<String, MediaCounterData>());
        if(medDef != null) {
            for(int i=1;i<=2;i++){
                HashMap<String, MediaCounterData> mediaData = GetByMonth(i).getMedia();
                if(mediaData != null && mediaData.size()>0){
                    for(MediaCounterData item : mediaData.values()){
                        if(item != null) {
                            if (medDef.containsKey(item.getId())) {
                                MediaCounterData data = medDef.get(item.getId());
                                data.setNumberComments(data.getNumberComments() + item.getNumberComments());
                                data.setNumberLikes(data.getNumberLikes() + item.getNumberLikes());
                            } else {
                                // If media ID is not found, we create a new one and add the data up
                                MediaCounterData media = new MediaCounterData(item.getId());
                                media.setThumbnailUrl(item.getThumbnailUrl());
                                media.setNumberLikes(item.getNumberLikes());
                                media.setNumberComments(item.getNumberComments());
                                medDef.put(item.getId(), media);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the change dif relative to ref, in percent. With ref 0 there is no base: a drop
     * gives -100 and any other dif, including 0, gives 100. Example: dif -5 and ref 20 give -25.0.
     * The 100.0 forces floating-point division, so small changes are not truncated to 0.
     */
    private double CalculatePercentage(Integer dif, Integer ref){
        double percentage = 100;
        if(ref == 0 && dif <0)percentage = -100;
        else{
            if(ref != 0){
                percentage = 100.0*dif/ref;
            }
        }
        return percentage;
    }

    public String getUserId() {
        return userId;
    }

    public ApiConfigBase.AppType getAppType() {
        return appType;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each key is written before its value, so HashMap iteration order does not matter to
     * readFromParcel. The app type goes as its ordinal, so enum constant order must be the same on
     * write and read.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getUserId());
        out.writeInt(getAppType().ordinal());
        // The count comes first so readFromParcel knows how many key-value pairs follow.
        // writeParcelable runs each UserStatistics.writeToParcel, which replaces that month's
        // admirer and media maps with top lists.
        out.writeInt(userStatisticsByMonth.size());
        for(Integer key:userStatisticsByMonth.keySet()){
            out.writeInt(key);
            out.writeParcelable(userStatisticsByMonth.get(key), 0);
        }
    }

    public static final Creator<UserStatisticsData> CREATOR = new Creator<UserStatisticsData>() {
        public UserStatisticsData createFromParcel(Parcel in) {
            // The constructor's three empty months are replaced by put in readFromParcel for every
            // key that was written, and the null app type is set there too.
            UserStatisticsData data = new UserStatisticsData(null);
            data.readFromParcel(in);
            return data;
        }

        public UserStatisticsData[] newArray(int size) {
            return new UserStatisticsData[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote: id, app type ordinal, count, then key-value pairs.
     * Keys 1 to 3 are replaced, and any other key is added.
     */
    public void readFromParcel(Parcel in){
        setUserId(in.readString());
        appType = ApiConfigBase.AppType.fromOrdinal(in.readInt());
        int length = in.readInt();
        for (int i=0; i<length; i++){
            Integer key = in.readInt();
            UserStatistics value = in.readParcelable(UserStatistics.class.getClassLoader());
            userStatisticsByMonth.put(key, value);
        }
    }
}
