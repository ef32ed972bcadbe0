/*
 * QueryRunner.matches joins with && for And and with || for any other value.
 */
package TordeRex;

public enum LogicalOperator {
    And, Or
}
