/*
 * Orders Port objects by ascending number for saveLayout; ports with equal numbers keep their list
 * order because Collections.sort is stable.
 */
package unnamed;

import java.util.Comparator;

final class SocketOrderComparator
    implements Comparator
{

    final PreferenceStore store;

    SocketOrderComparator(PreferenceStore prefs)
    {
        store = prefs;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        Port port = (Port)obj;
        Port port1 = (Port)obj1;
        return Integer.valueOf(port.number).compareTo(Integer.valueOf(port1.number));
    }
}
