/*
 * Orders Port entries by ascending number and breaks ties by name. Example: numbers 2 and 5 give
 * -3.
 */
package unnamed;

import java.util.Comparator;

final class EntryOrderComparator implements Comparator {
    final DeviceList list;

    EntryOrderComparator(DeviceList deviceList) {
        this.list = deviceList;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Port port = (Port) obj;
        Port port2 = (Port) obj2;
        return port.number == port2.number ? port.name.compareTo(port2.name) : port.number - port2.number;
    }
}
