/*
 * Value object handed to the app for a link that opened it, compared and hashed by its path and
 * share id.
 */
package co.garlador.garlador;

import java.util.Objects;

/**
 * A share link opened the app: the path inside the app it points at, and the share's id.
 */
public class LinkClickedEvent {
    private final String path;
    private final String shareId;

    /**
     * Package-private, so only SDK code creates these events.
     */
    LinkClickedEvent(String path, String shareId) {
        this.path = path;
        this.shareId = shareId;
    }

    public String getPath() {
        return path;
    }

    public String getShareId() {
        return shareId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so a subclass instance with equal path and shareId also matches, while
        // null fails this test.
        if (!(o instanceof LinkClickedEvent)) {
            return false;
        }
        LinkClickedEvent other = (LinkClickedEvent) o;
        return Objects.equals(path, other.path) && Objects.equals(shareId, other.shareId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, shareId);
    }

    @Override
    public String toString() {
        return "LinkClickedEvent(path=" + path + ", shareId=" + shareId + ")";
    }
}
