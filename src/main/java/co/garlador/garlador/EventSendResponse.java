/*
 * Server reply to an event upload, read by Gson; either list is null when the JSON leaves it out.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class EventSendResponse {
    @SerializedName("processed")
    List<String> processed;
    @SerializedName("errors")
    List<String> errors;
}
