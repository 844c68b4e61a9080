package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modification time, oldest first, or newest first when byNewest.
 */
class FileAgeComparator implements Comparator<File> {
    private final boolean byNewest;

    FileAgeComparator(boolean byNewest) {
        this.byNewest = byNewest;
    }

    @Override
    public int compare(File a, File b) {
        int order = Long.compare(a.lastModified(), b.lastModified());
        return byNewest ? -order : order;
    }
}
