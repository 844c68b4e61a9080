/*
 * Persists recordings as JSON files in the app cache, one per recording id, using the SDK's shared
 * Gson instance. Failures on save or load are logged rather than thrown, so callers see an
 * unreadable recording as null.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Store for recording state
 */
class RecordingStore {
    private final Gson serializer;
    private final Context context;

    public RecordingStore(Context context) {
        this.context = context.getApplicationContext();
        serializer = DependencyManager.getInstance().getGson();
    }

    public void save(Recording recording) {
        // Gson leaves out transient and static fields, so the captor and lock are not written.
        String string = serializer.toJson(recording);
        File targetFile = SdkUtils.cacheFileFor(context, recording.getRecordingId());
        OutputStreamWriter out = null;
        try {
            out = SdkUtils.utf8Writer(targetFile);
            out.write(string);
            out.flush();
        } catch (IOException e) {
            Log.error("Failed to save state of recording '%s' to disk: %s", recording.getRecordingId(),
                    Log.stackTrace(e));
        } finally {
            SdkUtils.closeQuietly(out);
        }
    }

    public void delete(Recording recording) {
        deleteById(recording.getRecordingId());
    }

    public void deleteById(String recordingId) {
        // Removes the id's cache subdirectory together with everything in it.
        final File cacheStoreDir = SdkUtils.cacheSubdir(context, recordingId);
        SdkUtils.deleteDirectoryLogged(cacheStoreDir);
    }

    public Recording load(String recordingId) {
        File source = SdkUtils.cacheFileFor(context, recordingId);

        return loadFromFile(source);
    }

    public Recording loadFromFile(File source) {
        InputStreamReader in = null;
        try {
            // A missing file is the normal no-recording case and returns null without logging; any
            // other failure, including a malformed file, is logged and also gives null.
            if (!source.exists()) {
                return null;
            }
            in = SdkUtils.fileReader(source);
            JsonReader reader = serializer.newJsonReader(in);

            Recording recording = serializer.fromJson(reader, Recording.class);
            // The captor is transient and not restored by Gson, so the current process-wide captor
            // is attached, which also registers the recording as its size listener.
            recording.setCaptor(RecordingManager.getCaptureMethod());
            in.close();
            reader.close();
            return recording;
        } catch (Exception e) {
            Log.error("Got exception when deserializing recording, ignoring: %s", e.toString());
            return null;
        } finally {
            SdkUtils.closeQuietly(in);
        }
    }

}
