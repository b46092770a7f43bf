/*
 * Gathers device, SDK, session and user values into analytics payloads. A constructed event
 * snapshots these values once. Each call to toJsonObject turns that snapshot into a fresh JSON
 * object with a current timestamp. The static defaultAnalyticsFields builds a separate, smaller
 * payload straight from the build and version data, without any session.
 */
package com.ralnevan.android.analytics;

import user.UserSession;

import android.content.Context;
import android.os.Build;

import device.DeviceInfo;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkSession;

import version.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    public static final String KEY_SOURCE_TYPE = "srcty";
    public static final String KEY_EVENT_CLASS = "evcl";
    public static final String KEY_EVENT_ID = "evid";

    /**
     * Field initialisers run before the constructor body, so this value and the next three are
     * read before SdkSession.initialize() is called.
     */
    public final String deviceId = DeviceInfo.getDeviceId();
    public final String androidId;
    public final String bundleIdentifier = DeviceInfo.getBundleIdentifier();
    public final String sdkType = DeviceInfo.getSdkType();
    public final String sdkVersion = Ralnevan.getSdkVersion();
    public final String sku;
    public final String hardwareRevision;
    public final String hardwareModel;
    public final String service;
    public final String userId;
    public final String market;

    /**
     * Calls SdkSession.initialize() before reading the sku, duid and market from that session; the
     * service is always "JP".
     */
    public AnalyticsEvent() {
        SdkSession.initialize();
        this.sku = SdkSession.getInstance().getSku();
        this.androidId = SdkSession.getInstance().getDuid();
        this.hardwareRevision = Build.CPU_ABI;
        this.hardwareModel = Build.MODEL;
        this.service = "JP";
        this.userId = UserSession.getInstance().getUserId();
        this.market = SdkSession.getInstance().getMarket().toShortString();
    }

    /**
     * The context argument is not read, and the "idfa" key is always written with an empty value.
     */
    public static JSONObject defaultAnalyticsFields(Context context) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("os_ver", Build.VERSION.RELEASE);
        event.put("model", Build.MODEL);
        event.put("sdk_type", VersionInfo.getTargetWithOs());
        event.put("sdk_ver", Ralnevan.getSdkVersion());
        event.put("idfa", "");
        return event;
    }

    /**
     * Seven fixed keys are always written, and each snapshot field is then added only when it is
     * non-null and non-empty. For example, an event whose userId is "" carries no "uid" key.
     */
    public JSONObject toJsonObject() {
        JSONObject paramsJson = new JSONObject();
        try {
            // The revision and the milliseconds at call time are stored as strings, not numbers.
            paramsJson.put("arel", Integer.toString(SdkSession.getInstance().appRevision));
            paramsJson.put("evts", Long.toString(System.currentTimeMillis()));
            paramsJson.put(KEY_EVENT_CLASS, "PLUS");
            paramsJson.put(KEY_EVENT_ID, "SHB");
            paramsJson.put("osrev", "Android " + Build.VERSION.RELEASE);
            paramsJson.put(KEY_SOURCE_TYPE, "PC");
            paramsJson.put("pltfmsku", "ANDROID");

            // Each optional value uses the same null-or-empty guard, so a missing value leaves out
            // its key rather than writing null.
            if (this.deviceId != null && this.deviceId.length() != 0) {
                paramsJson.put("device_id", this.deviceId);
            }
            if (this.androidId != null && this.androidId.length() != 0) {
                paramsJson.put("a_id", this.androidId);
            }
            if (this.bundleIdentifier != null && this.bundleIdentifier.length() != 0) {
                paramsJson.put("bundle_identifier", this.bundleIdentifier);
            }
            if (this.sdkType != null && this.sdkType.length() != 0) {
                paramsJson.put("sdk_type", this.sdkType);
            }
            if (this.sdkVersion != null && this.sdkVersion.length() != 0) {
                paramsJson.put("sdk_version", this.sdkVersion);
            }
            if (this.sku != null && this.sku.length() != 0) {
                paramsJson.put("asku", this.sku);
            }
            if (this.hardwareRevision != null && this.hardwareRevision.length() != 0) {
                paramsJson.put("hwrev", this.hardwareRevision);
            }
            if (this.hardwareModel != null && this.hardwareModel.length() != 0) {
                paramsJson.put("hwty", this.hardwareModel);
            }
            if (this.service != null && this.service.length() != 0) {
                paramsJson.put("srvc", this.service);
            }
            if (this.userId != null && this.userId.length() != 0) {
                paramsJson.put("uid", this.userId);
            }
            if (this.market != null && this.market.length() != 0) {
                paramsJson.put("market", this.market);
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the object filled up to that point is still
            // returned.
            e.printStackTrace();
        }

        return paramsJson;
    }
}
