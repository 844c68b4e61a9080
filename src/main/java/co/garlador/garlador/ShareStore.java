/*
 * Keeps the app's shares in a list that is read lazily from one JSON file per app identifier, and
 * rewrites the whole file after every add or update. The methods that are not private are
 * synchronized, and add, getShares and update go through load(), which reads the file only while
 * the cache is null. clear sets the cache to an empty list and deletes the file, so nothing is
 * reloaded afterwards. Read and write failures are logged rather than thrown, so an unreadable
 * file leaves an empty list in memory.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's shares, kept in memory and persisted as a JSON list in
 * files/Garlador/shares-&lt;md5 of the app identifier&gt;.json.
 */
class ShareStore {
    /**
     * The parameterized List<Share> type makes Gson convert each element with the Share adapter.
     */
    private static final Type LIST_TYPE = TypeToken.getParameterized(List.class, Share.class).getType();
    private final File file;
    private List<Share> shares;

    ShareStore(Context context, Uri appIdentifier) {
        // Each app identifier hashes to its own file name, so stores for different identifiers
        // never share a file.
        this.file = new File(context.getFilesDir(),
                "Garlador/shares-" + SdkUtils.md5Hex(appIdentifier.toString()) + ".json");
    }

    synchronized void add(Share share) {
        load().add(share);
        save();
    }

    /** A copy, newest first. */
    synchronized List<Share> getShares() {
        // Callers get a sorted copy, so sorting or changing it leaves the cached list and the file
        // untouched.
        List<Share> copy = new ArrayList<>(load());
        Collections.sort(copy);
        return copy;
    }

    /** Replaces the stored shares that have the same share id and adds the others. */
    synchronized void update(List<Share> updated) {
        List<Share> stored = load();
        for (Share share : updated) {
            // Linear search for the first stored share with the same id. Example: stored [a, b]
            // updated with [b', c] becomes [a, b', c]. A second entry in the update with an id
            // already handled replaces the first one.
            int index = -1;
            for (int i = 0; i < stored.size(); i++) {
                if (stored.get(i).getShareId().equals(share.getShareId())) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                stored.set(index, share);
            } else {
                stored.add(share);
            }
        }
        save();
    }

    synchronized void clear() {
        shares = new ArrayList<>();
        SdkUtils.deleteFile(file);
    }

    private List<Share> load() {
        if (shares != null) {
            return shares;
        }
        // The cache is set before the file is read, so a failed or empty read still leaves a
        // non-null list and later calls do not retry the read.
        shares = new ArrayList<>();
        if (!file.exists()) {
            return shares;
        }
        InputStreamReader reader = null;
        try {
            reader = SdkUtils.fileReader(file);
            List<Share> loaded = DependencyManager.getInstance().getGson().fromJson(reader, LIST_TYPE);
            // Gson returns null for an empty file, which leaves the list empty.
            if (loaded != null) {
                shares.addAll(loaded);
            }
        } catch (IOException | JsonParseException e) {
            Log.warn("Failed to read shares from disk: %s", e.getMessage());
        } finally {
            SdkUtils.closeQuietly(reader);
        }
        return shares;
    }

    private void save() {
        OutputStreamWriter writer = null;
        try {
            // Creates the Garlador directory on the first save.
            file.getParentFile().mkdirs();
            writer = SdkUtils.utf8Writer(file);
            // The entire cached list is serialized on every save, not just the changed entries.
            writer.write(DependencyManager.getInstance().getGson().toJson(shares, LIST_TYPE));
            writer.flush();
        } catch (IOException e) {
            Log.warn("Failed to save shares to disk: %s", e.getMessage());
        } finally {
            SdkUtils.closeQuietly(writer);
        }
    }
}
