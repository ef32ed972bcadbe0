/*
 * Static helpers used while turning a parsed WHERE clause into a REST request. They sort
 * comparison operands into column and value and record each in an OperandValue with its kind. They
 * also report when no URL template could be filled and build the query string. resolveOperands
 * works through resolve, which hands literals to evaluate.
 */
package TordeRex;

import java.util.List;

/**
 * Helpers that turn statement parts into URL parts.
 */
public class RestHelper {
    public enum OperandKind {
        UNKNOWN, COLUMN, VALUE
    }

    /** Fills the operand with the literal's value. */
    public static Object evaluate(LiteralExpression literal, OperandValue operand) {
        operand.text = literal.getText();
        operand.kind = OperandKind.VALUE;
        return operand;
    }

    /**
     * Resolves a comparison so that left is the column and right the value (a value = column
     * comparison is turned round). A column's text is its internal name (internalNameProperty) or
     * its name; anything else, or a column the table lacks, stays UNKNOWN.
     */
    public static void resolveOperands(ComparisonExpression comparison, OperandValue left, OperandValue right, ColumnCollection columns,
            ComparisonOperator type, String internalNameProperty) {
        // Only the literal-versus-column shape is turned round: 5 = id resolves left to id and
        // right to 5, while column = column keeps its order.
        boolean swap = comparison.getLeft() instanceof LiteralExpression && comparison.getRight() instanceof ColumnReference;
        resolve(swap ? comparison.getRight() : comparison.getLeft(), left, columns, internalNameProperty);
        resolve(swap ? comparison.getLeft() : comparison.getRight(), right, columns, internalNameProperty);
    }

    private static void resolve(Expression expression, OperandValue operand, ColumnCollection columns, String internalNameProperty) {
        // An expression that is neither a literal nor a column leaves the operand untouched.
        if (expression instanceof LiteralExpression) {
            evaluate((LiteralExpression) expression, operand);
        } else if (expression instanceof ColumnReference) {
            // A failed column lookup makes the operand UNKNOWN instead of failing the whole
            // statement.
            try {
                operand.column = columns.getColumn(((ColumnReference) expression).getName());
                operand.text = Util.valueOrDefault(operand.column.getProperty(internalNameProperty), operand.column.getName());
                operand.kind = OperandKind.COLUMN;
            } catch (DriverException e) {
                operand.kind = OperandKind.UNKNOWN;
            }
        }
    }

    /** Called when no URL template could be filled: names the templates. */
    public static void checkPaths(String[] templates) throws DriverException {
        // This method always throws; the message lists the templates separated by commas.
        throw new DriverException("500", "Missing values: the WHERE clause must give with '=' the values of one of these paths: " + String.join(", ", templates) + ".");
    }

    /** "?a=1&b=2" (or "&a=1&b=2" when appending); empty when there are no pairs. Values are URL-encoded. */
    public static String buildQueryString(List<NameValuePair> pairs, boolean append) {
        StringBuilder result = new StringBuilder();
        for (NameValuePair pair : pairs) {
            // With append set, the first separator is "&" so the result can follow an existing
            // query string; the pairs a=1 and b=2 give &a=1&b=2. Only the values pass through
            // urlEncode, not the names.
            result.append(result.length() == 0 && !append ? "?" : "&").append(pair.name).append('=').append(Util.urlEncode(pair.value));
        }
        return result.toString();
    }
}
