package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * Data about any information we need to track and store about a player's special ball, such as the {@link EnergyData}.
 */
public class SpecialBowlingBallData extends ReflectionPLSavable {

    public EnergyData charge;
    public boolean knownCharged;

    public SpecialBowlingBallData() {
        super((PLStateLoader) null);
        // Only the no-argument constructor creates the charge; the loader constructor leaves it
        // for the loader to fill.
        charge = new EnergyData();
    }

    public SpecialBowlingBallData(PLStateLoader loader) {
        super(loader);
    }

    public boolean differsFrom(SpecialBowlingBallData otherData) {
        // Both objects must have a non-null charge, or this throws.
        return charge.differsFrom(otherData.charge) || knownCharged != otherData.knownCharged;
    }

    public boolean validate() {
        return charge.validate();
    }

    public boolean hasNontrivialData() {
        return charge.hasNontrivialData();
    }

}
