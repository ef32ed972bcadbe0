/*
 * A java.sql.Timestamp built from epoch milliseconds; gnb returns it from date-time reads.
 */
package TordeRex;

import java.sql.Timestamp;

/**
 * A date-time value of the engine.
 */
class toe extends Timestamp {
    toe(long time) {
        super(time);
    }
}
