package co.garlador.garlador;

/**
 * Tells the sharer that someone opened one of their shares.
 */
public class SentShareOpenedEvent extends NotificationEvent {
    static final String TYPE = "sentShareOpened";

    SentShareOpenedEvent(String shareId, String path, String data) {
        super(TYPE, shareId, path, data);
    }
}
