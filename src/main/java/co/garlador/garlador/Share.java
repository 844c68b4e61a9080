/*
 * Serializable record of one shared referral code, with fields mapped to JSON keys by Gson names.
 * The constructor keeps only the path, query and fragment of the given URL. buildShareUri later
 * rebuilds a full https link from a host, a base path and those kept parts. compareTo orders
 * shares newest first by createdAt.
 */
package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Share is a record of the sharing of a {@link ReferralCode}.
 */
public class Share implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("gifState")
    private String gifState;

    @SerializedName("mediaId")
    private String mediaId;

    /**
     * Holds only path, query and fragment, or "/" when none could be taken. Scheme and host are
     * dropped in sanitizeUrl.
     */
    @SerializedName("url")
    private Uri url;

    @SerializedName("isSubmitted")
    private boolean isSubmitted = false;

    @SerializedName("id")
    private ReferralCode referralCode;

    @SerializedName("state")
    private ShareState state;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    @SerializedName("data")
    private Map<String, Object> data;

    /**
     * A null data becomes an empty map, and a new share starts SENT with updatedAt equal to
     * createdAt.
     */
    Share(Uri url, Map<String, Object> data, ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        this.createdAt = SdkUtils.now();
        this.updatedAt = this.createdAt;
        this.data = data != null ? data : new HashMap<String, Object>();
        sanitizeUrl(url);
    }

    String getShareId() {
        return referralCode.getShareId();
    }

    void setUpdatedAt(Date date) {
        this.updatedAt = date;
    }

    /**
     * Casts without a check, so a non-Share argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Share r = (Share) o;
        return compareCreatedAt(r);
    }

    boolean isFallback() {
        return "fallback".equals(gifState);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    @Keep
    public Map<String, Object> getData() {
        return data;
    }

    @Keep
    public String getDataAsJson() {
        // Serializes data again on every call, so the result reflects later changes to the map.
        return DependencyManager.getInstance().getGson().toJson(data);
    }

    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @Keep
    public ShareState getState() {
        return state;
    }

    @Keep
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Keep
    public Uri getUrl() {
        return url;
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    String getMediaId() {
        return mediaId;
    }

    @Override
    public String toString() {
        DateFormat format = new DateFormatter();

        return String.format(Locale.ENGLISH,
            "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
            state, referralCode.toString(true), url,
            data, format.format(createdAt), format.format(updatedAt));
    }

    private void sanitizeUrl(Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(url.getEncodedPath());
            builder.encodedQuery(url.getEncodedQuery())
                    .fragment(url.getFragment());

            this.url = builder.build();
        } catch (RuntimeException e) {
            Log.error(e);
            this.url = Uri.parse("/");
        }
    }

    void setState(ShareState state) {
        this.state = state;
    }

    void setCreatedAt(Date date) {
        this.createdAt = date;
    }

    /**
     * Host "h" with path "/s" gives "h/s" with no scheme. A null host turns into the text "null"
     * through string concatenation.
     */
    void setBaseUrlFromUri(Uri uri) {
        baseUrl = uri.getHost() + uri.getPath();
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    Uri buildShareUri(String baseUrl, String shareBase) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(baseUrl);

        builder.encodedPath(
                shareBase == null || shareBase.isEmpty() ? "/" : shareBase);

        String path = url.getEncodedPath().equals("/") ? "" : url.getEncodedPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.isEmpty()) {
            builder.appendEncodedPath(path);
        }

        if (url.getEncodedQuery() != null) {
            builder.encodedQuery(url.getEncodedQuery());
        }
        if (referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(url.getFragment());
        return builder.build();
    }

    void markFallback() {
        gifState = "fallback";
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    void setSubmitted(boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    /**
     * Reverses natural date order: a share created later compares as smaller and sorts first. A
     * null createdAt on either side throws NullPointerException.
     */
    public int compareCreatedAt(Share other) {
        return other.createdAt.compareTo(createdAt);
    }
}
