/*
 * Static helpers for text, numbers, booleans, file reads and DataItem copies, with no shared
 * state. Some helpers answer null input with a fixed result (isEmpty, equalsIgnoreCase, toInt,
 * contains, startsWith, getExtension). Others, such as split, replace and urlEncode, need a
 * non-null value. Both split overloads share one rule: the separator is literal and empty parts
 * are kept. The three-argument form then filters out the empty parts, and containsItem builds on
 * the literal split.
 */
package TordeRex;

import java.util.Vector;

/**
 * String and value helpers shared by the engine; one name per function.
 */
public class Util {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal. A null a never equals a non-null b, and a non-null a against a null
        // b gives false through String.equalsIgnoreCase.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * The name as an XML/OData identifier: characters other than letters, digits and '_' become '_',
     * and a '_' goes in front when it does not start with a letter or '_'.
     */
    public static String toIdentifier(String name) {
        // \p{L} and \p{N} are Unicode classes, so accented letters and other scripts survive. For
        // example "2nd col" becomes "2nd_col", and because '2' is not a letter the result is
        // "_2nd_col". An empty name gives "_".
        String id = name.replaceAll("[^\\p{L}\\p{N}_]", "_");
        return id.isEmpty() || !(Character.isLetter(id.charAt(0)) || id.charAt(0) == '_') ? "_" + id : id;
    }

