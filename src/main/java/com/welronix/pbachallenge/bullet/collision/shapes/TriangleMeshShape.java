/*
 * Wraps a native triangle mesh shape built from a TriangleIndexVertexArray handle, optionally with
 * quantized AABB compression.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

public class TriangleMeshShape extends ConcaveShape
{
	// keeps the mesh reachable while the native shape refers to it
	private final TriangleIndexVertexArray myMesh;
	
	public TriangleMeshShape(TriangleIndexVertexArray p3dMesh, boolean useQuantizedAabbCompression)
	{
		// p3dMesh must not be null, since its handle is read inside the super call before any
		// field is set.
		super(makeNativeShape(p3dMesh.array, useQuantizedAabbCompression));
		myMesh = p3dMesh;
	}
	
	private static native long makeNativeShape(long arrayNative, boolean useQuantizedAabbCompression);

	@Override
	protected native void calculateLocalInertia(long shape, float mass, float[] localInertia);
}
