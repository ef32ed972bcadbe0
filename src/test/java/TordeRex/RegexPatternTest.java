/*
 * Checks how RegexPattern turns an int of option bits into matching behaviour, and that
 * replaceFirstMatch replaces only the first match.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegexPatternTest {

    @Test
    void optionBits() {
        // bit 1: DOTALL, and bit 2 is then ignored
        assertTrue(new RegexPattern("a.b", 3).matches("a\nb"));
        // With bit 2 ignored, ^ matches only at the very start, so the b after the newline is not
        // found.
        assertFalse(new RegexPattern("^b", 3).matcher("a\nb").find());
        // bits 2 and 4: MULTILINE and CASE_INSENSITIVE, no DOTALL
        assertTrue(new RegexPattern("^b", 6).matcher("a\nB").find());
        assertFalse(new RegexPattern("a.b", 6).matches("a\nb"));
        // The one-argument form applies no case folding.
        assertFalse(new RegexPattern("b").matches("B"));
    }

    @Test
    void replaceFirstMatch() {
        // "\\d+" first matches "1", so "22" stays as it is.
        assertEquals("a#b22", RegexPattern.replaceFirstMatch("a1b22", "\\d+", "#"));
        // no options, so no match here: the source comes back unchanged
        assertEquals("abc", RegexPattern.replaceFirstMatch("abc", "B", "#"));
    }
}