    /** The value as an int; the default when it is null, empty or not a number. */
    public static int toInt(String value, int defaultValue) {
        try {
            // Trimming lets " 42 " read as 42. Text out of int range, such as "99999999999", also
            // throws NumberFormatException and falls back to the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** true/yes/on/1 and false/no/off/0 (any case); the default for anything else. */
    public static boolean toBoolean(String value, boolean defaultValue) {
        String v = value == null ? "" : value.trim().toLowerCase();
        // The true list is tested first. A value in neither list, such as "maybe", gives
        // defaultValue because the negated false-list test is ANDed with it. A false-list value
        // gives false whatever the default is.
        return v.matches("true|yes|on|1") || !v.matches("false|no|off|0") && defaultValue;
    }

    public static String valueOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /** Splits on the literal separator, keeping empty parts. */
    public static String[] split(String value, String separator) {
        // Pattern.quote makes separators like "." or "|" literal, and limit -1 keeps trailing
        // empty strings: "a,,b," gives [a, , b, ]. An empty value gives one empty part.
        return value.split(java.util.regex.Pattern.quote(separator), -1);
    }

    public static boolean contains(String value, String part, boolean ignoreCase) {
        // part must not be null. Lower-casing both sides gives a case-insensitive containment
        // test.
        return value != null && (ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part));
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        // regionMatches returns false when prefix is longer than value, so no length check is
        // needed.
        return value != null && value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static String replace(String value, String from, String to) {
        return value.replace(from, to);
    }

    /** Copies the values of each name of source into target, where target has none or overwrite is set. */
    public static void copyItem(DataItem source, DataItem target, boolean overwrite) {
        for (String name : source.getNames()) {
            // A name is copied when overwrite is set or target has no values for it. set puts the
            // first value in and add appends the rest, keeping their order. Each name of source is
            // expected to hold at least one value, because get(0) reads the first.
            if (overwrite || target.getValues(name).isEmpty()) {
                Vector<String> values = source.getValues(name);
                target.set(name, values.get(0));
                values.stream().skip(1).forEach(v -> target.add(name, v));
            }
        }
    }

    public static DataItem copyItem(DataItem item) {
        DataItem copy = new DataItem();
        // overwrite is passed as true, but since copy starts empty every name would be copied
        // either way.
        copyItem(item, copy, true);
        return copy;
    }

    /**
     * Records where an error response keeps its message and code and which codes are not errors
     * (matched by match, e.g. EQUALS); RequestProcessor reads them. The other paths and the format are not kept.
     */
    public static void setErrorPaths(DataItem settings, String[] messagePaths, String[] codePaths, String[] reportCodePaths, String[] ignoredCodes, String match, String[] optionalPaths, String[] fallbackPaths, String format) {
        // The three arrays and the three setting names are paired by index. A null array adds
        // nothing.
        String[][] lists = { messagePaths, codePaths, ignoredCodes };
        String[] names = { "error:messagepath", "error:codepath", "error:ignoredcode" };
        for (int i = 0; i < names.length; i++) {
            for (String value : lists[i] == null ? new String[0] : lists[i]) {
                // Values go in with add, the same call copyItem uses for the second and later
                // values of a name.
                settings.add(names[i], value);
            }
        }
        // match is written with set, not add.
        settings.set("error:ignorematch", match);
    }

    /** The keys of the table, sorted. */
    public static String[] getKeys(java.util.Hashtable table) {
        // Keys of any type become text through String.valueOf before sorting, so the order is by
        // string: "10" sorts before "9".
        return ((java.util.Set<Object>) table.keySet()).stream().map(String::valueOf).sorted().toArray(String[]::new);
    }

    /** The value as a JSON string literal; null stays null. */
    public static String toJsonValue(String value) {
        // Jackson's TextNode renders the value as a quoted JSON string with its escapes.
        return value == null ? null : com.fasterxml.jackson.databind.node.TextNode.valueOf(value).toString();
    }

    /** The form names are compared in: trimmed and lower-case. */
    public static String normalizeKey(String name) {
        return name == null ? null : name.trim().toLowerCase();
    }

    public static String urlEncode(String value) {
        // URLEncoder encodes spaces as '+' in form style. Replacing '+' with %20 gives the percent
        // style, and a literal '+' in the value has already become %2B, so that replacement leaves
        // it alone.
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Whether the comma list holds the item. */
    public static boolean containsItem(String list, String item, boolean ignoreCase) {
        for (String part : split(list, ",")) {
            // Each part is trimmed but item is not: "a, b" holds "b" but not " b".
            if (ignoreCase ? part.trim().equalsIgnoreCase(item) : part.trim().equals(item)) {
                return true;
            }
        }
        return false;
    }

    public static String fromInt(int value) {
        return String.valueOf(value);
    }

    /** The extension of the file name with its dot (".csv"); "" when it has none. */
    public static String getExtension(String fileName) {
        String name = valueOrDefault(fileName, "");
        int dot = name.lastIndexOf('.');
        // A dot at or before the last '/' or '\' belongs to a directory, so "dir.v1/readme" gives
        // "" while "a/b.csv" gives ".csv". With no dot, -1 is never above the separator index,
        // which is at least -1.
        return dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? "" : name.substring(dot);
    }

    public static byte[] readFile(String path) throws DriverException {
        try {
            return java.nio.file.Files.readAllBytes(java.nio.file.Path.of(path));
        } catch (java.io.IOException | RuntimeException e) {
            throw new DriverException("500", "The file " + path + " could not be read (" + e + ").");
        }
    }

    public static byte[] readFully(java.io.InputStream in) throws DriverException {
        try {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new DriverException("500", "The content could not be read: " + ExceptionUtil.getMessage(e));
        }
    }

    /** Splits on the literal separator; with skipEmpty the empty parts are left out. */
    public static String[] split(String value, boolean skipEmpty, String separator) {
        // For example split("a,,b", true, ",") gives [a, b], while skipEmpty false gives [a, , b].
        return java.util.Arrays.stream(split(value, separator)).filter(part -> !skipEmpty || !part.isEmpty()).toArray(String[]::new);
    }

    /** A LIKE pattern (% any text, _ one character; null matches all), ignoring case. */
    public static boolean like(String value, String pattern) {
        // Every character other than %, _ and word characters is backslash-escaped so regex
        // symbols like '.' match literally. Then % becomes .* and _ becomes '.', and matches
        // requires the whole value to fit. For example, "a.%" becomes a\..* and matches "a.txt"
        // but not "ab".
        return pattern == null || value != null && value.toLowerCase().matches(pattern.toLowerCase().replaceAll("([^%_\\w])", "\\\\$1").replace("%", ".*").replace("_", "."));
    }
}
