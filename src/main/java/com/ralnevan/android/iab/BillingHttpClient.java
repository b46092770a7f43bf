package com.ralnevan.android.iab;

import com.ralnevan.android.network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Posts purchase receipts to the SDK's server and reads its answers.
 */
public final class BillingHttpClient {
    private BillingHttpClient() {}

    /**
     * @return the server's answer
     * @throws IOException when there is no answer
     */
    public static String post(String url, String body) throws IOException {
        return HttpClient.postJson(url, body);
    }

    /**
     * Reads the server's {"result_code": code, "message": text}; an answer it can't read gives
     * ERR_RALNEVAN_BAD_RESPONSE.
     */
    public static RalnevanBillingResult parseResult(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            int code = json.getInt("result_code");
            RalnevanBillingResult.Status status = code >= 100 && code < 200 ? RalnevanBillingResult.Status.SUCCEED
                    : code >= 200 && code < 400 ? RalnevanBillingResult.Status.ALREADY_PROCESSED
                    : RalnevanBillingResult.Status.FAILED;
            return new RalnevanBillingResult(status, code, json.optString("message"));
        } catch (JSONException e) {
            return new RalnevanBillingResult(RalnevanBillingResult.Status.FAILED,
                    RalnevanBillingResultCode.ERR_RALNEVAN_BAD_RESPONSE, "Bad response: " + answer);
        }
    }
}
