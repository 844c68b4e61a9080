/*
 * Every failure stops at a log line and skips the listener: a non-2xx status, an IO error or an
 * unparseable body. The response is closed on every path.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the app's share behaviors through the cached client (so the next
 * ApiClient.tryCachedBehaviors can use them) and hands them to the behavior listener.
 */
class FetchShareBehaviorsTask implements Runnable {
    final ApiClient apiClient;
    final long startNanos;
    final String url;

    FetchShareBehaviorsTask(ApiClient apiClient, long startNanos, String url) {
        this.apiClient = apiClient;
        this.startNanos = startNanos;
        this.url = url;
    }

    @Override
    public void run() {
        Log.beginSection("http");
        Response response = null;
        try {
            Log.setStartTime(startNanos);
            Request request = new Request.Builder().url(url).get().build();
            response = apiClient.cachedClient.newCall(request).execute();
            // A non-2xx response ends the task here; the finally block still closes it.
            if (!response.isSuccessful()) {
                Log.warn("Failed to fetch share behaviors, got %d", response.code());
                return;
            }
            ShareBehaviorsResponse data = null;
            // A malformed body is logged and leaves data null, so the listener isn't called.
            try {
                data = apiClient.gson.fromJson(response.body().charStream(), ShareBehaviorsResponse.class);
            } catch (JsonParseException e) {
                Log.error(e);
            }
            // The listener is read from apiClient only now, and it's null until one has been set.
            if (data != null && apiClient.behaviorListener != null) {
                apiClient.behaviorListener.onShareBehaviors(data.behaviors);
            }
        } catch (IOException e) {
            Log.error(e);
        } finally {
            SdkUtils.closeQuietly(response);
            Log.endSection();
        }
    }
}
