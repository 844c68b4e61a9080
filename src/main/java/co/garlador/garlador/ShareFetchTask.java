/*
 * Fetches shares for the queued ids in batches of at most 25, sending one GET to /shares?ids=...
 * per batch. Shares and ids from successful, parseable responses are accumulated. In the finally
 * block, whatever was gathered goes to the client's notifySharesLoaded and to the callback on its
 * handler, even after a network failure. The task drains the caller's pendingIds queue.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches shares from the server in order to populate the local cache.
 */
class ShareFetchTask implements Runnable {
    final ApiClient apiClient;
    final long timestampMs;
    final Queue<String> pendingIds;
    final Garlador.ShareCallback callback;

    ShareFetchTask(ApiClient apiClient,
                   long timestampMs,
                   Queue<String> pendingIds,
                   Garlador.ShareCallback callback) {
        this.apiClient = apiClient;
        this.timestampMs = timestampMs;
        this.pendingIds = pendingIds;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.beginSection("http");
        List<Share> parsedShares = new ArrayList<Share>();
        List<String> parsedIds = new ArrayList<String>();
        try {
            Log.setStartTime(timestampMs);
            final int SHARES_PER_REQUEST = 25;
            // Used only as a capacity hint. For example, 60 ids give ceil(2.4) = 3.
            int requests = (int) Math.ceil(this.pendingIds.size() / (float) SHARES_PER_REQUEST);
            List<Queue<String>> requestIds = new ArrayList<Queue<String>>(requests);

            int numIds = this.pendingIds.size();
            // With 60 ids, two batches of 25 are split off and the remaining 10 form the last
            // batch. With exactly 25 the loop never runs and there is a single batch. With zero
            // ids there is one empty batch, whose query is "?ids=".
            while (numIds > SHARES_PER_REQUEST) {
                Queue<String> shareIds = new ArrayDeque<String>(SHARES_PER_REQUEST);
                for (int i = 0; i < SHARES_PER_REQUEST; i++) {
                    shareIds.add(this.pendingIds.remove());
                }
                requestIds.add(shareIds);

                numIds = this.pendingIds.size();
            }
            // The last batch is the caller's queue object itself, not a copy.
            requestIds.add(this.pendingIds);

            for (Queue<String> ids : requestIds) {
                String query = "?ids=" + SdkUtils.join(ids, ",");
                Request request = new Request.Builder()
                        .url(apiClient.baseUrl + "/shares" + query)
                        .get()
                        .build();
                Response response = null;
                ShareFetchResponse fetchResponse = null;
                try {
                    response = apiClient.client.newCall(request).execute();
                    // Responses with a non-2xx status are skipped and add nothing.
                    if (response.isSuccessful()) {
                        try {
                            fetchResponse = this.apiClient.gson.fromJson(response.body().charStream(), ShareFetchResponse.class);
                        } catch (com.google.gson.JsonParseException e) {
                            Log.error(e);
                        }
                        if (fetchResponse != null && fetchResponse.shares != null) {
                            parsedShares.addAll(fetchResponse.shares);
                        }
                        if (fetchResponse != null && fetchResponse.ids != null) {
                            parsedIds.addAll(fetchResponse.ids);
                        }
                    }
                } finally {
                    // Closes each response before the next batch is requested.
                    SdkUtils.closeQuietly(response);
                }
            }
        } catch (IOException e) {
            // An IOException in any batch stops the remaining batches. Results from earlier
            // batches are kept and still delivered.
            Log.error(e);
            Log.info("Failed to update shares: %s", e.getMessage());
            if (this.apiClient.sharesListener != null) {
                this.apiClient.sharesListener.notifyFailed();
            }
        } finally {
            // Update the share store and call the callback
            this.apiClient.notifySharesLoaded(parsedShares);
            // The callback may receive a partial or empty list.
            SdkUtils.runOnHandler(this.callback, new ShareCallbackTask(this, parsedShares));
            Log.endSection();
        }
    }
}
