package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the recording directories under SdkUtils.baseDir (named by the md5 of the recording id).
 */
class RecordingFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }
}
