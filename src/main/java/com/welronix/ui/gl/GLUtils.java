package com.welronix.ui.gl;

import com.welronix.util.Point;

public class GLUtils {
	
	/**
	 * Calculates the projection of a point in 3D space onto the screen.
	 * @param objX The x position of the point in 3D space.
	 * @param objY The y position of the point in 3D space.
	 * @param objZ The z position of the point in 3D space.
	 * @param model 16 element float array containing the model matrix.
	 * @param proj 16 element float array containing the projection matrix.
	 * @param view 4 element int array containing the viewport (x,y,width,height)
	 * @param winCoords 3 element float array where the x, y, and z position of the point in window coordinates will be written
	 * @return true if a projection exists, false otherwise.
	 */
	public static boolean gluProject(float objX, float objY, float objZ, float[] model, float[] proj, int[] view, float[] winCoords) {
		// Column-major multiply: the point goes through model, then proj, giving clip coordinates.
		float in[] = new float[4];
		float out[] = new float[4];

		in[0] = objX;
		in[1] = objY;
		in[2] = objZ;
		in[3] = 1.0f;

		out[0] = model[0]*in[0] + model[4]*in[1] + model[8]*in[2] + model[12]*in[3]; 
		out[1] = model[1]*in[0] + model[5]*in[1] + model[9]*in[2] + model[13]*in[3]; 
		out[2] = model[2]*in[0] + model[6]*in[1] + model[10]*in[2] + model[14]*in[3]; 
		out[3] = model[3]*in[0] + model[7]*in[1] + model[11]*in[2] + model[15]*in[3]; 

		in[0] = proj[0]*out[0] + proj[4]*out[1] + proj[8]*out[2] + proj[12]*out[3]; 
		in[1] = proj[1]*out[0] + proj[5]*out[1] + proj[9]*out[2] + proj[13]*out[3]; 
		in[2] = proj[2]*out[0] + proj[6]*out[1] + proj[10]*out[2] + proj[14]*out[3]; 
		in[3] = out[0]*proj[3] + out[1]*proj[7] + out[2]*proj[11] + out[3]*proj[15]; 

		// w of 0 means the point lies in the eye plane and has no perspective divide.
		if (in[3] == 0.0)
			return false;

		/* Map x, y and z to range 0-1 */
		in[0] = in[0] / in[3] * 0.5f + 0.5f;
		in[1] = in[1] / in[3] * 0.5f + 0.5f;
		in[2] = in[2] / in[3] * 0.5f + 0.5f;

		/* Map x,y to viewport */
		winCoords[0] = in[0] * view[2] + view[0];
		winCoords[1] = in[1] * view[3] + view[1];
		winCoords[2] = in[2];
		return true;
	}
	
	/**
	 * Column-major product out = a * b, as OpenGL stores matrices: element (row r, column c) sits
	 * at index c*4 + r. out must not alias a or b, since each row of out is written while a and b
	 * are still being read.
	 */
	public static void multiply4x4_4x4(float[] a, float[] b, float[] out) {
		out[0] = a[0] * b[0] + a[4] * b[1] + a[8]  * b[2] + a[12] * b[3];
		out[1] = a[1] * b[0] + a[5] * b[1] + a[9]  * b[2] + a[13] * b[3];
		out[2] = a[2] * b[0] + a[6] * b[1] + a[10] * b[2] + a[14] * b[3];
		out[3] = a[3] * b[0] + a[7] * b[1] + a[11] * b[2] + a[15] * b[3];

		out[4] = a[0] * b[4] + a[4] * b[5] + a[8]  * b[6] + a[12] * b[7];
		out[5] = a[1] * b[4] + a[5] * b[5] + a[9]  * b[6] + a[13] * b[7];
		out[6] = a[2] * b[4] + a[6] * b[5] + a[10] * b[6] + a[14] * b[7];
		out[7] = a[3] * b[4] + a[7] * b[5] + a[11] * b[6] + a[15] * b[7];

		out[8]  = a[0] * b[8] + a[4] * b[9] + a[8]  * b[10] + a[12] * b[11];
		out[9]  = a[1] * b[8] + a[5] * b[9] + a[9]  * b[10] + a[13] * b[11];
		out[10] = a[2] * b[8] + a[6] * b[9] + a[10] * b[10] + a[14] * b[11];
		out[11] = a[3] * b[8] + a[7] * b[9] + a[11] * b[10] + a[15] * b[11];

		out[12] = a[0] * b[12] + a[4] * b[13] + a[8]  * b[14] + a[12] * b[15];
		out[13] = a[1] * b[12] + a[5] * b[13] + a[9]  * b[14] + a[13] * b[15];
		out[14] = a[2] * b[12] + a[6] * b[13] + a[10] * b[14] + a[14] * b[15];
		out[15] = a[3] * b[12] + a[7] * b[13] + a[11] * b[14] + a[15] * b[15];
	}

