package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The SDK server's addresses, created by Ralnevan.initialize() from the server's base URL.
 */
public class ServerConfig {
    private static volatile ServerConfig instance = null;

    public final String baseUrl;
    /** Where HttpClient posts its requests. */
    public final String apiUrl;

    public ServerConfig(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiUrl = this.baseUrl + "/api";
    }

    public static ServerConfig getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("Ralnevan is not initialized. Call Ralnevan.initialize() first.");
        }
        return instance;
    }

    static void setInstance(ServerConfig config) {
        instance = config;
    }
}
