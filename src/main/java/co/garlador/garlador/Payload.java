/*
 * Builds the session-started record. Its device entry reuses the session id and copies sharingId
 * from the userId that the ShareRecord constructor has already filled.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The session-started event, carrying the device description.
 */
class Payload extends ShareRecord {
    @SerializedName("device")
    DeviceInfo device;

    private Payload(String sessionId) {
        super("session-started", sessionId);
        this.device = new DeviceInfo(null, sessionId, null);
        this.device.sharingId = userId;
    }

    static Payload fromDeviceInfo(String sessionId) {
        return new Payload(sessionId);
    }
}
