package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WindowFunctionTest {

    private static FunctionCall call(String name, String... args) {
        FunctionCall call = new FunctionCall(name);
        for (String arg : args) {
            call.getArguments().add(new LiteralExpression(arg, null));
        }
        return call;
    }

    /** The numbers of 7 rows, then the summary. */
    private static List<Object> numbers(String name, String... args) throws Exception {
        EvaluationNode node = WindowFunction.createWindow(call(name, args), new QueryScope(null, "SELECT"));
        node.prepare(new PrepareContext());
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            out.add(node.evaluate(new EvalContext()).getValue());
        }
        out.add(node.evaluateSummary(new EvalContext()).getValue());
        return out;
    }

    @Test
    void windowsNumberTheRows() throws Exception {
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 7), numbers("_row_number_"));
        assertEquals(Arrays.asList(1, 1, 2, 2, 3, 3, 4, 4), numbers("TumblingWindow", "2"));
        // windows of 3 every 2 rows overlap: a row gets the latest one
        assertEquals(Arrays.asList(1, 1, 2, 2, 3, 3, 4, 4), numbers("HoppingWindow", "3", "2"));
        // windows of 2 every 3 rows leave every third row in none
        assertEquals(Arrays.asList(1, 1, null, 2, 2, null, 3, 3), numbers("HoppingWindow", "2", "3"));
    }

    @Test
    void refusesWhereUnknownNamesAndBadSizes() throws Exception {
        QueryScope condition = new QueryScope(new QueryScope(null, "WHERE"), "WHERE");
        assertEquals("Window function is not allowed in WHERE clause", assertThrows(Exception.class,
                () -> WindowFunction.createWindow(call("TumblingWindow", "2"), condition)).getMessage());
        assertEquals("Unsupported windowing function Lag", assertThrows(Exception.class,
                () -> WindowFunction.createWindow(call("Lag"), null)).getMessage());
        EvaluationNode zero = WindowFunction.createWindow(call("TumblingWindow", "0"), null);
        assertThrows(Exception.class, () -> zero.evaluate(new EvalContext()));
    }

    @Test
    void columnFieldsReadTheRowAndDefinitionFieldsKeepTheirValue() throws Exception {
        zpd context = new zpd() {
            public boolean k() {
                return false;
            }

            public hjb a(String key) {
                return new hjb(key, 5, Types.INTEGER);
            }
        };
        cqd row = new cqd();
        row.add(new cnd("a", "a", Types.VARCHAR, false));
        row.add(new cnd("b", "b", Types.VARCHAR, false));
        SheetField column = new SheetField(null, null, "Name", new vmb("Sheet1", null), "Name", null, null);
        column.c(1);
        assertEquals("b", column.e(row).i());
        row.set(1, new cnd("c", "c", Types.VARCHAR, false));
        assertEquals("c", column.I().e(row).i());

        SheetField constant = new SheetField(null, new blb(new gnb("42", Types.INTEGER)), "x", null, null, null, null);
        constant.a(context);
        assertEquals(42.0, constant.e(row).i());
        assertEquals("42", constant.b(0, 0).e());
        SheetField parameter = new SheetField(null, new hnb("p"), "p", null, null, null, null);
        parameter.a(context);
        assertEquals(5, parameter.e(row).i());
    }
}
