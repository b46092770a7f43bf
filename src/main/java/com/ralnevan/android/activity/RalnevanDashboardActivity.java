package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's web UI screen: a JPUIWebView showing a page of the SDK's server. While it lives it
 * loads on the server the URL commands that RalnevanProxyActivity relays from other apps.
 */
public class RalnevanDashboardActivity extends Activity {

	/** The address of the page to show. */
	public static final String EXTRA_PAGE_URL = "page_url";
	/** The address that ends the page with a result, caught by the dashboard. */
	public static final String EXTRA_RESULT_URL = "result_url";
	private static final String EXTRA_CALLBACK_ID = "callback_id";

	private static final Map<Integer, Callback> callbacks = new ConcurrentHashMap<Integer, Callback>();
	private static final AtomicInteger lastCallbackId = new AtomicInteger();

	/**
	 * Told of the result address the page went to, and once of the dashboard's closing.
	 */
	public static class Callback {
		public void onResult(Uri result) {}
		public void onClose() {}
	}

	protected JPUIWebView webView;

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadCommand(intent.getStringExtra(RalnevanProxyActivity.EXTRA_URL_COMMAND));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("RalnevanDashboardActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		webView = new JPUIWebView(this);
		final String resultUrl = getIntent().getStringExtra(EXTRA_RESULT_URL);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (resultUrl == null || !url.startsWith(resultUrl)) {
					return false;
				}
				Callback callback = callbacks.get(getIntent().getIntExtra(EXTRA_CALLBACK_ID, 0));
				if (callback != null) {
					callback.onResult(Uri.parse(url));
				}
				finish();
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_PAGE_URL));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				commandReceiver, new IntentFilter(RalnevanProxyActivity.getBroadcastAction()));
	}

	@Override
	protected void onDestroy() {
		Logger.debug("RalnevanDashboardActivity", "onDestroy()");
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
		Callback callback = isFinishing() ? callbacks.remove(getIntent().getIntExtra(EXTRA_CALLBACK_ID, 0)) : null;
		if (callback != null) {
			callback.onClose();
		}
		super.onDestroy();
	}

	/**
	 * Opens the dashboard at the page over the front activity, else the game's application.
	 *
	 * @param resultUrl the address that ends the page, or null
	 */
	public static void open(String pageUrl, String resultUrl, Callback callback) {
		Context context = ActivityStorage.getInstance().getContext();
		int id = lastCallbackId.incrementAndGet();
		callbacks.put(id, callback);
		Intent intent = new Intent(context, RalnevanDashboardActivity.class).putExtra(EXTRA_PAGE_URL, pageUrl)
				.putExtra(EXTRA_RESULT_URL, resultUrl).putExtra(EXTRA_CALLBACK_ID, id);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Loads the command's path and query on the SDK's server.
	 */
	private void loadCommand(String command) {
		Logger.debug("RalnevanDashboardActivity", "received a command: " + command);
		Uri uri = Uri.parse(command);
		try {
			String query = uri.getEncodedQuery();
			webView.loadUrl(ServerConfig.getInstance().baseUrl + uri.getEncodedPath()
					+ (query != null ? "?" + query : ""));
		} catch (SDKException e) {
			Logger.error("RalnevanDashboardActivity", "cannot load a command: " + e.getMessage());
		}
	}
}
