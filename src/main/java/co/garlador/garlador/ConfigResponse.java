package co.garlador.garlador;

import java.util.List;

/**
 * Plain data holder; unset int fields read as 0, and the list and the string as null.
 */
class ConfigResponse {
    @z3.c_2("instrumentationRate")
    public int instrumentationRate;

    @z3.c_2("lfInstrumentationRate")
    public int lfInstrumentationRate;

    @z3.c_2("hfInstrumentationRate")
    public int hfInstrumentationRate;

    @z3.c_2("notifications")
    public List<NotificationEvent> notifications;

    @z3.c_2("referralCode")
    public String referralCode;
}
