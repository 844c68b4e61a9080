/*
 * Adapts a share callback so that a delivered list of shares is passed, with the wrapped callback,
 * to the sharing manager's static notifyShares.
 */
package co.garlador.garlador;

import java.util.List;

class ShareCallbackWrapper implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackWrapper(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(List<Share> records) {
        SharingManager.notifyShares(this.manager, records, this.callback);
    }
}
