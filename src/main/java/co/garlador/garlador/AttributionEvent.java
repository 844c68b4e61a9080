package co.garlador.garlador;

/**
 * Reports that a preview of a recording was rendered.
 */
class AttributionEvent extends ShareRecord {
    private AttributionEvent(String sessionId) {
        super("preview-rendered", sessionId);
    }

    static AttributionEvent create(String sessionId) {
        return new AttributionEvent(sessionId);
    }
}
