/*
 * Builds a native indexed triangle mesh from either typed arrays or raw little-endian byte
 * buffers, validating all input in Java before the native allocation. Both constructors demand
 * whole triangles of indices and whole x,y,z vertices, then check each unsigned 16-bit index
 * against the last vertex. The handle is tied to a destruction reference that calls
 * destroyNativeArray, and TriangleMeshShape reads it directly.
 */
package com.welronix.pbachallenge.bullet.collision.shapes;

import com.welronix.ui.objects.ModelFile;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/** Wrapper class for a native indexed vertex array object.
 * 
 */
public class TriangleIndexVertexArray
{
	/**
	 * Package-private native handle, read by TriangleMeshShape when building its shape.
	 */
	final long array;
	private static final NativeObjectDestroyer DESTROYER_OF_ARRAYS = new NativeObjectDestroyer()
	{
		@Override
		public void destroy(long nativeObject)
		{
			destroyNativeArray(nativeObject);
		}
	};
	
	public TriangleIndexVertexArray(short[] indices, float[] vertices)
	{
		if (indices.length % 3 != 0)
			throw new IllegalArgumentException("indices length is invalid");
		
		if (vertices.length % 3 != 0)
			throw new IllegalArgumentException("vertices length is invalid");
		
		checkIndices(indices, vertices);
		
		array = makeNativeArray(indices, vertices);
		new NativeObjectDestructionReference(this, array, DESTROYER_OF_ARRAYS);
	}
	
	private void checkIndices(short[] indices, float[] vertices)
	{
		// Example: 12 floats form 4 vertices, so the largest allowed index is 3.
		int maxVertexIndex = vertices.length / 3 - 1;
		for (short index : indices)
		{
			// Masking reads the short as unsigned, so a stored -1 counts as 65535 and is rejected
			// rather than slipping under the limit.
			if ((index & 0xffff) > maxVertexIndex)
			{
				throw new IndexOutOfBoundsException((index & 0xffff) + " exceeds " + maxVertexIndex);
			}
		}
	}
	
	private static native long makeNativeArray(short[] indices, float[] vertices);

	public TriangleIndexVertexArray(byte[] shortIndices, byte[] floatVertices)
	{
		// An index takes 2 bytes and a triangle 3 indices, so length must be a multiple of 6; a
		// vertex is three 4-byte floats, so a multiple of 12.
		if (shortIndices.length % (3*2) != 0)
			throw new IllegalArgumentException("shortIndices length is invalid");
		
		if (floatVertices.length % (3*4) != 0)
			throw new IllegalArgumentException("floatVertices length is invalid");
		
		checkIndices(shortIndices, floatVertices);
		
		array = makeNativeArray(shortIndices, floatVertices);
		new NativeObjectDestructionReference(this, array, DESTROYER_OF_ARRAYS);
	}
	
	public static TriangleIndexVertexArray createFromModel(String filename)
	{
		ModelFile model = ModelFile.load(filename);
		model = model.repack(12, 3, 3, 0, 0, 0,
		    0, 0, 0, 0, 1.0f, 1.0f, 2, false);
		// The repacked index and position bytes go through the byte-array constructor, so they get
		// the same length and index checks.
		return new TriangleIndexVertexArray(model.getIndexData(), model.getPositionData());
	}
	
	private void checkIndices(byte[] indices, byte[] vertices)
	{
		// Example: 36 bytes hold 3 vertices, so the largest allowed index is 2.
		int maxVertexIndex = vertices.length / 12 - 1;
		int numTriVerts = indices.length / 2;
		for (int i = 0; i < numTriVerts; i++)
		{
			// little-endian unsigned 16-bit index
			int vertIndex = ((indices[ i*2] & 0xff) |  ((indices[i*2 + 1] & 0xff) << 8));
			if (vertIndex > maxVertexIndex)
			{
				throw new IndexOutOfBoundsException(vertIndex + " (at " + i + ") exceeds " + maxVertexIndex);
			}
		}
	}

	private static native long makeNativeArray(byte[] shortIndices, byte[] floatVertices);

	private static native void destroyNativeArray(long nativeObject);
}