	/**
	 * Computes out = a * b like multiply4x4_4x4, but assumes a is a projection matrix with only
	 * entries 0, 5, 8, 9, 10, 11, 12, 13, 14 and 15 nonzero. It also assumes b has a zero bottom
	 * row (3, 7, 11) with b[15] = 1, as a model-view matrix usually does. Any other input gives a
	 * wrong result without any error.
	 */
	public static void multiplyProjModelView(float[] a, float[] b, float[] out) {
		out[0] = a[0] * b[0] + a[8] * b[2];
		out[1] = a[5] * b[1] + a[9] * b[2];
		out[2] = a[10] * b[2];
		out[3] = a[11] * b[2];

		out[4] = a[0] * b[4] + a[8] * b[6];
		out[5] = a[5] * b[5] + a[9] * b[6];
		out[6] = a[10] * b[6];
		out[7] = a[11] * b[6];

		out[8] = a[0] * b[8] + a[8] * b[10];
		out[9] = a[5] * b[9] + a[9] * b[10];
		out[10] = a[10] * b[10];
		out[11] = a[11] * b[10];

		// b[15] is taken as 1, so a's translation column is added without scaling.
		out[12] = a[0] * b[12] + a[8] * b[14] + a[12];
		out[13] = a[5] * b[13] + a[9] * b[14] + a[13];
		out[14] = a[10] * b[14] + a[14];
		out[15] = a[11] * b[14] + a[15];
	}

	/**
	 * Affine product of two model-view matrices: both are assumed to have bottom row (0,0,0,1).
	 * The result is forced into that form, so any projective part of a or b is dropped.
	 */
	public static void mutltipyModelViewModelView(float[] a, float[] b, float[] out) {
		out[0] = a[0] * b[0] + a[4] * b[1] + a[8]  * b[2];
		out[1] = a[1] * b[0] + a[5] * b[1] + a[9]  * b[2];
		out[2] = a[2] * b[0] + a[6] * b[1] + a[10] * b[2];
		out[3] = 0;

		out[4] = a[0] * b[4] + a[4] * b[5] + a[8]  * b[6];
		out[5] = a[1] * b[4] + a[5] * b[5] + a[9]  * b[6];
		out[6] = a[2] * b[4] + a[6] * b[5] + a[10] * b[6];
		out[7] = 0;

		out[8]  = a[0] * b[8] + a[4] * b[9] + a[8]  * b[10];
		out[9]  = a[1] * b[8] + a[5] * b[9] + a[9]  * b[10];
		out[10] = a[2] * b[8] + a[6] * b[9] + a[10] * b[10];
		out[11] = 0;

		// a[12..14] are added unscaled because b[15] is taken as 1.
		out[12] = a[0] * b[12] + a[4] * b[13] + a[8]  * b[14] + a[12];
		out[13] = a[1] * b[12] + a[5] * b[13] + a[9]  * b[14] + a[13];
		out[14] = a[2] * b[12] + a[6] * b[13] + a[10] * b[14] + a[14];
		out[15] = 1;
	}

	// invert m and put the result in inv.  returns true if the matrix was invertible, false otherwise
	public static boolean invert4x4(float[] m, float[] inv) {
		// 2x2 minors of the upper and lower row pairs
		float s0 = m[0] * m[5] - m[4] * m[1];
		float s1 = m[10] * m[15] - m[14] * m[11];
		float s2 = m[0] * m[9] - m[8] * m[1];
		float s3 = m[6] * m[15] - m[14] * m[7];
		float s4 = m[0] * m[13] - m[12] * m[1];
		float s5 = m[6] * m[11] - m[10] * m[7];
		float s6 = m[4] * m[9] - m[8] * m[5];
		float s7 = m[2] * m[15] - m[14] * m[3];
		float s8 = m[4] * m[13] - m[12] * m[5];
		float s9 = m[2] * m[11] - m[10] * m[3];
		float s10 = m[8] * m[13] - m[12] * m[9];
		float s11 = m[2] * m[7] - m[6] * m[3];

		float det = s0 * s1 - s2 * s3 + s4 * s5 + s6 * s7 - s8 * s9 + s10 * s11;
		// Exact zero test only: nearly singular matrices pass and produce very large values.
		if (det == 0.0f) {
			return false;
		}
		float div = 1.0f / det;
		inv[0] = (m[5] * s1 - m[9] * s3 + m[13] * s5) * div;
		inv[1] = (m[9] * s7 - m[1] * s1 - m[13] * s9) * div;
		inv[2] = (m[1] * s3 - m[5] * s7 + m[13] * s11) * div;
		inv[3] = (m[5] * s9 - m[1] * s5 - m[9] * s11) * div;
		inv[4] = (m[8] * s3 - m[4] * s1 - m[12] * s5) * div;
		inv[5] = (s1 * m[0] - m[8] * s7 + m[12] * s9) * div;
		inv[6] = (s7 * m[4] - s3 * m[0] - m[12] * s11) * div;
		inv[7] = (m[0] * s5 - m[4] * s9 + m[8] * s11) * div;
		inv[8] = (m[7] * s10 - m[11] * s8 + m[15] * s6) * div;
		inv[9] = (m[11] * s4 - m[3] * s10 - m[15] * s2) * div;
		inv[10] = (m[3] * s8 - m[7] * s4 + m[15] * s0) * div;
		inv[11] = (m[7] * s2 - m[3] * s6 - m[11] * s0) * div;
		inv[12] = (m[10] * s8 - m[6] * s10 - m[14] * s6) * div;
		inv[13] = (m[2] * s10 - m[10] * s4 + m[14] * s2) * div;
		inv[14] = (m[6] * s4 - m[2] * s8 - m[14] * s0) * div;
		inv[15] = (s0 * m[10] + (m[2] * s6 - s2 * m[6])) * div;

		return true;
	}
	
