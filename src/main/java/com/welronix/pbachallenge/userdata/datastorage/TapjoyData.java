/*
 * Stores two protected values for TapJoy, a zero point and an earned amount. The no-argument
 * constructor starts both as fresh values, and the hash and text forms are built from them.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/** Data that is stored for TapJoy. */
public class TapjoyData extends ReflectionPLSavable {

    public SecureValue zeroValue;
    public SecureValue earned;

    public TapjoyData() {
        super((PLStateLoader) null);
        zeroValue = new SecureValue();
        earned = new SecureValue();
    }

    public TapjoyData(PLStateLoader loader) {
        super(loader);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Mixes the two stored numbers, e.g. zero 2 and earned 5 give 2 * 349 + 5 = 703.
        return (zeroValue.get() * 349) + earned.get();
    }

    @Override
    public String toString() {
        return String.format("[TapjoyData: zero=%s, earned=%s]", zeroValue, earned);
    }
}
