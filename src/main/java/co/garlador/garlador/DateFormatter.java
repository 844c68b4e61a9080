package co.garlador.garlador;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 in UTC with milliseconds, e.g. "2024-05-01T12:30:00.250Z". Parsing also takes the
 * form without the fraction of a second.
 */
class DateFormatter extends DateFormat {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    DateFormatter() {
        calendar = new GregorianCalendar(UTC, Locale.ROOT);
        numberFormat = NumberFormat.getIntegerInstance(Locale.ROOT);
        numberFormat.setGroupingUsed(false);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        calendar.setTimeZone(UTC);
        calendar.setTime(date);
        return toAppendTo.append(String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND)));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        int start = pos.getIndex();
        int i = start;
        int[] fields = new int[6];
        char[] separators = {'-', '-', 'T', ':', ':', 0};
        int[] widths = {4, 2, 2, 2, 2, 2};
        for (int f = 0; f < fields.length; f++) {
            int value = digits(source, i, widths[f]);
            if (value < 0) {
                pos.setErrorIndex(i);
                return null;
            }
            fields[f] = value;
            i += widths[f];
            if (separators[f] != 0) {
                if (i >= source.length() || source.charAt(i) != separators[f]) {
                    pos.setErrorIndex(i);
                    return null;
                }
                i++;
            }
        }
        int millis = 0;
        if (i < source.length() && source.charAt(i) == '.') {
            i++;
            int n = 0;
            while (i < source.length() && Character.isDigit(source.charAt(i))) {
                // Only the first three digits count: milliseconds.
                if (n < 3) {
                    millis = millis * 10 + (source.charAt(i) - '0');
                }
                n++;
                i++;
            }
            if (n == 0) {
                pos.setErrorIndex(i);
                return null;
            }
            for (; n < 3; n++) {
                millis *= 10;
            }
        }
        if (i >= source.length() || source.charAt(i) != 'Z') {
            pos.setErrorIndex(i);
            return null;
        }
        calendar.setTimeZone(UTC);
        calendar.clear();
        calendar.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
        calendar.set(Calendar.MILLISECOND, millis);
        pos.setIndex(i + 1);
        return calendar.getTime();
    }

    private static int digits(String s, int from, int count) {
        if (from + count > s.length()) {
            return -1;
        }
        int value = 0;
        for (int i = from; i < from + count; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
