package unnamed;

/**
 * An entry of a Node.
 */
public final class NodeEntry {
}
