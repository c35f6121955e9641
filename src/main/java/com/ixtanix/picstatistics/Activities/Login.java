/*
 * Loads the login URL passed in the Intent into a WebView and watches each navigation. When one
 * reaches the current API's callback URL, it reads the user key from that URL, stores it on the
 * API and opens UserMainInfo; otherwise it shows an error toast. Either way the activity finishes,
 * so back does not return to the sign-in page.
 */
package com.ixtanix.picstatistics.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixtanix.picstatistics.Apis.ApiConfigBase;
import com.ixtanix.picstatistics.Global.PicStatisticsApp;
import com.ixtanix.picstatistics.R;

/**
 * Shows the API's sign-in page. When it sends the browser to the API's callback URL, the key it
 * carries becomes the current user key and the user's statistics open.
 */
public class Login extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new LoginWebViewClient());
		webView.loadUrl(getIntent().getStringExtra(AppTypeFragment.URL_LOGIN));
	}

	class LoginWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			ApiConfigBase api = ((PicStatisticsApp) getApplicationContext()).getCurrentApi();
			// Any other URL, including the sign-in pages themselves, loads normally in the
			// WebView.
			if (!url.startsWith(api.getLoginCallbackUrl()))
				return false;

			// EyeEm sends a code in the query, Instagram an access token in the fragment.
			Uri uri = Uri.parse(url);
			// The fragment is parsed again as a query string so that getQueryParameter can read
			// access_token from it.
			String key = (api.getAppType() == ApiConfigBase.AppType.INSTAGRAM)
					? new Uri.Builder().encodedQuery(uri.getFragment()).build().getQueryParameter("access_token")
					: uri.getQueryParameter("code");

			if (key != null)
			{
				api.setCurrentUserKey(key);
				startActivity(new Intent(Login.this, UserMainInfo.class));
			}
			else
			{
				Toast.makeText(Login.this, R.string.login_error, Toast.LENGTH_SHORT).show();
			}
			finish();
			// Returning true stops the WebView from loading the callback URL itself.
			return true;
		}
	}
}
