/*
 * Value contract implemented by cnd. Each implementer decides whether e() may change it.
 */
package TordeRex;

/**
 * A value: i() reads it, e(value) replaces it, h() tells whether it is NULL, H() is its kind (a
 * pmd.kb code), p() its SQL type (java.sql.Types), a(other, context) orders it against another.
 */
interface jqd {
    Object i();

    void e(Object value);

    boolean h();

    int H();

    int p();

    int a(jqd other, zpd context);
}
