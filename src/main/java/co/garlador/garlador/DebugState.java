package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

class DebugState {
    /** Handler of the thread that set the latest callback; null runs callbacks directly. */
    static final AtomicReference<Handler> callbackHandler = new AtomicReference<>();
}
