/*
 * Turns an encoded configuration string into an AppConfig by Base64-decoding it without line
 * wrapping, inflating the bytes as raw deflate with a preset dictionary, and parsing the UTF-8
 * text with Gson. The getters then read the parsed secret and app identifier. Every decoding
 * failure surfaces as a RuntimeException with the same message.
 */
package co.garlador.garlador;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class AppConfig {
    /**
     * Preset dictionary used to inflate the compressed configuration
     */
    private static final byte[] dictionary = SdkUtils.toUtf8Bytes(
         "customDomain" +
         "serverPublicKey" +
         "appIdentifier" +
         "secretid\":");

    private AppConfig() {

    }
    static public AppConfig decode(String encodedConfig) {
        byte[] decoded = Base64.decode(encodedConfig, Base64.NO_WRAP);

        // Passing true selects raw deflate with no zlib header, so the dictionary has to be set up
        // front and must match the one the data was compressed with.
        Inflater decompressor = new Inflater(true);
        decompressor.setDictionary(dictionary);

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        InflaterOutputStream inflater = new InflaterOutputStream(outputBuffer, decompressor);
        try {
            inflater.write(decoded);
            String fullConfig = new String(outputBuffer.toByteArray(), "UTF-8");
            AppConfig config =  new Gson().fromJson(fullConfig, AppConfig.class);
            // Gson returns null for empty input, and that case is reported the same way as a
            // stream failure.
            if (config == null) {
                throw new RuntimeException("Invalid app configuration");
            }
            return config;
        } catch (IOException e) {
            throw new RuntimeException("Invalid app configuration");
        }
    }

    @SerializedName("secret")
    private AppSecret secret;
    @SerializedName("appIdentifier")
    private String appIdentifier;

    /**
     * Throws NullPointerException when the parsed JSON had no "secret" object.
     */
    public String getSecretValue() {
        return this.secret.value;
    }

    public String getAppIdentifier() {
        return this.appIdentifier;
    }

    public String getSecretId() {
        return this.secret.id;
    }
}
