package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * The SDK's web UI screen: a JPUIWebView showing a page of the SDK's server. While it lives it
 * loads on the server the URL commands that RalnevanProxyActivity relays from other apps.
 */
public class RalnevanDashboardActivity extends Activity {

	/** The address of the page to show. */
	public static final String EXTRA_PAGE_URL = "page_url";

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
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_PAGE_URL));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				commandReceiver, new IntentFilter(RalnevanProxyActivity.getBroadcastAction()));
	}

	@Override
	protected void onDestroy() {
		Logger.debug("RalnevanDashboardActivity", "onDestroy()");
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
		super.onDestroy();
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
