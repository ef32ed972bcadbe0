/*
 * Wraps a compiled java.util.regex Pattern whose flags come from a small option bit mask, and
 * hands out RegexMatcher objects for input strings.
 */
package TordeRex;

import java.util.regex.Pattern;

class RegexPattern {
    private int flags = 0;
    private Pattern pattern = null;

    public RegexPattern(String pattern) { this(pattern, 0); }

    public RegexPattern(String pattern, int options) {
        flags = 0;
        // Bit 1 selects DOTALL, and bit 2 selects MULTILINE only when bit 1 is clear. So options 3
        // give DOTALL alone, and options 6 give MULTILINE with CASE_INSENSITIVE.
        if ((options & 1) == 1)
            flags |= Pattern.DOTALL;
        else if ((options & 2) == 2)
            flags |= Pattern.MULTILINE;

        if ((options & 4) == 4)
            flags |= Pattern.CASE_INSENSITIVE;

        this.pattern = Pattern.compile(pattern, flags);
    }
    public boolean matches(String input) {
        return pattern.matcher(input).matches();
    }

    public RegexMatcher matcher(String input) {
        return new RegexMatcher(input, pattern.matcher(input));
    }

    public static String replaceFirstMatch(String srcString, String pattern, String replacement) {
        RegexMatcher matcher = new RegexPattern(pattern).matcher(srcString);
        // When nothing matches, the source string is returned unchanged.
        if (!matcher.find())
            return srcString;

        return matcher.replaceFirst(replacement);
    }
}
