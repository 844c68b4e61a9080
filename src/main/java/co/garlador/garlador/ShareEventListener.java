package co.garlador.garlador;

import java.util.List;

/**
 * Receives what the server reports back: share notifications, the user's referral code, and
 * which uploaded events were processed or failed.
 */
interface ShareEventListener {
    void onSentShareOpened(SentShareOpenedEvent event);

    void onReceivedShareOpened(ReceivedShareOpenedEvent event);

    void onReferralCode(String referralCode);

    void markProcessed(List<String> processed);

    void markErrors(List<String> errors);
}
