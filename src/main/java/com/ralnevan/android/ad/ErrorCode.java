package com.ralnevan.android.ad;

/**
 * Why an ad request failed.
 */
@Deprecated
public enum ErrorCode {
    NETWORK_ERROR,
    INTERNAL_ERROR
}
