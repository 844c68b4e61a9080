/*
 * Runs one share upload on the API client's HTTP client. A successful body is parsed into a
 * ShareResult, which is handed to the client together with a one-element list holding this share.
 * Server errors resubmit the same share through uploadShare. Other HTTP failures and I/O errors
 * notify the upload listener if one is set.
 */
package co.garlador.garlador;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Collections;

class ShareUploadTask implements Runnable {
    final ApiClient uploader;
    final long startTime;
    final Request request;
    final Share share;

    ShareUploadTask(ApiClient apiClient, long startTime, Request request, Share share) {
        this.uploader = apiClient;
        this.startTime = startTime;
        this.request = request;
        this.share = share;
    }

    @Override
    public void run() {
        Log.beginSection("http");
        Response response = null;
        try {
            // Sets the logging start time to the time captured when the task was created, rather
            // than when it runs.
            Log.setStartTime(this.startTime);
            response = this.uploader.client.newCall(this.request).execute();
            ShareResult shareResult = null;
            if (response.isSuccessful()) {
                try {
                    // A parse failure is only logged and leaves shareResult null, so neither
                    // client handler runs and the listener is not told.
                    shareResult = this.uploader.gson.fromJson(response.body().charStream(), ShareResult.class);
                } catch (JsonParseException e) {
                    Log.error(e);
                }
                if (shareResult != null) {
                    this.uploader.handleUploadedShare(shareResult);
                    this.uploader.notifySharesLoaded(Collections.singletonList(this.share));
                }
            } else {
                Log.debug("Failed to upload share, got %d", response.code());
                // For example, 503 resubmits the share, while 404 goes to onFailed.
                if (response.code() >= 500) {
                    this.uploader.uploadShare(this.share);
                } else if (this.uploader.uploadListener != null) {
                    this.uploader.uploadListener.onFailed();
                }
            }
        } catch (IOException e) {
            Log.error(e);
            Log.warn("Failed to submit share: %s", e.getMessage());
            if (this.uploader.uploadListener != null) {
                this.uploader.uploadListener.onFailed();
            }
        } finally {
            // Runs on every path; response is still null here if execute threw before returning.
            SdkUtils.closeQuietly(response);
            Log.endSection();
        }
    }
}
