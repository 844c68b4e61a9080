package co.garlador.garlador;

/**
 * Thrown when a recording can't be turned into media.
 */
class EncoderException extends Exception {
    EncoderException(String message) {
        super(message);
    }

    EncoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
