package co.garlador.garlador;

/**
 * How GIF colour tables are made: FIXED uses one 3-3-2 RGB palette, DYNAMIC the most used colours
 * of the recording.
 */
public enum GifColorTable {
    DYNAMIC,
    FIXED
}
