/*
 * Answers file questions using the Context from Services. Methods that need a context return false
 * or null when none is available, while fileExists checks a plain path and needs no context.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

import services.Services;

/**
 *  Android filesystem access.
 */
public class AndroidFileSystem {
    /**
     *  Test if the given asset path exists.
     */
    public boolean assetExists(String assetPath) {
        Context context = Services.instance().context();
        if (context == null) {
            return false;
        }

        AssetManager assetManager = context.getAssets();
            try {
                // Opening and then closing the asset is the existence test; the stream is closed
                // at once so no handle stays open, and any IOException, including a missing asset,
                // yields false.
                assetManager.open(assetPath).close();
                return true;
            } catch (IOException e) {
                return false;
            }
    }

    public Object assetManager() {
        Context context = Services.instance().context();
        return context == null ? null : context.getAssets();
    }

    public String cachesDirectory() {
        Context context = Services.instance().context();
        // Gives an absolute path string, or null before a context exists.
        return context == null ? null : context.getCacheDir().getAbsolutePath();
    }

    public boolean fileExists(String path) {
        File file = new File(path);
        // File.exists is also true for directories, not just regular files.
        return file.exists();
    }

    public String filesDirectory() {
        Context context = Services.instance().context();
        return context == null ? null : context.getFilesDir().getAbsolutePath();
    }
}
