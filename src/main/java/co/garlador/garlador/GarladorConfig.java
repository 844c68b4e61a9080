/*
 * Holds the optional event listener handed to start, set through a chainable setter that returns
 * this same config.
 */
package co.garlador.garlador;

/**
 * Settings given to Garlador.start.
 */
public class GarladorConfig {
    private EventListener eventListener;

    public GarladorConfig() {
    }

    public GarladorConfig eventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    EventListener getEventListener() {
        return eventListener;
    }
}
