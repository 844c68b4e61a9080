/*
 * Four callbacks an implementing component receives: refresh, resume, pause and stop.
 */
package co.garlador.garlador;

interface Lifecycle {
    void refresh();

    void resume();

    void pause();

    void stop();
}
