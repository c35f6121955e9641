/*
 * Tests the statistics screen against the local API server. It covers fetching user info and
 * statistics, filling the three pages, saving the account and a daily follower snapshot, refresh,
 * recreation, errors and interstitial ads. openStatistics and loaded are shared with ListsTest,
 * and requests are counted through the log tag in GET_THREAD. openWithHeldTasks swaps the
 * AsyncTask executor so a test can run the fetch tasks in an order it chooses.
 */
package com.ixtanix.picstatistics.Activities;

import static com.ixtanix.picstatistics.Activities.Screens.accountsPage;
import static com.ixtanix.picstatistics.Activities.Screens.idleUntil;
import static com.ixtanix.picstatistics.Activities.Screens.statisticsPage;
import static com.ixtanix.picstatistics.Activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.DateHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserMainInfoTest {

    /**
     * Entries under this tag are counted before and after an action to tell whether the screen
     * asked the server again.
     */
    static final String GET_THREAD = "PicStatistics-" + com.ixtanix.picstatistics.Utils.GetThread.class.getName();

    @BeforeClass
    public static void startServer() throws Exception {
        Screens.startStandInServer();
    }

    /** Stores the account, taps it on the launcher and starts the statistics screen it opens. */
    static ActivityController<UserMainInfo> openStatistics(AppType appType, String token, String id, String name) throws Exception {
        return Robolectric.buildActivity(UserMainInfo.class, statisticsIntent(appType, token, id, name)).setup();
    }

    /** Stores the account, taps it on the launcher and returns the intent of the screen it opens. */
    static Intent statisticsIntent(AppType appType, String token, String id, String name) throws Exception {
        new DataBaseHandler(RuntimeEnvironment.getApplication()).AddAccount(id, appType, token, name, "");
        // The account is written first so the launcher's list shows exactly one row to tap; a
        // second stored account of the same type would make the wait below time out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = accountsPage(main, appType).getView().findViewById(R.id.lvAccounts);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserMainInfo.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static UserMainInfo loaded(ActivityController<UserMainInfo> controller) throws Exception {
        UserMainInfo activity = controller.get();
        // Set fields are not enough: the wait also needs the last-month page to show a photo
        // count, meaning its views were filled.
        idleUntil(() -> activity.userInfo != null && activity.userStatisticsData != null
                && text(statisticsPage(activity, 0), R.id.numPhotosStatistics).length() > 0);
        return activity;
    }

    @Test
    public void eyeEmStatisticsAreFetchedSavedAndShown() throws Exception {
        UserMainInfo activity = loaded(openStatistics(AppType.EYEEM, "alice-token", "101", "alice"));

        View lastMonth = statisticsPage(activity, 0);
        assertEquals("alice", text(lastMonth, R.id.userName));
        assertEquals("5", text(lastMonth, R.id.numPhotos));
        assertEquals("150", text(lastMonth, R.id.numFollowers));
        assertEquals("80", text(lastMonth, R.id.numFollowings));
        assertEquals(DateHelper.ConvertToDateTextOnlyDate(DateHelper.GetMonthAgoUnixTimeStamp(1)) + "-"
                + DateHelper.ConvertToDateTextOnlyDate(DateHelper.GetCurrentUnixTimeStamp()), text(lastMonth, R.id.date));
        assertEquals("2", text(lastMonth, R.id.numPhotosStatistics));
        assertEquals("254", text(lastMonth, R.id.numLikesStatistics));
        assertEquals("4", text(lastMonth, R.id.numCommentsStatistics));
        // Only one snapshot exists after the first fetch, so no followers were gained.
        assertEquals("0", text(lastMonth, R.id.numFollowersGainedStatistics));
        // Percentages are the change against the previous month: photos 1 to 2 is +100%, likes 2
        // to 254 is (254 - 2) / 2 = +12600%, comments 1 to 4 is +300%.
        assertEquals("+100%", text(lastMonth, R.id.percentagePhotosStatistics));
        assertEquals("+12600%", text(lastMonth, R.id.percentageLikesStatistics));
        assertEquals("+300%", text(lastMonth, R.id.percentageCommentsStatistics));

        lastMonth.findViewById(R.id.imgNumLikesStatistics).performClick();
        assertEquals("Likes received in the period", ShadowToast.getTextOfLatestToast());

        View previousMonth = statisticsPage(activity, 1);
        // The previous month ends one day before the last month starts, so the two ranges do not
        // overlap.
        assertEquals(DateHelper.ConvertToDateTextOnlyDate(DateHelper.GetMonthAgoUnixTimeStamp(2)) + "-"
                + DateHelper.ConvertToDateTextOnlyDate(DateHelper.GetMonthAgoUnixTimeStampSubstractOneDay(1)), text(previousMonth, R.id.date));
        assertEquals("1", text(previousMonth, R.id.numPhotosStatistics));
        assertEquals("2", text(previousMonth, R.id.numLikesStatistics));
        assertEquals("1", text(previousMonth, R.id.numCommentsStatistics));

        View threeMonths = statisticsPage(activity, 2);
        // The three-month page covers both single months, so its totals are at least their sums,
        // for example 254 + 2 = 256 ≤ 257 likes; it shows no percentages.
        assertEquals("4", text(threeMonths, R.id.numPhotosStatistics));
        assertEquals("257", text(threeMonths, R.id.numLikesStatistics));
        assertEquals("5", text(threeMonths, R.id.numCommentsStatistics));
        assertEquals(View.GONE, threeMonths.findViewById(R.id.percentageLikesStatistics).getVisibility());

        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        assertEquals("alice-token", db.GetAccount("101", AppType.EYEEM).getUserApiKey());
        assertEquals(150, db.GetLastTotalData("101", AppType.EYEEM).getNumFollowers());
    }

    @Test
    public void instagramStatisticsAreFetchedAndShown() throws Exception {
        UserMainInfo activity = loaded(openStatistics(AppType.INSTAGRAM, "bob-token", "102", "bob"));

        View lastMonth = statisticsPage(activity, 0);
        assertEquals("bob", text(lastMonth, R.id.userName));
        assertEquals("4", text(lastMonth, R.id.numPhotos));
        assertEquals("1", text(lastMonth, R.id.numPhotosStatistics));
        assertEquals("2", text(lastMonth, R.id.numLikesStatistics));
        // A negative change gets its own text colour, compared here as an exact ARGB int.
        assertEquals("-50%", text(lastMonth, R.id.percentageCommentsStatistics));
        assertEquals(0xFFF60000, ((TextView) lastMonth.findViewById(R.id.percentageCommentsStatistics)).getCurrentTextColor());

        View threeMonths = statisticsPage(activity, 2);
        assertEquals("3", text(threeMonths, R.id.numPhotosStatistics));
        assertEquals("4", text(threeMonths, R.id.numLikesStatistics));
        assertEquals("3", text(threeMonths, R.id.numCommentsStatistics));
        assertNotNull(new DataBaseHandler(RuntimeEnvironment.getApplication()).GetAccount("102", AppType.INSTAGRAM));
    }

    @Test
    public void refreshFetchesAgainOnceAtATimeAndKeepsOneSnapshotADay() throws Exception {
        UserMainInfo activity = loaded(openStatistics(AppType.EYEEM, "alice-token", "101", "alice"));
        int requests = ShadowLog.getLogsForTag(GET_THREAD).size();

        Object fetched = activity.userStatisticsData;

        // The second tap arrives while the first refresh runs and must be refused, which the log
        // check below counts exactly once.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Nothing draws the view here, so the test drives the panel's opening animation to its
        // end; a positive height means the panel opened.
        assertTrue(finishAnimation(activity.refreshPanel) > 0);
        idleUntil(() -> activity.userStatisticsData != fetched && activity.refreshPanel.getLayoutParams().height == 0);
        assertTrue(ShadowLog.getLogsForTag(GET_THREAD).size() > requests);

        assertEquals(1, ShadowLog.getLogsForTag("PicStatistics-" + UserMainInfo.class.getName()).stream()
                .filter(log -> log.msg.equals("Can't refresh the statistics data.")).count());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("refresh")));
        // Refreshing on the same day must not add a second snapshot anywhere in the whole time
        // range.
        assertEquals(1, new DataBaseHandler(activity).NumOfTotalDataByDateRange("101", AppType.EYEEM, 0L, Long.MAX_VALUE));
    }

    /** Runs the view's animation to its end, as drawing would, and returns the view's height. */
    static int finishAnimation(View view) {
        Animation animation = view.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first call fixes the start time of an animation that has none yet, and the second,
        // one duration later, finishes it. The view must have an animation set, or this throws a
        // NullPointerException.
        animation.getTransformation(now, new Transformation());
        animation.getTransformation(now + animation.getDuration(), new Transformation());
        return view.getLayoutParams().height;
    }

    @Test
    public void homeGoesToTheMainScreen() throws Exception {
        UserMainInfo activity = openStatistics(AppType.EYEEM, "alice-token", "101", "alice").get();

        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreationShowsTheSameDataWithoutFetching() throws Exception {
        ActivityController<UserMainInfo> controller = openStatistics(AppType.EYEEM, "alice-token", "101", "alice");
        loaded(controller);
        int requests = ShadowLog.getLogsForTag(GET_THREAD).size();

        // recreate destroys the activity and builds a new one from its saved state; the sleep
        // gives any fetch that were started time to log a request.
        UserMainInfo recreated = controller.recreate().get();
        Thread.sleep(300);

        assertEquals(requests, ShadowLog.getLogsForTag(GET_THREAD).size());
        assertEquals("254", text(statisticsPage(recreated, 0), R.id.numLikesStatistics));
        assertEquals("alice", text(statisticsPage(recreated, 0), R.id.userName));
        assertEquals("257", text(statisticsPage(recreated, 2), R.id.numLikesStatistics));
    }

    /** Starts the statistics screen with its fetch tasks held: the test runs each one itself. */
    private static ActivityController<UserMainInfo> openWithHeldTasks(List<Runnable> tasks) throws Exception {
        Intent intent = statisticsIntent(AppType.EYEEM, "alice-token", "101", "alice");
        // This is set only after the launcher steps, so just the statistics screen's tasks are
        // held; each task handed to the executor lands in the list for the test to run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return Robolectric.buildActivity(UserMainInfo.class, intent).setup();
    }

    @Test
    public void pagesAreFilledWhenTheUserInfoArrivesAfterTheStatistics() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        UserMainInfo activity = openWithHeldTasks(tasks).get();

        // Running the later-queued task first and the first-queued one after reverses the order
        // the screen started them in; idling after each delivers its result on the main thread.
        tasks.get(1).run();
        ShadowLooper.idleMainLooper();
        tasks.get(0).run();
        ShadowLooper.idleMainLooper();

        assertEquals("254", text(statisticsPage(activity, 0), R.id.numLikesStatistics));
        assertEquals("alice", text(statisticsPage(activity, 0), R.id.userName));
    }

    @Test
    public void pagesAreFilledWhenTheScreenIsRecreatedWhileLoading() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ActivityController<UserMainInfo> controller = openWithHeldTasks(tasks);

        UserMainInfo recreated = controller.recreate().get();
        // The tasks held by both instances are run from a copy, so anything queued while they run
        // is added to tasks without disturbing the loop and is left unrun.
        for (Runnable task : new ArrayList<>(tasks))
            task.run();
        ShadowLooper.idleMainLooper();

        assertEquals("254", text(statisticsPage(recreated, 0), R.id.numLikesStatistics));
        assertEquals("2", text(statisticsPage(recreated, 1), R.id.numLikesStatistics));
    }

    @Test
    public void unknownTokenShowsTheErrorDialogAndStoresNothing() throws Exception {
        UserMainInfo activity = openStatistics(AppType.EYEEM, "nobody-token", "999", "nobody").get();

        // The server does not know this key, so the screen ends in an error dialog and saves no
        // snapshot.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertNull(new DataBaseHandler(activity).GetLastTotalData("999", AppType.EYEEM));
    }

    private static long interstitials(String network) {
        return ShadowLog.getLogsForTag(network).stream().filter(log -> log.msg.equals("Interstitial shown")).count();
    }

    @Test
    public void interstitialShowsOnEveryFifthVisitWithAppLovinAfterAmazonFails() throws Exception {
        UserMainInfo activity = null;
        // The visit count carries across separate activity instances: four visits show nothing,
        // and the fifth shows one Amazon interstitial.
        for (int visit = 1; visit <= 5; visit++) {
            assertEquals(0, interstitials("AmazonAds"));
            // Built without an intent, so no account extras reach the screen; one idle turn lets
            // the ad logic run.
            activity = Robolectric.buildActivity(UserMainInfo.class).setup().get();
            idleUntil(() -> true);
        }
        assertEquals(1, interstitials("AmazonAds"));

        // The listener is an inner class bound to the fifth activity, and its failure callback
        // must show an AppLovin interstitial instead.
        activity.new AmazonIntersitialAdListener().onAdFailedToLoad(null, new AdError("no fill"));
        assertEquals(1, interstitials("AppLovin"));
    }
}
