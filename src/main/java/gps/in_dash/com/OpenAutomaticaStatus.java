/*
 * Shows the web page named in the launching intent's "status_url" extra inside a WebView with
 * JavaScript turned on. Links on that page's host load in place, links to other hosts go to an
 * outside viewer, and a loaded URL ending in "status.php#" closes the activity. Page scripts call
 * back through JSInterface, whose two-argument SignIn writes the credentials to the local
 * database. The menu key runs the page's toggleNav() and the back key closes the screen.
 */
package gps.in_dash.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OpenAutomaticaStatus extends Activity {
	public static String str_sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String LOG_TAG = "OpenAutomaticaStatus";
	private WebView mWebView;
	/**
	 * Host of the start URL, which MyWebViewClient compares with each clicked link's host. It
	 * stays null when the extra is missing or the URL has no host.
	 */
	private String str_status_host = null;
	public DbAdapter mDbHelper;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
		setContentView(R.layout.automatica_status);
		String str_url = "";
		
		try {
	        // get the bundle passed from the previous Activity
	        Bundle extras = getIntent().getExtras(); 
	        try {
	        	if (extras != null){
	        		str_url = extras.getString("status_url");
	        	}
	        }
	        catch (Exception eE){
	        	Log.e(LOG_TAG, "Error: "+eE.getMessage());
	        }
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "ERROR ON: fetchBookId, ERROR: "+e.getMessage());
		}
		
		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.clearCache(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		JavaScriptInterface jsInterface = new JavaScriptInterface(this);
		mWebView.addJavascriptInterface(jsInterface, "JSInterface");
	    WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false); 
		Log.d(LOG_TAG, "URL: "+str_url);
		str_status_host = Uri.parse(String.valueOf(str_url)).getHost();
		mWebView.loadUrl(str_url);
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first, because the do-while runs twice
	 * (two_halfs 0, then 1). The mask after >>> 4 removes sign extension, so byte 0xAF (-81) gives
	 * 'a' and then 'f'.
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuilder buf = new StringBuilder();
	    for (byte b : data) {
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do { 
	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
	            halfbyte = b & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}
	
	/**
	 * Hashes the UTF-8 bytes of text and returns the 20-byte digest as a 40-character lowercase
	 * hex string.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
	    MessageDigest md;
	    md = MessageDigest.getInstance("SHA-1");
	    byte[] textBytes = text.getBytes("UTF-8");
	    md.update(textBytes, 0, textBytes.length);
	    byte[] sha1hash = md.digest();
	    return convertToHex(sha1hash);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LOG_TAG, "onKeyDown");
	    if (keyCode == KeyEvent.KEYCODE_MENU){
	    	mWebView.loadUrl("javascript:toggleNav()");
	    }
	    // finish() does not end the method, so the key event still goes on to super.onKeyDown.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    }
		
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Builds a new DbAdapter on each call and keeps it in mDbHelper; close_db must follow to close
	 * it.
	 */
	public void open_db() {
		mDbHelper = new DbAdapter(this);
        mDbHelper.open();
    }
	
	
	/**
	 * Errors on close are logged, not thrown, including a null mDbHelper when open_db was never
	 * called.
	 */
	public void close_db() {
		try {
			mDbHelper.close();
		}
		catch (Exception e){
			Log.e(LOG_TAG, "ERROR close DB: "+e.getMessage());
		}
    }
	
	@SuppressWarnings("unused")
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "MyWebViewClient, shouldOverrideUrlLoading: "+url);
			// only the status site is loaded here, where JSInterface is exposed; other sites open in the browser
			if (!TextUtils.equals(Uri.parse(url).getHost(), str_status_host)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "Error: "+e.getMessage());
				}
				return true;
			}
			// Same-host links are loaded explicitly, and returning true tells the WebView not to
			// load the URL a second time itself.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url){
			try {
				Log.d(LOG_TAG, "MyWebViewClient, onPageFinished: "+url);
				if (url.endsWith("status.php#")){
					finish();
		    	}
			} 
			catch (Exception e) {
				Log.e(LOG_TAG, "Can't load chapter title");
			}
		};
	}
	
	
	/**
	 * The constructor ignores its Activity argument; the methods reach the outer activity's
	 * open_db, close_db and mDbHelper directly.
	 */
	public class JavaScriptInterface {
	    
		public JavaScriptInterface(Activity activity) {
	    	Log.d(LOG_TAG, "CALL: JavaScriptInterface");
	    }
		
	    @JavascriptInterface 
	    public void SignIn() {
	    	Log.d(LOG_TAG, "CALL: SignIn");
		}
	    
	    /**
	     * Stores the pair through createRecordUserData with 0L as the third value, opening and
	     * closing the database around this single write.
	     */
	    @JavascriptInterface 
	    public void SignIn(String str_username, String str_password) {
	    	open_db();
	    	mDbHelper.createRecordUserData(str_username, str_password, 0L);
	    	close_db();
		}
	    
	    
	}

}
