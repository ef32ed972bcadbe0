/*
 * Checks how the ModeSpec constructor normalises mode and level, and that equality compares both.
 * An evaluative mode needs level 2, Vertical is raised to at least 1, and other modes get -1
 * whatever level is given.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TordeRex.ModeSpec.Mode;
import org.junit.jupiter.api.Test;

class ModeSpecTest {

    @Test
    void levelRules() {
        // an evaluative mode below two levels falls back to restricted, level raised to 1
        assertEquals(new ModeSpec(Mode.RestrictedIn, 1), new ModeSpec(Mode.EvaluativeIn, 0));
        ModeSpec evaluative = new ModeSpec(Mode.EvaluativeIn, 2);
        assertTrue(evaluative.isEvaluative() && evaluative.isRestricted());
        assertEquals(2, evaluative.getLevel());
        // A negative level for Vertical is raised to 1.
        assertEquals(1, new ModeSpec(Mode.Vertical, -3).getLevel());
        // other modes keep -1
        assertEquals(-1, new ModeSpec(Mode.Ultimate, 5).getLevel());
        // Mode None reports disabled even with a positive level.
        assertFalse(new ModeSpec(Mode.None, 5).isEnabled());
    }
}
