/*
 * Gson target for a fetch response: the shares and a list of ids.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ShareFetchResponse {
    @SerializedName("shares")
    List<Share> shares;
    @SerializedName("ids")
    List<String> ids;
}
