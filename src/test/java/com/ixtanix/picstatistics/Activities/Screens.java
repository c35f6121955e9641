/*
 * Shared helpers for the activity tests. They start one local API server per JVM and point the app
 * at it through system properties. They also advance the main looper while background work
 * finishes, write follower snapshots straight into the database, and find the fragment views of
 * the launcher and statistics pagers.
 */
package com.ixtanix.picstatistics.Activities;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/**
 * Test helpers: the stand-in API server, waiting for the app's background work, and the views of
 * the pager pages.
 */
public class Screens {

    /** Call from @BeforeClass, so that the APIs the app creates point at the server. */
    public static void startStandInServer() throws IOException {
        // The property doubles as a started flag, so every test class can call this from
        // @BeforeClass while the JVM still runs only one server.
        if (System.getProperty("picstatistics.eyeem.url") == null) {
            // Port 0 lets the system pick a free port; start returns the one actually bound, and
            // both app types share it under different path prefixes.
            int port = new ApiServer(ApiServer.SAMPLE_DATA).start(0);
            System.setProperty("picstatistics.eyeem.url", "http://127.0.0.1:" + port + "/eyeem/");
            System.setProperty("picstatistics.instagram.url", "http://127.0.0.1:" + port + "/instagram/");
        }
    }

    /** Runs the main looper, 50 ms of its clock a turn, until the condition holds (20 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each turn moves the looper clock only 50 ms, while the deadline is wall-clock time;
            // the short sleep lets background threads post their results before the next turn.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Stores a follower snapshot taken at the given time. */
    public static void insertSnapshot(String userId, AppType appType, long timestamp, int followers, int followings) {
        try (SQLiteDatabase db = new DataBaseHandler(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            db.execSQL("INSERT INTO totalData (userid, apptype, timestamp, num_followers, num_followings, num_media) VALUES (?, ?, ?, ?, ?, 0)",
                    new Object[] {userId, appType.ordinal(), String.valueOf(timestamp), followers, followings});
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static AppTypeFragment accountsPage(MainActivity activity, AppType appType) {
        return (AppTypeFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + appType.ordinal());
    }

    /** The view of a statistics page: 0 last month, 1 previous month, 2 last 3 months. */
    public static View statisticsPage(UserMainInfo activity, int position) {
        // A page's fragment view may not exist until the pager moves to it and the looper runs,
        // which is why the item is selected first.
        activity.mViewPager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page instanceof UserStatisticsFragment && page.getView() != null
                    && ((UserStatisticsFragment) page).numberPosition == position + 1)
                return page.getView();
        throw new AssertionError("no page " + position);
    }
}
