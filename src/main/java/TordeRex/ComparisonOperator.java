/*
 * Each comparison paired with the SQL text that getOperatorText returns for it.
 */
package TordeRex;

public enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">=");

    final String text;

    ComparisonOperator(String text) {
        this.text = text;
    }
}
