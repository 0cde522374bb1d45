package com.welronix.ui.interfaces;

/**
 * Supports rotation around the x, y, and z axes, OR arbitrary rotation using a 3x3 matrix.
 * Not all interface functions necessarily make sense for every class.
 */
public interface Rotatable3D
{
	public abstract void rotateX(float xRotation);
	public abstract void rotateY(float yRotation);
	public abstract void rotateZ(float zRotation);
	
	/**
	 * Sets an absolute rotation of value radians about the axis (xCoord, yCoord, zCoord).
	 * rotateRad adds to the current rotation instead.
	 */
	public abstract void setRotateRad(float value, float xCoord, float yCoord, float zCoord);
	public abstract void rotateRad(float value, float xCoord, float yCoord, float zCoord);
	
	/**
	 * Sets the rotation to the given 3x3 rotation matrix.
	 * The given rotation matrix represents the rotation that 
	 * should be applied to this object, relative to the object's
	 * coordinate system.
	 */
	public abstract void setRotationArbitrary(float m11, float m12, float m13,
											  float m21, float m22, float m23,
											  float m31, float m32, float m33);
	/**
	 * Takes the nine values in the same order as the nine-argument overload.
	 */
	public abstract void setRotationArbitrary(float[] rotationMatrix);

	public abstract void resetRotation();
	
	/**
	 * These rotate about the parent's axes, while rotateX and the others rotate about the object's
	 * own axes.
	 */
	public abstract void rotateParentX(float xRotation);
	public abstract void rotateParentY(float yRotation);
	public abstract void rotateParentZ(float zRotation);
	
	public abstract void rotateParentRad(float value, float xCoord, float yCoord, float zCoord);

    /**
     * Writes the current 3x3 rotation into matrixOut, which needs room for nine floats.
     */
    public abstract void getRotation(float[] matrixOut);

}
