package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseArray;

import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * A collection of information about the bowling balls
 */
public class BowlingBallCollectionData extends ReflectionPLSavable {
	/**
	 * The data for each normal bowling ball.  This maps the ball ID to the BowlingBallData
	 */
	private SparseArray<BowlingBallData> ballData;
	/**
	 * The data for each special bowling ball.  This maps the ball ID to the SpecialBowlingBallData
	 */
	private SparseArray<SpecialBowlingBallData> specialData;
	
	/**
	 * The no-argument constructor builds an empty collection, while the loader constructor relies
	 * on the saved state to fill both maps.
	 */
	public BowlingBallCollectionData() {
		super((PLStateLoader)null);
		ballData = new SparseArray<BowlingBallData>();
		specialData = new SparseArray<SpecialBowlingBallData>();
	}
	
	public BowlingBallCollectionData(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	/**
	 * Get the data for a ball.  If there is no data for this ball ID,
	 * it will be created.
	 * @param ballID the ID of the bowling ball's record
	 * @return the data.  It should not be null
	 */
	public BowlingBallData getBowlingBallData(int ballID) {
		// This lazily creates and stores a record, so just reading a ball ID adds an entry and
		// changes what differsFrom sees.
		BowlingBallData data = ballData.get(ballID);
		if (data == null) {
			data = new BowlingBallData();
			ballData.put(ballID, data);
		}
		return data;
	}
	
	/**
	 * Get the data for a special ball.  If there is no data for this ball, 
	 * it will be created.
	 * @param specialBallID the ID of the special bowling ball's record
	 * @return the data.  It should not be null
	 */
	public SpecialBowlingBallData getSpecialBowlingBallData(int specialBallID) {
		SpecialBowlingBallData data = specialData.get(specialBallID);
		if (data == null) {
			data = new SpecialBowlingBallData();
			specialData.put(specialBallID, data);
		}
		return data;
	}
	
	/**
	 * This is true only if some stored ball record has nontrivial data itself; empty default
	 * records created by lookups do not count.
	 */
	@Override
	public boolean hasNontrivialData() {
		int size = ballData.size();
		for (int i = 0; i < size; i++) {
			if (ballData.valueAt(i).hasNontrivialData()) {
				return true;
			}
		}
		size = specialData.size();
		for (int i = 0; i < size; i++) {
			if (specialData.valueAt(i).hasNontrivialData()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This compares position by position, which works because SparseArray keeps its keys sorted,
	 * so equal maps line up index for index. A null other is not handled.
	 */
	public boolean differsFrom(BowlingBallCollectionData other) {
		int size = ballData.size();
		if (size != other.ballData.size()) {
			return true;
		}
		for (int i = 0; i < size; i++) {
			// The same size with different IDs at one index means the key sets differ.
			if (ballData.keyAt(i) != other.ballData.keyAt(i)) {
				return true;
			}
			if (ballData.valueAt(i).differsFrom(other.ballData.valueAt(i))) {
				return true;
			}
		}
		size = specialData.size();
		if (size != other.specialData.size()) {
			return true;
		}
		for (int i = 0; i < size; i++) {
			if (specialData.keyAt(i) != other.specialData.keyAt(i)) {
				return true;
			}
			if (specialData.valueAt(i).differsFrom(other.specialData.valueAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This fails if any single ball record fails its own validation.
	 */
	@Override
	public boolean validate() {
		int size = ballData.size();
		for (int i = 0; i < size; i++) {
			if (!ballData.valueAt(i).validate()) {
				return false;
			}
		}
		size = specialData.size();
		for (int i = 0; i < size; i++) {
			if (!specialData.valueAt(i).validate()) {
				return false;
			}
		}
		return true;
	}
}
