/*
 * Gson model of an upload response; getId returns null when data is absent.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

class ShareResult {
    @SerializedName("data")
    private ShareData data;

    public String getId() {
        if (this.data == null) {
            return null;
        }
        return this.data.id;
    }
}
