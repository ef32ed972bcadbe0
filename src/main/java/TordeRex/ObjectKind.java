/*
 * A plain enum of four targets, two of them for views: one for create and one for alter.
 */
package TordeRex;

/**
 * What a statement works on; CREATE VIEW and ALTER VIEW are kept apart so handlers can refuse them.
 */
public enum ObjectKind {
    TABLE, PROCEDURE, CREATEVIEW, ALTERVIEW
}
