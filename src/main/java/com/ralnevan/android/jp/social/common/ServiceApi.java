/*
 * Opens the SDK's web pages in RalnevanDashboardActivity (a user's profile, the player inviter,
 * the bank and the portal) and makes balance buttons. Each opener passes open a page name, an
 * optional result page, a callback and query pairs. open builds the URL from the server's base URL
 * and hands it to the dashboard.
 */
package com.ralnevan.android.jp.social.common;

import android.graphics.Rect;
import android.net.Uri;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.social.common.Service.OnPlayerInviterComplete;
import com.ralnevan.android.utils.Logger;

import common.UserSession;

/**
 * The Service dialogs: RalnevanDashboardActivity showing a page of the SDK's server.
 */
public final class ServiceApi {
    private static final String PAGES = "/page/";

    private ServiceApi() {}

    public static void openUserProfile(String userId, OnDialogComplete onDialogComplete) {
        open("profile", null, dismissing(onDialogComplete), "userId", userId);
    }

    /**
     * The inviter's page ends at the page "invited", whose "userId" parameters are the invited users.
     */
    public static void openPlayerInviter(String message, String url,
            final OnPlayerInviterComplete onPlayerInviterComplete) {
        open("inviter", "invited", new RalnevanDashboardActivity.Callback() {
            @Override
            public void onResult(Uri result) {
                // getQueryParameters returns every "userId" value on the result URL, so inviting
                // three users passes a list of three ids. onPlayerInviterComplete must not be
                // null, because it is called without a check.
                onPlayerInviterComplete.onInviteSent(result.getQueryParameters("userId"));
            }

            @Override
            public void onClose() {
                onPlayerInviterComplete.onDismiss();
            }
        }, "userId", signedInUserId(), "message", message, "image", url);
    }

    public static void showBankUi(OnDialogComplete onDialogComplete) {
        open("bank", null, dismissing(onDialogComplete), "userId", signedInUserId());
    }

    public static void launchPortalApp(OnDialogComplete onDialogComplete) {
        open("portal", null, dismissing(onDialogComplete));
    }

    public static BalanceButton getBalanceButton(Rect buttonSize) {
        return getBalanceButton(buttonSize.width(), buttonSize.height());
    }

    public static BalanceButton getBalanceButton(int width, int height) {
        return new BalanceButton(ActivityStorage.getInstance().getContext(), width, height);
    }

    /**
     * Returns null when no session is current, and open then leaves the userId parameter out.
     */
    private static String signedInUserId() {
        UserSession user = UserSession.current;
        return user != null ? user.userId : null;
    }

    /**
     * Only closing is reported, and a null onDialogComplete makes the close silent.
     */
    private static RalnevanDashboardActivity.Callback dismissing(final OnDialogComplete onDialogComplete) {
        return new RalnevanDashboardActivity.Callback() {
            @Override
            public void onClose() {
                if (onDialogComplete != null) {
                    onDialogComplete.onDismiss();
                }
            }
        };
    }

    /**
     * Opens the dashboard at a page of the server with the query's non-null name, value pairs.
     *
     * @param resultPage the page that ends this one with a result, or null
     */
    private static void open(String page, String resultPage, RalnevanDashboardActivity.Callback callback,
            String... query) {
        String baseUrl;
        try {
            // When ServerConfig.getInstance throws SDKException, nothing opens and the callback is
            // never called; only the log records it.
            baseUrl = ServerConfig.getInstance().baseUrl + PAGES;
        } catch (SDKException e) {
            Logger.error("ServiceApi", "cannot open " + page + ": " + e.getMessage());
            return;
        }
        Uri.Builder url = Uri.parse(baseUrl + page).buildUpon();
        // query holds name, value pairs and must have an even length. For example,
        // openUserProfile("42", …) gives base/page/profile?userId=42, and a null id gives
        // base/page/profile.
        for (int i = 0; i < query.length; i += 2) {
            if (query[i + 1] != null) {
                url.appendQueryParameter(query[i], query[i + 1]);
            }
        }
        // The result page is passed as a full URL on the same base, for example base/page/invited
        // for the inviter.
        RalnevanDashboardActivity.open(url.toString(), resultPage != null ? baseUrl + resultPage : null, callback);
    }
}
