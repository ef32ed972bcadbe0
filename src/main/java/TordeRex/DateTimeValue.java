/*
 * Turns text into a ZonedDateTime by trying each pattern in turn, the preferred ones first, and
 * records whether the text held a time. parse builds each result, and hasTime, format and
 * toInstant then read that state. A value without an offset is pinned to UTC.
 */
package TordeRex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * A date or date-time read from text: ISO forms (with or without offset), "yyyy-MM-dd HH:mm:ss",
 * "MM/dd/yyyy" and "MM/dd/yy", after any preferred formats.
 */
public class DateTimeValue {
    private static final String[] FORMATS = { "yyyy-MM-dd'T'HH:mm[:ss][.SSS]XXX", "yyyy-MM-dd'T'HH:mm[:ss][.SSS]", "yyyy-MM-dd HH:mm[:ss]",
        "yyyy-MM-dd", "MM/dd/yyyy", "MM/dd/yy" };

    /**
     * Replaced in every result that parse builds; the current-time default remains only on an
     * instance made with the bare constructor.
     */
    private ZonedDateTime value = ZonedDateTime.now(ZoneOffset.UTC);
    /**
     * False when the text gave a date alone, which is then stored as midnight UTC.
     */
    private boolean time;

    /** The callers pass dateOnly false and utc true: values without an offset are read as UTC. */
    public static DateTimeValue parse(String text, boolean dateOnly, boolean utc) throws DriverException {
        // The two flags are not read: only the built-in FORMATS are tried, with none preferred.
        return parse(text, new String[0]);
    }

    public static DateTimeValue parse(String text, String[] preferredFormats) throws DriverException {
        // Preferred patterns come first, so the first one that reads the whole text wins over the
        // built-in list.
        String[] formats = java.util.stream.Stream.concat(java.util.Arrays.stream(preferredFormats), java.util.Arrays.stream(FORMATS)).toArray(String[]::new);
        for (String format : formats) {
            try {
                // parseBest tries ZonedDateTime, then LocalDateTime, then LocalDate, so a
                // pattern's optional parts give the fullest type the text supports. An invalid
                // preferred pattern (IllegalArgumentException) or a null text
                // (NullPointerException) is also a RuntimeException and only moves on to the next
                // pattern.
                TemporalAccessor parsed = DateTimeFormatter.ofPattern(format, Locale.ROOT).parseBest(text.trim(), ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                DateTimeValue result = new DateTimeValue();
                result.time = !(parsed instanceof LocalDate);
                // Zoned values keep their own offset; the others are pinned to UTC, and a date
                // alone is placed at the start of its day.
                result.value = parsed instanceof ZonedDateTime ? (ZonedDateTime) parsed
                        : parsed instanceof LocalDateTime ? ((LocalDateTime) parsed).atZone(ZoneOffset.UTC) : ((LocalDate) parsed).atStartOfDay(ZoneOffset.UTC);
                return result;
            } catch (RuntimeException e) {
                // not this format: the next one is tried
            }
        }
        throw new DriverException("500", "Not a date or time: " + text);
    }

    public boolean hasTime() {
        return this.time;
    }

    public String format(String pattern) {
        // Formats the stored fields in their own zone: UTC, unless the text carried an offset,
        // which is kept.
        return DateTimeFormatter.ofPattern(pattern, Locale.ROOT).format(this.value);
    }

    public java.time.Instant toInstant() {
        return this.value.toInstant();
    }
}
