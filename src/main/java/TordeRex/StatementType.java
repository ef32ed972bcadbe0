/*
 * Each value matches one leading keyword form in SqlParser.statement(), and EXEC covers EXECUTE as
 * well.
 */
package TordeRex;

public enum StatementType {
    SELECT, INSERT, UPDATE, DELETE, ALTERTABLE, CREATETABLE, DROPTABLE, EXEC
}
