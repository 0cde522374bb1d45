package com.welronix.ui.view;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.Point;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Mask is a type of view that can be used to define arbitrary shaped regions
 * in views.  Masks are implemented using OpenGL vertex and index buffer objects.
 * <p>
 * Masks are implemented using the OpenGL depth buffer: views rendered after the Mask
 * whose depth test uses the mask depth (see {@link MaskedView}) are clipped by its shape.
 */
public class Mask extends View implements PLSavable, Director.ContextLostListener {
	/**
	 * Only built once doMaskInit runs. Its GL buffer name is read on the renderer thread and read
	 * again after a context loss.
	 */
	private VertexBufferObject arrayBuffer;
	private ByteBuffer vertexBuffer;
	private ByteBuffer indexBuffer;
	/**
	 * The number of shorts in indexBuffer, not bytes. glDrawElements draws this many indices.
	 */
	private int indexCount;
	
	/**
	 * Sets up the GL state so this view writes depth 0.5 over its shape and draws no color. It
	 * also registers for context loss so the vertex array can be rebuilt. vertexBuffer and
	 * indexBuffer must already be filled before this is called.
	 */
	private void doMaskInit() {
		Director.addContextLostListener(this);
		OpenGLState state = getOpenGLState();
		
		// When rendering this view, we don't want to render any color.  We only want to render the depth so we can use that
		// to cut other views
		state.setDepthTestEnabled(true);
		// GL_ALWAYS lets the mask write its depth wherever it covers, whatever was drawn before
		// it.
		state.setDepthFunction(GLES20.GL_ALWAYS);
		// A zero-width range pins every mask fragment to depth 0.5. MaskedView uses the same
		// range, so its GL_EQUAL and GL_NOTEQUAL tests compare against exactly this value.
		state.setDepthRange(0.5f, 0.50f);
		state.setColorMask(false, false, false, false);
		arrayBuffer = new VertexBufferObject(new VertexBufferObject.BufferDataProvider(vertexBuffer, GLES20.GL_STATIC_DRAW), GLBridge.GL_ARRAY_BUFFER);
		// Needs arrayBuffer to exist, because the Runnable reads its buffer name.
		updateVertexArray();
		setElementArrayBuffer(new VertexBufferObject(new VertexBufferObject.BufferDataProvider(indexBuffer, GLES20.GL_STATIC_DRAW), GLBridge.GL_ELEMENT_ARRAY_BUFFER));
		// A mask only shapes depth, so it never takes touches.
		setInteractionEnabled(false);
	}
	
	/**
	 * The GLArray is made on the renderer thread, because the buffer name only has meaning in the
	 * current GL context. Each vertex is 2 floats, so the stride is 8 bytes and the offset is 0.
	 */
	private void updateVertexArray() {
		Director.runOnRendererThread(new Runnable(){
			@Override
			public void run() {
				setVertexArray(new GLArray(2, GLES20.GL_FLOAT, 2*4, 0, arrayBuffer.getBufferName()));
			}
		});
	}
	@Override
	public void contextLost() {
		// After the GL context is recreated, the buffer name may differ, so the vertex array is
		// rebuilt.
		updateVertexArray();
	}

	/**
	 * Turns a strip of numVertices points into a separate triangle list. Every other triangle
	 * swaps its first two indices so all triangles keep the same winding. For example, 4 vertices
	 * give 0,1,2 then 2,1,3. 3 vertices give one triangle, and 2 give an empty array. Fewer than 2
	 * makes a negative array size and throws.
	 */
	private static short[] makeTriangleStripIndices(int numVertices) {
		short[] indices = new short[3*(numVertices-2)];
		short vPos = 0;
		boolean backwards = false;
		for (int i = 0; i < indices.length; i += 3 ) {
			if (backwards) {
				indices[i] = (short) (vPos+1);
				indices[i+1] = vPos;
				indices[i+2] = (short) (vPos+2);
			} else {
				indices[i] = vPos;
				indices[i+1] = (short) (vPos+1);
				indices[i+2] = (short) (vPos+2);
			}
			vPos++;
			backwards = !backwards;
		}
		return indices;
	}
	
