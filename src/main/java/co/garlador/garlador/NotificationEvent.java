/*
 * Base for share notifications sent by the server, holding a type string, share id, path and data
 * in final fields. Two instances are equal only when their concrete class and all four fields
 * match.
 */
package co.garlador.garlador;

import java.util.Objects;

/**
 * A notification from the server about a share, delivered with the answer to an events upload.
 */
public abstract class NotificationEvent {
    final String type;
    final String shareId;
    final String path;

    /** The share's data as a JSON string. */
    final String data;

    NotificationEvent(String type, String shareId, String path, String data) {
        this.type = type;
        this.shareId = shareId;
        this.path = path;
        this.data = data;
    }

    public String getShareId() {
        return shareId;
    }

    public String getPath() {
        return path;
    }

    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so two different subclasses are never equal even when their
        // fields are identical.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NotificationEvent other = (NotificationEvent) o;
        // Includes type, which has no getter and is left out of toString.
        return Objects.equals(type, other.type) && Objects.equals(shareId, other.shareId)
                && Objects.equals(path, other.path) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, shareId, path, data);
    }

    @Override
    public String toString() {
        // Starts with the concrete subclass's simple name, for example
        // SentShareOpenedEvent(shareId=..., path=..., data=...).
        return getClass().getSimpleName() + "(shareId=" + shareId + ", path=" + path + ", data=" + data + ")";
    }
}
