package co.garlador.garlador;

/**
 * Tells the user who opened a share link which share it was.
 */
public class ReceivedShareOpenedEvent extends NotificationEvent {
    static final String TYPE = "receivedShareOpened";

    ReceivedShareOpenedEvent(String shareId, String path, String data) {
        super(TYPE, shareId, path, data);
    }
}
