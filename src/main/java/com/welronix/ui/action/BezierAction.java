/*
 * Interpolates several values at once along Bezier curves, with one control array per value and
 * all arrays the same length. Each update advances timing through DurationAction, turns elapsed
 * over duration into t, evaluates every curve at t into a reused buffer and hands it to the
 * subclass's update(float[]). Before the first update after construction or rewind, the
 * prepareForFirstUpdate hook lets a subclass rewrite control points, such as the start taken from
 * current state.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BezierAction extends DurationAction {
	protected float[][] controlPoints;
	private float[] outputValues;
	private boolean firstUpdate=true;

	public BezierAction(float duration, float[][] controlPoints) {
		super(duration);

		if(controlPoints.length==0)
			throw new IllegalArgumentException("Bezier actions must have at least one array to animate over.");
		int arrayLength=controlPoints[0].length;
		if(arrayLength==0)
			throw new IllegalArgumentException("Bezier action control arrays must have at least one value.");
		for (int i=1; i < controlPoints.length; i++) {
			float[] array=controlPoints[i];
			if(array.length!=arrayLength)
				throw new IllegalArgumentException("Bezier action control arrays must all be the same length.");
		}
		this.controlPoints = controlPoints;
		// One output per control array, reused on every update.
		this.outputValues = new float[controlPoints.length];
	}
	
	/**Loader Constructor
	 */
	protected BezierAction(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		
		// Each saved inner list becomes one control array; entries that convertToFloat cannot read
		// take its 0f fallback.
		List<List> points = loader.getSavedList("controlPoints");
		List<?>[] pointsAr = points.toArray(new List[points.size()]);
				
		this.controlPoints = new float[pointsAr.length][];
		for (int i = 0; i < this.controlPoints.length; ++i){
			List<?> pointsArray = pointsAr[i];
			this.controlPoints[i] = new float[pointsArray.size()];
			for (int ii = 0; ii < this.controlPoints[i].length; ++ii){
				this.controlPoints[i][ii] = PropertyListFetcher.convertToFloat(pointsArray.get(ii), 0f);	
			}
		}
		
		this.outputValues = new float[controlPoints.length];
		// Restoring firstUpdate keeps a loaded action that had already started from rerunning
		// prepareForFirstUpdate.
		this.firstUpdate=loader.getBoolean("firstUpdate");
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		List<List<Float>> pointsForSaving = new ArrayList<List<Float>>(controlPoints.length);
		for (int i = 0; i < controlPoints.length; ++i){
			float[] pointsArray = controlPoints[i];
			List<Float> list = new ArrayList<Float>(pointsArray.length);
			pointsForSaving.add(list);
			for (int ii = 0; ii < pointsArray.length; ++ii){
				list.add(pointsArray[ii]);
			}
		}
		saver.putEncodedList("controlPoints", pointsForSaving);
		saver.putBoolean("firstUpdate", firstUpdate);
	}

	@Override
	public void update(float totalElapsedTime) {
		if (!isDone()) {
			if(firstUpdate) {
				firstUpdate=false;
				prepareForFirstUpdate();
			}
			super.update(totalElapsedTime);
			// Zero duration jumps straight to the end of the curve.
			float t = duration != 0 ? elapsed / duration : 1.0f;

			updateValues(t);
			update(outputValues);
		}
	}

	protected void prepareForFirstUpdate() {} 

	private void updateValues(float t) {
		// The number of points per array sets the curve's degree: one point is a constant, two a
		// straight line (0 to 10 at t 0.25 gives 2.5), and three a quadratic whose weights at t
		// 0.5 are 0.25, 0.5 and 0.25.
		switch (controlPoints[0].length) {
		case 1:
			for (int d = 0; d < controlPoints.length; d++)
				outputValues[d] = controlPoints[d][0];
			break;
		case 2:
			for (int d = 0; d < controlPoints.length; d++)
				outputValues[d] = controlPoints[d][0] + t * (controlPoints[d][1] - controlPoints[d][0]);
			break;
		case 3:
			float a = (1 - t);
			float aa = a * a;
			float bb = t * t;
			float ab = 2 * a * t;
			for (int d = 0; d < controlPoints.length; d++)
				outputValues[d] = controlPoints[d][0] * aa + controlPoints[d][1] * ab + controlPoints[d][2] * bb;
			break;
		default:
			// Higher degrees sum each point times its Bernstein weight, binomial(degree, i) times
			// (1-t)^(degree-i) times t^i.
			int degree = controlPoints[0].length - 1;
			a = (1 - t);

			for (int d = 0; d < controlPoints.length; d++)
				outputValues[d] = 0;

			for (int i = 0; i <= degree; i++) {
				float coef = MathUtilities.binomial(degree, i) * ((float) Math.pow(a, degree - i) * (float) Math.pow(t, i));
				for (int d = 0; d < controlPoints.length; d++) {
					outputValues[d] += controlPoints[d][i] * coef;
				}
			}
		}
	}
	
	@Override
	public void rewind() {
		// Rewinding rearms the first-update hook so start points are read again.
		firstUpdate=true;
		super.rewind();
	}
	
	protected abstract void update(float[] values);

}
