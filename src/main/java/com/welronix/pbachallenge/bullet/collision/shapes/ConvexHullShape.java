/*
 * Creates a native convex hull from packed x,y,z floats and lets single points be added to it
 * afterwards.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;

/**Convex hull built from a set of points.
 */
public class ConvexHullShape extends PolyhedralConvexAabbCachingShape
{
	public ConvexHullShape(float[] xyzPoints)
	{
		// The vertex count is length / 3, so trailing floats are ignored: 10 floats give 3
		// vertices, and a null array gives 0.
		this(xyzPoints, 0, (xyzPoints == null) ? 0 : xyzPoints.length / 3);
	}
	
	public ConvexHullShape(float[] xyzPoints, int startVertex, int numVertices)
	{
		super(createConvexHull(xyzPoints, startVertex, numVertices));
	}
	
	private static native long createConvexHull(float[] xyzPoints, int startVertex, int numVertices);
	private native void addPoint(long shape, float[] point);
	
	public void addPoint(Vector3 point)
	{
		addPoint(shape, point.components);
	}
}
