/*
 * Each record takes the current user id from the sharing manager and a formatted timestamp when it
 * is constructed, so both reflect the moment of creation, not of upload. The name and sessionId
 * come from the caller or subclass.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * An analytics event, queued by EventManager and uploaded in batches to /events.
 */
class ShareRecord {
    /** The app's version, set when the SDK starts. */
    static String version = "unknown";

    @SerializedName("name")
    String name;

    @SerializedName("sessionId")
    String sessionId;

    @SerializedName("userId")
    String userId;

    @SerializedName("createdAt")
    String createdAt;

    /**
     * Details starts as an empty object with every field null, and callers fill only the fields
     * that apply to their event.
     */
    @SerializedName("details")
    Details details = new Details();

    ShareRecord(String name, String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
        this.userId = DependencyManager.getInstance().getSharingManager().getUserId();
        this.createdAt = SdkUtils.nowFormatted();
    }

    static class Details {
        @SerializedName("pending")
        String pending;

        @SerializedName("status")
        String status;

        @SerializedName("shareId")
        String shareId;

        @SerializedName("url")
        String url;

        @SerializedName("nextUrl")
        String nextUrl;

        @SerializedName("channel")
        String channel;
    }
}
