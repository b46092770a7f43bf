package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.common.Blacklist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server call behind {@link Blacklist}.
 */
public final class BlacklistApi {
    private BlacklistApi() {}

    /**
     * The ids on the first user's blacklist, or only the target's id when it is given and on it.
     */
    public static void checkBlacklist(String ralnevanId, String targetRalnevanId, PagingOption pagingOption,
                                      final Blacklist.OnCheckBlacklistComplete onComplete) {
        new SocialRequest(onComplete) {
            @Override
            void onResult(JSONObject result) throws JSONException {
                onComplete.onSuccess(strings(result.getJSONArray("ids")), pagingResult(result));
            }

            @Override
            void onError(Error error) {
                onComplete.onError(error);
            }
        }.post("blacklist.checkBlacklist", "id", ralnevanId, "targetId", targetRalnevanId, "paging", pagingOption);
    }
}
