package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * The kinds of media a recording is turned into, with their MIME type and file extension.
 */
enum MediaFileType {
    GIF("image/gif", ".gif"),
    PNG("image/png", ".png"),
    MP4("video/mp4", ".mp4");

    final String mimeType;
    final String extension;

    MediaFileType(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    /**
     * The file this kind of media of the recording is written to (under the media id's directory).
     */
    File getOutputFile(Context context, String recordingId, String mediaId) {
        return SdkUtils.recordingMediaFile(context, recordingId, mediaId, extension, false);
    }
}
