/*
 * Holds two unrelated kinds of helper. One walks a WHERE expression tree to find a literal tied to
 * a column by equality. The others append a column's path and its name to a pair of multi-valued
 * settings, adding one entry to each, so the two lists stay aligned by index.
 */
package TordeRex;

/**
 * What the WHERE of a statement binds to a column, and the settings that map columns to JSON paths.
 */
public class ColumnUtils {
    /** The value an AND-joined "column = value" of the table's WHERE gives the column, or null. */
    public static String getBoundValue(ObjectRef target, String column) {
        // A null WHERE gives null, because null is an instance of neither expression type that
        // boundValue tests.
        return boundValue(target.getWhere(), column);
    }

    private static String boundValue(Expression expression, String column) {
        // Only AND is followed, so "a = 1 OR a = 2" binds nothing. The left side is searched
        // first, so "a = 1 AND a = 2" gives "1".
        if (expression instanceof LogicalExpression && ((LogicalExpression) expression).getOperator() == LogicalOperator.And) {
            String left = boundValue(((LogicalExpression) expression).getLeft(), column);
            return left != null ? left : boundValue(((LogicalExpression) expression).getRight(), column);
        } else if (expression instanceof ComparisonExpression && ((ComparisonExpression) expression).getComparison() == ComparisonOperator.EQUAL) {
            Expression left = ((ComparisonExpression) expression).getLeft(), right = ((ComparisonExpression) expression).getRight();
            // The sides are swapped so that "5 = Id" is read like "Id = 5".
            if (right instanceof ColumnReference) {
                Expression swap = left;
                left = right;
                right = swap;
            }
            // The pair must be one column and one literal, so "Id = Other" binds nothing.
            // Operators other than = were already excluded above, and the name comparison ignores
            // case.
            if (left instanceof ColumnReference && right instanceof LiteralExpression && ((ColumnReference) left).getName().equalsIgnoreCase(column)) {
                return ((LiteralExpression) right).getText();
            }
        }
        return null;
    }

    /** The column's subtree path (its attribute; "/data/x" is taken as "/json/data/x") and its name, as a pair of the two lists. */
    public static void addAggregatePath(ColumnInfo column, DataItem settings, String attribute, String pathsName, String namesName) {
        String path = column.getProperty(attribute);
        // The attribute must be present, since startsWith is called on it. "/data/x" becomes
        // "/json/data/x", while "/json/x" is kept as it is.
        settings.add(pathsName, path.startsWith("/json") ? path : "/json" + path);
        // The name is added right after the path, so both lists grow by one at the same index.
        settings.add(namesName, column.getName());
    }

    /** The column's output path below the row element (a path starting with /json is kept) and its name. */
    public static void addOutputPath(String attribute, DataItem settings, ColumnInfo column, String jsonPath) {
        String path = column.getProperty(attribute);
        // With jsonPath "/json/rows", both "cells/x" and "/cells/x" give "/json/rows/cells/x". A
        // path starting with /json ignores jsonPath.
        settings.add("outputpaths#", path.startsWith("/json") ? path : jsonPath + (path.startsWith("/") ? "" : "/") + path);
        settings.add("outputnames#", column.getName());
    }
}
