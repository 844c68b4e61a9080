/*
 * Uploads one media file as the body of a blocking OkHttp POST to the API's /gifs endpoint, tagged
 * with the share and media ids, and reports the outcome back to the ApiClient. The local file is
 * deleted once the attempt ends, whatever the result.
 */
package co.garlador.garlador;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

/*
Task that's responsible for uploading a media (e.g. gif) file
 */
class MediaUploadTask implements Runnable {
    final ApiClient upload;
    final long timestamp;
    final Share share;
    final MediaFileType mediaType;
    final File file;

    MediaUploadTask(ApiClient upload, long timestamp, Share share, MediaFileType mediaType, File file) {
        this.upload = upload;
        this.timestamp = timestamp;
        this.share = share;
        this.mediaType = mediaType;
        this.file = file;
    }

    @Override
    public void run() {
        Log.beginSection("http");
        Response response = null;
        try {
            Log.setStartTime(timestamp);
            String path = upload.baseUrl + "/gifs" + "?shareId=" + share.getShareId() +
                    "&mediaId=" + share.getMediaId();
            Request request = new Request.Builder()
                    .url(path)
                    .post(RequestBody.create(MediaType.get(mediaType.mimeType), file))
                    .build();
            response = upload.client.newCall(request).execute();
            // Success calls onGifUploaded; a 5xx status or an IOException calls
            // onMediaUploadFailed; other unsuccessful codes such as 404 call neither.
            if (response.isSuccessful()) {
                upload.onGifUploaded(file, share);
            } else if (response.code() >= 500) {
                Log.error("Failed to upload media, got %d", response.code());
                upload.onMediaUploadFailed(file, share);
            }
        } catch (IOException e) {
            Log.error(e);
            Log.warn("Failed to upload media: %s", e.getMessage());
            upload.onMediaUploadFailed(file, share);
        } finally {
            // Runs on every path, so the file is gone even after a failure; the response is closed
            // and the log section opened above is ended here.
            boolean deleted = file.delete();
            if (!deleted) {
                Log.error("Failed to delete upload file: %s", file.getAbsolutePath());
            }
            SdkUtils.closeQuietly(response);
            Log.endSection();
        }
    }
}
