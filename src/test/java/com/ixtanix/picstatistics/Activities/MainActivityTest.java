/*
 * Covers the launcher: one pager page per app type, the stored account lists with their name
 * filter, and the ad banner. Tests build MainActivity with Robolectric and write accounts straight
 * into DataBaseHandler before or while it runs. They poll with Screens.idleUntil because the lists
 * and the banner fill in after setup returns.
 */
package com.ixtanix.picstatistics.Activities;

import static com.ixtanix.picstatistics.Activities.Screens.accountsPage;
import static com.ixtanix.picstatistics.Activities.Screens.idleUntil;
import static com.ixtanix.picstatistics.Activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.applovin.adview.AppLovinAdView;
import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start returns only once the banner container holds a view, so callers can inspect or
        // replace the banner straight away.
        idleUntil(() -> ((LinearLayout) activity.findViewById(R.id.banner_container)).getChildCount() > 0);
        return activity;
    }

    @Test
    public void launcherShowsOnePagePerAppTypeWithBannerAndAnalytics() throws Exception {
        MainActivity activity = start();

        View instagram = accountsPage(activity, AppType.INSTAGRAM).getView();
        assertEquals("Add Instagram account", text(instagram, R.id.btnLogin));
        // Only the Instagram page shows the API policy text, and with no stored accounts neither
        // page shows the name filter.
        assertEquals(View.VISIBLE, instagram.findViewById(R.id.tv_api_policy).getVisibility());
        assertEquals(View.GONE, instagram.findViewById(R.id.filter_account).getVisibility());

        View eyeEm = accountsPage(activity, AppType.EYEEM).getView();
        assertEquals("Add EyeEm account", text(eyeEm, R.id.btnLogin));
        assertEquals(View.GONE, eyeEm.findViewById(R.id.tv_api_policy).getVisibility());
        assertEquals(View.GONE, eyeEm.findViewById(R.id.filter_account).getVisibility());

        View banner = ((LinearLayout) activity.findViewById(R.id.banner_container)).getChildAt(0);
        assertTrue(banner instanceof AdLayout);
        // Advancing the looper clock a full minute must produce exactly two banner loads: the
        // first one and one more within that minute.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(2, ShadowLog.getLogsForTag("AmazonAds").stream().filter(log -> log.msg.equals("Banner load")).count());
        // The first analytics event logged must be the launcher's activity start.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("activityStart MainActivity"));
    }

    @Test
    public void storedAccountsAreListedAndFilteredByNamePrefix() throws Exception {
        DataBaseHandler db = new DataBaseHandler(RuntimeEnvironment.getApplication());
        // Three EYEEM accounts in mixed case, only two of whose names begin with al, plus one
        // INSTAGRAM account to show that each page lists only its own type.
        db.AddAccount("1", AppType.EYEEM, "k1", "Alice", "");
        db.AddAccount("2", AppType.EYEEM, "k2", "albert", "");
        db.AddAccount("3", AppType.EYEEM, "k3", "Salma", "");
        db.AddAccount("4", AppType.INSTAGRAM, "k4", "Zed", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        View eyeEm = accountsPage(activity, AppType.EYEEM).getView();
        ListView list = eyeEm.findViewById(R.id.lvAccounts);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View instagram = accountsPage(activity, AppType.INSTAGRAM).getView();
        idleUntil(() -> ((ListView) instagram.findViewById(R.id.lvAccounts)).getAdapter().getCount() == 1);

        EditText filter = eyeEm.findViewById(R.id.filter_account);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The filter matches the start of the name regardless of case: AL keeps the first two
        // accounts and drops the third, which has al only in the middle.
        filter.setText("AL");
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Alice", text(list.getAdapter().getView(0, null, list), R.id.simple_list_title));
        assertEquals("albert", text(list.getAdapter().getView(1, null, list), R.id.simple_list_title));

        filter.setText("");
        idleUntil(() -> list.getAdapter().getCount() == 3);

        // The INSTAGRAM account is marked deleted through timestamp_delete instead of removing the
        // row; apptype is stored as the enum ordinal.
        db.getWritableDatabase().execSQL("UPDATE account SET timestamp_delete = ? WHERE apptype = ?",
                new Object[] {"1", AppType.INSTAGRAM.ordinal()});
        // Pausing and resuming makes the pages read the accounts again, and the marked account
        // must then vanish from its list.
        controller.pause().resume();
        idleUntil(() -> ((ListView) instagram.findViewById(R.id.lvAccounts)).getAdapter().getCount() == 0);
    }

    @Test
    public void amazonBannerFailurePutsAppLovinInItsPlace() throws Exception {
        MainActivity activity = start();

        // The failure callback is called directly, with a null ad and a made-up error.
        activity.onAdFailedToLoad(null, new AdError("no fill"));

        LinearLayout banner = (LinearLayout) activity.findViewById(R.id.banner_container);
        // The container still holds one child, so the AppLovin view replaces the failed banner
        // instead of being added next to it.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AppLovinAdView);
    }
}
