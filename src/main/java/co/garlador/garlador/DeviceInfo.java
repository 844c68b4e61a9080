/*
 * Device and session description serialized with Gson under the JSON keys given by
 * @SerializedName, filled from android.os.Build, the share record's version and the caller's
 * session id and source URL.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.os.Build;

class DeviceInfo {
    @SerializedName("hardware")
    String hardware;

    @SerializedName("version")
    String version;

    @SerializedName("os")
    String os;

    @SerializedName("apiLevel")
    Integer apiLevel;

    @SerializedName("packageVersion")
    String packageVersion;

    @SerializedName("SDKVersion")
    String sdkVersion;

    @SerializedName("sharingId")
    String sharingId;

    @SerializedName("channel")
    String channel;

    @SerializedName("sessionId")
    String sessionId;

    @SerializedName("fromUrl")
    String fromUrl;

    final ShareRecord shareRecord;

    /**
     * Chains to the two-argument constructor for the final shareRecord and sessionId, then fills
     * the device fields; the two-argument form alone leaves those fields null.
     */
    DeviceInfo(ShareRecord shareRecord, String sessionId, String fromUrl) {
        this(shareRecord, sessionId);
        this.fromUrl = fromUrl;
        hardware = Build.MODEL;
        version = ShareRecord.version;
        os = Build.VERSION.RELEASE;
        apiLevel = Build.VERSION.SDK_INT;
        sdkVersion = "5.0.4";
    }

    DeviceInfo(ShareRecord shareRecord, String sessionId) {
        this.shareRecord = shareRecord;
        this.sessionId = sessionId;
    }
}
