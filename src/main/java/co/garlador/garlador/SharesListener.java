/*
 * Callbacks for a loaded or updated share list, or a failure.
 */
package co.garlador.garlador;

import java.util.List;

interface SharesListener {
    void onSharesLoaded(List<Share> shares);

    void onSharesUpdated(List<Share> shares);

    void notifyFailed();
}
