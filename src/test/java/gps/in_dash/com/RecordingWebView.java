package gps.in_dash.com;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Test shadow: keeps every URL the app loads in a WebView, so the page's updates can be read. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Static and synchronized, so one record serves every WebView and the test thread. Tests clear
	 * it themselves.
	 */
	public static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		// Every load is recorded in order, javascript: calls included, before the shadow's own
		// handling.
		urls.add(url);
		super.loadUrl(url, headers);
	}

	/** Runs the main looper until a loaded URL holds the text, for at most 5 s. */
	public static boolean shows(String str_part) throws InterruptedException {
		// Idles each round so posted messages run, checking for 250 × 20 ms.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (urls) {
				for (String url : urls) {
					if (url.contains(str_part)) {
						return true;
					}
				}
			}
			Thread.sleep(20);
		}
		return false;
	}
}
