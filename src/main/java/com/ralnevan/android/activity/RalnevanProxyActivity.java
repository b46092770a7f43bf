/*
 * A transparent trampoline activity that either starts an outside app's intent, carried in the
 * "OriginalIntent" extra, or handles a URL intent sent back by an outside app. The static starters
 * wrap the target intent in a proxy intent aimed at this class, and any result callback passes
 * through the static pendingCallback into activeCallback when dispatch runs. The proxy stays alive
 * while the launched app is in front through an ordered handshake: dispatch sets
 * skipFinishOnResume, the first onResume keeps the activity, onPause clears the flag, and the
 * onResume on return calls finish(). Incoming URL commands are relayed as a local broadcast when
 * other app activities sit beneath the proxy in its task, or start the app's launch activity when
 * the proxy is the task root.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Trampoline activity that starts external intents on behalf of the SDK and relays
 * URL commands coming back from external apps.
 */
public class RalnevanProxyActivity extends Activity {

	public static final String SDK_OUT_COMMAND = "sdk_out";
	
	/**
	 * Extra whose int value is a notification id; when present, dispatch cancels that notification
	 * before handling the URL.
	 */
	public static final String KEY_FROM_NOTIFICATION = "FromNotification";
	
	/**
	 * Key under which the full incoming URI string is put on the local broadcast.
	 */
	public static final String EXTRA_URL_COMMAND = "url_command";
	/**
	 * Of the incoming URL paths, only this one and the next two are relayed by broadcast, and only
	 * when the proxy is not the task root.
	 */
	public static final String URL_COMMAND_SSO_RESPONSE = "/sso_response";
	public static final String URL_COMMAND_LOGIN_COMPLETE = "/login_complete";
	public static final String URL_BACK_FROM_AFF_APP_LAUNCH = "/from_aff_app_launch";
	
	public static final int REQUEST_CODE_FILE_UPLOADING = 1; 
	
	// flags
	private boolean launchedExternally = false;
	/**
	 * True only between a launch in dispatch and the next onPause, so the onResume that follows
	 * onCreate does not finish the proxy before the outside app covers it.
	 */
	private boolean skipFinishOnResume = false;
	
	/**
	 * Callback taken for the current for-result launch; onActivityResult reports only to this one.
	 */
	private ActivityResultCallback activeCallback;
	/**
	 * Static handoff, because the static starters cannot reach the instance; a second for-result
	 * call made before dispatch runs overwrites the first callback.
	 */
	private static ActivityResultCallback pendingCallback;
	
