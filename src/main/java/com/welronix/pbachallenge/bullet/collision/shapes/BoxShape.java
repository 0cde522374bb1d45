package com.welronix.pbachallenge.bullet.collision.shapes;

public class BoxShape extends ConvexShape
{
	/**
	 * @param x half width of box
	 * @param y half height of box
	 * @param z half length of box
	 */
	public BoxShape(float x, float y, float z)
	{
		// Half extents: BoxShape(1, 2, 3) is 2 wide, 4 high and 6 long.
		super(createBox(x, y, z));
	}
	
	private static native long createBox(float x, float y, float z);
	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
