/*
 * Gives the SDK's version as a fixed string built into the class.
 */
package util;

/**
 * The SDK's version.
 */
public final class VersionInfo {
    private static final String SDK_VERSION = "1.0.0";

    private VersionInfo() {}

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
