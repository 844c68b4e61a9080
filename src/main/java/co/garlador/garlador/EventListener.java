package co.garlador.garlador;

/**
 * The game's listener: links that opened the app, notifications about shares, and the outcome
 * of a share.
 */
public interface EventListener {
    void linkClicked(LinkClickedEvent e);

    void receivedShareOpened(ReceivedShareOpenedEvent e);

    void sentShareOpened(SentShareOpenedEvent e);

    void shareCompleted();

    void shareDismissed();

    void sharePossiblyCompleted();
}
