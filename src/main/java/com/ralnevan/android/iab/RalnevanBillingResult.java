/*
 * Billing outcomes pair a status with a code and a message. They reach listeners through the
 * Observable notifier, which ResultNotifier.publish drives.
 */
package com.ralnevan.android.iab;

import java.util.Observable;
import java.util.Observer;

public class RalnevanBillingResult
{
    public static enum Status
    {
        SUCCEED, ALREADY_PROCESSED, FAILED, CANCELLED, UNDETERMINED
    }
    
    public Status status;
    public int resultCode;
    public String message;
    
    public RalnevanBillingResult(Status status, int resultCode, String message)
    {
        this.status = status;
        this.resultCode = resultCode;
        this.message = message;
    }

    /**
     * Without a message, the field becomes "" and never null.
     */
    public RalnevanBillingResult(Status status, int resultCode)
    {
        this.status = status;
        this.resultCode = resultCode;
        this.message = "";
    }

    public static abstract class ResultListener implements Observer
    {
        @Override
        public void update(Observable observable, Object data)
        {
            // The cast assumes each published object is a RalnevanBillingResult; anything else
            // throws ClassCastException.
            this.onResult((RalnevanBillingResult) data);
        }
        
        public abstract void onResult(RalnevanBillingResult billingResult);
    }
    
    public static class ResultNotifier extends Observable
    {
        public void publish(RalnevanBillingResult billingResult)
        {
            // Observable.notifyObservers does nothing unless the changed flag is set first.
            this.setChanged();
            this.notifyObservers(billingResult);
        }
    }
}
