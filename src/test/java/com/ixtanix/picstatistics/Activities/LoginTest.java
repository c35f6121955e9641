/*
 * Drives the sign-in flow. The add button of a launcher page opens Login, whose WebView loads the
 * service's login URL. The test plays the service's redirect by handing the callback URL straight
 * to Login's WebViewClient. Depending on what that URL carries, Login either stores the key on the
 * current API and starts the statistics screen, or finishes with a toast and stores nothing.
 */
package com.ixtanix.picstatistics.Activities;

import static com.ixtanix.picstatistics.Activities.Screens.accountsPage;
import static com.ixtanix.picstatistics.Activities.Screens.idleUntil;
import static com.ixtanix.picstatistics.Activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.Global.PicStatisticsApp;
import com.ixtanix.picstatistics.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Screens.startStandInServer();
    }

    /** Taps the add button of the app type's page and starts the Login it opens. */
    private static Login openLogin(MainActivity main, AppType appType) {
        accountsPage(main, appType).getView().findViewById(R.id.btnLogin).performClick();
        // Under Robolectric the tap only records the intent; it is checked here and then built
        // into a real Login activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    private static WebView webView(Login login) {
        // The WebView is the first child of Login's content root; the cast fails if that layout
        // changes.
        return (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Hands the Login's WebViewClient the URL that the sign-in page sends the browser to. */
    private static boolean callback(Login login, String url) {
        WebViewClient client = shadowOf(webView(login)).getWebViewClient();
        // A true return means Login took the URL over and the WebView will not load it, while
        // false lets the page load as usual.
        return client.shouldOverrideUrlLoading(webView(login), url);
    }

    @Test
    public void eyeEmCodeCallbackOpensTheStatisticsAndListsTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PicStatisticsApp app = (PicStatisticsApp) RuntimeEnvironment.getApplication();
        Login login = openLogin(main, AppType.EYEEM);
        assertEquals(app.getEyeEmApi().getLoginUrl(), shadowOf(webView(login)).getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("loginEyeEm")));

        // The login page itself must load normally, while a redirect carrying a code query
        // parameter is taken over.
        assertFalse(callback(login, app.getEyeEmApi().getLoginUrl()));
        assertTrue(callback(login, "http://localhost/login?code=alice-token"));

        assertTrue(login.isFinishing());
        // The code from the redirect becomes the current API's user key unchanged.
        assertEquals("alice-token", app.getCurrentApi().getCurrentUserKey());
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(UserMainInfo.class.getName(), intent.getComponent().getClassName());
        UserMainInfo statistics = Robolectric.buildActivity(UserMainInfo.class, intent).setup().get();
        // The launcher is built only once the statistics screen has fetched its user info. After
        // that, the EYEEM page must list exactly one account, under the name the server returns
        // for this key.
        idleUntil(() -> statistics.userInfo != null);

        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = accountsPage(back, AppType.EYEEM).getView().findViewById(R.id.lvAccounts);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("alice", text(list.getAdapter().getView(0, null, list), R.id.simple_list_title));
    }

    @Test
    public void instagramTokenCallbackSetsTheKey() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Login login = openLogin(main, AppType.INSTAGRAM);

        // For this app type the key arrives as access_token in the URL fragment rather than as a
        // query parameter, and handling it also switches the current API to that type.
        assertTrue(callback(login, "http://localhost/login#access_token=bob-token"));

        PicStatisticsApp app = (PicStatisticsApp) RuntimeEnvironment.getApplication();
        assertEquals(AppType.INSTAGRAM, app.getCurrentApi().getAppType());
        assertEquals("bob-token", app.getCurrentApi().getCurrentUserKey());
        assertEquals(UserMainInfo.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorCallbackStoresNothingAndTellsTheUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Login login = openLogin(main, AppType.EYEEM);

        assertTrue(callback(login, "http://localhost/login?error=access_denied"));

        assertTrue(login.isFinishing());
        // An error parameter is taken over too, but no statistics screen starts and the key stays
        // null. Robolectric gives each test a new application, so no key from an earlier test can
        // be left over.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(((PicStatisticsApp) RuntimeEnvironment.getApplication()).getCurrentApi().getCurrentUserKey());
        assertEquals("The account could not be added.", ShadowToast.getTextOfLatestToast());
    }
}
