/*
 * Orders stage Pairs by their Integer second element in ascending order, so getStages returns
 * stages by the number parsed from each key.
 */
package unnamed;

import android.util.Pair;

import java.util.Comparator;

final class StageOrderComparator
    implements Comparator
{

    final PreferenceStore store;

    StageOrderComparator(PreferenceStore prefs)
    {
        store = prefs;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        Pair pair = (Pair)obj;
        Pair pair1 = (Pair)obj1;
        return ((Integer)pair.second).compareTo((Integer)pair1.second);
    }
}
