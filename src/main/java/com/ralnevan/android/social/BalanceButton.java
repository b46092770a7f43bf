/*
 * A button that fills its text with the user's coin balance when it is built, and again each time
 * the bank dialog closes. Both reads go through readBalance, which asks with the signed-in user
 * and sets the text from the answer on the main thread.
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestFactory;

import org.json.JSONObject;

/**
 * Shows the signed-in user's coin balance, read from the SDK's server. Tapping it opens the bank
 * dialog, and the balance is read again when that closes.
 */
public class BalanceButton extends Button {

    public BalanceButton(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Service.showBankUi(new Service.OnDialogComplete() {
                    @Override
                    public void onDismiss() {
                        readBalance();
                    }
                });
            }
        });
        // Until the first answer arrives the button has no text. A refused or failed read leaves
        // the last shown balance in place.
        readBalance();
    }

    private void readBalance() {
        try {
            RequestFactory.createHttpClient(true).post("bank.getBalance", null, new JsonResponseHandler(null) {
                @Override
                public void onServerResult(JSONObject result) {
                    // A result without "balance" shows "0".
                    setText(String.valueOf(result.optLong("balance")));
                }

                @Override
                public void onServerError(Error error, JSONObject response) {
                    Logger.error("BalanceButton", "balance refused: " + error.getCode() + " - " + error.getDescription());
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Logger.error("BalanceButton", "balance failed: " + error.getMessage());
                }
            });
        } catch (SDKException e) {
            // Before initialize no request is made at all; only this log line records the attempt.
            Logger.error("BalanceButton", "balance before initialize: " + e.getMessage());
        }
    }
}
