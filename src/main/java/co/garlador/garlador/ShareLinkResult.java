package co.garlador.garlador;

/**
 * A resolved share link: the path inside the app (without _m) and the share id (may be null).
 */
class ShareLinkResult {
    private final String sharePath;
    private final String shareId;

    ShareLinkResult(String sharePath, String shareId) {
        this.sharePath = sharePath;
        this.shareId = shareId;
    }

    String getSharePath() {
        return sharePath;
    }

    String getShareId() {
        return shareId;
    }
}