	/**
	 * Create a Mask using the properties of the specified state loader.  This constructor is intended
	 * for internal use only.  
	 * @param loader - the property list state loader to load from
	 * @throws StateSaverException
	 */
	protected Mask(PLStateLoader loader) throws StateSaverException {
		super(loader);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		byte[] vertices = loader.getData("vertices");
		byte[] indices = loader.getData("indices");
		// The saved index data holds 2-byte shorts, so the byte count is halved. For example, 12
		// bytes gives 6 indices.
		indexCount = indices.length/2;
		// Buffers use native order to match what saveState copied out of the native-order buffers.
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length).order(ByteOrder.nativeOrder());
		indexBuffer = ByteBuffer.allocateDirect(indices.length).order(ByteOrder.nativeOrder());
		((Buffer) vertexBuffer.put(vertices)).rewind();
		((Buffer) indexBuffer.put(indices)).rewind();
		
		// Runs only after both buffers are filled and rewound to position 0.
		doMaskInit();
	}
	
	/**
	 * Make a Mask out of the specified vertices.  For more information than this javadoc, read the documentation 
	 * for {@link #Mask(Point[], short[])}.  The following call would be the same:
	 * <pre>
	 * <code>new Mask(vertices, makeTriangleStripIndices(vertices.length));</code>
	 * </pre>
	 * @param vertices - an array of the vertices to use
	 */
	public Mask(Point[] vertices) {
		this(vertices, makeTriangleStripIndices(vertices.length));
	}
		
	/**
	 * Make a Mask out of the specified vertices and indices.  Currently, this is somewhat limited as the Mask always 
	 * uses the Z=.5 plane.  Despite that, the vertices and indices are important as they determine the shape of the Mask, which is 
	 * 2d.
	 * <p> 
	 * As an example, to make a triangular mask from vertices (2, 10) (-20, 0), and (20, 10), the call would be:
	 * <pre>
	 * <code> 
	 * new Mask(new Point[] { new Point(2, 10), new Point(-20, 0), new Point(20, 10) });
	 * </code>
	 * </pre>
	 * @param vertices - the vertex coordinates to use for the shape
	 * @param indexes - the vertex indices, drawn as triangles, that determine the shape.
	 */
	public Mask(Point[] vertices, short[] indexes) {
		loadMask(vertices, indexes);
	}
	private void loadMask(Point[] vertices, short[] indexes) {
		float[] vertexCoords = new float[2*vertices.length];
		int pos = 0;
		for (Point p : vertices) {
			vertexCoords[2*pos] = p.x;
			vertexCoords[2*pos+1] = p.y;
			pos++;
		}
		
		// 4 bytes per float. The float view writes through without moving vertexBuffer's position,
		// so the buffer stays at 0 for upload.
		vertexBuffer = ByteBuffer.allocateDirect(4*vertexCoords.length).order(ByteOrder.nativeOrder());
		vertexBuffer.asFloatBuffer().put(vertexCoords);
		
		// Each index takes 2 bytes in the buffer.
		indexCount = indexes.length;
		indexBuffer = ByteBuffer.allocateDirect(2*indexes.length).order(ByteOrder.nativeOrder());
		indexBuffer.asShortBuffer().put(indexes);
		
		doMaskInit();
	}
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		byte[] vertices = new byte[vertexBuffer.capacity()];
		((Buffer) vertexBuffer.get(vertices)).rewind();
		byte[] indices = new byte[indexBuffer.capacity()];
		((Buffer) indexBuffer.get(indices)).rewind();
		saver.putData("vertices", vertices);
		saver.putData("indices", indices);
	}
	@Override
	public boolean getHasContent() {
		return true;
	}
	@Override
	public boolean needsBlending() {
		return false;
	}
	
	@Override
	public void doRender() {
		GLBridge.gl.prepareToDraw();
		GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	}
};
