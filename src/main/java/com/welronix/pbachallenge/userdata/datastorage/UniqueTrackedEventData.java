/*
 * Records, per integer category key, the list of unique values already completed. Loading runs the
 * inherited loader first and then turns each loaded array into a mutable list. Equality and
 * hashing walk the map in index order over both keys and values.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseArray;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A data structure to hold information about all the uniques that have been completed for a particular category. This
 * is used for events that need additional information stored, so that we know which uniques have or have not been
 * done.
 */
public class UniqueTrackedEventData extends TrackedEventData {

    /**
     * Maps a category key to its completed uniques; validate fails if this is null.
     */
    public SparseArray<List<Object>> completedUniques;

    public UniqueTrackedEventData(PLStateLoader loader) {
        super(loader);
    }

    public UniqueTrackedEventData() {
        super((PLStateLoader) null);
        completedUniques = new SparseArray<List<Object>>();
    }

    @Override
    public boolean validate() {
        return super.validate() && completedUniques != null;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact class, so an instance of a further subclass never matches.
        if (obj != null && obj.getClass() == UniqueTrackedEventData.class) {
            UniqueTrackedEventData other = (UniqueTrackedEventData) obj;
            int count = completedUniques.size();
            if (other.completedUniques.size() != count) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                if (other.completedUniques.keyAt(i) != completedUniques.keyAt(i)
                        || !ObjectUtil.isEqual(completedUniques.valueAt(i), other.completedUniques.valueAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (int i = 0, count = completedUniques.size(); i < count; i++) {
            Object value = completedUniques.valueAt(i);
            // Folds each key and value in turn, e.g. a single entry with key 4 and value hash h
            // gives 31 * (31 + 4) + h = 1085 + h.
            result = 31 * result + completedUniques.keyAt(i);
            result = 31 * result + (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);

        // Loaded values arrive as Object[]; convert them to lists.
        @SuppressWarnings("rawtypes")
        SparseArray untyped = completedUniques;
        // The inherited load fills completedUniques, so this pass runs after it and swaps values
        // in place without touching keys.
        for (int i = 0, count = untyped.size(); i < count; i++) {
            Object o = untyped.valueAt(i);
            if (o instanceof Object[]) {
                ArrayList<Object> list = new ArrayList<Object>();
                for (Object x : (Object[]) o) {
                    list.add(x);
                }
                untyped.setValueAt(i, list);
            } else {
                // Non-array values are only logged and stay as loaded, so such a value is not a
                // List.
                Log.tagW("UniqueTrackedEventData", "Expected an array, but got: %s", o);
            }
        }

    }

}
