/*
 * Runs one status request for events: it parses the body as an EventSendResponse and hands its
 * processed list, plus any errors, to the client's event listener. Parse and network failures are
 * only logged, and nothing is reported to the listener in those cases.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Performs one GET of its url and reports processed and failed events to the
 * client's event listener.
 */
class EventStatusFetchTask implements Runnable {
    final ApiClient apiClient;
    final long timestampMs;
    final String url;

    EventStatusFetchTask(ApiClient apiClient, long timestampMs, String url) {
        this.apiClient = apiClient;
        this.timestampMs = timestampMs;
        this.url = url;
    }

    @Override
    public void run() {
        Log.beginSection("http");
        Response response = null;
        EventSendResponse responseJson = null;
        try {
            // Timing for this section starts from the timestamp the caller supplied, not from when
            // run begins.
            Log.setStartTime(timestampMs);
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            response = this.apiClient.client.newCall(request).execute();
            try {
                // The status code is not checked, so any body is parsed. A malformed body is
                // logged and leaves responseJson null, which skips the listener.
                responseJson = this.apiClient.gson.fromJson(response.body().charStream(), EventSendResponse.class);
            } catch (com.google.gson.JsonParseException e) {
                Log.error(e);
            }

            if (responseJson != null && this.apiClient.eventListener != null) {
                this.apiClient.eventListener.markProcessed(responseJson.processed);
                if (responseJson.errors != null) {
                    this.apiClient.eventListener.markErrors(responseJson.errors);
                }
            }
        } catch (IOException e) {
            Log.error(e);
        } finally {
            // Runs on success and on IOException, closing the response and ending the "http"
            // section opened above.
            SdkUtils.closeQuietly(response);
            Log.endSection();
        }
    }
}