	/**
	 * Built from the dashboard class name, so receivers of the relayed commands have to register
	 * for this same string.
	 */
	public static String getBroadcastAction() {
		return RalnevanDashboardActivity.class.getCanonicalName() + ".Command";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("RalnevanProxyActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		dispatch(getIntent());
	}

	@Override
	protected void onNewIntent(Intent i) {
		Logger.debug("RalnevanProxyActivity", "onNewIntent()");
		// The proxy intents carry FLAG_ACTIVITY_SINGLE_TOP, so a proxy already on top receives
		// later requests here instead of through a new instance.
		dispatch(i);
	}
	
	@Override
	public void onResume() {
		Logger.debug("RalnevanProxyActivity", "onResume()");
		super.onResume();

		// With the flag set, the outside app is expected to cover this activity next. Otherwise
		// this is the resume after returning, or nothing was launched, so the proxy closes.
		if (skipFinishOnResume) {
			Logger.debug("RalnevanProxyActivity", "I'm waiting you for come back...");
		} else {
			Logger.debug("RalnevanProxyActivity", "I'm going down.");
			
			launchedExternally = false;
			
			if (isFinishing()) {
				Logger.debug("RalnevanProxyActivity", "This activity is finishing now.");
			} else {
				Logger.debug("RalnevanProxyActivity", "This activity is not finishing now, We will kill this here.");
				finish();
			}
		}
	}

	@Override
	public void onPause() {
		Logger.debug("RalnevanProxyActivity", "onPause()");
		super.onPause();
		
		// Clearing the flag here means the next onResume, when the user comes back, finishes the
		// proxy.
		if (skipFinishOnResume) {
			skipFinishOnResume = false;
			Logger.debug("RalnevanProxyActivity", "setting skipFinishOnResume false");
		}
	}

	/**
	 * Chooses between the two roles by whether the "OriginalIntent" extra is present.
	 */
	protected void dispatch(Intent intent) {
		
		Intent originalIntentExtra = intent.getParcelableExtra("OriginalIntent");
		if (null != originalIntentExtra) {
			Logger.debug("RalnevanProxyActivity", "Starting Activity:" + originalIntentExtra);			
			PackageManager packageManager = this.getPackageManager();
			// If any resolver for the intent belongs to this package, nothing is launched and the
			// flag stays false, so onResume finishes the proxy right away.
			List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(originalIntentExtra, 0);
			if (resolveInfos != null) {
				// Refuse to launch activities that belong to this package
				List<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>(); 
				for (ResolveInfo resolveInfo : resolveInfos) {
					if (null != resolveInfo.activityInfo) {
						activityInfos.add(resolveInfo.activityInfo);
					}
				}
				String currentPackageName = getPackageName();
				for (ActivityInfo activityInfo : activityInfos) {
					if (activityInfo.packageName.equals(currentPackageName)) {
						Logger.error(
								"RalnevanProxyActivity", "Cannot launch internal Activity:" +
								activityInfo.packageName + "/" + activityInfo.name);
						
						launchedExternally = true;
						skipFinishOnResume = false;
						return;
					}
				}
			}
			
			// Do not hand this package's URI permissions over to the launched activity
			originalIntentExtra.setFlags(originalIntentExtra.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			
			launchedExternally = true;
			skipFinishOnResume = true;
			
			// A request code of 0, which is also the default when the extra is absent, means a
			// plain launch. A call to startActivityForResultViaProxy with requestCode 0 therefore
			// never sets activeCallback and gets no onLaunch or onResult.
			final int requestCodeForResult = intent.getIntExtra("RequestCodeForResult", 0);
			
			try {
				if (requestCodeForResult == 0) {
					// This is the browser application-id extra, set to this package. NEW_TASK puts
					// the outside app in its own task.
					originalIntentExtra.putExtra("com.android.browser.application_id", getPackageName());	
					originalIntentExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(originalIntentExtra);	
				}
				else {
					// onLaunch runs before the launch, so the callback sees the proxy before any
					// result can arrive.
					activeCallback = pendingCallback;
					if (activeCallback != null) {
						activeCallback.onLaunch(this);
					}
					
					startActivityForResult(originalIntentExtra, requestCodeForResult);
				}
			} catch (final ActivityNotFoundException e) {
				Logger.debug("RalnevanProxyActivity", "No available activity for" + originalIntentExtra);
				Toast.makeText(this,
						Messages
								.getMessage("\u7aef\u672b\u306b\u8a72\u5f53\u30a2\u30d7\u30ea\u304c\u8a2d\u7f6e\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002"),
						Toast.LENGTH_SHORT).show();
				// Nothing was launched, so the next onResume finishes the proxy after the toast.
				skipFinishOnResume = false;
			}

		} else {		
			Logger.debug("RalnevanProxyActivity", "received a intent: from external app" + intent);
				
			// URL from an outside app: the data string is parsed for its path, and the path is
			// compared with the three command constants.
			String uriString = intent.getDataString();
			Uri uri = Uri.parse(uriString);
			String path = uri.getPath();
			if (intent.hasExtra(KEY_FROM_NOTIFICATION)) {
				int notificationId = intent.getIntExtra(KEY_FROM_NOTIFICATION, 0);
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(notificationId); 
			} 
			
			Logger.debug("RalnevanProxyActivity", "isTaskRoot:" + this.isTaskRoot());
			// When the proxy is not the task root, app activities lie below it and can take the
			// broadcast. When it is the root, the app is started fresh through its launch intent,
			// which carries the same data, type and extras.
			if (!this.isTaskRoot()) {
				if (path.equals(URL_COMMAND_SSO_RESPONSE)
					|| path.equals(URL_COMMAND_LOGIN_COMPLETE)
					|| path.equals(URL_BACK_FROM_AFF_APP_LAUNCH)) {
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
							new Intent(getBroadcastAction()).putExtra(EXTRA_URL_COMMAND, uriString));
				}
			} else {
				PackageManager manager = getPackageManager();
				Intent mainAppIntent = manager.getLaunchIntentForPackage(getPackageName());
				if (intent.getData() != null) {
					if (intent.getType() != null) {
						mainAppIntent.setDataAndType(intent.getData(), intent.getType());
					} else {
						mainAppIntent.setData(intent.getData());	
					}
				}
				mainAppIntent.putExtras(intent);
				Logger.info("RalnevanProxyActivity", "booting main app: " + mainAppIntent);
				startActivity(mainAppIntent);
			}
			
			// Let the next onResume() finish this activity
			skipFinishOnResume = false;
		}
	}

	/**
	 * Wraps the URL in an ACTION_VIEW intent and sends it through the proxy as a plain launch.
	 */
	public static void out(String url, Context activityContext) {
		startActivityViaProxy(activityContext, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public static void startActivityViaProxy(Context activityContext, Intent i) {
		Logger.debug("RalnevanProxyActivity", "startActivity()");
		
		// Clears any callback left by an earlier for-result call, so it is not picked up by a
		// later dispatch.
		pendingCallback = null;
		
		// A null context falls back to the context held by ActivityStorage.
		final Context currentContext = null != activityContext
			? activityContext : ActivityStorage.getInstance().getContext();
			
		final Intent proxyIntent = new Intent();
		proxyIntent.putExtra("OriginalIntent", i);
		proxyIntent.setClassName(currentContext.getPackageName(), RalnevanProxyActivity.class.getName());		
		proxyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		currentContext.startActivity(proxyIntent);
	}
	
	public static void startActivityForResultViaProxy(
			Context activityContext, Intent i, int requestCode, ActivityResultCallback callback) {
		Logger.debug("RalnevanProxyActivity", "startActivityForResult()");
		
		// Picked up by dispatch into activeCallback just before startActivityForResult.
		pendingCallback = callback;
			
		final Context currentContext = null != activityContext
			? activityContext : ActivityStorage.getInstance().getContext();
			
		final Intent proxyIntent = new Intent();
		proxyIntent.putExtra("OriginalIntent", i);
		proxyIntent.putExtra("RequestCodeForResult", requestCode);
		proxyIntent.setClassName(currentContext.getPackageName(), RalnevanProxyActivity.class.getName());
		proxyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		currentContext.startActivity(proxyIntent);
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results arrive only while the proxy is alive, because the proxy is the activity that
		// called startActivityForResult.
		if (activeCallback != null) {
			activeCallback.onResult(this, requestCode, resultCode, intent);
		}
	}
	
	/**
	 * onLaunch fires just before startActivityForResult, and onResult fires for each
	 * onActivityResult the proxy receives.
	 */
	public interface ActivityResultCallback {
		public void onLaunch(final RalnevanProxyActivity activity);
		public void onResult(final RalnevanProxyActivity activity, final int requestCode, final int resultCode, final Intent data);
	}
}
