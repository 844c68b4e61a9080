/*
 * Wraps one SimpleDateFormat fixed to UTC and hands formatting and parsing to it, so it can be
 * used wherever a DateFormat is expected.
 */
package co.garlador.garlador;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 in UTC with milliseconds, e.g. "2024-05-01T12:30:00.250Z". Not thread-safe: make one
 * per use.
 */
class DateFormatter extends DateFormat {
    private final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);

    DateFormatter() {
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // DateFormat's own calendar and numberFormat fields point at the wrapped formatter's, so
        // inherited methods that read them see the same UTC calendar instead of null.
        calendar = iso.getCalendar();
        numberFormat = iso.getNumberFormat();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return iso.format(date, toAppendTo, fieldPosition);
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return iso.parse(source, pos);
    }
}