	/**
	 * Calculates an unprojection of 2D coordinates from the screen into a point in 3D space.
	 * @param winX The x position of the point on the screen in window coordinates.
	 * @param winY The y position of the point on the screen in window coordinates.
	 * @param winZ The z position of the point on the screen in window coordinates. 0 = near plane and 1 = far plane. 
	 * @param model 16 element float array containing the model matrix.
	 * @param proj 16 element float array containing the projection matrix.
	 * @param view 4 element int array containing the viewport (x,y,width,height)
	 * @param objCoords 3 element float array where the x, y, and z position of the point in 3D space will be written
	 * @return true if an unprojection exists, false otherwise.
	 */
	public static boolean gluUnProject(float winX, float winY, float winZ, float[] model, float[] proj, int[] view, float[] objCoords)
	{
	    float[] m = new float[16];
	    // Composite proj * model is inverted once, so a window point maps back through both
	    // matrices in a single multiply.
	    multiply4x4_4x4(proj, model, m);
	    float[] finalMatrix = new float[16];
	    if (!invert4x4(m, finalMatrix)) {
	    	return false;
	    }
	    float[] in = new float[4];

	    in[0]=winX;
	    in[1]=winY;
	    in[2]=winZ;
	    in[3]=1.0f;

	    // Map x and y from window coordinates
	    in[0] = (in[0] - view[0]) / view[2];
	    in[1] = (in[1] - view[1]) / view[3];

	    // Map to range -1 to 1
	    in[0] = in[0] * 2 - 1;
	    in[1] = in[1] * 2 - 1;
	    in[2] = in[2] * 2 - 1;

	    // in[3] is 1, so the column 12..15 terms are added without multiplying.
	    float x = finalMatrix[0]*in[0] + finalMatrix[4]*in[1] + finalMatrix[8]*in[2] + finalMatrix[12];
	    float y = finalMatrix[1]*in[0] + finalMatrix[5]*in[1] + finalMatrix[9]*in[2] + finalMatrix[13];
	    float z = finalMatrix[2]*in[0] + finalMatrix[6]*in[1] + finalMatrix[10]*in[2] + finalMatrix[14];
	    float w = finalMatrix[3]*in[0] + finalMatrix[7]*in[1] + finalMatrix[11]*in[2] + finalMatrix[15];
	    
	    if (w == 0.0f) {
	    	return false;
	    }
	    objCoords[0] = x / w;
	    objCoords[1] = y / w;
	    objCoords[2] = z / w;
	    return true;
	}
	
	/**
	 * Holds a precomputed inverse so many points can be unprojected without repeating the matrix
	 * inversion. The viewport array is kept by reference, so later changes to it affect results.
	 */
	public static class Unprojector {
		/**
		 * Marks a coordinate the caller does not know. Negative infinity is used because it cannot
		 * be a real finite coordinate.
		 */
		public final static float UNKNOWN_VALUE = Float.NEGATIVE_INFINITY;
		
		// values for work matrix
		private float[] pminv = new float[16];
		
		// stores window values
		private int[] view;
		
		public Unprojector(float[] proj, float[] model, int[] viewport) {
			float[] projModel = new float[16];

			// calculate the inverse composite matrix for this projection and viewport
			multiply4x4_4x4(proj, model, projModel);
			if(!invert4x4(projModel, pminv)) {
				throw new IllegalArgumentException("(proj * model)^-1 is not defined. (matrix is not invertible)");
			}
			
			view = viewport;
		}
		
