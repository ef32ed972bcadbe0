/*
 * Turns one SQL statement into a SqlQuery in two passes. tokenize() first splits the whole text
 * into Tokens, always ending with an 'E' token. A recursive-descent reader then walks those tokens
 * with the shared cursor index, through statement(), select(), insert(), where() and operand().
 * Every statement built goes through init(), which links it to its ObjectRef and hands it the one
 * variables list, so the values and @variables of the whole query land in one list in reading
 * order. Errors from either pass are DriverExceptions with code "500" and a 1-based character
 * position.
 */
package TordeRex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Parses the SQL the driver handles into a SqlQuery. Values written in INSERT, UPDATE and EXEC
 * become variables; an @name variable takes its value from the parameters (keyed without the @).
 */
public class SqlParser {
    // kind: W plain word, Q [bracketed] or "quoted" name, S string, N number, V @variable,
    // P punctuation or operator, E end
    private record Token(char kind, String text, int pos) {
    }

    /**
     * Never null. A null statement becomes empty text, which tokenizes to the end token alone, so
     * parse reports the expected keywords at position 1 (its end).
     */
    private final String sql;
    private final Map<String, String> params;
    /**
     * Filled once by tokenize() and always closed by an 'E' token. Nothing consumes that token, so
     * peek() at the end keeps returning it instead of running off the list.
     */
    private final ArrayList<Token> tokens = new ArrayList<>();
    /**
     * Shared by every statement of the parse through init(). operand() appends here in reading
     * order, so a value's place in this list follows its place in the text.
     */
    private final ItemList<Variable> variables = new ItemList<>();
    /**
     * Cursor into tokens; only accept(), name(), integer() and operand() move it forward.
     */
    private int index = 0;

    private SqlParser(String sql, Map<String, String> params) {
        this.sql = sql == null ? "" : sql;
        this.params = params == null ? Collections.emptyMap() : params;
    }

    public static SqlQuery parse(String sql) throws DriverException {
        return parse(sql, null);
    }

    public static SqlQuery parse(String sql, Map<String, String> params) throws DriverException {
        SqlParser parser = new SqlParser(sql, params);
        // The token list must be complete before statement() starts reading it.
        parser.tokenize();
        SqlQuery query = parser.statement();
        // One trailing semicolon is optional; after it only the end token may remain, so a second
        // statement in the same text is refused.
        parser.accept(";");
        if (parser.peek().kind != 'E') {
            throw parser.error("the end of the statement");
        }
        return query;
    }

