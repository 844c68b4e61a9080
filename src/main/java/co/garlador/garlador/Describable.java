package co.garlador.garlador;

import com.google.gson.JsonObject;

/**
 * An object that can describe its state for debug reports, as JSON properties or as text.
 */
interface Describable {
    void writeState(JsonObject writer, String prefix);

    void appendState(StringBuilder writer, String prefix);
}
