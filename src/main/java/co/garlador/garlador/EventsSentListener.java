/*
 * Told which share records were sent after an event upload.
 */
package co.garlador.garlador;

import java.util.List;

interface EventsSentListener {
    void onEventsSent(List<ShareRecord> events);
}
