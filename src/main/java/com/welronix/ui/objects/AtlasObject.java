/*
 * Holds one mesh inside a shared batch: raw per-vertex positions, normals, colors and texture
 * coordinates, plus a position, anchor, scale, rotation and tint, which it turns into interleaved
 * ints written into the owning group's buffers. Most setters only record state, clear
 * transformationValid and set dirty bits, and the first change after a clean state queues the
 * object through group.markDirty. When the group calls update, each dirty attribute is recomputed
 * from its raw array into a transformed float array, and repack converts those floats into the
 * group's vertex format. The packed ints and the shifted indices are then written at the group's
 * current buffer positions, and the group's update ranges are widened to cover them. The transform
 * is cached in the t fields and rebuilt lazily by recomputeTransformation.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Transformable3D;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class AtlasObject extends Node implements Colorable, Transformable3D {
	/**
	 * Owner of the shared vertex and index buffers; dirty notifications and buffer writes go
	 * through it, and its vertexFormat decides which attributes exist.
	 */
	protected AtlasObjectGroup group;
	/**
	 * First vertex and first index slot of this object in the group's buffers; update adds
	 * vertexStart to every raw index, and both values feed the group's update ranges.
	 */
	int vertexStart, indexStart;

	/**
	 * Untransformed input, stored by reference, so every recompute starts again from these values
	 * instead of compounding earlier transforms.
	 */
	protected short rawIndices[];
	protected float rawVertices[], rawNormals[], rawColors[], rawTextureCoords[];


	/**
	 * Atlas region picked by setTexture; recomputeTexture maps raw texture coordinates into it.
	 */
	private TextureAtlas.SubtextureInfo textureInfo;

	/**
	 * Derived arrays filled by the recompute methods and read by repack; each is allocated when
	 * null or shorter than its raw array.
	 */
	protected float[] vertices, normals, colors, textureCoords;
	/**
	 * Where the anchor point ends up in the parent's space; recomputeTransformation subtracts the
	 * scaled, rotated anchor from it to get t12..t14.
	 */
	private float x, y, z;
	private float scaleX = 1, scaleY = 1, scaleZ = 1;
	/**
	 * Row-major 3x3 rotation, starting as identity: a vector's new x is rotationMatrix0*x +
	 * rotationMatrix1*y + rotationMatrix2*z.
	 */
	private float rotationMatrix0 = 1, rotationMatrix1, rotationMatrix2, rotationMatrix3, rotationMatrix4 = 1, rotationMatrix5, rotationMatrix6, rotationMatrix7, rotationMatrix8 = 1;
	/**
	 * Cached combined transform in the index layout of a column-major 4x4 matrix, so t0, t1, t2 is
	 * the first column; slots 3, 7, 11 and 15 (the bottom row) are not stored. Valid only while
	 * transformationValid is true.
	 */
	protected float t0, t1, t2, t4, t5, t6, t8, t9, t10;
	protected float t12, t13, t14;
	/**
	 * Cleared by every position, scale, rotation and anchor change; code that reads t first calls
	 * recomputeTransformation when this is false.
	 */
	protected boolean transformationValid;

	/**
	 * Interleaved output in the group's layout, group.vertexSize / 4 ints per vertex; repack
	 * allocates it on first use or when it is too small.
	 */
	private int packedVertices[];

	/**
	 * Own tint, multiplied into the raw colors by recomputeColors; the default of opaque white
	 * leaves raw colors unchanged.
	 */
	protected float r = 1, g = 1, b = 1, a = 1;
	/**
	 * Tint set through setAncestorColor; ancestorAlpha scales every channel in recomputeColors,
	 * and while it is 0 setColor stores a new color without marking colors dirty.
	 */
	protected float ancestorRed = 1, ancestorBlue = 1, ancestorGreen = 1, ancestorAlpha = 1;

	private int vertexCount, indexCount;

	/**
	 * Normal handling used by recomputeNormals; normalize takes precedence when both are true.
	 */
	private boolean normalize, rescaleNormal;

	/**
	 * Local point that is placed at (x, y, z); rotation and scale act around it.
	 */
	private float anchorX, anchorY, anchorZ;
	/**
	 * OR of ROTATION_BIT, SCALE_BIT and ANCHOR_BIT for the parts that differ from identity;
	 * recomputeTransformation uses it to skip factors known to be 1 or 0.
	 */
	private int transformType;

	/**
	 * One bit per derived attribute; update recomputes and repacks only the attributes whose bit
	 * is set, and 0 means nothing is pending.
	 */
	protected static final int VERTICES_DIRTY = 1;
	protected static final int NORMALS_DIRTY = 2;
	protected static final int COLORS_DIRTY = 4;
	protected static final int TEXTURE_DIRTY = 8;
	protected static final int INDICES_DIRTY = 16;
	protected int dirtyFlags;
	/**
	 * What dirty flags can be set from the moment this object is created to the moment it will be deleted. If any
	 * flags are set which aren't cleared, the object needs to be remembered in the group to be updated later
	 */
	private int dirtyMask;

	/**
	 * The named combinations cover all eight values of transformType, e.g. NO_ROTATION is scale
	 * plus anchor; a value missing from a switch, such as ALL, uses that switch's default branch.
	 */
	private static final int ROTATION_BIT = 1;
	private static final int SCALE_BIT = 1 << 1;
	private static final int ANCHOR_BIT = 1 << 2;
	private static final int NONE = 0;
	private static final int NO_ANCHOR = ROTATION_BIT | SCALE_BIT;
	private static final int NO_SCALE = ROTATION_BIT | ANCHOR_BIT;
	private static final int NO_ROTATION = SCALE_BIT | ANCHOR_BIT;
	private static final int ALL = ROTATION_BIT | SCALE_BIT | ANCHOR_BIT;

	/**
	 * Needs non-null vertices with three floats per vertex. Null indices draw the vertices in
	 * order, and null colors, normals or texture coordinates get defaults only when the group's
	 * format has that attribute. An unknown textureName throws from setTexture after the object
	 * has already been passed to addAtlasObject.
	 */
	public AtlasObject(AtlasObjectGroup group, String textureName, float vertices[], float normals[], float colors[], float textureCoords[], short indices[]) {
		vertexCount = vertices.length / 3;
		this.group = group;
		if (indices == null) {
			// Sequential indices 0..vertexCount-1; the short cast wraps for more than 32767
			// vertices.
			indices = new short[vertexCount];
			for (int i=0; i<indices.length; i++) {
				indices[i] = (short) i;
			}
		}

		// Positions and indices start dirty in every case; the other attributes are added below
		// only if the format includes them.
		dirtyFlags = INDICES_DIRTY | VERTICES_DIRTY;
		if ((this.group.vertexFormat & AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) != 0) {
			if (colors == null) {
				// Four floats per vertex, all 1, so the default color is opaque white.
				colors = new float[vertexCount*4];
				for (int i=0; i<colors.length; i++) {
					colors[i] = 1;
				}
			}
			dirtyFlags |= COLORS_DIRTY;
		}
		if ((this.group.vertexFormat & AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) != 0) {
			if (normals == null) {
				normals = new float[vertexCount*3];
			}
			
			dirtyFlags |= NORMALS_DIRTY;
		}
		if ((this.group.vertexFormat & AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) != 0) {
			if (textureCoords == null) {
				textureCoords = new float[vertexCount*2];
			}
			dirtyFlags |= TEXTURE_DIRTY;
		}
		dirtyMask = dirtyFlags; // this needs to be set before the call to setTexture()
		
		indexCount = indices.length;

		this.rawVertices = vertices;
		this.rawNormals = normals;
		this.rawColors = colors;
		this.rawTextureCoords = textureCoords;
		this.rawIndices = indices;

		// The counts and raw arrays are assigned before the object is handed to the group.
		this.group.addAtlasObject(this);
		// dirtyFlags is already non-zero here, so setTexture adds TEXTURE_DIRTY only if the format
		// has textures and does not call group.markDirty.
		setTexture(textureName);
	}
	
	/**
	 * Makes recomputeNormals divide the transformed normals by scaleX; ignored while normalizing
	 * is on. Nothing is marked dirty, so it takes effect at the next normal recompute.
	 */
	public void setRescalesNormals(boolean shouldRescale) {
		rescaleNormal = shouldRescale;
	}
	
	/**
	 * Makes recomputeNormals scale each transformed normal to unit length. Like the rescale
	 * setter, it marks nothing dirty.
	 */
	public void setNormalizesNormals(boolean shouldNormalize) {
		normalize = shouldNormalize;
	}

	@Override
	public void setScaleX(float scale) {
		setScale(scale, scaleY, scaleZ);
	}
	@Override
	public void setScaleY(float scale) {
		setScale(scaleX, scale, scaleZ);
	}
	@Override
	public void setScaleZ(float scale) {
		setScale(scaleX, scaleY, scale);
	}
	@Override
	public float getScaleX() {
		return scaleX;
	}
	@Override
	public float getScaleY() {
		return scaleY;
	}
	@Override
	public float getScaleZ() {
		return scaleZ;
	}
	@Override
	public void setScale(float x, float y, float z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
		if (x == 1 && y == 1 && z == 1) {
			transformType &= ~SCALE_BIT;
		} else {
			transformType |= SCALE_BIT;
		}
		transformationValid = false;
		// group.markDirty is called only while no flag is set yet, so repeated changes before the
		// next update do not notify the group again; the setters below follow the same pattern.
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= VERTICES_DIRTY | NORMALS_DIRTY;
		// Drops NORMALS_DIRTY when the format has no normals, so update does not recompute normals
		// the object lacks.
		dirtyFlags &= dirtyMask;
	}
	@Override
	public void setScale(float s) {
		setScale(s, s, s);
	}

	/**
	 * Moves in the parent's axes: the delta is added to the position unchanged.
	 */
	public void translateParent(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
		transformationValid = false;		
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= VERTICES_DIRTY;
	}
	/**
	 * Moves along the object's own scaled and rotated axes by pushing the delta through the linear
	 * part of t. Example: after rotateZ(PI/2) with no scale, t0 is about 0 and t1 = 1, so
	 * translate(1, 0, 0) adds 1 to y and about 0 to x.
	 */
	public void translate(float dx, float dy, float dz) {
		if (!transformationValid) {
			recomputeTransformation();
		}
		x += t0*dx+t4*dy+t8*dz;
		y += t1*dx+t5*dy+t9*dz;
		z += t2*dx+t6*dy+t10*dz;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= VERTICES_DIRTY;
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public float getY() {
		return y;
	}

	@Override
	public float getZ() {
		return z;
	}
	@Override
	public Point3D getPosition() {
		return getPosition(null);
	}
	@Override
	public Point3D getPosition(Point3D result) {
		if (result == null) {
			result = new Point3D();
		}
		result.x = x;
		result.y = y;
		result.z = z;
		return result;
	}
	@Override
	public void setX(float x) {
		setPosition(x, y, z);
	}

	@Override
	public void setY(float y) {
		setPosition(x, y, z);
	}

	@Override
	public void setZ(float z) {
		setPosition(x, y, z);
	}
	@Override
	public void setPosition(Point3D position) {
		setPosition(position.x, position.y, position.z);
	}
	@Override
	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= VERTICES_DIRTY;
	}

	/**
	 * Moves the pivot without moving the drawn object: the position shifts by the anchor delta
	 * pushed through the current rotation and scale, which cancels the change in t12..t14.
	 * Example: with scale 2, no rotation and x = 0, moving the anchor from 0 to (1, 0, 0) sets x
	 * to 2; raw vertex (1, 0, 0) then maps to 2*1 + (2 - 2*1) = 2, as before. Sets no dirty flag.
	 */
	public void setAnchorPoint(float newAnchorX, float newAnchorY, float newAnchorZ) {
		if (!transformationValid) {
			recomputeTransformation();
		}
		float dx = newAnchorX - anchorX;
		float dy = newAnchorY - anchorY;
		float dz = newAnchorZ - anchorZ;
		
		x += t0*dx+t4*dy+t8*dz;
		y += t1*dx+t5*dy+t9*dz;
		z += t2*dx+t6*dy+t10*dz;
		anchorX = newAnchorX;
		anchorY = newAnchorY;
		anchorZ = newAnchorZ;
		// Only the exact origin clears ANCHOR_BIT.
		if (newAnchorX == 0 && newAnchorY == 0 && newAnchorZ == 0) {
			transformType &= ~ANCHOR_BIT;
		} else {
			transformType |= ANCHOR_BIT;
		}		
		transformationValid = false;
	}

	@Override
	public void rotateX(float angle) {
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);
		
		float new1 = rotationMatrix1 * cos + rotationMatrix2 * sin;
		float new4 = rotationMatrix4 * cos + rotationMatrix5 * sin;
		float new7 = rotationMatrix7 * cos + rotationMatrix8 * sin;
		rotationMatrix2 = rotationMatrix2 * cos - rotationMatrix1 * sin;
		rotationMatrix5 = rotationMatrix5 * cos - rotationMatrix4 * sin;
		rotationMatrix8 = rotationMatrix8 * cos - rotationMatrix7 * sin;
		rotationMatrix1 = new1;
		rotationMatrix4 = new4;
		rotationMatrix7 = new7;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}
	@Override
	public void rotateParentX(float angle) {
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);

		float new3 = rotationMatrix3 * cos - rotationMatrix6 * sin;
		float new4 = rotationMatrix4 * cos - rotationMatrix7 * sin;
		float new5 = rotationMatrix5 * cos - rotationMatrix8 * sin;
		rotationMatrix6 = rotationMatrix3 * sin + rotationMatrix6 * cos;
		rotationMatrix7 = rotationMatrix4 * sin + rotationMatrix7 * cos;
		rotationMatrix8 = rotationMatrix5 * sin + rotationMatrix8 * cos;
		rotationMatrix3 = new3;
		rotationMatrix4 = new4;
		rotationMatrix5 = new5;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	@Override
	public void rotateY(float angle) {
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);
		
		float new0 = rotationMatrix0 * cos - rotationMatrix2 * sin;
		float new3 = rotationMatrix3 * cos - rotationMatrix5 * sin;
		float new6 = rotationMatrix6 * cos - rotationMatrix8 * sin;
		rotationMatrix2 = rotationMatrix0 * sin + rotationMatrix2 * cos;
		rotationMatrix5 = rotationMatrix3 * sin + rotationMatrix5 * cos;
		rotationMatrix8 = rotationMatrix6 * sin + rotationMatrix8 * cos;
		rotationMatrix0 = new0;
		rotationMatrix3 = new3;
		rotationMatrix6 = new6;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}
	@Override
	public void rotateParentY(float angle) {
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);

		float new0 = rotationMatrix0 * cos + rotationMatrix6 * sin;
		float new1 = rotationMatrix1 * cos + rotationMatrix7 * sin;
		float new2 = rotationMatrix2 * cos + rotationMatrix8 * sin;
		rotationMatrix6 = rotationMatrix6 * cos - rotationMatrix0 * sin;
		rotationMatrix7 = rotationMatrix7 * cos - rotationMatrix1 * sin;
		rotationMatrix8 = rotationMatrix8 * cos - rotationMatrix2 * sin;
		rotationMatrix0 = new0;
		rotationMatrix1 = new1;
		rotationMatrix2 = new2;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	@Override
	public void rotateZ(float angle) {
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);

		float new0 = rotationMatrix0 * cos + rotationMatrix1 * sin;
		float new3 = rotationMatrix3 * cos + rotationMatrix4 * sin;
		float new6 = rotationMatrix6 * cos + rotationMatrix7 * sin;
		rotationMatrix1 = rotationMatrix1 * cos - rotationMatrix0 * sin;
		rotationMatrix4 = rotationMatrix4 * cos - rotationMatrix3 * sin;
		rotationMatrix7 = rotationMatrix7 * cos - rotationMatrix6 * sin;
		rotationMatrix0 = new0;
		rotationMatrix3 = new3;
		rotationMatrix6 = new6;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	@Override
	public void rotateParentZ(float angle) {
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);
		
		float new0 = rotationMatrix0 * cos - rotationMatrix3 * sin;
		float new1 = rotationMatrix1 * cos - rotationMatrix4 * sin;
		float new2 = rotationMatrix2 * cos - rotationMatrix5 * sin;
		rotationMatrix3 = rotationMatrix0 * sin + rotationMatrix3 * cos;
		rotationMatrix4 = rotationMatrix1 * sin + rotationMatrix4 * cos;
		rotationMatrix5 = rotationMatrix2 * sin + rotationMatrix5 * cos;
		rotationMatrix0 = new0;
		rotationMatrix1 = new1;
		rotationMatrix2 = new2;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}
	@Override
	public void resetRotation() {
		rotationMatrix8 = 1;
		rotationMatrix4 = 1;
		rotationMatrix0 = 1;
		rotationMatrix7 = 0;
		rotationMatrix6 = 0;
		rotationMatrix5 = 0;
		rotationMatrix3 = 0;
		rotationMatrix2 = 0;
		rotationMatrix1 = 0;
		transformType &= ~ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}
	@Override
	public void setRotateRad(float angle, float axisX, float axisY, float axisZ) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float oneMCos = 1-cos;
		float xy = axisX*axisY;
		float xz = axisX*axisZ;
		float yz = axisY*axisZ;
		rotationMatrix0 = axisX*axisX*oneMCos+cos;
		rotationMatrix1 = xy*oneMCos-axisZ*sin;
		rotationMatrix2 = xz*oneMCos+axisY*sin;
		rotationMatrix3 = xy*oneMCos+axisZ*sin;
		rotationMatrix4 = axisY*axisY*oneMCos+cos;
		rotationMatrix5 = yz*oneMCos-axisX*sin;
		rotationMatrix6 = xz*oneMCos-axisY*sin;
		rotationMatrix7 = axisX*sin+yz*oneMCos;
		rotationMatrix8 = cos+axisZ*axisZ*oneMCos;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	@Override
	public void rotateRad(float angle, float axisX, float axisY, float axisZ) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float oneMCos = 1-cos;
		float xy = axisX*axisY;
		float xz = axisX*axisZ;
		float yz = axisY*axisZ;
		float r0 = axisX*axisX*oneMCos+cos;
		float r1 = xy*oneMCos-axisZ*sin;
		float r2 = xz*oneMCos+axisY*sin;
		float r3 = xy*oneMCos+axisZ*sin;
		float r4 = axisY*axisY*oneMCos+cos;
		float r5 = yz*oneMCos-axisX*sin;
		float r6 = xz*oneMCos-axisY*sin;
		float r7 = axisX*sin+yz*oneMCos;
		float r8 = cos+axisZ*axisZ*oneMCos;
		// Temporaries keep all nine old entries readable until the product is complete.
		float new0 = rotationMatrix0*r0+rotationMatrix1*r3+rotationMatrix2*r6;
		float new1 = rotationMatrix0*r1+rotationMatrix1*r4+rotationMatrix2*r7;
		float new2 = rotationMatrix0*r2+rotationMatrix1*r5+rotationMatrix2*r8;
		float new3 = rotationMatrix3*r0+rotationMatrix4*r3+rotationMatrix5*r6;
		float new4 = rotationMatrix3*r1+rotationMatrix4*r4+rotationMatrix5*r7;
		float new5 = rotationMatrix3*r2+rotationMatrix4*r5+rotationMatrix5*r8;
		float new6 = rotationMatrix6*r0+rotationMatrix7*r3+rotationMatrix8*r6;
		float new7 = rotationMatrix6*r1+rotationMatrix7*r4+rotationMatrix8*r7;
		float new8 = rotationMatrix6*r2+rotationMatrix7*r5+rotationMatrix8*r8;
		rotationMatrix0 = new0;
		rotationMatrix1 = new1;
		rotationMatrix2 = new2;
		rotationMatrix3 = new3;
		rotationMatrix4 = new4;
		rotationMatrix5 = new5;
		rotationMatrix6 = new6;
		rotationMatrix7 = new7;
		rotationMatrix8 = new8;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}
	/**
	 * Multiplies on the left, R * M, so the axis is taken in the parent's frame; same arithmetic
	 * as rotateParentRad.
	 */
	public void rotateWorldRad(float angle, float axisX, float axisY, float axisZ) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float oneMCos = 1-cos;
		float xy = axisX*axisY;
		float xz = axisX*axisZ;
		float yz = axisY*axisZ;
		float r0 = axisX*axisX*oneMCos+cos;
		float r1 = xy*oneMCos-axisZ*sin;
		float r2 = xz*oneMCos+axisY*sin;
		float r3 = xy*oneMCos+axisZ*sin;
		float r4 = axisY*axisY*oneMCos+cos;
		float r5 = yz*oneMCos-axisX*sin;
		float r6 = xz*oneMCos-axisY*sin;
		float r7 = axisX*sin+yz*oneMCos;
		float r8 = cos+axisZ*axisZ*oneMCos;
		float new0 = rotationMatrix0*r0+rotationMatrix3*r1+rotationMatrix6*r2;
		float new1 = rotationMatrix1*r0+rotationMatrix4*r1+rotationMatrix7*r2;
		float new2 = rotationMatrix2*r0+rotationMatrix5*r1+rotationMatrix8*r2;
		float new3 = rotationMatrix0*r3+rotationMatrix3*r4+rotationMatrix6*r5;
		float new4 = rotationMatrix1*r3+rotationMatrix4*r4+rotationMatrix7*r5;
		float new5 = rotationMatrix2*r3+rotationMatrix5*r4+rotationMatrix8*r5;
		float new6 = rotationMatrix0*r6+rotationMatrix3*r7+rotationMatrix6*r8;
		float new7 = rotationMatrix1*r6+rotationMatrix4*r7+rotationMatrix7*r8;
		float new8 = rotationMatrix2*r6+rotationMatrix5*r7+rotationMatrix8*r8;
		rotationMatrix0 = new0;
		rotationMatrix1 = new1;
		rotationMatrix2 = new2;
		rotationMatrix3 = new3;
		rotationMatrix4 = new4;
		rotationMatrix5 = new5;
		rotationMatrix6 = new6;
		rotationMatrix7 = new7;
		rotationMatrix8 = new8;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	@Override
	public void rotateParentRad(float angle, float axisX, float axisY, float axisZ) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float oneMCos = 1-cos;
		float xy = axisX*axisY;
		float xz = axisX*axisZ;
		float yz = axisY*axisZ;
		float r0 = axisX*axisX*oneMCos+cos;
		float r1 = xy*oneMCos-axisZ*sin;
		float r2 = xz*oneMCos+axisY*sin;
		float r3 = xy*oneMCos+axisZ*sin;
		float r4 = axisY*axisY*oneMCos+cos;
		float r5 = yz*oneMCos-axisX*sin;
		float r6 = xz*oneMCos-axisY*sin;
		float r7 = axisX*sin+yz*oneMCos;
		float r8 = cos+axisZ*axisZ*oneMCos;
		float new0 = rotationMatrix0*r0+rotationMatrix3*r1+rotationMatrix6*r2;
		float new1 = rotationMatrix1*r0+rotationMatrix4*r1+rotationMatrix7*r2;
		float new2 = rotationMatrix2*r0+rotationMatrix5*r1+rotationMatrix8*r2;
		float new3 = rotationMatrix0*r3+rotationMatrix3*r4+rotationMatrix6*r5;
		float new4 = rotationMatrix1*r3+rotationMatrix4*r4+rotationMatrix7*r5;
		float new5 = rotationMatrix2*r3+rotationMatrix5*r4+rotationMatrix8*r5;
		float new6 = rotationMatrix0*r6+rotationMatrix3*r7+rotationMatrix6*r8;
		float new7 = rotationMatrix1*r6+rotationMatrix4*r7+rotationMatrix7*r8;
		float new8 = rotationMatrix2*r6+rotationMatrix5*r7+rotationMatrix8*r8;
		rotationMatrix0 = new0;
		rotationMatrix1 = new1;
		rotationMatrix2 = new2;
		rotationMatrix3 = new3;
		rotationMatrix4 = new4;
		rotationMatrix5 = new5;
		rotationMatrix6 = new6;
		rotationMatrix7 = new7;
		rotationMatrix8 = new8;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}
	@Override
	public void setRotationArbitrary(float new0, float new1, float new2, float new3, float new4, float new5, float new6, float new7, float new8) {
		rotationMatrix0 = new0;
		rotationMatrix1 = new1;
		rotationMatrix2 = new2;
		rotationMatrix3 = new3;
		rotationMatrix4 = new4;
		rotationMatrix5 = new5;
		rotationMatrix6 = new6;
		rotationMatrix7 = new7;
		rotationMatrix8 = new8;

		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;	
	}
	@Override
	public void setRotationArbitrary(float m[]) {
		rotationMatrix0 = m[0];
		rotationMatrix1 = m[1];
		rotationMatrix2 = m[2];
		rotationMatrix3 = m[3];
		rotationMatrix4 = m[4];
		rotationMatrix5 = m[5];
		rotationMatrix6 = m[6];
		rotationMatrix7 = m[7];
		rotationMatrix8 = m[8];

		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == 0) {
			group.markDirty(this);
		}
		dirtyFlags |= (VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	@Override
	public void getRotation(float[] result) {
		result[0] = rotationMatrix0;
		result[1] = rotationMatrix1;
		result[2] = rotationMatrix2;
		result[3] = rotationMatrix3;
		result[4] = rotationMatrix4;
		result[5] = rotationMatrix5;
		result[6] = rotationMatrix6;
		result[7] = rotationMatrix7;
		result[8] = rotationMatrix8;
	}

	@Override
	public void setColor(float red, float green, float blue, float alpha) {
		if (a != alpha || r != red || b != blue || g != green) {
			r = red;
			g = green;
			b = blue;
			a = alpha;
			if (ancestorAlpha != 0) {
				// The object is queued only if the format has colors; otherwise the masked OR
				// below adds nothing.
				if (dirtyFlags == 0 && (dirtyMask & COLORS_DIRTY) != 0) {
					group.markDirty(this);
				}
				dirtyFlags |= COLORS_DIRTY & dirtyMask;
			}
		}		
	}
	
	@Override
	public RGBAColor getColor() {
		return new RGBAColor(r, g, b, a);
	}
	
	@Override
	public RGBAColor getColor(RGBAColor destination) {
		// destination must not be null; the result of its set call is returned.
		return destination.set(r, g, b, a);
	}
	
	@Override
	public void setColor(RGBAColor color) {
		setColor(color.r, color.g, color.b, color.a);
	}
	@Override
	public float getRed() {
		return r;
	}
	@Override
	public float getGreen() {
		return g;
	}
	@Override
	public float getBlue() {
		return b;
	}
	@Override
	public float getOpacity() {
		return a;
	}
	@Override
	public void setRed(float red) {
		if (r != red) {
			setColor(red, g, b, a);
		}
	}
	@Override
	public void setGreen(float green) {
		if (g != green) {
			setColor(r, green, b, a);
		}
	}
	@Override
	public void setBlue(float blue) {
		if (b != blue) {
			setColor(r, g, blue, a);
		}
	}
	@Override
	public void setOpacity(float alpha) {
		if (a != alpha) {
			setColor(r, g, b, alpha);
		}
	}
	
	/**
	 * Any change to the four values marks colors dirty when the format has colors.
	 */
	void setAncestorColor(float r, float g, float b, float a) {
		if (ancestorAlpha != a || ancestorRed != r || ancestorGreen != g || ancestorBlue != b) {
			ancestorAlpha = a;
			ancestorRed = r;
			ancestorGreen = g;
			ancestorBlue = b;
			if (dirtyFlags == 0 && (dirtyMask & COLORS_DIRTY) != 0) {
				group.markDirty(this);
			}
			dirtyFlags |= COLORS_DIRTY & dirtyMask;
		}
	}

	protected int getIndexCount() {
		return indexCount;
	}

	protected int getVertexCount() {
		return vertexCount;
	}

	/**
	 * Looks the sprite up in the group's atlas. Null is ignored and keeps the current region; an
	 * unknown name throws IllegalArgumentException and leaves textureInfo unchanged.
	 */
	public void setTexture(String texture) {
		if (texture != null) {
			TextureAtlas.SubtextureInfo info = group.getAtlas().getInfoForSprite(texture);
			if (info == null) {
				throw new IllegalArgumentException("texture "+texture+" not found.");
			}

			textureInfo = info;
			if (dirtyFlags == 0 && (dirtyMask & TEXTURE_DIRTY) != 0) {
				group.markDirty(this);
			}
			dirtyFlags |= TEXTURE_DIRTY & dirtyMask;
		}
	}
	
	/**
	 * Order matters: the recompute steps fill the float arrays, recomputeIndices writes straight
	 * into the group, repack reads dirtyFlags to choose which attributes to pack, and only then
	 * are the flags cleared.
	 */
	void update() {
		if ((dirtyFlags & VERTICES_DIRTY) != 0) {
			recomputeVertices();
		}
		if ((dirtyFlags & NORMALS_DIRTY) != 0) {
			recomputeNormals();
		}
		if ((dirtyFlags & COLORS_DIRTY) != 0) {
			recomputeColors();
		}
		if ((dirtyFlags & TEXTURE_DIRTY) != 0) {
			recomputeTexture();
		}
		if ((dirtyFlags & INDICES_DIRTY) != 0) {
			recomputeIndices();
		}
		// repack may add bits to dirtyFlags when it allocates a new packed array.
		if (needsRepack) {
			repack();
		}
		dirtyFlags = 0;

		// Byte range of this object: vertexSize is a per-vertex size in bytes, which repack
		// divides by 4 to get ints. The group's range grows to include it.
		int bufferOffset = vertexStart * group.vertexSize;
		int bufferLength = vertexCount * group.vertexSize;

		group.updateVertexStart = Math.min(group.updateVertexStart, bufferOffset);
		group.updateVertexEnd = Math.max(group.updateVertexEnd, bufferOffset + bufferLength);

		int intCount = vertexCount * group.vertexIntSize;
		// Relative bulk put: the ints land at intBuffer's current position, so that position
		// decides where they are written. All packed ints are written, not only the changed
		// attributes.
		group.intBuffer.put(packedVertices, 0, intCount);
	}

	protected void recomputeVertices() {
		if (!transformationValid) {
			recomputeTransformation();
		}
		if (vertices == null || vertices.length < rawVertices.length) {
			this.vertices = new float[rawVertices.length];
		}

		switch (transformType) {
		case NONE:
		case ANCHOR_BIT:
			for (int i=0; i<rawVertices.length; i+=3) {
				vertices[i] = rawVertices[i]+t12;
				vertices[i+1] = rawVertices[i+1]+t13;
				vertices[i+2] = rawVertices[i+2]+t14;
			}
		case SCALE_BIT:
		case NO_ROTATION:
			for (int i=0; i<rawVertices.length; i+=3) {
				vertices[i] = t0*rawVertices[i]+t12;
				vertices[i+1] = t5*rawVertices[i+1]+t13;
				vertices[i+2] = t10*rawVertices[i+2]+t14;
			}
			break;
		default:
			break;
		}
		// General form: each position is multiplied by the 3x3 part and shifted by t12..t14, for
		// every transform type. Example: scale 2, no rotation, x = 5 and no anchor turn raw (1, 0,
		// 0) into (2*1 + 5, 0, 0) = (7, 0, 0).
		for (int i=0; i<rawVertices.length; i+=3) {
			float px = rawVertices[i];
			float py = rawVertices[i+1];
			float pz = rawVertices[i+2];
			vertices[i] = px*t0+py*t4+pz*t8+t12;
			vertices[i+1] = px*t1+py*t5+pz*t9+t13;
			vertices[i+2] = px*t2+py*t6+pz*t10+t14;
		}
		// Tells update that repack has new values to pack.
		needsRepack = true;
	}

	/**
	 * Uses only the 3x3 part of t, so position and anchor never affect normals.
	 */
	protected void recomputeNormals() {
		if (!transformationValid) {
			recomputeTransformation();
		}
		if (normals == null || normals.length < rawNormals.length) {
			this.normals = new float[rawNormals.length];
		}
		switch (transformType) {
		case NONE:
		case ANCHOR_BIT:
			System.arraycopy(rawNormals, 0, normals, 0, rawNormals.length);
		case SCALE_BIT:
		case NO_ROTATION:
			if (normalize) {
				for (int i=0; i<rawNormals.length; i+=3) {
					float px = t0*rawNormals[i];
					float py = t5*rawNormals[i+1];
					float pz = t10*rawNormals[i+2];
					float magnitude = 1/(float) Math.sqrt(px*px+py*py+pz*pz);
					normals[i] = px*magnitude;
					normals[i+1] = py*magnitude;
					normals[i+2] = pz*magnitude;
				}
			} else if (rescaleNormal) {
				float inverseX = 1/scaleX;
				float r0 = t0*inverseX;
				float r5 = t5*inverseX;
				float r10 = t10*inverseX;
				for (int i=0; i<rawNormals.length; i+=3) {
					normals[i] = rawNormals[i]*r0;
					normals[i+1] = rawNormals[i+1]*r5;
					normals[i+2] = rawNormals[i+2]*r10;
				}				
			} else {
				for (int i=0; i<rawNormals.length; i+=3) {
					normals[i] = t0*rawNormals[i];
					normals[i+1] = t5*rawNormals[i+1];
					normals[i+2] = t10*rawNormals[i+2];
				}
			}
			break;
		default:
			break;
		}
		// Each normal is set from the full 3x3 part: as is, divided by scaleX when only rescaling,
		// or scaled to unit length when normalizing. Example with rescaling and uniform scale 2:
		// r0 = 2 * 0.5 = 1, so normal (1, 0, 0) stays (1, 0, 0).
		if (!normalize && !rescaleNormal) {
			for (int i=0; i<rawNormals.length; i+=3) {
				float px = rawNormals[i];
				float py = rawNormals[i+1];
				float pz = rawNormals[i+2];
				normals[i] = px*t0+py*t4+pz*t8;
				normals[i+1] = px*t1+py*t5+pz*t9;
				normals[i+2] = px*t2+py*t6+pz*t10;
			}
		} else if (!normalize) {
			float inverseX = 1/scaleX;
			float r0 = t0*inverseX;
			float r1 = t1*inverseX;
			float r2 = t2*inverseX;
			float r4 = t4*inverseX;
			float r5 = t5*inverseX;
			float r6 = t6*inverseX;
			float r8 = t8*inverseX;
			float r9 = t9*inverseX;
			float r10 = t10*inverseX;
			for (int i=0; i<rawNormals.length; i+=3) {
				float px = rawNormals[i];
				float py = rawNormals[i+1];
				float pz = rawNormals[i+2];
				normals[i] = px*r0+py*r4+pz*r8;
				normals[i+1] = px*r1+py*r5+pz*r9;
				normals[i+2] = px*r2+py*r6+pz*r10;
			}
		} else {
			for (int i=0; i<rawNormals.length; i+=3) {
				float px = rawNormals[i];
				float py = rawNormals[i+1];
				float pz = rawNormals[i+2];
				float nx = px*t0+py*t4+pz*t8;
				float ny = px*t1+py*t5+pz*t9;
				float nz = px*t2+py*t6+pz*t10;
				// A zero-length result gives 1/0 = Infinity and NaN components.
				float magnitude = 1/(float) Math.sqrt(nx*nx+ny*ny+nz*nz);
				normals[i] = nx*magnitude;
				normals[i+1] = ny*magnitude;
				normals[i+2] = nz*magnitude;
			}
		}
		needsRepack = true;
	}

	/**
	 * Linear part = rotation with column j scaled by scale j, so scale acts first in local space;
	 * translation = position minus that linear part applied to the anchor. transformType selects a
	 * formula that skips factors known to be 1 or 0.
	 */
	protected void recomputeTransformation() {
		switch (transformType) {
		case NONE:
		case ANCHOR_BIT:
			t0 = 1;
			t1 = 0;
			t2 = 0;
			t4 = 0;
			t5 = 1;
			t6 = 0;
			t8 = 0;
			t9 = 0;
			t10 = 1;
			break;
		case ROTATION_BIT:
		case NO_SCALE:
			// The row-major rotation is transposed into the column-major t slots, so t1 takes
			// rotationMatrix3.
			t0 = rotationMatrix0;
			t1 = rotationMatrix3;
			t2 = rotationMatrix6;
			t4 = rotationMatrix1;
			t5 = rotationMatrix4;
			t6 = rotationMatrix7;
			t8 = rotationMatrix2;
			t9 = rotationMatrix5;
			t10 = rotationMatrix8;
			break;
		case SCALE_BIT:
		case NO_ROTATION:
			t0 = scaleX;
			t1 = 0;
			t2 = 0;
			t4 = 0;
			t5 = scaleY;
			t6 = 0;
			t8 = 0;
			t9 = 0;
			t10 = scaleZ;
			break;
		default:
			t0 = rotationMatrix0*scaleX;
			t1 = rotationMatrix3*scaleX;
			t2 = rotationMatrix6*scaleX;
			t4 = rotationMatrix1*scaleY;
			t5 = rotationMatrix4*scaleY;
			t6 = rotationMatrix7*scaleY;
			t8 = rotationMatrix2*scaleZ;
			t9 = rotationMatrix5*scaleZ;
			t10 = rotationMatrix8*scaleZ;
			break;
		}

		switch (transformType) {
		case NONE:
		case ROTATION_BIT:
		case SCALE_BIT:
		case NO_ANCHOR:
			t12 = x;
			t13 = y;
			t14 = z;
			break;
		// Anchor without rotation or scale: the anchor is simply subtracted.
		case ANCHOR_BIT:
			t12 = x-anchorX;
			t13 = y-anchorY;
			t14 = z-anchorZ;
			break;
		case NO_SCALE:
			t12 = x-anchorX*rotationMatrix0-anchorY*rotationMatrix1-anchorZ*rotationMatrix2;
			t13 = y-anchorX*rotationMatrix3-anchorY*rotationMatrix4-anchorZ*rotationMatrix5;
			t14 = z-anchorX*rotationMatrix6-anchorY*rotationMatrix7-anchorZ*rotationMatrix8;
			break;
		case NO_ROTATION:
			t12 = x-scaleX*anchorX;
			t13 = y-scaleY*anchorY;
			t14 = z-scaleZ*anchorZ;
			break;
		default:
			// Full case: the anchor is scaled, rotated and subtracted from the position, so the
			// local anchor point maps to (x, y, z).
			t12 = x-scaleX*anchorX*rotationMatrix0-scaleY*anchorY*rotationMatrix1-scaleZ*anchorZ*rotationMatrix2;
			t13 = y-scaleX*anchorX*rotationMatrix3-scaleY*anchorY*rotationMatrix4-scaleZ*anchorZ*rotationMatrix5;
			t14 = z-scaleX*anchorX*rotationMatrix6-scaleY*anchorY*rotationMatrix7-scaleZ*anchorZ*rotationMatrix8;
			break;
		}
		transformationValid = true;
	}

	/**
	 * Copies the raw colors when the own color is opaque white and ancestorAlpha is 1. Otherwise
	 * each channel is scaled and RGB is also multiplied by the combined alpha, giving
	 * premultiplied colors. Example: g = 0.5, a = 0.5, ancestorAlpha = 1 turn raw (1, 1, 1, 1)
	 * into (0.5, 0.25, 0.5, 0.5).
	 */
	protected void recomputeColors() {
		if (colors == null || colors.length < rawColors.length) {
			this.colors = new float[rawColors.length];
		}
		if (a == 1 && r == 1 && g == 1 && b == 1 && ancestorAlpha == 1) {
			System.arraycopy(rawColors, 0, colors, 0, rawColors.length);
		} else {
			float localAlpha = a*ancestorAlpha;
			float localRed = r*localAlpha;
			float localGreen = g*localAlpha;
			float localBlue = b*localAlpha;
			for (int i=0; i<rawColors.length; i+=4) {
				colors[i] = rawColors[i]*localRed;
				colors[i+1] = rawColors[i+1]*localGreen;
				colors[i+2] = rawColors[i+2]*localBlue;
				colors[i+3] = rawColors[i+3]*localAlpha;
			}
		}
		needsRepack = true;
	}

	/**
	 * Maps raw coordinates into the atlas region, u = raw * (texMaxX - texMinX) + texMinX, with
	 * all bounds scaled by textureScaleFactor. Example: texMinX 0.25, texMaxX 0.5 and scale 1 turn
	 * u = 0 into 0.25 and u = 1 into 0.5. Needs textureInfo, which a null textureName in the
	 * constructor leaves unset.
	 */
	protected void recomputeTexture() {
		if (textureCoords == null || textureCoords.length < rawTextureCoords.length) {
			this.textureCoords = new float[rawTextureCoords.length];
		}
		float texScale = group.textureScaleFactor;

		float baseU = textureInfo.texMinX * texScale;
		float baseV = textureInfo.texMinY * texScale;
		float radiusU = textureInfo.texMaxX * texScale - baseU;
		float radiusV = textureInfo.texMaxY * texScale - baseV;

		for (int i=0; i<rawTextureCoords.length; i+=2) {
			textureCoords[i] = rawTextureCoords[i]*radiusU + baseU;
			textureCoords[i+1] = rawTextureCoords[i+1]*radiusV + baseV;
		}
		needsRepack = true;
	}

	/**
	 * Widens the group's index range and writes each raw index plus vertexStart with relative puts
	 * at indexBuffer's current position; the sum is cast to short, so results past 32767 wrap to
	 * negative values.
	 */
	private void recomputeIndices() {
		group.updateIndexStart = Math.min(group.updateIndexStart, indexStart);
		group.updateIndexEnd = Math.max(group.updateIndexEnd, indexStart + indexCount);

		for (int i=0; i<rawIndices.length; i++) {
			group.indexBuffer.put((short) (rawIndices[i] + vertexStart));
		}
	}
	
	/**
	 * True until the first repack; each recompute method sets it after changing a float array.
	 */
	protected boolean needsRepack = true;
	/**
	 * Converts the float arrays into packedVertices in the group's layout: size ints per vertex,
	 * with normals, colors and texture coordinates at the group's byte offsets divided by 4. Only
	 * attributes with a dirty bit are rewritten; the other ints of each vertex keep their previous
	 * values.
	 */
	private void repack() {
		final int size = group.vertexSize / 4;
		final int format = group.vertexFormat;

		// A new array holds no data yet, so every attribute in the format is marked for packing,
		// using the float arrays left by earlier recomputes.
		if (packedVertices == null || packedVertices.length < vertexCount * size) {
			packedVertices = new int[vertexCount * size];

			dirtyFlags |= VERTICES_DIRTY;
			if ((format & AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) != 0) dirtyFlags |= COLORS_DIRTY;
			if ((format & AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) != 0) dirtyFlags |= TEXTURE_DIRTY;
			if ((format & AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) != 0) dirtyFlags |= NORMALS_DIRTY;
		}
		
		if ((dirtyFlags & VERTICES_DIRTY) != 0) {
			switch (format & AtlasObjectGroup.VERTEX_FORMAT_POSITION_MASK) {
			case AtlasObjectGroup.VERTEX_FORMAT_POSITION_SHORT: // fixed-point positions
				// Two ints per vertex: x in the low 16 bits and y in the high 16 bits of the
				// first, and z sign-extended in the second. The cast truncates toward zero and
				// keeps the low 16 bits, so 40000.0 becomes -25536.
				for (int vi=0; vi<vertexCount; vi++) {
					short x = (short) vertices[vi*3+0];
					short y = (short) vertices[vi*3+1];
					short z = (short) vertices[vi*3+2];
					packedVertices[vi*size+0] = (y << 16) | (x & 0xFFFF);
					packedVertices[vi*size+1] = z;
				}

				break;
			case AtlasObjectGroup.VERTEX_FORMAT_POSITION_BYTE:
				// One int per vertex: x in bits 0-7, y in bits 8-15, and z sign-extended from bit
				// 16 up.
				for (int vi=0; vi<vertexCount; vi++) {
					byte x = (byte) vertices[vi*3+0];
					byte y = (byte) vertices[vi*3+1];
					byte z = (byte) vertices[vi*3+2];
					packedVertices[vi*size] = (z << 16) | ((y&0xFF) << 8) | (x&0xFF);
				}				
				break;
			case AtlasObjectGroup.VERTEX_FORMAT_POSITION_FLOAT:
				for (int vi=0; vi<vertexCount; vi++) {
					packedVertices[vi*size+0] = Float.floatToRawIntBits(vertices[vi*3]);
					packedVertices[vi*size+1] = Float.floatToRawIntBits(vertices[vi*3+1]);
					packedVertices[vi*size+2] = Float.floatToRawIntBits(vertices[vi*3+2]);
				}				
				break;
			}
		}
		
		if ((dirtyFlags & NORMALS_DIRTY) != 0) {
			// normalOffset is in bytes; dividing by 4 gives the int slot within the vertex.
			final int offset = group.normalOffset / 4;

			switch (format & AtlasObjectGroup.VERTEX_FORMAT_NORMAL_MASK) {
			case AtlasObjectGroup.VERTEX_FORMAT_NORMAL_FLOAT:
				for (int vi=0; vi<vertexCount; vi++) {
					packedVertices[vi*size+offset+0] = Float.floatToRawIntBits(normals[vi*3]);
					packedVertices[vi*size+offset+1] = Float.floatToRawIntBits(normals[vi*3+1]);
					packedVertices[vi*size+offset+2] = Float.floatToRawIntBits(normals[vi*3+2]);
				}
				break;
			case AtlasObjectGroup.VERTEX_FORMAT_NORMAL_SHORT: // fixed-point normals
				for (int vi=0; vi<vertexCount; vi++) {
					// Maps -1..1 to -32767..32767; a component of 1.0 becomes 0x7FFF.
					short x = (short) (normals[vi*3+0] * 0x7FFF);
					short y = (short) (normals[vi*3+1] * 0x7FFF);
					short z = (short) (normals[vi*3+2] * 0x7FFF);
					packedVertices[vi*size+offset+0] = (y << 16) | (x & 0xFFFF);
					packedVertices[vi*size+offset+1] = z;
				}
				break;
			case AtlasObjectGroup.VERTEX_FORMAT_NORMAL_BYTE:
				for (int vi=0; vi<vertexCount; vi++) {
					// A component of 1.0 becomes 127, packed in the same bit positions as byte
					// positions.
					byte x = (byte) (normals[vi*3+0] * 0x7F);
					byte y = (byte) (normals[vi*3+1] * 0x7F);
					byte z = (byte) (normals[vi*3+2] * 0x7F);
					packedVertices[vi*size+offset] = (z << 16) | ((y&0xFF) << 8) | (x&0xFF);
				}
				break;
			}
		}
		
		if ((dirtyFlags & COLORS_DIRTY) != 0) {
			final int offset = group.colorOffset / 4;

			switch (format & AtlasObjectGroup.VERTEX_FORMAT_COLOR_MASK) {			
			case AtlasObjectGroup.VERTEX_FORMAT_COLOR_FLOAT:
				for (int vi=0; vi<vertexCount; vi++) {
					packedVertices[vi*size+offset+0] = Float.floatToRawIntBits(colors[vi*4]);
					packedVertices[vi*size+offset+1] = Float.floatToRawIntBits(colors[vi*4+1]);
					packedVertices[vi*size+offset+2] = Float.floatToRawIntBits(colors[vi*4+2]);
					packedVertices[vi*size+offset+3] = Float.floatToRawIntBits(colors[vi*4+3]);
				}
				break;
			case AtlasObjectGroup.VERTEX_FORMAT_COLOR_BYTE:
				for (int vi=0; vi<vertexCount; vi++) {
					// 1.0 becomes 255, which is stored as byte -1 and restored by the & 0xFF mask;
					// the int holds red in the low byte and alpha in the high byte.
					byte red = (byte) (colors[vi*4+0] * 0xFF);
					byte green = (byte) (colors[vi*4+1] * 0xFF);
					byte blue = (byte) (colors[vi*4+2] * 0xFF);
					byte alpha = (byte) (colors[vi*4+3] * 0xFF);
					packedVertices[vi*size+offset] = (alpha << 24) | ((blue&0xFF) << 16) | ((green&0xFF) << 8) | (red&0xFF);
				}
				break;
			}
		}

		if ((dirtyFlags & TEXTURE_DIRTY) != 0) {
			final int offset = group.textureOffset / 4;

			switch (format & AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_MASK) {			
			case AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_SHORT: // fixed-point texture coordinates
				for (int vi=0; vi<vertexCount; vi++) {
					// Truncation toward zero keeps only the whole part; u goes in the low 16 bits
					// and v in the high 16 bits.
					short u = (short) textureCoords[vi*2];
					short v = (short) textureCoords[vi*2+1];
					packedVertices[vi*size+offset] = (v << 16) | (u & 0xFFFF);
				}
				break;
			case AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_FLOAT:
				for (int vi=0; vi<vertexCount; vi++) {
					packedVertices[vi*size+offset+0] = Float.floatToRawIntBits(textureCoords[vi*2]);
					packedVertices[vi*size+offset+1] = Float.floatToRawIntBits(textureCoords[vi*2+1]);
				}
				break;
			case AtlasObjectGroup.VERTEX_FORMAT_TEXTURE_BYTE:
				for (int vi=0; vi<vertexCount; vi++) {
					// u goes to bits 16-23 and v to bits 24-31, leaving the low 16 bits zero.
					byte u = (byte) textureCoords[vi*2];
					byte v = (byte) textureCoords[vi*2+1];
					packedVertices[vi*size+offset] = (((u&0xFF) << 16) | (v << 24));
				}
				break;
			}
		}

		needsRepack = false;
	}

	/**
	 * Sets INDICES_DIRTY without calling group.markDirty, so the object still has to be queued
	 * some other way before the indices are written.
	 */
	void markIndicesDirty() {
		dirtyFlags |= INDICES_DIRTY;
	}

	/**
	 * Queues the object without the clean-to-dirty check the setters use.
	 */
	protected void markDirty() {
		group.markDirty(this);
	}
	@Override
	public void removeFromParent() {
		if (parent instanceof AtlasObjectGroup) {
			((AtlasObjectGroup)parent).removeAtlasObject(this);
		}
	}
	/**
	 * Reads parent, not the group field: returns null when there is no parent and throws
	 * ClassCastException when the parent is another Node type.
	 */
	public AtlasObjectGroup getGroup() {
		return (AtlasObjectGroup) parent;
	}
}
