package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * Hawk credentials inside the decoded app configuration.
 */
class AppSecret {
    @SerializedName("id")
    String id;
    @SerializedName("secret")
    String value;
}
