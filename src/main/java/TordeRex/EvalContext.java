package TordeRex;

/**
 * The state one evaluation of a select item runs in.
 */
public class EvalContext {
}
