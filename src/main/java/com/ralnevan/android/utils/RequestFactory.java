package com.ralnevan.android.utils;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.HttpClient;

/**
 * Creates the HttpClient for a request to the SDK's server.
 */
public final class RequestFactory {
    private RequestFactory() {}

    /**
     * @param withUser whether the request carries the signed-in user
     * @throws SDKException before Ralnevan.initialize()
     */
    public static HttpClient createHttpClient(boolean withUser) throws SDKException {
        ServerConfig config = ServerConfig.getInstance();
        return new HttpClient(config.apiUrl, withUser);
    }
}
