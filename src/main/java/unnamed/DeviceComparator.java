/*
 * Orders devices by ascending minPosition using that field's own compareTo. Both arguments must be
 * MPowerDevice instances, or the casts throw.
 */
package unnamed;

import java.util.Comparator;

public final class DeviceComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        MPowerDevice mPowerDevice1 = (MPowerDevice) obj1;
        MPowerDevice mPowerDevice2 = (MPowerDevice) obj2;
        return mPowerDevice1.minPosition.compareTo(mPowerDevice2.minPosition);
    }
}
