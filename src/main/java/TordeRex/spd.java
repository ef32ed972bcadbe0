/*
 * Interface only. nmd reads z() and a() to compare two items through the items they belong to, and
 * vpd extends it for fields.
 */
package TordeRex;

/**
 * An item of a select list. z() is the item it is part of; l(), A() to F() and m() are flags a part
 * takes from that item. y() is its name, t() its parts, x() its value when it computes one, b(index)
 * sets its display index, a(other, context) tells whether two items stand for the same thing.
 */
interface spd {
    spd z();

    boolean l();

    boolean A();

    boolean B();

    boolean C();

    boolean D();

    boolean E();

    boolean F();

    boolean m();

    String y();

    spd[] t();

    jqd x();

    void b(int displayIndex);

    boolean a(spd compareTo, zpd context) throws Exception;
}
