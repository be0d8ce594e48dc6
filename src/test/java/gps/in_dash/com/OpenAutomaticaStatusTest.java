package gps.in_dash.com;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenAutomaticaStatusTest {

	/**
	 * setup() runs create, start and resume.
	 */
	private OpenAutomaticaStatus start(Intent intent) {
		return Robolectric.buildActivity(OpenAutomaticaStatus.class, intent).setup().get();
	}

	private WebView webView(OpenAutomaticaStatus activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	@Test
	public void loadsStatusSiteOnlyAndSignInKeepsOneUser() {
		String str_url = "http://localhost:1/status.php";
		// The status_url extra is the first page loaded.
		OpenAutomaticaStatus activity = start(new Intent(RuntimeEnvironment.getApplication(), OpenAutomaticaStatus.class).putExtra("status_url", str_url));
		assertEquals(str_url, shadowOf(webView(activity)).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
		// A URL on the same host loads in the WebView. The other host is handed to an outside
		// activity with the URL as its data.
		client.shouldOverrideUrlLoading(webView(activity), "http://localhost:1/index.php");
		client.shouldOverrideUrlLoading(webView(activity), "http://example.org/");
		assertEquals("http://localhost:1/index.php", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("http://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());

		// "JSInterface" is the name the page calls the interface by.
		OpenAutomaticaStatus.JavaScriptInterface js = (OpenAutomaticaStatus.JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("JSInterface");
		js.SignIn("ann", "first");
		// The second sign-in replaces the first, so one user row remains.
		js.SignIn("bob", "second");
		DbAdapter db = new DbAdapter(activity);
		db.open();
		Cursor record = db.fetchRecordUserData();
		assertEquals(1, record.getCount());
		record.moveToNext();
		assertEquals("bob", record.getString(record.getColumnIndexOrThrow(db.KEY_USERNAME)));
		assertEquals("second", record.getString(record.getColumnIndexOrThrow(db.KEY_PASSWORD)));
		record.close();
		db.close();
	}

	@Test
	public void keysAndStatusPageEnd() {
		// Started without a status_url extra.
		OpenAutomaticaStatus activity = start(new Intent(RuntimeEnvironment.getApplication(), OpenAutomaticaStatus.class));
		WebView webView = webView(activity);
		// The menu key toggles the page's navigation.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("javascript:toggleNav()", shadowOf(webView).getLastLoadedUrl());
		// Only a finished load of status.php# ends the activity; other pages keep it open.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:1/index.php");
		assertFalse(activity.isFinishing());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:1/status.php#");
		assertTrue(activity.isFinishing());

		activity = start(new Intent(RuntimeEnvironment.getApplication(), OpenAutomaticaStatus.class));
		// The back key ends the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