		/**
		 * Only the model matrix is inverted, so window input is mapped through the model inverse
		 * alone, with no projection.
		 */
		public Unprojector(float[] model, int[] viewport) {
			float[] m = new float[16];
			
			// copy model matrix
			System.arraycopy(model, 0, m, 0, 16);
			
			// calculate inverse model matrix
			if(!invert4x4(m, pminv)) {
				throw new IllegalArgumentException("(model*proj)^-1 is not defined. (matrix is not invertible)");
			}
			
			view = viewport;
		}
		
		public boolean unproject(float winX, float winY, float winZ, float[] objCoords) {
			// use x and y to determine where on screen to cast ray and z to determine distance on ray
			// they are x and y in range [a,b] and z in range [c,d] where [a,b] and [c,d] are the 
			// values passed to glDepthRange()
			
			// take the original values and convert them to [-1,1]
			// adjust x and y for lower left origin
			float in[] = new float[4];
			// Maps window coordinates into [-1,1] using the viewport. Example: winX 240 in
			// viewport (0,0,480,320) gives 0. winZ 0 gives -1 (near) and 1 gives 1 (far).
			in[0] = 2.0f * (winX - (float)view[0]) / ((float)view[2]) - 1.0f;
			in[1] = 2.0f * (winY - (float)view[1]) / ((float)view[3]) - 1.0f;
			in[2] = 2.0f * winZ - 1.0f;
			in[3] = 1.0f;
			
			// obj = ((proj * model)^-1 * winCoords) / w
			float w = pminv[3] * in[0] + pminv[7] * in[1] + pminv[11] * in[2] + pminv[15] * in[3];
			// A zero w has no finite result; objCoords is left unchanged.
			if(w == 0)
				return false;

			objCoords[0] = (pminv[0] * in[0] + pminv[4] * in[1] + pminv[8] * in[2] + pminv[12] * in[3]) / w;
			objCoords[1] = (pminv[1] * in[0] + pminv[5] * in[1] + pminv[9] * in[2] + pminv[13] * in[3]) / w;
			objCoords[2] = (pminv[2] * in[0] + pminv[6] * in[1] + pminv[10] * in[2] + pminv[14] * in[3]) / w;
			
			return true;
		}
		
		public boolean unproject(Point p, float x, float y, float z, float[] objCoords) {
			return unproject(p.x, p.y, x, y, z, objCoords);
		}

		/**
		 * Casts a ray through the window point from depth 0 to depth 1. It then finds the point on
		 * that ray where exactly one given coordinate matches. Exactly one of x, y, z must be
		 * known; zero or several known values return false.
		 */
		public boolean unproject(float winX, float winY, float x, float y, float z, float[] objCoords) {
			// get the start and end of the ray
			if(!unproject(winX, winY, 0, objCoords))
				return false;
			
			// Saved because the second unproject overwrites objCoords.
			float startX = objCoords[0];
			float startY = objCoords[1];
			float startZ = objCoords[2];
			if(!unproject(winX, winY, 1, objCoords))
				return false;
			
			// calculate the direction of the ray
			float dx = objCoords[0] - startX;
			float dy = objCoords[1] - startY;
			float dz = objCoords[2] - startZ;
			
			// do check how many values were requested to be known. Only treat it as knowing a value
			// if the value is not set to the UNKNOWN_VALUE
			boolean xKnown = x != UNKNOWN_VALUE, yKnown = y != UNKNOWN_VALUE, zKnown = z != UNKNOWN_VALUE;
			
			// try to calculate the missing value
			// check if we know x
			if(xKnown && !yKnown && !zKnown && dx != 0) {
				// we know x so solve this simplified equation for t:
				// x = dx * t + startX
			
				float t = (x - startX) / dx;
				
				objCoords[0] = x;
				objCoords[1] = dy * t + startY;
				objCoords[2] = dz * t + startZ;
			}
			// check if we know y
			else if(yKnown && !xKnown && !zKnown && dy != 0) {
				// we know y so solve this simplified equation for t:
				// y = dy * t + startY
			
				float t = (y - startY) / dy;
				
				objCoords[0] = dx * t + startX;
				objCoords[1] = y;
				objCoords[2] = dz * t + startZ;
			}
			// check if we know z
			else if(zKnown && !xKnown && !yKnown && dz != 0) {
				// we know z so solve this simplified equation for t:
				// z = dz * t + startZ
			
				float t = (z - startZ) / dz;
				
				objCoords[0] = dx * t + startX;
				objCoords[1] = dy * t + startY;
				objCoords[2] = z;
			}
			else
				return false;
			
			return true;
		}
	}
}
