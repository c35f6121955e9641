/*
 * Checks the list screens reached from a statistics page: top admirers, top media and the
 * followers chart. Each test opens the statistics screen through UserMainInfoTest's helpers and
 * picks a page with Screens.statisticsPage. It taps a named option with choose and builds the
 * started activity from the captured intent. List rows are read by inflating them straight from
 * the adapter.
 */
package com.ixtanix.picstatistics.Activities;

import static com.ixtanix.picstatistics.Activities.Screens.insertSnapshot;
import static com.ixtanix.picstatistics.Activities.Screens.statisticsPage;
import static com.ixtanix.picstatistics.Activities.Screens.text;
import static com.ixtanix.picstatistics.Activities.UserMainInfoTest.loaded;
import static com.ixtanix.picstatistics.Activities.UserMainInfoTest.openStatistics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.Apis.MediaCounterData;
import com.ixtanix.picstatistics.Apis.UserCounterData;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.DateHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Screens.startStandInServer();
    }

    /** Taps an option of a statistics page and returns the intent it starts. */
    private static Intent choose(UserMainInfo activity, View page, String option) {
        ListView options = page.findViewById(R.id.lvNavigateOptions);
        // Every option whose label equals the given text is clicked; if none matches, nothing
        // starts and the returned intent is null.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).equals(option))
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
        }
        // getNextStartedActivity removes the intent it returns, so calling choose twice on one
        // page yields the second tap's intent rather than the first again.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String row(ListView list, int position, int id) {
        // getView with a null convertView inflates a fresh row, so its text can be read without
        // laying out the ListView.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void topAdmirersAndTopMediaOpenFromTheStatisticsPage() throws Exception {
        UserMainInfo activity = loaded(openStatistics(AppType.EYEEM, "alice-token", "101", "alice"));
        View lastMonth = statisticsPage(activity, 0);
        // With only the one snapshot that loading stores, the last month offers just the two list
        // options; the chart option appears in the third test, where two snapshots exist.
        assertEquals(2, ((ListView) lastMonth.findViewById(R.id.lvNavigateOptions)).getAdapter().getCount());

        CounterListActivity admirers = Robolectric.buildActivity(CounterListActivity.class,
                choose(activity, lastMonth, "Top admirers")).setup().get();
        ListView list = (ListView) admirers.findViewById(R.id.mainListView);
        assertEquals(50, list.getAdapter().getCount());
        assertEquals("bob", row(list, 0, R.id.itemTitle));
        assertEquals("2", row(list, 0, R.id.itemNumLikes));
        assertEquals("2", row(list, 0, R.id.itemNumComments));
        assertEquals("carol", row(list, 1, R.id.itemTitle));
        // None of the 50 admirer rows may carry the signed-in account's own user name.
        for (int i = 0; i < 50; i++)
            assertTrue(!row(list, i, R.id.itemTitle).equals("alice"));
        shadowOf(admirers).clickMenuItem(android.R.id.home);
        assertTrue(admirers.isFinishing());

        // The photos travel in the intent as a parcelable list under PARAM_MEDIACOUNTERDATA, so
        // the test reads their order without starting the screen.
        ArrayList<MediaCounterData> media = choose(activity, lastMonth, "Top media")
                .getParcelableArrayListExtra(MediaCounterListActivity.PARAM_MEDIACOUNTERDATA);
        assertEquals("9001", media.get(0).getId());
        assertEquals("9002", media.get(1).getId());
    }

    @Test
    public void topMediaListShowsARowForEachPhotoWithItsLikesAndComments() {
        // Three photos with likes 30, 29, 28 and comments 0, 1, 2, built by hand so this screen is
        // tested without the server.
        ArrayList<MediaCounterData> media = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            MediaCounterData photo = new MediaCounterData("p" + i);
            photo.setNumberLikes(30 - i);
            photo.setNumberComments(i);
            media.add(photo);
        }
        Intent intent = new Intent().putParcelableArrayListExtra(MediaCounterListActivity.PARAM_MEDIACOUNTERDATA, media);
        MediaCounterListActivity activity = Robolectric.buildActivity(MediaCounterListActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        assertEquals(3, list.getAdapter().getCount());
        // Row 2 is the third photo: 30 - 2 = 28 likes and 2 comments, so rows keep the list's
        // order.
        assertEquals("28", row(list, 2, R.id.itemNumLikes));
        assertEquals("2", row(list, 2, R.id.itemNumComments));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followersChartIsOfferedForTwoSnapshotsAndPlotsThem() throws Exception {
        // Two days in milliseconds is 2 × 24 × 60 × 60 × 1000 = 172 800 000, which keeps the older
        // snapshot inside the last month and on another day than the newer one.
        long twoDaysAgo = DateHelper.GetCurrentUnixTimeStamp() - 2 * 24 * 60 * 60 * 1000L;
        insertSnapshot("101", AppType.EYEEM, twoDaysAgo, 140, 85);
        insertSnapshot("101", AppType.EYEEM, DateHelper.GetCurrentUnixTimeStamp() - 60 * 1000L, 150, 80);
        UserMainInfo activity = loaded(openStatistics(AppType.EYEEM, "alice-token", "101", "alice"));
        View lastMonth = statisticsPage(activity, 0);
        // Gained counts come from the two inserted snapshots: followers 140 to 150 gives 10,
        // followings 85 to 80 gives -5.
        assertEquals("10", text(lastMonth, R.id.numFollowersGainedStatistics));
        assertEquals("-5", text(lastMonth, R.id.numFollowingsGainedStatistics));
        // Both snapshots fall in the last month, so the previous month still offers only its two
        // list options.
        ListAdapter previousMonthOptions = ((ListView) statisticsPage(activity, 1).findViewById(R.id.lvNavigateOptions)).getAdapter();
        assertEquals(2, previousMonthOptions.getCount());

        Intent intent = choose(activity, statisticsPage(activity, 0), "Followers and followings");
        FollowersChart chart = Robolectric.buildActivity(FollowersChart.class, intent).setup().get();
        View chartView = ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
        // The chart view is laid out and drawn by hand onto a 400 × 300 bitmap, so the canvas
        // shadow records every circle and text it drew.
        chartView.layout(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        chartView.draw(canvas);

        ShadowCanvas drawn = Shadow.extract(canvas);
        // Four circles mean two points for each of the two series, so opening the screen added no
        // third snapshot beside the one inserted a minute ago. Circles come in pairs per snapshot,
        // followers first, so 0 and 2 are followers and 1 and 3 are followings.
        assertEquals(4, drawn.getCirclePaintHistoryCount());
        // Followers 140 then 150, followings 85 then 80: higher values are drawn higher up.
        assertTrue(drawn.getDrawnCircle(2).centerY < drawn.getDrawnCircle(0).centerY);
        assertTrue(drawn.getDrawnCircle(3).centerY > drawn.getDrawnCircle(1).centerY);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++)
            texts.add(drawn.getDrawnTextEvent(i).text);
        assertTrue(texts.contains(DateHelper.ConvertToDateTextOnlyDayMonth(twoDaysAgo)));
        assertTrue(texts.contains("Followers"));
    }
}
