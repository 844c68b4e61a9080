/*
 * Callbacks for a failed upload or a GIF uploaded for a share.
 */
package co.garlador.garlador;

import java.io.File;

interface UploadListener {
    void onFailed();

    void onGifUploaded(File gifFile, Share share);
}
