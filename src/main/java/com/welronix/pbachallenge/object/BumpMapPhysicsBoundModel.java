/*
 * Loads a model file, repacks it, and copies its positions, normals and texture coordinates into
 * per-vertex records, plus a 16-bit index buffer that becomes the element array. Vertex data is
 * uploaded lazily: render checks a dirty flag and rebuilds an interleaved VBO with 8 floats per
 * vertex, or 14 when a bump map is set. The extra 6 floats are a per-vertex tangent and bitangent
 * computed once from the triangles. doRender binds the bump and specular maps to extra texture
 * units and then draws indexed triangles.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES20;

import com.welronix.pbachallenge.object.programconfig.StandardBumpMapLightingConfig;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.ui.objects.ModelFile;
import com.welronix.util.Point;
import com.welronix.util.Point3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BumpMapPhysicsBoundModel extends PhysicsBoundModel
{

	private static final class BumpMapVertex 
	{
		final Point3D position, normal;
		final Point texCoord;
		final Point3D tan1, tan2;
		
		public BumpMapVertex()
		{
			position = new Point3D();
			normal = new Point3D();
			texCoord = new Point();
			tan1 = new Point3D();
			tan2 = new Point3D();
		}
	}
	
	/**
	 * create builds the container, combine folds one element into it, and finish turns it into the
	 * result; reduce ignores combine's return value, so combine must change the container in
	 * place.
	 */
	private static interface Reducer<Reducable, ContainerType, ReturnType> {
		ContainerType create();
		ContainerType combine(Reducable reducable, ContainerType collection);
		ReturnType finish(ContainerType collection);
	}
	
	private static final <ReturnType, ContainerType, Reducable> ReturnType reduce(Reducable[] reducables, Reducer<Reducable, ContainerType, ReturnType> reducer) {
		ContainerType container = reducer.create();
		for (Reducable reducable : reducables) {
			reducer.combine(reducable, container);
		}
		return reducer.finish(container);
	}
	
	private static interface ElementReader<ElementType> {
		void readValues(ElementType element, float[] target, int index);
		int getValueCount();
	}
	
	/**
	 * Flattens the elements into one float array of valueCount floats each, written at consecutive
	 * offsets, and wraps it in a buffer provider with the given usage hint; for example, 3
	 * elements of 8 values give 24 floats with elements starting at 0, 8 and 16.
	 */
	private static final <ElementType> VertexBufferObject createVBO(final ElementType[] elements, final ElementReader<ElementType> elementReader, final int usageHint, final int arrayOrElementArray) {
		VertexBufferObject.DataProvider provider = reduce(elements, new Reducer<ElementType, float[], VertexBufferObject.DataProvider>() {
			
			
			// reduce calls create before any combine, so valueCount is known before the first
			// write; index is the running write offset into the array.
			int valueCount;
			int index = 0;
			
			@Override
			public float[] combine(ElementType reducable, float[] existing) {
				elementReader.readValues(reducable, existing, index);
				index += valueCount;
				return existing;
			}

			@Override
			public VertexBufferObject.DataProvider finish(float[] result) {
				return new VertexBufferObject.BufferDataProvider(result, usageHint);
			}

			@Override
			public float[] create() {
				valueCount = elementReader.getValueCount();
				return new float[valueCount * elements.length];
			}
			
		});
		
		return new VertexBufferObject(provider, arrayOrElementArray);
	}

	private VertexBufferObject vbo;
	
	Texture2D bumpTexture;
	Texture2D specTexture;
	boolean doBumpMap;
	
	BumpMapVertex[] vertices;
	ShortBuffer indices;
	
	int indexCount;

	/**
	 * processTriangle adds into tan1 and tan2, so a second tangent pass would add onto already
	 * normalised vectors; this flag limits the pass to once.
	 */
	private boolean tangentsCalculated;
	private boolean needToSetupVertices;
	
	// Accumulates the triangle's texture-space tangent directions into each of its three vertices.
	private void processTriangle(int index) 
	{
		// Masking reads each short as unsigned, so indices above 32767 still address the right
		// vertex; 40000 stored as -25536 comes back as 40000.
		int i1 = indices.get(index) & 0xFFFF;
		int i2 = indices.get(index + 1) & 0xFFFF;
		int i3 = indices.get(index + 2) & 0xFFFF;
		
		Point3D sdir = new Point3D(), tdir = new Point3D();
		
		Point3D q1 = vertices[i2].position.subtract(vertices[i1].position, new Point3D());
		Point3D q2 = vertices[i3].position.subtract(vertices[i1].position, new Point3D());
		
		Point s1 = vertices[i1].texCoord;
		Point s2 = vertices[i2].texCoord;
		Point s3 = vertices[i3].texCoord;
		
		float s1s = s2.x - s1.x;
		float s1t = s2.y - s1.y;
		float s2s = s3.x - s1.x;
		float s2t = s3.y - s1.y;
		// r is the reciprocal of the determinant of the 2x2 matrix of texture-coordinate edges,
		// used to invert that matrix.
		float r = 1f / (s1s * s2t - s1t * s2s);
		
		s1s *= r;
		s1t *= r;
		s2s *= r;
		s2t *= r;
		
		// Applying the inverted texture matrix to the position edges q1 and q2 gives sdir, the
		// object-space direction in which the s coordinate grows, and tdir for t.
		sdir.x = (q1.x * s2t - q2.x * s1t);
		sdir.y = (q1.y * s2t - q2.y * s1t);
		sdir.z = (q1.z * s2t - q2.z * s1t);
		tdir.x = (q2.x * s1s - q1.x * s2s);
		tdir.y = (q2.y * s1s - q1.y * s2s);
		tdir.z = (q2.z * s1s - q1.z * s2s);

		// Adding rather than assigning lets a vertex shared by several triangles collect the sum
		// of their directions, which calculateTangents later normalises.
		for (int i = 0; i < 3; i++) {
			int index1 = indices.get(index + i) & 0xFFFF;
			BumpMapVertex vertex = vertices[index1];
			
			vertex.tan1.add(sdir);
			vertex.tan2.add(tdir);
		}
	}

	public BumpMapPhysicsBoundModel(String modelName)
	{
		ModelFile modelFile = ModelFile.load(modelName);
		
		modelFile = modelFile.repack(8 * 4, 3, 3, 0, 3, 3, 3 * 4, 2, 3, 3 * 4 * 2, 1f, 1f, 2, false);
		
		// The model's arrays are read as little-endian floats: 3 per position and normal, 2 per
		// texture coordinate.
		FloatBuffer positions = ByteBuffer.wrap(modelFile.getPositionData()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		FloatBuffer normals = ByteBuffer.wrap(modelFile.getNormalData()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		FloatBuffer texCoords = ByteBuffer.wrap(modelFile.getTextureData()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		
		int numVertices = modelFile.getVertexCount();

		vertices = new BumpMapVertex[numVertices];
		for (int i = 0; i < numVertices; i++)
		{
			vertices[i] = new BumpMapVertex();
			
			vertices[i].position.set(positions.get(i * 3), positions.get(i * 3 + 1), positions.get(i * 3 + 2));
			vertices[i].normal.set(normals.get(i * 3), normals.get(i * 3 + 1), normals.get(i * 3 + 2));
			vertices[i].texCoord.set(texCoords.get(i * 2), texCoords.get(i * 2 + 1));
		}
		indexCount = modelFile.getIndexCount();
		byte[] indexData = modelFile.getIndexData();
		// The index bytes go into a direct native-order buffer for GL; put leaves the position at
		// the end, so the rewind that follows lets the short view and the provider start at 0.
		ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indexData.length).order(ByteOrder.nativeOrder()).put(indexData);
		((Buffer) indexByteBuffer).rewind();
		indices = indexByteBuffer.asShortBuffer();
		setElementArrayBuffer(new VertexBufferObject(new VertexBufferObject.BufferDataProvider(indexByteBuffer, GLES20.GL_STATIC_DRAW), GLES20.GL_ELEMENT_ARRAY_BUFFER));

		needToSetupVertices = true;

	}
	
	public void setBumpMapTexture(Texture2D texture) {
		bumpTexture = texture;
		// True only when the flag disagrees with whether a texture is present, so the vertex
		// layout is rebuilt only when switching between bump and plain modes; swapping one bump
		// texture for another keeps the VBO.
		if (doBumpMap == (bumpTexture == null)) {
			doBumpMap = bumpTexture != null;
			needToSetupVertices = true;
		}
	}
	
	public Texture2D getBumpMapTexture() {
		return bumpTexture;
	}
	
	public void setSpecMapTexture(Texture2D texture) {
		specTexture = texture;
	}
	
	public Texture2D getSpecMapTexture() {
		return specTexture;
	}

	@Override
	public void render() {
		if (needToSetupVertices) {
			setupVertices();
		}
		
		super.render();
	}
	
	private void calculateTangents() {

		tangentsCalculated = true;

		for (int i = 0; i < indexCount; i += 3) {
			processTriangle(i);
		}
		
		Point3D tmp = new Point3D(), tmp2 = new Point3D();
		for (BumpMapVertex v: vertices) {
			// Gram-Schmidt: tan1 loses its part along the normal and is normalised, then tan2
			// loses its parts along the normal and the now-unit tan1; with normal (0,0,1), tan1
			// (1,0,0.5) becomes (1,0,0).
			v.tan1.subtract(tmp.set(v.normal).scale(v.tan1.dot(v.normal))).normalize();
			v.tan2.subtract(tmp.set(v.normal).scale(v.tan2.dot(v.normal))).subtract(tmp2.set(v.tan1).scale(v.tan2.dot(v.tan1))).normalize();
		}
	}

	private void setupVertices() {
		needToSetupVertices = false;
		// Tangents are computed only when bump mapping first needs them and are reused after later
		// mode switches.
		if (doBumpMap && !tangentsCalculated) {
			calculateTangents();
		}
		
		vbo = createVBO(vertices, new ElementReader<BumpMapVertex>() {

			@Override
			public int getValueCount() {
				return doBumpMap ? 14 : 8;
			}

			@Override
			public void readValues(BumpMapVertex element, float[] target, int index) {
				Point3D.toFloatArray(target, index, element.position, element.normal);
				target[index + 6] = element.texCoord.x;
				target[index + 7] = element.texCoord.y;
				if (doBumpMap) {
					Point3D.toFloatArray(target, index + 8, element.tan1, element.tan2);
				}
			}
			
		}, GLES20.GL_STATIC_DRAW, GLES20.GL_ARRAY_BUFFER); 
		
		// The stride is in bytes: 56 with tangents, 32 without; the offsets 0, 12, 24, 32 and 44
		// place position, normal, texture coordinate, tangent and bitangent inside it.
		int stride = 4 * (doBumpMap ? 14 : 8);
		setVertexArray(new GLArray(3, GLES20.GL_FLOAT, stride, 0, vbo.getBufferName()));
		setNormalArray(new GLArray(3, GLES20.GL_FLOAT, stride, 12, vbo.getBufferName()));
		setTextureArray(new GLArray(2, GLES20.GL_FLOAT, stride, 24, vbo.getBufferName()));

		if (doBumpMap) {
			// When bump mapping is on, the custom program config must be a
			// StandardBumpMapLightingConfig, or this cast throws.
			StandardBumpMapLightingConfig config = (StandardBumpMapLightingConfig)getCustomProgramConfig();
			
			config.setTangent(new GLArray(3, GLES20.GL_FLOAT, stride, 32, vbo.getBufferName()));
			config.setBitangent(new GLArray(3, GLES20.GL_FLOAT, stride, 44, vbo.getBufferName()));
		}

	}

	@Override
	public void doRender() {
		GLBridge.gl.prepareToDraw();

		// With a bump map, the bump map goes on unit 1 and the spec map on unit 2; without one,
		// the spec map moves to unit 1. Unit 0 is made active again afterwards.
		if (doBumpMap) {
			GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE1);
			GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, bumpTexture.getTextureID());
			
			if (specTexture != null) {
				GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE2);
				GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, specTexture.getTextureID());
			}
			
			GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE0);
		} else if (specTexture != null) {
			GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE1);
			GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, specTexture.getTextureID());
			GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE0);
		}

		// Draws indexCount unsigned 16-bit indices starting at offset 0 of the bound element
		// array.
		GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	}

}
