package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One request as the signed-in user. A subclass reads the server's result into its callback's
 * onSuccess and hands errors to its callback's onError; a null callback only gets the log.
 */
abstract class SocialRequest extends JsonResponseHandler {
    private String method;

    SocialRequest(Object callback) {
        super(callback);
    }

    /** Reads the server's result and hands it to the callback. */
    abstract void onResult(JSONObject result) throws JSONException;

    /** Hands the error to the callback. */
    abstract void onError(Error error);

    /**
     * Posts the method with its params, given as key, value, key, value...; a null value
     * leaves its key out and a PagingOption is sent as its start and count.
     */
    void post(String method, Object... keysAndValues) {
        this.method = method;
        try {
            JSONObject params = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                if (value instanceof PagingOption) {
                    PagingOption page = (PagingOption) value;
                    value = new JSONObject().put("start", page.getStart()).put("count", page.getCount());
                }
                params.put((String) keysAndValues[i], value);
            }
            RequestFactory.createHttpClient(true).post(method, params, this);
        } catch (JSONException e) {
            fail(new Error(ErrorMap.BAD_REQUEST, e));
        } catch (SDKException e) {
            fail(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    private void fail(Error error) {
        if (callback != null) {
            onError(error);
        }
    }

    @Override
    public void onServerResult(JSONObject result) {
        if (callback == null) {
            return;
        }
        try {
            onResult(result);
        } catch (JSONException e) {
            onFailure(e, result.toString());
        }
    }

    @Override
    public void onServerError(Error error, JSONObject response) {
        Logger.error("SocialRequest", method + " - request failure " + error.getCode() + " - "
                + error.getDescription());
        fail(error);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Logger.error("SocialRequest", method + " - no answer from the server: " + error.getMessage());
        fail(new Error(ErrorMap.NETWORK_UNAVAILABLE, error));
    }

    /** Reads the page the result gives. */
    static PagingResult pagingResult(JSONObject result) throws JSONException {
        JSONObject paging = result.getJSONObject("paging");
        return new PagingResult(paging.getInt("start"), paging.getInt("count"), paging.getInt("total"));
    }

    static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }
}
