/*
 * Gson-mapped configuration response holding three instrumentation rates, a list of notification
 * events and a referral code, each bound to its JSON key by @SerializedName.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ConfigResponse {
    @SerializedName("instrumentationRate")
    public int instrumentationRate;

    @SerializedName("lfInstrumentationRate")
    public int lfInstrumentationRate;

    @SerializedName("hfInstrumentationRate")
    public int hfInstrumentationRate;

    @SerializedName("notifications")
    public List<NotificationEvent> notifications;

    @SerializedName("referralCode")
    public String referralCode;
}
