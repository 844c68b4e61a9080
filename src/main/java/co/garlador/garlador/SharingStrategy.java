package co.garlador.garlador;

/**
 * MEDIA shares the recording's GIF (or the fallback image) with the link; LINK shares the link
 * alone.
 */
public enum SharingStrategy {
    MEDIA,
    LINK
}
