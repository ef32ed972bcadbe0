/*
 * Read-only column metadata contract, implemented by uib, whose property map is case-insensitive
 * when it builds its own.
 */
package TordeRex;

/**
 * Column metadata: a() the column's index, e() its table, f() the table's alias, g() the column's
 * name, h() its label, a(name) a property (names compare ignoring case).
 */
interface tgb {
    int a();

    String a(String property);

    String e();

    String f();

    String g();

    String h();
}
