package TordeRex;

/**
 * What SmartsheetOAuthSettings reads from the execution context: a named object ("connection").
 */
public interface wce {
    Object f(String name);
}
