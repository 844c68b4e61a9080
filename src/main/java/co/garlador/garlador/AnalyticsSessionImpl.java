/*
 * Keeps one session id, made lazily by getId and cleared by reset; both are synchronized, so
 * concurrent first calls share a single id.
 */
package co.garlador.garlador;

class AnalyticsSessionImpl implements AnalyticsSession {
    private String sessionId;

    @Override
    public synchronized String getId() {
        if (sessionId == null) {
            sessionId = SdkUtils.randomString(16);
        }
        return sessionId;
    }

    @Override
    public synchronized void reset() {
        sessionId = null;
    }
}
