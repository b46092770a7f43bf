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

    private SdkSession() {}

    public static SdkSession getInstance() {
        return instance;
    }

    /**
     * @return the device's ANDROID_ID, or null before initialize
     */
    public String getDuid() {
        return duid;
    }
}
