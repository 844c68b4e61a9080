/*
 * Gson model for the id field of an uploaded share's data.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

class ShareData {
    @SerializedName("id")
    String id;
}
