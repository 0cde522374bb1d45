/*
 * Holds no fields of its own. Equality rests on the exact runtime class, so any two plain
 * instances are equal and share hash 0, while subclass instances never equal a plain one.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/** Base class for data that tracks completion of certain events. */
public class TrackedEventData extends ReflectionPLSavable {

    public TrackedEventData(PLStateLoader loader) {
        super(loader);
    }

    public boolean validate() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == TrackedEventData.class;
    }

    @Override
    public int hashCode() {
        return 0;
    }

}
