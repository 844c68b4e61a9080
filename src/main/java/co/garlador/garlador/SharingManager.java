/*
 * Keeps the user id in the preferences that DependencyManager provides, and holds the pending
 * share id in memory. It also routes share lists from the SharesListener and UploadListener
 * callbacks into a ShareStore. Each call fetches the store from DependencyManager using the
 * package name as the app identifier, and all writes go through ShareStore.update, which merges by
 * share id. Failures are only logged.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the user's identity (the referral code the server assigned), the id of a share in
 * progress, and the store of shares that the server's answers update.
 */
class SharingManager implements SharesListener, UploadListener {
    private static final String USER_ID_KEY = "garlador-user-id";
    private final Context context;
    /**
     * volatile makes a value set on one thread visible to a read on another.
     */
    private volatile String pendingShareId;

    SharingManager(Context context) {
        this.context = context;
    }

    String getPendingShareId() {
        return pendingShareId;
    }

    void setPendingShareId(String pendingShareId) {
        this.pendingShareId = pendingShareId;
    }

    String getUserId() {
        return DependencyManager.getInstance().getPrefs().getString(USER_ID_KEY, null);
    }

    /** A null user id forgets the stored one. */
    void setUserId(String userId) {
        SharedPreferences.Editor editor = DependencyManager.getInstance().getPrefs().edit();
        if (userId == null) {
            editor.remove(USER_ID_KEY);
        } else {
            editor.putString(USER_ID_KEY, userId);
        }
        // apply writes the change in the background, but getUserId sees the new value at once
        // through the same preferences object.
        editor.apply();
    }

    ShareStore getStore() {
        // The package name, parsed as a Uri, is the identifier that ShareStore hashes into its
        // file name.
        return DependencyManager.getInstance().getShareStore(context, Uri.parse(context.getPackageName()));
    }

    static void notifyShares(SharingManager manager, List<Share> shares, Garlador.ShareCallback callback) {
        // The callback receives the store's merged list, newest first, and not just the shares
        // passed in.
        manager.getStore().update(shares);
        callback.shares(manager.getStore().getShares());
    }

    @Override
    public void onSharesLoaded(List<Share> shares) {
        getStore().update(shares);
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        getStore().update(shares);
    }

    @Override
    public void notifyFailed() {
        Log.warn("Failed to update shares from the server");
    }

    @Override
    public void onFailed() {
        Log.warn("Failed to upload share");
    }

    @Override
    public void onGifUploaded(File gifFile, Share share) {
        // The share is marked submitted before the merge, so the stored copy that replaces the one
        // with the same id records the upload.
        share.setSubmitted(true);
        getStore().update(Collections.singletonList(share));
    }
}
