/*
 * Implements jqd by pairing a value with the text it was written as and a java.sql.Types code. The
 * constructor decides raw mode once: i() returns the text only when preserveRaw is asked and both
 * value and text are present. e(value) swaps in a new value and turns raw mode off for good,
 * except on the shared NULL instance, which never changes. a() compares through i(), so a raw
 * value is ordered by its text.
 */
package TordeRex;

import java.sql.Types;

/**
 * A value with its text and SQL type. With preserveRaw, i() gives the text as written instead of the
 * value until e(value) replaces it. e is the shared NULL, which e(value) leaves as it is.
 */
class cnd implements jqd {
    static final cnd e = new cnd(null, null, Types.NULL, false);
    private Object value;
    private final String text;
    private final int type;
    private boolean raw;

    cnd(Object value, String text, int type, boolean preserveRaw) {
        this.value = value;
        this.text = text;
        this.type = type;
        // For example, value 1.5 with text "1.50" and preserveRaw set gives "1.50" from i(). With
        // a null text the value is used.
        this.raw = preserveRaw && value != null && text != null;
    }

    @Override
    public Object i() {
        return raw ? text : value;
    }

    @Override
    public void e(Object value) {
        if (this != e) {
            this.value = value;
            this.raw = false;
        }
    }

    @Override
    public boolean h() {
        return value == null;
    }

    @Override
    public int H() {
        // The kind comes from the Java class of the value, not from type, and it ignores raw mode.
        // A raw instance still reports the kind of its underlying value.
        pmd.kb kind = value == null ? pmd.kb.n : value instanceof Boolean ? pmd.kb.b
                : value instanceof Number ? pmd.kb.d : value instanceof java.util.Date ? pmd.kb.t : pmd.kb.s;
        return kind.a();
    }

    @Override
    public int p() {
        return type;
    }

    // NULL first; numbers by value, values of one class by their order, others by text
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int a(jqd other, zpd context) {
        Object x = i();
        Object y = other == null ? null : other.i();
        if (x == null || y == null) {
            // Here x == y is true only when both are null.
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        if (x instanceof Comparable && x.getClass().isInstance(y)) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    @Override
    public String toString() {
        return text != null ? text : String.valueOf(value);
    }
}
