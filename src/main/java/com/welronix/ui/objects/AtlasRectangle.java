/*
 * Builds a flat width-by-height quad centred on the origin for an atlas-backed object. It scales
 * shared unit geometry for each instance and hands the positions, texture coordinates and a
 * six-index triangle list to the superclass.
 */
package com.welronix.ui.objects;

public class AtlasRectangle extends AtlasObject {
	private static final int VERTEX_COUNT = 4;

	private static final float[] UNIT_VERTICES = { -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f,
			0.5f, 0.0f };

	private static final float[] UNIT_TEXTURE_COORDINATES = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	private static final short[] INDICES = { 0, 1, 2, 2, 1, 3 };
	/**
	 * These are the same two triangles as INDICES with each pair of indices swapped, so both
	 * triangles wind the other way.
	 */
	private static final short[] INDICES_FLIPPED = { 1, 0, 3, 3, 0, 2 };

	public AtlasRectangle(AtlasObjectGroup group, String textureName, float width, float height) {
		this(group, textureName, width, height, false);
	}

	private static float[] makeVertices(float width, float height) {
		float[] vertices = new float[UNIT_VERTICES.length];
		System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES.length);
		for (int i = 0; i < VERTEX_COUNT; i++) {
			vertices[i * 3] *= width;
			vertices[i * 3 + 1] *= height;
		}
		return vertices;
	}

	/**
	 * Texture coordinates are scaled by the size too, so for a width of 3 the s range runs from 0
	 * to 3 rather than 0 to 1.
	 */
	private static float[] makeTexCoords(float width, float height) {
		float[] texCoords = new float[UNIT_TEXTURE_COORDINATES.length];
		System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, texCoords, 0, UNIT_TEXTURE_COORDINATES.length);
		for (int i = 0; i < VERTEX_COUNT; i++) {
			texCoords[i * 2] *= width;
			texCoords[i * 2 + 1] *= height;
		}
		return texCoords;
	}

	public AtlasRectangle(AtlasObjectGroup group, String textureName, float width, float height, boolean flipped) {
		super(group, textureName, makeVertices(width, height), null, null, makeTexCoords(width, height),
				flipped ? INDICES_FLIPPED : INDICES);
	}
}
