package co.garlador.garlador;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats values for the text form of {@link Describable#appendState}.
 */
final class StateFormat {
    private StateFormat() {
    }

    /**
     * Appends the text quoted, with quotes, backslashes and control characters escaped, or null.
     */
    static void appendText(StringBuilder writer, String text) {
        if (text == null) {
            writer.append("null");
            return;
        }
        writer.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    writer.append("\\\"");
                    break;
                case '\\':
                    writer.append("\\\\");
                    break;
                case '\n':
                    writer.append("\\n");
                    break;
                case '\r':
                    writer.append("\\r");
                    break;
                case '\t':
                    writer.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        writer.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        writer.append(c);
                    }
            }
        }
        writer.append('"');
    }

    /**
     * Appends the number with at most three decimals, e.g. 0.5 or 0.333; NaN and infinities as
     * Java prints them.
     */
    static void appendNumber(StringBuilder writer, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            writer.append(value);
            return;
        }
        writer.append(new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value));
    }
}
