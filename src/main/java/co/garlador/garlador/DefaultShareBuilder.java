/*
 * Makes the share record for the default channel, carrying the session id and the pending share's
 * status and id.
 */
package co.garlador.garlador;

/**
 * Builds the "share" event for the default channel.
 */
class DefaultShareBuilder {
    static ShareRecord build(String sessionId, String pendingStatus, String pendingShareId) {
        ShareRecord record = new ShareRecord("share", sessionId);
        record.details.status = pendingStatus;
        record.details.shareId = pendingShareId;
        record.details.channel = "default";
        return record;
    }
}
