/*
 * Draws a flat width-by-height rectangle centred on the origin as a four-vertex triangle strip
 * from per-instance float buffers. createVertices scales the unit corners and texture coordinates
 * into those buffers, using the alternate tables when flipped. It runs from the size constructors,
 * and again after a state load restores width, height and flipped. The texture array over those
 * coordinates is attached only while a texture is set.
 */
package com.welronix.ui.objects;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Rectangle extends Object3D {
	private static final int VERTEX_COUNT = 4;

	/**
	 * Corners in strip order as x,y pairs: bottom-left, bottom-right, top-left, top-right.
	 */
	private static final float[] UNIT_VERTICES = { -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f };
	/**
	 * The same four corners in a different order, each paired below with the same texture
	 * coordinate it has unflipped, which reverses the strip's winding.
	 */
	private static final float[] UNIT_VERTICES_FLIPPED = { 0.5f, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f };

	private static final float[] UNIT_TEXTURE_COORDINATES = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	private static final float[] UNIT_TEXTURE_COORDINATES_FLIPPED = { 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f };

	private float width;
	private float height;
	private boolean flipped;
	private GLArray textureArray;

	private final FloatBuffer VERTEX_BUFFER;
	private final FloatBuffer TEXTURE_BUFFER;
	{
		// Four vertices of two floats at 4 bytes each need 32 bytes; the buffers use the
		// platform's native byte order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(VERTEX_COUNT * 8);
		vbb.order(ByteOrder.nativeOrder());
		VERTEX_BUFFER = vbb.asFloatBuffer();
		vbb = ByteBuffer.allocateDirect(VERTEX_COUNT * 8);
		vbb.order(ByteOrder.nativeOrder());
		TEXTURE_BUFFER = vbb.asFloatBuffer();
	}

	public Rectangle(float width, float height, boolean flipped) {
		super();
		this.width = width;
		this.height = height;
		this.flipped = flipped;
		createVertices();
	}

	protected Rectangle(PLStateLoader loader) {
		super(loader);
	}

	public Rectangle(float width, float height) {
		this(width, height, false);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		// A missing width or height defaults to 1, which matches saveState: it writes them only
		// when not 1, and writes flipped only when true.
		width = loader.getFloat("width", 1.0f);
		height = loader.getFloat("height", 1.0f);
		flipped = loader.getBoolean("flipped");
		createVertices();
		super.initWithStateLoader(loader);
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		if (width != 1.0f) {
			saver.putFloat("width", width);
		}
		if (height != 1.0f) {
			saver.putFloat("height", height);
		}
		if (flipped) {
			saver.putBoolean("flipped", flipped);
		}
	}

	private void createVertices() {
		float[] vertices = new float[UNIT_VERTICES.length];
		float[] textureCoords = new float[UNIT_TEXTURE_COORDINATES.length];
		if (flipped) {
			System.arraycopy(UNIT_VERTICES_FLIPPED, 0, vertices, 0, UNIT_VERTICES_FLIPPED.length);
			System.arraycopy(UNIT_TEXTURE_COORDINATES_FLIPPED, 0, textureCoords, 0, UNIT_TEXTURE_COORDINATES_FLIPPED.length);
		} else {
			System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES.length);
			System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, textureCoords, 0, UNIT_TEXTURE_COORDINATES.length);
		}
		for (int i = 0; i < VERTEX_COUNT; i++) {
			vertices[i * 2] *= width;
			vertices[i * 2 + 1] *= height;
			// Texture coordinates scale with size, so a width of 3 spans s from 0 to 3.
			textureCoords[i * 2] *= width;
			textureCoords[i * 2 + 1] *= height;
		}
		((Buffer) VERTEX_BUFFER).rewind();
		VERTEX_BUFFER.put(vertices);
		((Buffer) VERTEX_BUFFER).rewind();
		// The vertex array is replaced on each call; stride 0 means tightly packed pairs.
		setVertexArray(new GLArray(2, GLES20.GL_FLOAT, 0, 0, VERTEX_BUFFER));
		((Buffer) TEXTURE_BUFFER).rewind();
		TEXTURE_BUFFER.put(textureCoords);
		((Buffer) TEXTURE_BUFFER).rewind();
	}

	@Override
	public void setTexture(Texture2D texture) {
		super.setTexture(texture);
		if (texture == null) {
			setTextureArray(null);
		} else {
			// The texture array is built once and then reused, and a null texture detaches it.
			if (textureArray == null) {
				textureArray = new GLArray(2, GLES20.GL_FLOAT, 0, 0, TEXTURE_BUFFER);
			}
			setTextureArray(textureArray);
		}
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public boolean isFlipped() {
		return flipped;
	}

	@Override
	public float getMinX() {
		return -width / 2;
	}

	@Override
	public float getMaxX() {
		return width / 2;
	}

	@Override
	public float getMinY() {
		return -height / 2;
	}

	@Override
	public float getMaxY() {
		return height / 2;
	}

	@Override
	public float getMinZ() {
		return 0;
	}

	@Override
	public float getMaxZ() {
		return 0;
	}

	@Override
	protected boolean getHasContent() {
		return true;
	}

	@Override
	protected void doRender() {
		GLBridge.gl.prepareToDraw();
		// The four strip vertices make two triangles that cover the rectangle.
		GLBridge.gl.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
	}
}
