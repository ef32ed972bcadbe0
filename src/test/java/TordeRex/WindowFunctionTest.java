package TordeRex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;

import org.junit.jupiter.api.Test;

class WindowFunctionTest {

    @Test
    void summaryIsTheNumberOfTheLastRowCounted() throws Exception {
        FunctionCall call = new FunctionCall("TumblingWindow");
        call.getArguments().add(new LiteralExpression("2", null, Types.INTEGER));
        EvaluationNode node = WindowFunction.createWindow(call, new QueryScope(null, "SELECT"));
        assertEquals(null, node.evaluateSummary(new EvalContext()).getValue());
        for (int i = 0; i < 3; i++) {
            node.evaluate(new EvalContext());
        }
        assertEquals(2, node.evaluateSummary(new EvalContext()).getValue());
    }

    @Test
    void fieldCopiesKeepTheColumnAndDefinitionFieldsTheirValue() throws Exception {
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
        row.add(new cnd("c", "c", Types.VARCHAR, false));
        SheetField column = new SheetField(null, null, "Name", new vmb("Sheet1", null), "Name", null, null);
        column.c(1);
        assertEquals("c", column.I().e(row).i());

        SheetField constant = new SheetField(null, new blb(new gnb("42", Types.INTEGER)), "x", null, null, null, null);
        constant.a(context);
        assertEquals("42", constant.b(0, 0).e());
        SheetField parameter = new SheetField(null, new hnb("p"), "p", null, null, null, null);
        parameter.a(context);
        assertEquals(5, parameter.e(row).i());
    }
}
