package co.garlador.garlador;

import java.io.Serializable;

/**
 * Identifies a share: an optional 8-character user id followed by the 8-character share id.
 */
public class ReferralCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int ID_LENGTH = 8;

    private final String userId;
    private final String shareId;

    ReferralCode(String userId, String shareId) {
        this.userId = userId;
        this.shareId = shareId;
    }

    /** The last 8 characters are the share id, anything before them the user id. */
    static ReferralCode parse(String code) {
        if (code.length() <= ID_LENGTH) {
            return new ReferralCode(null, code);
        }
        int split = code.length() - ID_LENGTH;
        return new ReferralCode(code.substring(0, split), code.substring(split));
    }

    public String getShareId() {
        return shareId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasUserId() {
        return userId != null && !userId.isEmpty();
    }

    @Override
    public String toString() {
        return (userId != null ? userId : "") + shareId;
    }

    public String toString(boolean verbose) {
        return verbose ? "ReferralCode(userId=" + userId + ", shareId=" + shareId + ")" : toString();
    }
}
