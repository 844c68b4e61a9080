package co.garlador.garlador;

import android.net.Uri;

/**
 * Reports that the app was opened through a link; the share id is the link's _m parameter.
 */
class LinkEvent extends ShareRecord {
    private LinkEvent(String sessionId) {
        super("link-opened", sessionId);
    }

    static LinkEvent build(String sessionId, Uri referralUri, Uri nextUri) {
        LinkEvent event = new LinkEvent(sessionId);
        if (referralUri != null) {
            event.details.url = referralUri.toString();
            if (!referralUri.isOpaque()) {
                event.details.shareId = referralUri.getQueryParameter("_m");
            }
        }
        event.details.nextUrl = nextUri != null ? nextUri.toString() : null;
        return event;
    }
}
