/*
 * Builds a PreviewData for a recording. When the first registered encoder reports the GIF as
 * available, it reuses that file. Otherwise it waits for the recording's frames and encodes them.
 * An encoding failure is logged and gives a PreviewData whose gifFile is null.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * The GIF that previews a recording, encoded first when it isn't there yet.
 */
class PreviewData {
    /**
     * Null when there is nothing to show.
     */
    final File gifFile;

    private PreviewData(File gifFile) {
        this.gifFile = gifFile;
    }

    static PreviewData create(Context context, Recording recording) {
        if (recording.getMediaId() == null) {
            recording.setMediaId(null);
        }
        String recordingId = recording.getRecordingId();
        String mediaId = recording.getMediaId();
        GifEncoder encoder = (GifEncoder) MediaEncoder.getEncoders(context).get(0);
        // Reuse path: no frames are read and nothing is encoded, only the output file for this
        // recording and media id is returned.
        if (encoder.isAvailable(context, recordingId, mediaId)) {
            return new PreviewData(encoder.getFormat().getOutputFile(context, recordingId, mediaId));
        }

        // create can block in awaitAndGetFrames(5000) before encoding starts.
        List<File> frames = recording.awaitAndGetFrames(5000);
        try {
            File gif = encoder.encode(context, recording, frames);
            return new PreviewData(gif);
        } catch (EncoderException e) {
            Log.warn("Unable to encode the preview of %s: %s", recordingId, e.getMessage());
            return new PreviewData(null);
        }
    }
}
