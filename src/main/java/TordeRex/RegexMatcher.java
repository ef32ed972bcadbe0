/*
 * Wraps a java.util.regex.Matcher so callers can step through the matches in one input or replace
 * its first match.
 */
package TordeRex;

import java.util.regex.Matcher;

/**
 * A matcher over one input: find() finds the next match, replaceFirst(replacement) replaces the first match.
 */
class RegexMatcher {
    private final Matcher matcher;

    /**
     * The input argument is not kept, so the matcher passed in must already have been created over
     * that same input.
     */
    RegexMatcher(String input, Matcher matcher) {
        // the matcher was made over input, so it holds it already
        this.matcher = matcher;
    }

    /**
     * Each call resumes after the previous match, so repeated calls walk successive matches and
     * return false once none remain.
     */
    boolean find() {
        return this.matcher.find();
    }

    /**
     * Starts again from the beginning of the input; "$1" in the replacement stands for group 1.
     */
    String replaceFirst(String replacement) {
        return this.matcher.replaceFirst(replacement);
    }
}
