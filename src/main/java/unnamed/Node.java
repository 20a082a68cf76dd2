/*
 * Mutable record with public key, value, item list and two NodeEntry links.
 */
package unnamed;

import java.util.ArrayList;

public final class Node
{
	public Object key;
	public NodeEntry head;
	public ArrayList items;
	public Object value;
	public NodeEntry tail;
}