    /**
     * Scans left to right, choosing the token kind from the first character; each branch leaves i
     * just past its token. Whitespace only separates tokens, so "a=1" and "a = 1" both give the
     * same three tokens.
     */
    private void tokenize() throws DriverException {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            StringBuilder text = new StringBuilder();
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'') {
                i = quoted(i, '\'', text);
                tokens.add(new Token('S', text.toString(), start));
            } else if (Character.isDigit(c)) {
                // A number runs over digits and dots alike and has no sign; a minus is a separate
                // 'P' token that operand() joins to it. "12.50" is one token, while "2abc" is the
                // number 2 followed by the word abc.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token('N', sql.substring(start, i), start));
            } else if (c == '@') {
                // Empty loop body: the condition both advances i and stops at the first character
                // that is not a word character.
                while (++i < n && isWordChar(sql.charAt(i))) {
                }
                // A lone @, or @ followed by punctuation or a space, leaves i at start + 1.
                if (i == start + 1) {
                    throw new DriverException("500", "A variable name must follow @ at position " + (start + 1) + " in the SQL statement.");
                }
                // The token text drops the @, matching how params are keyed.
                tokens.add(new Token('V', sql.substring(start + 1, i), start));
            } else if (isWordChar(c) || c == '[' || c == '"') {
                // adjacent parts make one name, so [My Sheet]#TEMP is "My Sheet#TEMP"
                boolean quoted = false;
                // Plain and quoted pieces with no space between them are glued into one text;
                // whitespace or punctuation ends the name.
                while (i < n) {
                    char d = sql.charAt(i);
                    if (d == '[' || d == '"') {
                        i = quoted(i, d == '[' ? ']' : '"', text);
                        quoted = true;
                    } else if (isWordChar(d)) {
                        text.append(d);
                        i++;
                    } else {
                        break;
                    }
                }
                // A name with any quoted piece is 'Q', so is() never takes it for a keyword:
                // [Select] is a name, while Select is the keyword.
                tokens.add(new Token(quoted ? 'Q' : 'W', text.toString(), start));
            } else {
                // Two-character operators are matched first; every other character, including a
                // lone ! or a dot, becomes a one-character 'P' token. For "a<=b" this gives W a, P
                // <=, W b.
                String two = sql.substring(i, Math.min(i + 2, n));
                i += two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") ? 2 : 1;
                tokens.add(new Token('P', sql.substring(start, i), start));
            }
        }
        // The end token sits at the text's length, so an error there reports one past the last
        // character.
        tokens.add(new Token('E', "", n));
    }

    /** Reads from the opening quote at i to its close (a doubled close is one character). */
    private int quoted(int i, char close, StringBuilder text) throws DriverException {
        // j starts after the opening quote, so text receives the contents without the quotes.
        for (int j = i + 1; j < sql.length(); j++) {
            if (sql.charAt(j) != close) {
                text.append(sql.charAt(j));
            } else if (j + 1 < sql.length() && sql.charAt(j + 1) == close) {
                // A doubled close is an escaped quote: 'it''s' reads as it's, and [a]]b] reads as
                // a]b.
                text.append(close);
                j++;
            } else {
                // Returns the index just past the closing quote, where tokenize() continues.
                return j + 1;
            }
        }
        // Reached when the text ends before a lone close; the reported position is that of the
        // opening quote, 1-based.
        throw new DriverException("500", "The quote opened at position " + (i + 1) + " in the SQL statement is not closed.");
    }

    /**
     * # and $ count as word characters, so a name like t#TEMP stays one word token.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }

    private Token peek() {
        return tokens.get(index);
    }

    /** Keywords match plain words only, ignoring case; punctuation matches exactly. */
    private boolean is(String word) {
        // Only W and P tokens can match, so quoted names, strings, numbers and the end token never
        // equal a keyword.
        Token t = peek();
        return (t.kind == 'W' || t.kind == 'P') && t.text.equalsIgnoreCase(word);
    }

    /**
     * Advances only on a match, so statement() can try one failed accept after another on the same
     * token.
     */
    private boolean accept(String word) {
        if (is(word)) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws DriverException {
        if (!accept(word)) {
            throw error(word);
        }
    }

    /**
     * Builds the exception but does not throw it, so callers write throw error(...). For "DELETE
     * FROM t WHER x=1", parse stops at WHER and reports position 15 near 'WHER': expected the end
     * of the statement.
     */
    private DriverException error(String expected) {
        Token t = peek();
        return new DriverException("500", "Syntax error in the SQL statement at position " + (t.pos + 1)
                + (t.kind == 'E' ? " (its end)" : " near '" + t.text + "'") + ": expected " + expected + ".");
    }

    /**
     * Takes any plain word, keywords included, or any quoted name.
     */
    private String name() throws DriverException {
        Token t = peek();
        if (t.kind != 'W' && t.kind != 'Q') {
            throw error("a name");
        }
        index++;
        return t.text;
    }

    private int integer() throws DriverException {
        Token t = peek();
        // One to nine digits only, so Integer.parseInt cannot overflow; a number with a dot, a
        // minus sign or ten digits is refused.
        if (t.kind != 'N' || !t.text.matches("\\d{1,9}")) {
            throw error("a whole number");
        }
        index++;
        return Integer.parseInt(t.text);
    }

    /**
     * Links the statement and its table both ways and gives it the shared variables list. Every
     * statement the parser returns passes through here before its columns are read.
     */
    private <T extends SqlStatement> T init(T statement, ObjectRef table) {
        statement.table = table;
        table.statement = statement;
        statement.parameters = variables;
        return statement;
    }

    /**
     * A dotted pair keeps both parts, first part first; a single name passes null as the first
     * part.
     */
    private ObjectRef table() throws DriverException {
        String name = name();
        return accept(".") ? new ObjectRef(name, name()) : new ObjectRef(null, name);
    }

    private SqlQuery statement() throws DriverException {
        // Uses is, not accept, because select() expects SELECT itself, and view() calls it the
        // same way.
        if (is("SELECT")) {
            return new SqlQuery(StatementType.SELECT, ObjectKind.TABLE, select());
        } else if (accept("INSERT")) {
            expect("INTO");
            return new SqlQuery(StatementType.INSERT, ObjectKind.TABLE, insert(init(new InsertStatement(), table())));
        } else if (accept("UPDATE")) {
            UpdateStatement update = init(new UpdateStatement(), table());
            // An opening parenthesis right after the table selects the batch form; insert() then
            // reads the column list and the SELECT, as it does for INSERT ... SELECT.
            if (is("(")) {
                // the batch form: UPDATE t (RowId, cols) SELECT RowId, cols FROM t#TEMP
                return new SqlQuery(StatementType.UPDATE, ObjectKind.TABLE, insert(update));
            }
            expect("SET");
            assignments(update);
            where(update);
            return new SqlQuery(StatementType.UPDATE, ObjectKind.TABLE, update);
        } else if (accept("DELETE")) {
            expect("FROM");
            DeleteStatement delete = init(new DeleteStatement(), table());
            where(delete);
            return new SqlQuery(StatementType.DELETE, ObjectKind.TABLE, delete);
        } else if (accept("ALTER")) {
            // accept consumes only on a match, so VIEW can be tried before falling back to TABLE.
            if (accept("VIEW")) {
                return view(ObjectKind.ALTERVIEW);
            }
            expect("TABLE");
            return new SqlQuery(StatementType.ALTERTABLE, ObjectKind.TABLE, alter());
        } else if (accept("CREATE")) {
            if (accept("VIEW")) {
                return view(ObjectKind.CREATEVIEW);
            }
            expect("TABLE");
            CreateTableStatement create = init(new CreateTableStatement(), table());
            expect("(");
            definitions(create.getDefinitions(), true);
            expect(")");
            return new SqlQuery(StatementType.CREATETABLE, ObjectKind.TABLE, create);
        } else if (accept("DROP")) {
            expect("TABLE");
            return new SqlQuery(StatementType.DROPTABLE, ObjectKind.TABLE, init(new SqlStatement(), table()));
        } else if (accept("EXEC") || accept("EXECUTE")) {
            SqlStatement exec = init(new SqlStatement(), table());
            // Arguments are optional: EXEC p alone, or followed only by a semicolon, gives no
            // columns.
            if (peek().kind != 'E' && !is(";")) {
                assignments(exec);
            }
            return new SqlQuery(StatementType.EXEC, ObjectKind.PROCEDURE, exec);
        }
        // Also reached for empty text, whose only token is the end token.
        throw error("SELECT, INSERT, UPDATE, DELETE, ALTER, CREATE, DROP or EXEC");
    }

    /** CREATE/ALTER VIEW v AS SELECT ...: a SELECT of that kind, so its handler can refuse it. */
    private SqlQuery view(ObjectKind kind) throws DriverException {
        // The view's name is read and dropped, so the query's table is the one after FROM in the
        // SELECT.
        table();
        expect("AS");
        return new SqlQuery(StatementType.SELECT, kind, select());
    }

    private SelectStatement select() throws DriverException {
        expect("SELECT");
        ItemList<ColumnItem> items = new ItemList<>();
        // A * must stand alone: in SELECT *, a the comma is refused, because FROM is expected
        // next.
        if (accept("*")) {
            items.add(new AllColumnsItem());
        } else {
            do {
                Expression value = operand(false);
                String alias = accept("AS") ? name() : null;
                // A plain column keeps its name as the item name; other expressions, such as
                // literals and function calls, have a null name and only their alias.
                items.add(new ColumnItem(value instanceof ColumnReference ? ((ColumnReference) value).getName() : null, alias, value));
            } while (accept(","));
        }
        expect("FROM");
        // The table comes after the items in the text, so the statement is made only now and the
        // items are added afterwards; variables read in the items are already in the shared list.
        SelectStatement select = init(new SelectStatement(), table());
        select.getColumns().addAll(items);
        where(select);
        // LIMIT must follow any WHERE, and its count goes through integer(), so it ranges from 0
        // to 999999999.
        if (accept("LIMIT")) {
            select.limit = integer();
        }
        return select;
    }

    /**
     * Shared by INSERT and the batch UPDATE form. It reads the (names) list, then either a SELECT
     * or VALUES (...), and pairs name i with value i.
     */
    private <T extends SqlStatement> T insert(T insert) throws DriverException {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Expression> values = new ArrayList<>();
        expect("(");
        do {
            names.add(name());
        } while (accept(","));
        expect(")");
        if (is("SELECT")) {
            // the batch form: rows come from the SELECT's table, column for column
            insert.selectSource = select();
            insert.table.source = insert.selectSource.getTable();
            // Each source item gives one value, in order. A * source gives, for each target name,
            // a column of the same name, so UPDATE t (RowId, A) SELECT * FROM t#TEMP reads RowId
            // and A from t#TEMP.
            for (ColumnItem item : insert.selectSource.getColumns()) {
                if (item instanceof AllColumnsItem) {
                    names.forEach(name -> values.add(new ColumnReference(name)));
                } else {
                    values.add(item.getValue());
                }
            }
        } else {
            expect("VALUES");
            expect("(");
            do {
                // Only literals and @variables are allowed here, and each becomes a variable; a
                // column name here is a syntax error.
                values.add(operand(true));
            } while (accept(","));
            expect(")");
        }
        // Target column i takes value i: INSERT INTO t (A, B) VALUES (1, 'x') gives A = 1 and B =
        // 'x'.
        for (int i = 0; i < names.size(); i++) {
            insert.getColumns().add(new ColumnItem(names.get(i), null, values.get(i)));
        }
        return insert;
    }

    /** name = value, ... of UPDATE SET and EXEC. */
    private void assignments(SqlStatement statement) throws DriverException {
        do {
            String name = name();
            expect("=");
            // Only values are allowed, and each becomes a variable, in the order of the
            // assignments.
            statement.getColumns().add(new ColumnItem(name, null, operand(true)));
        } while (accept(","));
    }

    private AlterTableStatement alter() throws DriverException {
        AlterTableStatement alter = init(new AlterTableStatement(), table());
        // COLUMN is optional after ADD but required after ALTER, DROP and RENAME.
        if (accept("ADD")) {
            accept("COLUMN");
            alter.operation = new AddColumnOperation();
            definitions(alter.operation.getColumns(), true);
        } else if (accept("ALTER")) {
            expect("COLUMN");
            alter.operation = new AlterColumnOperation();
            definitions(alter.operation.getColumns(), true);
        } else if (accept("DROP")) {
            expect("COLUMN");
            alter.operation = new DropColumnOperation();
            // Untyped definitions read bare names, so DROP COLUMN A, B lists both columns.
            definitions(alter.operation.getColumns(), false);
        } else if (accept("RENAME")) {
            expect("COLUMN");
            ColumnReference column = new ColumnReference(name());
            expect("TO");
            // The old name comes first, the new one after TO.
            alter.operation = new RenameColumnOperation(column, new ColumnReference(name()));
        } else {
            throw error("ADD, ALTER COLUMN, DROP COLUMN or RENAME COLUMN");
        }
        return alter;
    }

    /** name [type[(n[, m])] [PRIMARY KEY]], ...; a size is read and dropped. */
    private void definitions(ItemList<ColumnDefinition> list, boolean typed) throws DriverException {
        do {
            ColumnDefinition column = new ColumnDefinition();
            column.name = name();
            if (typed) {
                // The type is any name and is not checked here.
                column.dataType = name();
                // The sizes go through integer() and are dropped, so VARCHAR(255) and DECIMAL(10,
                // 2) keep only the type name.
                if (accept("(")) {
                    integer();
                    if (accept(",")) {
                        integer();
                    }
                    expect(")");
                }
                if (accept("PRIMARY")) {
                    expect("KEY");
                    column.primaryKey = true;
                }
            }
            list.add(column);
        } while (accept(","));
    }

    private void where(SqlStatement statement) throws DriverException {
        if (accept("WHERE")) {
            // The condition is stored on the statement's ObjectRef, which SqlStatement.getWhere()
            // reads back.
            statement.table.where = or();
        }
    }

    // AND binds tighter than OR; both group to the left
    private Expression or() throws DriverException {
        // a = 1 OR b = 2 AND c = 3 becomes Or(a = 1, And(b = 2, c = 3)), and a OR b OR c becomes
        // Or(Or(a, b), c).
        Expression left = and();
        while (accept("OR")) {
            left = new LogicalExpression(left, LogicalOperator.Or, and());
        }
        return left;
    }

    private Expression and() throws DriverException {
        Expression left = comparison();
        while (accept("AND")) {
            left = new LogicalExpression(left, LogicalOperator.And, comparison());
        }
        return left;
    }

    private Expression comparison() throws DriverException {
        // Parentheses regroup a whole condition, as in (a = 1 OR b = 2) AND c = 3, so a
        // parenthesis can never start a plain operand.
        if (accept("(")) {
            Expression inner = or();
            expect(")");
            return inner;
        }
        Expression left = operand(false);
        Token t = peek();
        // Only 'P' tokens match. The operators are tried in enum order and the first whose text
        // equals the token wins; != is also read as NOT_EQUAL.
        for (ComparisonOperator op : ComparisonOperator.values()) {
            if (t.kind == 'P' && (t.text.equals(op.text) || op == ComparisonOperator.NOT_EQUAL && t.text.equals("!="))) {
                index++;
                // Both sides are read with asValue false, so a literal in a WHERE stays a literal
                // and adds no variable; only @variables do.
                return new ComparisonExpression(left, op, operand(false));
            }
        }
        throw error("a comparison operator");
    }

    /**
     * A string, number, NULL or @variable; unless only a value may stand here, also a column or a
     * function call. A given value (asValue) becomes a variable.
     */
    private Expression operand(boolean asValue) throws DriverException {
        // A leading minus is allowed only before a number: -5 gives the literal -5, while -'x',
        // -@v, -NULL and -col are errors.
        boolean minus = accept("-");
        Token t = peek();
        // && binds tighter than ||, so a number is taken with or without a minus, while strings,
        // @variables and NULL are taken only without one.
        if (t.kind == 'N' || !minus && (t.kind == 'S' || t.kind == 'V' || is("NULL"))) {
            index++;
            // NULL, the only W token that reaches here, has null text; an @variable keeps its name
            // as text; a number keeps its sign.
            String text = t.kind == 'W' ? null : minus ? "-" + t.text : t.text;
            Variable variable = null;
            if (t.kind == 'V') {
                // Checks containsKey rather than get, so a parameter given with a null value is
                // accepted and yields a null variable.
                if (!params.containsKey(t.text)) {
                    throw new DriverException("500", "No value was given for the variable @" + t.text + ".");
                }
                // An @variable always becomes a variable, even in a WHERE or a SELECT list, and
                // carries the parameter's value rather than its name.
                variable = new Variable(params.get(t.text));
            } else if (asValue) {
                // With asValue, strings, numbers and NULL become variables too; NULL gives a
                // variable with null text.
                variable = new Variable(text);
            }
            if (variable != null) {
                variables.add(variable);
            }
            // NULL gets type NULL, strings and @variables VARCHAR, and numbers of up to nine
            // digits with an optional minus INTEGER, else DECIMAL. So 42 and -7 are INTEGER, while
            // 1.5 and 1234567890 are DECIMAL.
            return new LiteralExpression(text, variable, t.kind != 'N' ? (t.kind == 'W' ? java.sql.Types.NULL : java.sql.Types.VARCHAR)
                    : text.matches("-?\\d{1,9}") ? java.sql.Types.INTEGER : java.sql.Types.DECIMAL);
        }
        // No literal was found: this fails when a value was required, when a minus was not
        // followed by a number, or when the token is no name.
        if (asValue || minus || t.kind != 'W' && t.kind != 'Q') {
            throw error(asValue ? "a value" : "a column or a value");
        }
        String name = name();
        // A quoted name is always a column, even before a parenthesis; a plain word is a function
        // only when ( follows it directly.
        if (t.kind == 'Q' || !accept("(")) {
            return new ColumnReference(name);
        }
        FunctionCall call = new FunctionCall(name);
        // An empty argument list is allowed, and each argument is a full operand, so nested calls
        // such as f(g(a), 1) parse.
        if (!accept(")")) {
            do {
                call.getArguments().add(operand(false));
            } while (accept(","));
            expect(")");
        }
        return call;
    }
}
