/*
 * Orders socket rows by Port number, then by name when numbers tie; SocketListAdapter uses it to
 * sort its items.
 */
package unnamed;

import java.util.Comparator;

final class RowComparator implements Comparator {
	
	final SocketListAdapter adapter;
	RowComparator(SocketListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final int compare(Object first, Object second) {
		Port left = (Port)first;
		Port right = (Port)second;
		// Example: numbers 2 and 5 give -3, so port 2 sorts first; equal numbers fall back to
		// String.compareTo on the names.
		return left.number == right.number ? left.name.compareTo(right.name) : left.number - right.number;
	}
}
