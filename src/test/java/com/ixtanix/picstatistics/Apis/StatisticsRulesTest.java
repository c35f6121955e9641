/*
 * Robolectric tests that pin down the statistics rules: EyeEmApi and InstagramApi turn the
 * server's answers into counts for months 1 to 3, UserStatisticsData.Calculate compares each month
 * with the older one after it and sums all three into month 3, DataBaseHandler derives follower
 * gains from stored snapshots, and the statistics survive a Parcel round trip. One shared server
 * is started before any test. The paging test instead writes its own data file and points each API
 * at a private server by swapping a system property while the API is built. The Calculate tests
 * fill the months by hand through the month helper, so they need no server.
 */
package com.ixtanix.picstatistics.Apis;

import static com.ixtanix.picstatistics.Activities.Screens.insertSnapshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.ixtanix.picstatistics.Activities.Screens;
import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.Utils.Constants;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.DateHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {

    /**
     * Milliseconds in a day, used to place snapshots a given number of days before now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; the two API tests below read from it, and their
        // expected figures depend on the data it serves.
        Screens.startStandInServer();
    }

    @Test
    public void eyeEmCountsPhotosPerMonthPagesLikersAndLeavesOutTheOwnLikes() {
        // The token selects which user's photos, likers and commenters the server reports.
        UserStatisticsData data = new EyeEmApi().getUserStatistics("alice-token");

        assertEquals("101", data.getUserId());
        assertEquals(2, data.GetByMonth(1).getTotalPhotos());
        assertEquals(1, data.GetByMonth(2).getTotalPhotos());
        assertEquals(1, data.GetByMonth(3).getTotalPhotos());
        HashMap<String, UserCounterData> admirers = data.GetByMonth(1).getAdmirers();
        // 250 likers past the first page of 200, bob and carol; alice's own like and comment left out.
        assertEquals(252, admirers.size());
        assertFalse(admirers.containsKey("101"));
        // One admirer carries both a like count and a comment count, and the two are tallied
        // separately.
        assertEquals(2, admirers.get("102").getLikes());
        assertEquals(2, admirers.get("102").getComments());
        assertEquals(1, admirers.get("1249").getLikes());
    }

    @Test
    public void instagramCountsPhotosPerMonthAndLeavesOutTheOwnComments() {
        UserStatisticsData data = new InstagramApi().getUserStatistics("bob-token");

        assertEquals(1, data.GetByMonth(1).getTotalPhotos());
        assertEquals(2, data.GetByMonth(2).getTotalComments());
        assertEquals(1, data.GetByMonth(3).getTotalPhotos());
        HashMap<String, UserCounterData> admirers = data.GetByMonth(2).getAdmirers();
        assertEquals(1, admirers.size());
        assertEquals(1, admirers.get("101").getLikes());
        assertEquals(1, admirers.get("101").getComments());
        assertEquals("9102", data.GetByMonth(2).getTopMedia().get(0).getId());
    }

    /** An API of the given kind pointed at a server of its own, on the given data file. */
    private static <T> T onServer(Path data, String property, Callable<T> api) throws Exception {
        // A fresh server on the given file, apart from the shared one, so this data does not
        // disturb the other tests.
        ApiServer server = new ApiServer(data);
        String url = System.getProperty(property);
        // Swaps only the port, so "host:8080/x/" becomes "host:<free port>/x/" with the port that
        // start(0) picked; the property must be set, since null throws, and must hold ":digits/",
        // or the URL is left unchanged.
        System.setProperty(property, url.replaceFirst(":\\d+/", ":" + server.start(0) + "/"));
        try {
            // The API object is built while the property points at the new server, but
            // getUserStatistics runs after the property is restored, so this relies on the API
            // reading its URL when it is constructed.
            return api.call();
        } finally {
            // Restored even if construction throws, so later tests reach the shared server again.
            System.setProperty(property, url);
        }
    }

    @Test
    public void bothApisPagePhotosUntilOneIsOlderThanThreeMonths() throws Exception {
        // A user line holds token, id, nickname, followers and followings, and a photo line holds
        // id, owner, days ago, likers and commenters, where "-" means none, as ApiServer parses
        // them.
        StringBuilder data = new StringBuilder("user many-token 500 many 1 1\n");
        // 130 photos from 1 to 87 days old, more than one page of 100; then two older than 90 days.
        for (int i = 0; i < 130; i++)
            data.append("photo ").append(1000 + i).append(" 500 ").append(1 + i % 87).append(" - -\n");
        // The expected month totals below add up to 58 + 44 + 28 = 130, so neither of these older
        // photos may be counted.
        data.append("photo 2000 500 95 - -\nphoto 2001 500 120 - -\n");
        Path file = Files.createTempFile("many", ".txt");
        Files.writeString(file, data);
        // Both servers read the file once, in their constructors, so removing it at exit is
        // enough.
        file.toFile().deleteOnExit();

        // Each API gets its own server under its own system property, and both parse the same
        // file.
        UserStatisticsData[] results = {
                onServer(file, "picstatistics.eyeem.url", EyeEmApi::new).getUserStatistics("many-token"),
                onServer(file, "picstatistics.instagram.url", InstagramApi::new).getUserStatistics("many-token")};
        for (UserStatisticsData result : results) {
            // i % 87 gives days 1–87 for i up to 86 and days 1–43 again for i from 87 to 129, so
            // days 1–43 hold two photos and days 44–87 hold one; 58 is days 1–29 twice, 44 is days
            // 30–43 twice plus days 44–59, and 28 is days 60–87.
            assertEquals(58, result.GetByMonth(1).getTotalPhotos());
            assertEquals(44, result.GetByMonth(2).getTotalPhotos());
            assertEquals(28, result.GetByMonth(3).getTotalPhotos());
        }
    }

    /**
     * Builds statistics with the given totals, one admirer whose id and name are both admirer and
     * whose likes equal likes, and one photo whose comment count equals comments; the admirer's
     * comments stay unset. Each call makes new maps, so two calls never share entries.
     */
    private static UserStatistics month(int likes, int comments, int photos, String admirer, String photo) {
        UserStatistics statistics = new UserStatistics(likes, comments, photos);
        HashMap<String, UserCounterData> admirers = new HashMap<>();
        admirers.put(admirer, new UserCounterData(admirer, admirer, ""));
        admirers.get(admirer).setLikes(likes);
        statistics.setAdmirers(admirers);
        HashMap<String, MediaCounterData> media = new HashMap<>();
        media.put(photo, new MediaCounterData(photo));
        media.get(photo).setNumberComments(comments);
        statistics.setMedia(media);
        return statistics;
    }

    @Test
    public void calculateComparesEachMonthWithTheOneBeforeAndMergesTheThreeMonths() {
        UserStatisticsData data = new UserStatisticsData(AppType.EYEEM);
        data.setUserId("7");
        // Month 1 has 30 likes and 0 comments, month 2 has 20 likes and 4 comments, and month 3
        // has 0 likes; admirer a appears in months 1 and 3, b in month 2, and photo p2 in months 2
        // and 3.
        data.GetByMonth(1).setTotalLikes(30);
        data.GetByMonth(1).setTotalComments(0);
        data.GetByMonth(1).setAdmirers(month(30, 0, 3, "a", "p1").getAdmirers());
        data.GetByMonth(1).setMedia(month(30, 0, 3, "a", "p1").getMedia());
        data.GetByMonth(2).setTotalLikes(20);
        data.GetByMonth(2).setTotalComments(4);
        data.GetByMonth(2).setAdmirers(month(20, 4, 2, "b", "p2").getAdmirers());
        data.GetByMonth(2).setMedia(month(20, 4, 2, "b", "p2").getMedia());
        data.GetByMonth(3).setTotalLikes(0);
        data.GetByMonth(3).setAdmirers(month(5, 1, 1, "a", "p2").getAdmirers());
        data.GetByMonth(3).setMedia(month(5, 1, 1, "a", "p2").getMedia());

        data.Calculate(AppType.EYEEM, RuntimeEnvironment.getApplication());

        // Month 1 against month 2: likes (30 − 20) / 20 × 100 = 50, comments (0 − 4) / 4 × 100 =
        // −100.
        assertEquals(50.0, data.GetByMonth(1).getLikesPercentage(), 0.001);
        assertEquals(-100.0, data.GetByMonth(1).getCommentsPercentage(), 0.001);
        // Month 2 is compared with month 3's 0 likes, and a zero base is expected to give 100
        // rather than a division by zero.
        assertEquals(100.0, data.GetByMonth(2).getLikesPercentage(), 0.001);
        assertEquals(100.0, data.GetByMonth(2).getCommentsPercentage(), 0.001);
        // Month 3 now holds the three-month sums: likes 30 + 20 + 0 = 50, comments 0 + 4 = 4,
        // admirer a 30 + 5 = 35, photo p2 4 + 1 = 5.
        assertEquals(50, data.GetByMonth(3).getTotalLikes());
        assertEquals(4, data.GetByMonth(3).getTotalComments());
        assertEquals(35, data.GetByMonth(3).getAdmirers().get("a").getLikes());
        assertEquals(20, data.GetByMonth(3).getAdmirers().get("b").getLikes());
        // Month 1's own admirer a keeps 30, so merging into month 3 must not add into month 1's
        // entries.
        assertEquals(30, data.GetByMonth(1).getAdmirers().get("a").getLikes());
        assertEquals(5, data.GetByMonth(3).getMedia().get("p2").getNumberComments());
        assertEquals("a", data.GetByMonth(3).getTopAdmirers().get(0).getId());
    }

    @Test
    public void calculateMergesMonthsOneAndTwoWhenMonthThreeHadNoAdmirersOrMedia() {
        UserStatisticsData data = new UserStatisticsData(AppType.EYEEM);
        data.setUserId("7");
        // Month 3 is left empty, so the merge starts from months 1 and 2 alone: admirer a 30 + 20
        // = 50 likes and photo p 2 + 4 = 6 comments, one entry each because both months use the
        // same ids.
        data.GetByMonth(1).setAdmirers(month(30, 2, 3, "a", "p").getAdmirers());
        data.GetByMonth(1).setMedia(month(30, 2, 3, "a", "p").getMedia());
        data.GetByMonth(2).setAdmirers(month(20, 4, 2, "a", "p").getAdmirers());
        data.GetByMonth(2).setMedia(month(20, 4, 2, "a", "p").getMedia());

        data.Calculate(AppType.EYEEM, RuntimeEnvironment.getApplication());

        assertEquals(1, data.GetByMonth(3).getTopAdmirers().size());
        assertEquals(50, data.GetByMonth(3).getTopAdmirers().get(0).getLikes());
        assertEquals(1, data.GetByMonth(3).getTopMedia().size());
        assertEquals(6, data.GetByMonth(3).getTopMedia().get(0).getNumberComments());
    }

    @Test
    public void followerGainsComeFromTheFirstAndLastSnapshotOfEachMonth() {
        long now = DateHelper.GetCurrentUnixTimeStamp();
        // Follower counts 100, 110, 120 and 150 and following counts 50, 52, 55 and 60, at 40, 35,
        // 20 and 1 days ago.
        insertSnapshot("7", AppType.INSTAGRAM, now - 40 * DAY, 100, 50);
        insertSnapshot("7", AppType.INSTAGRAM, now - 35 * DAY, 110, 52);
        insertSnapshot("7", AppType.INSTAGRAM, now - 20 * DAY, 120, 55);
        insertSnapshot("7", AppType.INSTAGRAM, now - DAY, 150, 60);
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());

        // The one-month window holds the snapshots from 20 days and 1 day ago: 150 − 120 = 30
        // followers and 60 − 55 = 5 followings.
        assertEquals(30, (int) db.GetNumFollowers("7", AppType.INSTAGRAM, DateHelper.GetMonthAgoUnixTimeStamp(1), now));
        assertEquals(5, (int) db.GetNumFollowings("7", AppType.INSTAGRAM, DateHelper.GetMonthAgoUnixTimeStamp(1), now));
        // No EyeEm snapshots exist for this user, so the no-value constant comes back instead of
        // 0.
        assertEquals(Constants.NoIntegerValue, (int) db.GetNumFollowers("7", AppType.EYEEM, DateHelper.GetMonthAgoUnixTimeStamp(1), now));

        UserStatisticsData data = new UserStatisticsData(AppType.INSTAGRAM);
        data.setUserId("7");
        // Nothing but the user id was set on data, so the follower figures checked below can only
        // come from the stored snapshots.
        data.Calculate(AppType.INSTAGRAM, RuntimeEnvironment.getApplication());
        assertEquals(30, data.GetByMonth(1).getNumFollowers());
        // Month 2 holds the 40-day and 35-day snapshots, 110 − 100 = 10; month 1's percentage is
        // (30 − 10) / 10 × 100 = 200, and month 3 sums 30 + 10 = 40.
        assertEquals(10, data.GetByMonth(2).getNumFollowers());
        assertEquals(200.0, data.GetByMonth(1).getNumFollowersPercentage(), 0.001);
        assertEquals(40, data.GetByMonth(3).getNumFollowers());
    }

    @Test
    public void secondSnapshotOfTheSameDayUpdatesTheFirst() {
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        UserInfo userInfo = new UserInfo("7", "seven", "");
        userInfo.setNumFollowers(10);
        // Both calls fall on the same day, so the second must overwrite this row instead of adding
        // one.
        db.AddTotalData(userInfo, AppType.EYEEM);
        userInfo.setNumFollowers(12);
        db.AddTotalData(userInfo, AppType.EYEEM);

        assertEquals(1, db.NumOfTotalDataByDateRange("7", AppType.EYEEM, 0L, Long.MAX_VALUE));
        assertEquals(12, db.GetLastTotalData("7", AppType.EYEEM).getNumFollowers());
        // Snapshots are kept per app type, so the same user has none under Instagram.
        assertNull(db.GetLastTotalData("7", AppType.INSTAGRAM));
    }

    @Test
    public void statisticsDataComesBackFromAParcel() {
        UserStatisticsData data = new UserStatisticsData(AppType.INSTAGRAM);
        data.setUserId("7");
        data.GetByMonth(2).setTotalLikes(12);
        data.GetByMonth(2).setTimeStampIni(1L);
        data.GetByMonth(2).setTimeStampEnd(2L);
        data.GetByMonth(2).setAdmirers(month(3, 1, 1, "a", "p").getAdmirers());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(data, 0);
        // Rewinds to the start so that reading begins at what was written; without it the read
        // would start past the data.
        parcel.setDataPosition(0);

        // The class loader of UserStatisticsData lets the parcel find the class that rebuilds it.
        UserStatisticsData back = parcel.readParcelable(UserStatisticsData.class.getClassLoader());

        assertEquals("7", back.getUserId());
        assertEquals(AppType.INSTAGRAM, back.getAppType());
        assertEquals(12, back.GetByMonth(2).getTotalLikes());
        assertEquals(2L, (long) back.GetByMonth(2).getTimeStampEnd());
        // Month 1 never had a timestamp set, and that null must come back as null rather than 0.
        assertNull(back.GetByMonth(1).getTimeStampIni());
        // Calculate never ran, yet the top admirers list is expected to hold the one admirer with
        // 3 likes after the round trip.
        assertEquals(3, back.GetByMonth(2).getTopAdmirers().get(0).getLikes());
    }
}
