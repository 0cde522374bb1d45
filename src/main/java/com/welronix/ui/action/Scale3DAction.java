package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Scalable3D;
import com.welronix.util.Axis3D;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * An action for scaling a 3D Object. With one dimension of control points, x, y and z are all scaled by the same
 * value. With three dimensions, x is scaled by the first, y by the second, and z by the third.
 */
public class Scale3DAction extends BezierAction
{
	/**
	 * Set only when the axes select one or two axes. A null value means every axis is scaled by
	 * the plain per-dimension path in update.
	 */
	private Scalable3D object;
	/**
	 * These default to 1 so that ABSOLUTE and FIRST_POINT_UNKNOWN scales pass through unchanged.
	 * Only RELATIVE overwrites them with the object's scale.
	 */
	private float initialScaleX = 1, initialScaleY = 1, initialScaleZ = 1;
	private BezierActionOffsetType offsetType;
	private EnumSet<Axis3D> axes;
	
	protected Scale3DAction(PLStateLoader stateLoader)
	{
		super(stateLoader);
	}
	
	/**
	 * Creates a new Scale3DAction for the specified Scalable3D.
	 * @param object The object to be scaled.
	 * @param duration The duration of the action.
	 * @param controlPoints The control points for the action, one or three dimensions.
	 * @param offsetType How control points should be offset.
	 * @param axes The axes to be scaled. Only the axes specified will scale, the others keep their current scale.
	 * If no axes are specified, all will be scaled. 
	 */
	public Scale3DAction(Scalable3D object, float duration, float[][] controlPoints, BezierActionOffsetType offsetType, Axis3D... axes) 
	{
		super(duration, controlPoints);
		if (controlPoints.length != 1 && controlPoints.length != 3)
		{
			throw new IllegalArgumentException("A 3D scale action must have a dimension of 1 or 3");
		}
		this.object = object;
		this.offsetType = offsetType;
		if (axes != null && axes.length > 0)
		{
			// EnumSet.of takes the first axis plus the whole array, and duplicates collapse. For
			// example, X, X, Y gives a set of {X, Y}.
			EnumSet<Axis3D> enumSet = EnumSet.of(axes[0], axes);
			// A full set of three leaves axes null, which scales every axis the same way as
			// listing none.
			if (enumSet.size() < 3 && enumSet.size() > 0) this.axes = enumSet;
		}
	}
	
	/**
	 * Creates a new Scale3DAction which will scale the specified Scalable3D along the specified control points
	 * in the specified duration. X, Y and Z are all scaled by the same value.
	 * @param object The object to be scaled.
	 * @param duration The duration of the action.
	 * @param values The control points of the scale.
	 */
	public Scale3DAction(Scalable3D object, float duration, float... values)
	{
		this(object, duration, new float[][] { values }, BezierActionOffsetType.ABSOLUTE);
	}
	
	/**
	 * @see #Scale3DAction(Scalable3D, float, float...)
	 * Offsets the scale of the Scalable3D by the initial scale.
	 */
	public static Scale3DAction createRelativeScale(Scalable3D object, float duration, float... values)
	{
		return new Scale3DAction(object, duration, new float[][] { values }, BezierActionOffsetType.RELATIVE);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
	{
		super.initWithStateLoader(stateLoader);
		object = (Scalable3D) stateLoader.getSavable("object");
		initialScaleX = stateLoader.getFloat("initX");
		initialScaleY = stateLoader.getFloat("initY");
		initialScaleZ = stateLoader.getFloat("initZ");
		// The offset type is stored by ordinal, so reordering the BezierActionOffsetType constants
		// breaks saved states.
		offsetType = BezierActionOffsetType.values()[stateLoader.getInt("offsetType")];
		if (stateLoader.containsKey("axes"))
		{
			List<?> intArray = stateLoader.getList("axes");
			Axis3D[] axisArray = new Axis3D[intArray.size()];
			for (int i = 0; i < axisArray.length; i++)
			{
				// Axes are stored by ordinal, so reordering the Axis3D constants breaks saved
				// states.
				axisArray[i] = Axis3D.values()[(Integer)intArray.get(i)];
			}
			// This relies on a non-empty list. saveState writes "axes" only when axes is non-null,
			// and it then holds one or two axes.
			axes = EnumSet.of(axisArray[0], axisArray);
		}
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException
	{
		super.saveState(stateSaver);
		saveObject(stateSaver, "object", object);
		stateSaver.putFloat("initX", initialScaleX);
		stateSaver.putFloat("initY", initialScaleY);
		stateSaver.putFloat("initZ", initialScaleZ);
		stateSaver.putInt("offsetType", offsetType.ordinal());
		if (axes != null)
		{
			Object[] axisArray = axes.toArray();
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < axisArray.length; i++)
			{
				list.add(((Axis3D)axisArray[i]).ordinal());
			}
			stateSaver.putEncodedList("axes", list);
		}
	}

	@Override
	protected void prepareForFirstUpdate()
	{
		// ABSOLUTE needs no preparation. Its initial scales stay 1, so control point values become
		// the scale directly.
		switch (offsetType)
		{
		case FIRST_POINT_UNKNOWN:
			// Each dimension starts from the object's current scale on its own axis. With one
			// dimension, only X is read.
			if (controlPoints.length == 3)
			{
				controlPoints[0][0] = object.getScaleX();
				controlPoints[1][0] = object.getScaleY();
				controlPoints[2][0] = object.getScaleZ();
			}
			else
			{
				controlPoints[0][0] = object.getScaleX();
			}
			break;

		case RELATIVE:
			initialScaleX = object.getScaleX();
			initialScaleY = object.getScaleY();
			initialScaleZ = object.getScaleZ();
			break;
		}
	}

	@Override
	protected void update(float[] values)
	{
		// Axes that are not selected are re-read every frame, so they keep whatever scale they
		// have now.
		if (axes != null)
		{
			float sx = object.getScaleX();
			float sy = object.getScaleY();
			float sz = object.getScaleZ();
			if (axes.contains(Axis3D.X))
			{
				sx = values[0]*initialScaleX;
			}
			// A single dimension drives every selected axis with the same value.
			if (values.length == 1)
			{
				if (axes.contains(Axis3D.Y))
				{
					sy = values[0]*initialScaleY;
				}
				if (axes.contains(Axis3D.Z))
				{
					sz = values[0]*initialScaleZ;
				}
			}
			else
			{
				if (axes.contains(Axis3D.Y))
				{
					sy = values[1]*initialScaleY;
				}
				if (axes.contains(Axis3D.Z))
				{
					sz = values[2]*initialScaleZ;
				}
			}
			object.setScale(sx, sy, sz);
		}
		else if (values.length == 1)
		{
			// For example, with RELATIVE, an initial scale of 2 and a value of 1.5 give a scale of
			// 3 on each axis.
			object.setScale(values[0]*initialScaleX, values[0]*initialScaleY, values[0]*initialScaleZ);
		}
		else
		{
			object.setScale(values[0]*initialScaleX, values[1]*initialScaleY, values[2]*initialScaleZ);
		}		
	}
}
