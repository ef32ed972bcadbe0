package TordeRex;

import java.util.regex.Matcher;

/**
 * A matcher over one input: a() finds the next match, a(replacement) replaces the first match.
 */
class bta {
    private final Matcher matcher;

    bta(String input, Matcher matcher) {
        // the matcher was made over input, so it holds it already
        this.matcher = matcher;
    }

    boolean a() {
        return this.matcher.find();
    }

    /**
     * Starts again from the beginning of the input; "$1" in the replacement stands for group 1.
     */
    String a(String replacement) {
        return this.matcher.replaceFirst(replacement);
    }
}
