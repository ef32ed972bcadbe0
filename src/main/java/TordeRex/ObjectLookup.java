/*
 * A single name-to-object lookup, so a caller needs no more of the context than this.
 */
package TordeRex;

/**
 * What SmartsheetOAuthSettings reads from the execution context: a named object ("connection").
 */
public interface ObjectLookup {
    Object getObject(String name);
}
