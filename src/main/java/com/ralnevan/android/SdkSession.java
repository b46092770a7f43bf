package com.ralnevan.android;

/**
 * What the SDK knows of the game and the device, filled by Ralnevan.initialize().
 */
public class SdkSession {
    private static final SdkSession instance = new SdkSession();

    public String appId;
    public String clientName;
    public String clientVersion;
    String duid;
    /** The game's purchase listener; read and written under this session's lock. */
    public Ralnevan.InAppBillingListener inAppBillingListener;
    private static boolean billingTypeRequired = false;

    private SdkSession() {}

    public static SdkSession getInstance() {
        return instance;
    }

    /**
     * @return whether receipts carry the billing type
     */
    public static boolean isBillingTypeRequired() {
        return billingTypeRequired;
    }

    /**
     * @return the device's ANDROID_ID, or null before initialize
     */
    public String getDuid() {
        return duid;
    }
}
