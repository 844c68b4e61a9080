package co.garlador.garlador;

import i5.b0_2;
import i5.f0_2;
import i5.g0_2;
import i5.h0_2;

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
        h0_2 response = null;
        try {
            // Section timing starts from the given timestamp rather than from now.
            Log.setStartTime(timestamp);
            String path = upload.baseUrl + "/gifs" + "?shareId=" + share.getShareId() +
                    "&mediaId=" + share.getMediaId();
            f0_2 request = new f0_2.a_2()
                    .k(path)
                    .h(g0_2.create(b0_2.d(mediaType.mimeType), file))
                    .b();
            response = upload.client.a(request).execute();
            // Only unsuccessful responses with status 500 or above count as failures; other error
            // codes are not reported.
            if (!response.k0() && response.N() >= 500) {
                Log.error("Failed to upload media, got %d", response.N());
                upload.onMediaUploadFailed(file, share);
            }
        } catch (IOException e) {
            Log.logException(e);
            Log.warn("Failed to upload media: %s", e.getMessage());
            upload.onMediaUploadFailed(file, share);
        } finally {
            // The file is deleted in every outcome, after any failure callback has run.
            boolean deleted = file.delete();
            if (!deleted) {
                Log.error("Failed to delete upload file: %s", file.getAbsolutePath());
            }
            GarladorUtils.closeQuietly(response);
            Log.endSection();
        }
    }
}
