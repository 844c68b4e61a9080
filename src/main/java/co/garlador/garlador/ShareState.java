/*
 * Share states, which Gson writes as "sent" and "opened".
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

public enum ShareState {
    @SerializedName("sent") SENT,
    @SerializedName("opened") OPENED
}
