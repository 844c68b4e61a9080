package co.garlador.garlador;

import android.os.Build;

class DeviceInfo {
    @z3.c_2("hardware")
    String hardware;

    @z3.c_2("version")
    String version;

    @z3.c_2("os")
    String os;

    @z3.c_2("apiLevel")
    Integer apiLevel;

    @z3.c_2("packageVersion")
    String packageVersion;

    @z3.c_2("SDKVersion")
    String sdkVersion;

    @z3.c_2("sharingId")
    String sharingId;

    @z3.c_2("channel")
    String channel;

    @z3.c_2("sessionId")
    String sessionId;

    @z3.c_2("fromUrl")
    String fromUrl;

    final ShareRecord shareRecord;

    /**
     * Fills the platform fields on top of the two-argument constructor, which sets only
     * shareRecord and sessionId and leaves every other field null.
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
