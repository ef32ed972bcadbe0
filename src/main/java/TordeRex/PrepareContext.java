package TordeRex;

/**
 * The state a select item is prepared in, before any row.
 */
public class PrepareContext {
}
