package TordeRex;

/**
 * Base of the tree nodes; nodes can be cloned.
 */
abstract class NodeBase implements Cloneable {
}
