/*
 * A java.sql.Time built from epoch milliseconds, adding no behaviour.
 */
package TordeRex;

import java.sql.Time;

/**
 * A time-of-day value of the engine; constants keep it as it is.
 */
class cpe extends Time {
    cpe(long time) {
        super(time);
    }
}
