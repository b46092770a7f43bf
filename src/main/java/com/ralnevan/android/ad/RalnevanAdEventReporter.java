/*
 * Sends a named custom event to the server method "app.fireCustomEvent" and reports the outcome
 * through the caller's callback. The payload holds the literal app id "@app", the session's duid
 * and the event name. Errors raised while building the request go straight to onError: a
 * JSONException becomes BAD_REQUEST and an SDKException becomes RALNEVAN_NOT_INITIALIZED. The
 * nested handler maps the network responses: a server result calls onSuccess, a transport failure
 * calls onError with NETWORK_UNAVAILABLE, and a server error passes its Error through unchanged.
 */
package com.ralnevan.android.ad;

import android.text.TextUtils;

import com.ralnevan.android.Error;
import com.ralnevan.android.SdkSession;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.HttpClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class RalnevanAdEventReporter {

    public static interface OnSendCustomEventComplete {
        // success 
        public void onSuccess();
        // failure 
        public void onError(Error e);
    }
    
	/**
	 * A null or empty name throws at once, before any session or client is touched and before the
	 * callback is called.
	 */
	public static void sendCustomEvent(final String eventName, final OnSendCustomEventComplete callback) {	
		if (TextUtils.isEmpty(eventName)) {
			throw new IllegalArgumentException("eventId has no content."); 
		}

		SdkSession session = SdkSession.getInstance();	

		String duid = session.getDuid();
		try {
			final HttpClient client = RequestFactory.createHttpClient(false);

			JSONObject payload = new JSONObject();
			payload.put("appId", "@app");									
			payload.put("duid", duid);
			payload.put("eventId", eventName);

            client.post("app.fireCustomEvent", payload, new EventReportHandler(callback));

		} catch (JSONException e) {
			callback.onError(new Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
	
	/**
	 * The callback is kept in onComplete as well as being passed to the parent handler, so each
	 * override can call the success or error methods directly.
	 */
	private static class EventReportHandler extends JsonResponseHandler {
        protected OnSendCustomEventComplete onComplete;

        EventReportHandler(final OnSendCustomEventComplete callback) {
            super(callback);
            this.onComplete = callback;
        }

        @Override
        public void onServerResult(final JSONObject response) {
            Logger.debug("RalnevanJsonHttpResponseHandler", "sendCustomEvent - response from server:" + response);
            // The response body is only logged, and success carries no data.
            onComplete.onSuccess();
        }

        @Override
        public void onFailure(final Throwable error, final String content) {
            Logger.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure due to not connecting to the server: " + error.getMessage());

            // The Throwable is wrapped so the callback always receives an Error, never a raw
            // exception.
            onComplete.onError(new Error(
                    ErrorMap.NETWORK_UNAVAILABLE, error));
        }

        @Override
        public void onServerError(final Error error, final JSONObject response) {
            Logger.error("RalnevanJsonHttpResponseHandler", "sendCustomEvent - request failure" + error.getCode() + " - "
                    + error.getDescription());
            this.onComplete.onError(error);
        }
    }
}
