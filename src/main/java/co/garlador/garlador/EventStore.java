package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * Location of the SDK's event files (the files dir's "Garlador" directory).
 */
class EventStore {
    final File dir;

    private EventStore(File dir) {
        this.dir = dir;
    }

    static EventStore create(Context context) {
        return new EventStore(new File(context.getFilesDir(), "Garlador"));
    }
}
