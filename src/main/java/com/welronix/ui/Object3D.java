/*
 * Represents a node in a 3D scene graph whose local transform is built from a position, per-axis
 * scale, a 3×3 rotation matrix and an anchor point, and which can test touches against its
 * box-shaped bounds. Setters only store values, update the transformType bitmask and clear
 * transformationValid. recomputeTransformation later folds those values into the 4×4 matrix t,
 * picking a shortcut from the bitmask, and is called whenever t is about to be read. Hit testing
 * works two ways: computeHitTestRect projects each object's box corners to a screen rectangle
 * merged with its children's rectangles, and hitTestWithDepth casts a ray through the touch and
 * keeps the nearest box hit in the subtree. Both pass one accumulated matrix down the tree, saving
 * and restoring its sixteen entries around each object so siblings start from their parent's
 * matrix, while saveState and initWithStateLoader store only non-default transform values under
 * fixed keys.
 */
package com.welronix.ui;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.event.Touch;
import com.welronix.ui.gl.GLUtils;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.interfaces.Transformable3D;
import com.welronix.ui.view.View3D;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

import java.util.Arrays;
import java.util.List;

public class Object3D extends AbstractRenderableNode implements Transformable3D {
	/**
	 * Bits of transformType, one per transform part that differs from identity; the combined
	 * constants below are named after the bit they leave out, so every value from 0 to 7 has a
	 * name the switch statements can use.
	 */
	private static final int NONE = 0;
	private static final int ROTATION_BIT = 1;
	private static final int SCALE_BIT = 2;
	private static final int ANCHOR_BIT = 4;
	
	// this lets you know that there is no rotation
	private static final int NO_ROTATION = SCALE_BIT | ANCHOR_BIT;
	// this lets you know that there is no scale
	private static final int NO_SCALE = ROTATION_BIT | ANCHOR_BIT;
	// this lets you know that there is no anchor
	private static final int NO_ANCHOR = ROTATION_BIT | SCALE_BIT;
	// rotation, scale and anchor are all present
	private static final int ALL = ROTATION_BIT | SCALE_BIT | ANCHOR_BIT;
	
	/**
	 * Bitmask of ROTATION_BIT, SCALE_BIT and ANCHOR_BIT kept in step by the setters;
	 * recomputeTransformation and getWorldPosition switch on it to skip work for identity parts.
	 * The scale and anchor bits clear when their values return to default, while the rotation bit
	 * clears only in resetRotation.
	 */
	private int transformType;
	
	/**
	 * Position in the parent's coordinates; the anchor point lands here, because
	 * recomputeTransformation subtracts the transformed anchor from it.
	 */
	private float x, y, z;
	private float scaleX = 1.0f, scaleY = 1.0f, scaleZ = 1.0f;
	
	/**
	 * 3×3 rotation matrix in row-major order (rotation0 to rotation2 is the first row), starting
	 * as identity; recomputeTransformation copies it transposed into the column-major t.
	 */
	private float rotation0 = 1.0f, rotation1, rotation2;
	private float rotation3, rotation4 = 1.0f, rotation5;
	private float rotation6, rotation7, rotation8 = 1.0f;
	
	/**
	 * Anchor point in object coordinates, the local point that is placed at the position.
	 */
	private float anchorX, anchorY, anchorZ;
	
	/**
	 * Static scratch storage shared by all instances, so a value left in one is overwritten by the
	 * next method that uses it.
	 */
	protected static final float [] transformationTemp = new float [16];
	private static final float [] outputCoordinatesTemp = new float [3];
	private static final int [] viewArrayTemp = new int [4];
	private static final float [] transTemp = new float [16];
	private static final Point pointTemp = new Point(0.0f, 0.0f);
	
	/**
	 * transformationValid means t matches the current fields; hitTestRectValid means hitTestRect
	 * was computed after the last recomputeTransformation, which clears it.
	 */
	protected boolean transformationValid = true, hitTestRectValid;

	/**
	 * Screen rectangle in viewport pixels that covers this object's projected box and its
	 * interactive children's rectangles; null until the first computeHitTestRect.
	 */
	private Rect hitTestRect;
	private static final Point3D tempPoint3D = new Point3D();
	
	/**
	 * Restores the transform written by saveState; a key missing from the saved state leaves that
	 * part at its default.
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		// The anchor is restored before the position because setAnchorPoint shifts x, y and z to
		// keep the object still; the setPosition call that follows replaces that shift with the
		// saved position.
		Point3D anchorPoint = stateLoader.getPoint3D("anchorPoint");
		if (anchorPoint != null) {
			setAnchorPoint(anchorPoint.x, anchorPoint.y, anchorPoint.z);
		}
		Point3D position = stateLoader.getPoint3D("position");
		if (position != null) {
			setPosition(position.x, position.y, position.z);
		}
		Point3D scale = stateLoader.getPoint3D("scale");
		if (scale != null) {
			setScale(scale.x, scale.y, scale.z);
		}
		
        // setTexture runs only when the key is present; a stored value that loads as null is
        // replaced by the invalid texture instead of being passed on.
        if (stateLoader.containsKey("texture")) {
        	Texture2D tex = (Texture2D)stateLoader.getSavable("texture");
            if (tex != null) {
            	setTexture(tex);
            } else {
            	setTexture(Texture2D.getInvalidTexture());
            }
        }

		List rotationData = stateLoader.getList("rotData");
		// A rotation is applied only from a list of exactly nine numbers, read in the same
		// row-major order saveState writes; any other size leaves the diagonal at 1.
		if (rotationData != null && rotationData.size() == 9) {
			Number[] rotations = (Number[]) rotationData.toArray(new Number[9]);
			setRotationArbitrary(rotations[0].floatValue(),rotations[1].floatValue(),rotations[2].floatValue(),
								 rotations[3].floatValue(),rotations[4].floatValue(),rotations[5].floatValue(),
								 rotations[6].floatValue(),rotations[7].floatValue(),rotations[8].floatValue());
		} else {
			rotation8 = 1.0f;
			rotation4 = 1.0f;
			rotation0 = 1.0f;
		}
		
		// Replaces the bits the setters above derived with the saved bitmask, which saveState
		// writes only when it is non-zero.
		this.transformType = stateLoader.getInt("transformType");
	}
	
	/**
	 * Writes each transform part only when it differs from its default, which pairs with
	 * initWithStateLoader keeping defaults for missing keys. The comparisons are exact, so a scale
	 * of 1.0000001 is saved.
	 */
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);

		if (x!=0.0f || y!=0.0f || z!=0.0f) {
			stateSaver.putPoint3D("position", x, y, z);
		}
		if (anchorX!=0.0f || anchorY!=0.0f || anchorZ!=0.0f) {
			stateSaver.putPoint3D("anchorPoint", anchorX, anchorY, anchorZ);
		}
		if (scaleX!=1.0f || scaleY!=1.0f || scaleZ!=1.0f) {
			stateSaver.putPoint3D("scale", scaleX, scaleY, scaleZ);
		}
		
		Texture2D texture = getTexture();
		// Only textures that report isSavable are stored; any other texture is left out of the
		// saved state.
		if (texture != null && texture.isSavable()) {
			stateSaver.putSavable("texture", texture);
		}
		
		// The rotation list is written only while ROTATION_BIT is set, so a rotation cleared by
		// resetRotation is not saved.
		if ((transformType&ROTATION_BIT)!=0) {
			stateSaver.putEncodedList("rotData", Arrays.asList(
					rotation0,rotation1,rotation2,
					rotation3,rotation4,rotation5,
					rotation6,rotation7,rotation8));
		}
		if (transformType != 0) {
			stateSaver.putInt("transformType", transformType);
		}
	}
	
	/**
	 * New objects start with interaction disabled, so hit testing skips them until it is enabled.
	 */
	public Object3D() {
		super();
		this.interactionEnabled = false;
	}

	protected Object3D(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	/**
	 * Every loaded child is cast to Object3D, so a child of any other node type throws
	 * ClassCastException; getChildClass names the same class.
	 */
	@Override
	protected void loadChildren(List<Node> children) {
		for (Node child : children) {
			addObject3D((Object3D)child);
		}
	}

	public void addObject3D(Object3D obj3D) {
		addAbstractRenderableNode(obj3D);
	}

	public void insertObject3D(Object3D obj3D, int index) {
		insertAbstractRenderableNode(obj3D, index);
	}
	
	public Object3D getObject3DAt(int index) {
		return (Object3D)getNodeAtIndex(index);
	}
	
	public IterableList<Object3D> getObject3Ds() {
		return getChildren();
	}
	
	@Override
	protected Class<? extends Node> getChildClass() {
		return Object3D.class;
	}

	public boolean removeObject3D(Object3D obj3D) {
		return removeAbstractRenderableNode(obj3D);
	}
	
	public void removeObject3DAtIndex(int index) {
		removeAbstractRenderableNodeAtIndex(index);
	}
	
	public void removeAllObject3Ds() {
		removeAllAbstractRenderableNodes();
	}
	
	/**
	 * Brings an {@link Object3D} to front.
	 * @param node The node to bring to front.
	 * @return Returns whether the node to bring to front is a child of this object and the method was successful. */
	public boolean bringObject3DToFront(Object3D node) {
		return bringAbstractRenderableNodeToFront(node);
	}

	/**
	 * Sends an {@link Object3D} to back.
	 * @param node The node to send to back.
	 * @return Returns whether the node to send to back is a child of this object and the method was successful. */
	public boolean sendObject3DToBack(Object3D node) {
		return sendAbstractRenderableNodeToBack(node);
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

	/**
	 * The parameter shadows the field, so the new value replaces one axis and setScale keeps the
	 * other two.
	 */
	@Override
	public void setScaleX(float scaleX) {
		setScale(scaleX, scaleY, scaleZ);
	}

	@Override
	public void setScaleY(float scaleY) {
		setScale(scaleX, scaleY, scaleZ);
	}

	@Override
	public void setScaleZ(float scaleZ) {
		setScale(scaleX, scaleY, scaleZ);
	}

	/**
	 * Stores all three factors, then sets or clears SCALE_BIT; exactly 1.0 on every axis counts as
	 * no scale, so recomputeTransformation can skip the multiply.
	 */
	@Override
	public void setScale(float scaleX, float scaleY, float scaleZ) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleZ = scaleZ;
		if (scaleX == 1.0f && scaleY == 1.0f && scaleZ == 1.0f) {
			transformType &= ~SCALE_BIT;
		} else {
			transformType |= SCALE_BIT;
		}
		transformationValid = false;
	}
	
	@Override
	public void setScale(float scale) {
		setScale(scale, scale, scale);
	}
	
	/**
	 * This translates the object3D in the coordinate system of its parent.
	 */
	public void translateInParent(float transX, float transY, float transZ) {
		// Moves along the parent's axes by the raw offsets, unlike translate, which routes them
		// through the object's own rotation and scale.
		x += transX;
		y += transY;
		z += transZ;

		transformationValid = false;
	}
	
	public void translate(float transX, float transY, float transZ) {
		// The offset is mapped through the first three columns of t, which hold rotation times
		// scale, so the move follows the object's own axes; t must be current first. Example: with
		// scale 2 and no rotation, translate(1, 0, 0) adds 2 to x.
		if (!transformationValid) {
			recomputeTransformation();
		}
		x += transX*t[0] + transY*t[4] + transZ*t[8];
		y += transX*t[1] + transY*t[5] + transZ*t[9];
		z += transX*t[2] + transY*t[6] + transZ*t[10];
		
		transformationValid = false;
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

	/**
	 * A null out gets a new Point3D; otherwise the caller's point is filled and returned.
	 */
	@Override
	public Point3D getPosition(Point3D out) {
		if (out == null) {
			out = new Point3D();
		}
		out.x = x;
		out.y = y;
		out.z = z;
		return out;
	}

	/**
	 * As in setScaleX, the parameter replaces one coordinate and setPosition keeps the other two.
	 */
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
	public void setPosition(Point3D point) {
		setPosition(point.x, point.y, point.z);
	}

	/**
	 * These three getters share one static Point3D and each walks the whole ancestor chain, so
	 * reading x, y and z this way repeats the walk three times.
	 */
	public float getWorldX() {
		getWorldPosition(tempPoint3D);
		return tempPoint3D.x;
	}
	
	public float getWorldY() {
		getWorldPosition(tempPoint3D);
		return tempPoint3D.y;
	}

	public float getWorldZ() {
		getWorldPosition(tempPoint3D);
		return tempPoint3D.z;
	}
	
	/**
	 * Maps the position through each Object3D ancestor's matrix in turn, from the nearest parent
	 * upward, and stops at the first ancestor that is not an Object3D, giving coordinates in that
	 * ancestor's space. The object's own x, y and z are already in its parent's space, so its own
	 * t is not applied, and out must not be null.
	 */
	public Point3D getWorldPosition(Point3D out) {
		out.x = x;
		out.y = y;
		out.z = z;
		Node currentNode = parent;
		while (currentNode instanceof Object3D) {
			Object3D parentObj3D = (Object3D)currentNode;
			// Each ancestor's t is rebuilt before use, since its setters may have left it stale.
			if (!parentObj3D.transformationValid) {
				parentObj3D.recomputeTransformation();
			}
			
			// The cases choose the cheapest form of the same affine map: translation only, full
			// 3×3 plus translation, or diagonal scale plus translation.
			switch (parentObj3D.transformType) {
			case NONE:
			case ANCHOR_BIT:
				// translation only
				out.x += parentObj3D.t[12];
				out.y += parentObj3D.t[13];
				out.z += parentObj3D.t[14];
				break;
			case ROTATION_BIT:
			case ALL:
			case NO_ANCHOR:
			case NO_SCALE:
			{
				// has rotation
				final float [] transform = parentObj3D.t;
				// New values go into locals first because each output coordinate reads all three
				// old ones.
				float newX = transform[0] * out.x + transform[4] * out.y + transform[8] * out.z + transform[12];
				float newY = transform[1] * out.x + transform[5] * out.y + transform[9] * out.z + transform[13];
				float newZ = transform[2] * out.x + transform[6] * out.y + transform[10] * out.z + transform[14];
				out.x = newX;
				out.y = newY;
				out.z = newZ;
			}
			break;
			case SCALE_BIT:
			case NO_ROTATION:
				// only has scale
				out.x = out.x*parentObj3D.t[0] + parentObj3D.t[12];
				out.y = out.y*parentObj3D.t[5] + parentObj3D.t[13];
				out.z = out.z*parentObj3D.t[10] + parentObj3D.t[14];
				break;
			}
			currentNode = currentNode.parent;
		}
		return out;
	}
	
	/**
	 * Sets where the anchor point lands in the parent's space; t is rebuilt on the next read.
	 */
	@Override
	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;

		transformationValid = false;
	}

	public void setAnchorPoint(float anchorX, float anchorY, float anchorZ) {
		// Shift the position by the change of the anchor point, expressed in the
		// current coordinate system, so the object stays where it was.
		if (!transformationValid) {
			recomputeTransformation();
		}
		// Example: with scale 2, no rotation and x = 3, moving anchorX from 0 to 0.5 adds 2·0.5 =
		// 1 to x, giving 4, and the rebuilt t[12] is 4 − 2·0.5 = 3, the same as before.
		float deltaX = anchorX - this.anchorX;
		float deltaY = anchorY - this.anchorY;
		float deltaZ = anchorZ - this.anchorZ;
		x += deltaX * t[0] + deltaY * t[4] + deltaZ * t[8];
		y += deltaX * t[1] + deltaY * t[5] + deltaZ * t[9];
		z += deltaX * t[2] + deltaY * t[6] + deltaZ * t[10];
		
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.anchorZ = anchorZ;
		// Only an anchor of exactly (0, 0, 0) clears ANCHOR_BIT.
		if (anchorX == 0.0f && anchorY == 0.0f && anchorZ == 0.0f) {
			transformType &= ~ANCHOR_BIT;
		} else {
			transformType |= ANCHOR_BIT;
		}
		transformationValid = false;
	}
	
	/**
	 * Multiplies the rotation on the right by a turn of rotationX radians about X, so the object
	 * turns about its own X axis and only columns 1 and 2 change. The new column 1 goes into
	 * temporaries because the update of column 2 still reads the old values.
	 */
	@Override
	public void rotateX(float rotationX) {
		float sinRotationX = (float) Math.sin(rotationX);
		float cosRotationX = (float) Math.cos(rotationX);
		
		float newRot1 = rotation1 * cosRotationX + rotation2 * sinRotationX;
		float newRot4 = rotation4 * cosRotationX + rotation5 * sinRotationX;
		float newRot7 = rotation7 * cosRotationX + rotation8 * sinRotationX;
		
		rotation2 = rotation2 * cosRotationX - rotation1 * sinRotationX;
		rotation5 = rotation5 * cosRotationX - rotation4 * sinRotationX;
		rotation8 = rotation8 * cosRotationX - rotation7 * sinRotationX;
		
		rotation1 = newRot1;
		rotation4 = newRot4;
		rotation7 = newRot7;

		// The bit is set even when the result is identity, for example after a turn of 0; only
		// resetRotation clears it.
		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Multiplies on the left instead, turning about the parent's X axis; only rows 1 and 2 change,
	 * and row 1 is held in temporaries while row 2 reads the old values.
	 */
	@Override
	public void rotateParentX(float rotationX) {
		float sinRotationX = (float) Math.sin(rotationX);
		float cosRotationX = (float) Math.cos(rotationX);
		
		float newRot3 = rotation3 * cosRotationX - rotation6 * sinRotationX;
		float newRot4 = rotation4 * cosRotationX - rotation7 * sinRotationX;
		float newRot5 = rotation5 * cosRotationX - rotation8 * sinRotationX;
		
		rotation6 = rotation3 * sinRotationX + rotation6 * cosRotationX;
		rotation7 = rotation4 * sinRotationX + rotation7 * cosRotationX;
		rotation8 = rotation5 * sinRotationX + rotation8 * cosRotationX;
		
		rotation3 = newRot3;
		rotation4 = newRot4;
		rotation5 = newRot5;

		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Right-multiplies by a Y rotation, turning about the object's own Y axis; only columns 0 and
	 * 2 change.
	 */
	@Override
	public void rotateY(float rotationY) {
		float sinRotationY = (float) Math.sin(rotationY);
		float cosRotationY = (float) Math.cos(rotationY);
		
		float newRot0 = rotation0 * cosRotationY - rotation2 * sinRotationY;
		float newRot3 = rotation3 * cosRotationY - rotation5 * sinRotationY;
		float newRot6 = rotation6 * cosRotationY - rotation8 * sinRotationY;
		
		rotation2 = rotation0 * sinRotationY + rotation2 * cosRotationY;
		rotation5 = rotation3 * sinRotationY + rotation5 * cosRotationY;
		rotation8 = rotation6 * sinRotationY + rotation8 * cosRotationY;
		
		rotation0 = newRot0;
		rotation3 = newRot3;
		rotation6 = newRot6;
		
		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Left-multiplies by a Y rotation, turning about the parent's Y axis; only rows 0 and 2
	 * change.
	 */
	@Override
	public void rotateParentY(float rotationY) {
		float sinRotationY = (float) Math.sin(rotationY);
		float cosRotationY = (float) Math.cos(rotationY);
		
		float newRot0 = rotation0 * cosRotationY + rotation6 * sinRotationY;
		float newRot1 = rotation1 * cosRotationY + rotation7 * sinRotationY;
		float newRot2 = rotation2 * cosRotationY + rotation8 * sinRotationY;
		
		rotation6 = rotation6 * cosRotationY - rotation0 * sinRotationY;
		rotation7 = rotation7 * cosRotationY - rotation1 * sinRotationY;
		rotation8 = rotation8 * cosRotationY - rotation2 * sinRotationY;
		
		rotation0 = newRot0;
		rotation1 = newRot1;
		rotation2 = newRot2;
		
		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Right-multiplies by a Z rotation, turning about the object's own Z axis; only columns 0 and
	 * 1 change. Example: from identity, rotateZ(π/2) makes rotation0 0, rotation1 −1, rotation3 1
	 * and rotation4 0.
	 */
	@Override
	public void rotateZ(float rotationZ) {
		float sinRotationZ = (float) Math.sin(rotationZ);
		float cosRotationZ = (float) Math.cos(rotationZ);
		
		float newRot0 = rotation0 * cosRotationZ + rotation1 * sinRotationZ;
		float newRot3 = rotation3 * cosRotationZ + rotation4 * sinRotationZ;
		float newRot6 = rotation6 * cosRotationZ + rotation7 * sinRotationZ;
		
		rotation1 = rotation1 * cosRotationZ - rotation0 * sinRotationZ;
		rotation4 = rotation4 * cosRotationZ - rotation3 * sinRotationZ;
		rotation7 = rotation7 * cosRotationZ - rotation6 * sinRotationZ;
		
		rotation0 = newRot0;
		rotation3 = newRot3;
		rotation6 = newRot6;

		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Left-multiplies by a Z rotation, turning about the parent's Z axis; only rows 0 and 1
	 * change.
	 */
	@Override
	public void rotateParentZ(float rotationZ) {
		float sinRotationZ = (float) Math.sin(rotationZ);
		float cosRotationZ = (float) Math.cos(rotationZ);
		
		float newRot0 = rotation0 * cosRotationZ - rotation3 * sinRotationZ;
		float newRot1 = rotation1 * cosRotationZ - rotation4 * sinRotationZ;
		float newRot2 = rotation2 * cosRotationZ - rotation5 * sinRotationZ;
		
		rotation3 = rotation0 * sinRotationZ + rotation3 * cosRotationZ;
		rotation4 = rotation1 * sinRotationZ + rotation4 * cosRotationZ;
		rotation5 = rotation2 * sinRotationZ + rotation5 * cosRotationZ;
		
		rotation0 = newRot0;
		rotation1 = newRot1;
		rotation2 = newRot2;

		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * The only method that clears ROTATION_BIT, which lets recomputeTransformation and saveState
	 * skip the rotation again.
	 */
	@Override
	public void resetRotation() {
		rotation0 = 1.0f;
		rotation1 = 0.0f;
		rotation2 = 0.0f;
		rotation3 = 0.0f;
		rotation4 = 1.0f;
		rotation5 = 0.0f;
		rotation6 = 0.0f;
		rotation7 = 0.0f;
		rotation8 = 1.0f;
		
		transformType &= ~ROTATION_BIT;
		transformationValid = false;
	}

	/**
	 * Rebuilds t before drawing so the superclass renders with the current position, rotation,
	 * scale and anchor.
	 */
	@Override
	public void render() {
		if (!transformationValid) {
			recomputeTransformation();
		}
		
		super.render();
	}
	
	/**
	 * Fills the linear part t[0..2], t[4..6], t[8..10] and the translation t[12..14]; the other
	 * four entries are not written here. Each column is a rotation column times that axis's scale,
	 * and the translation is the position minus that matrix applied to the anchor, so the anchor
	 * lands on the position. Example: with no rotation, scale 2, anchorX 0.5 and x 3, t[12] = 3 −
	 * 1 = 2, and local x 0.5 maps to 2·0.5 + 2 = 3.
	 */
	protected void recomputeTransformation() {
		switch (transformType) {
			case NONE:
			case ANCHOR_BIT:
				t[0] = 1.0f;  t[1] = 0.0f;  t[2] = 0.0f;
				t[4] = 0.0f;  t[5] = 1.0f;  t[6] = 0.0f;
				t[8] = 0.0f;  t[9] = 0.0f; t[10] = 1.0f;
				break;
			case ROTATION_BIT:
			case NO_SCALE:
				t[0] = rotation0;  t[1] = rotation3;  t[2] = rotation6;
				t[4] = rotation1;  t[5] = rotation4;  t[6] = rotation7;
				t[8] = rotation2;  t[9] = rotation5; t[10] = rotation8;
				break;
			case SCALE_BIT:
			case NO_ROTATION:
				t[0] = scaleX  ;  t[1] = 0.0f;  t[2] = 0.0f;
				t[4] = 0.0f ;  t[5] = scaleY;  t[6] = 0.0f;
				t[8] = 0.0f ;  t[9] = 0.0f; t[10] = scaleZ;
				break;
			case ALL:
			// NO_ANCHOR falls through to default here, since without an anchor the linear part is
			// the same as for ALL.
			default:
				// rotation and scale
				t[0] = rotation0*scaleX; t[1] = rotation3*scaleX; t[2] = rotation6*scaleX;
				t[4] = rotation1*scaleY; t[5] = rotation4*scaleY; t[6] = rotation7*scaleY;
				t[8] = rotation2*scaleZ; t[9] = rotation5*scaleZ; t[10] = rotation8*scaleZ;
				break;
				
		}
		// Each bitmask from 0 to 7 has its own translation case; any other value, such as one
		// loaded from saved state, takes the full formula.
		switch (transformType) {
		case NONE:
		case ROTATION_BIT:
		case SCALE_BIT:
		case NO_ANCHOR:
			// No anchor point
			t[12] = x;
			t[13] = y;
			t[14] = z;
			break;
		case ANCHOR_BIT:
			// just position and anchor point, no scale or rotation
			t[12] = x - anchorX;
			t[13] = y - anchorY;
			t[14] = z - anchorZ;
			break;
		case NO_SCALE:
			// position, anchor point, and rotation, no scale
			t[12] = x - anchorX*rotation0 - anchorY*rotation1 - anchorZ*rotation2;
			t[13] = y - anchorX*rotation3 - anchorY*rotation4 - anchorZ*rotation5;
			t[14] = z - anchorX*rotation6 - anchorY*rotation7 - anchorZ*rotation8;
			break;
		case NO_ROTATION:
			// scale and anchor point, but no rotation
			t[12] = x - scaleX*anchorX;
			t[13] = y - scaleY*anchorY;
			t[14] = z - scaleZ*anchorZ;
			break;
		case ALL:
		default:
			// position, anchor, scale, and rotation
			t[12] = x - scaleX*anchorX*rotation0 - scaleY*anchorY*rotation1 - scaleZ*anchorZ*rotation2;
			t[13] = y - scaleX*anchorX*rotation3 - scaleY*anchorY*rotation4 - scaleZ*anchorZ*rotation5;
			t[14] = z - scaleX*anchorX*rotation6 - scaleY*anchorY*rotation7 - scaleZ*anchorZ*rotation8;
			break;
		}
		// Changing t clears hitTestRectValid, which makes getRectWithinView and
		// areChildrenHitTestRectsValid rebuild the screen rectangles.
		transformationValid = true;
		hitTestRectValid = false;
		setTransformNeedsApply(true);
	}
	
	/**
	 * Replaces the rotation with the row-major axis-angle matrix for a turn of rotation radians
	 * about (x, y, z); the formula gives a rotation only for a unit-length axis, and nothing here
	 * normalizes it. Example: π/2 about (0, 0, 1) gives c 0 and s 1, so rotation1 = −1, rotation3
	 * = 1, rotation8 = 1 and the other entries are 0.
	 */
	@Override
	public void setRotateRad(float rotation, float x, float y, float z) {
		float c = (float) Math.cos(rotation);
		float s = (float) Math.sin(rotation);
		float omc = 1.0f - c;
		float xym = x*y;
		float xzm = x*z;
		float yzm = y*z;
		rotation0 = x*x*omc + c;
		rotation1 = xym*omc - z*s;
		rotation2 = xzm*omc + y*s;
		rotation3 = xym*omc + z*s;
		rotation4 = y*y*omc + c;
		rotation5 = yzm*omc - x*s;
		rotation6 = xzm*omc - y*s;
		rotation7 = x*s + yzm*omc;
		rotation8 = c + z*z*omc;
		
		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Builds the same axis-angle matrix M and multiplies it on the right of the current rotation,
	 * so the axis is given in the object's own coordinates.
	 */
	@Override
	public void rotateRad(float rot, float x, float y, float z) {
		float c = (float) Math.cos(rot);
		float s = (float) Math.sin(rot);
		float omc = 1.0f - c;
		float xym = x*y;
		float xzm = x*z;
		float yzm = y*z;
		float m0 = x*x*omc + c;
		float m1 = xym*omc - z*s;
		float m2 = xzm*omc + y*s;
		float m3 = xym*omc + z*s;
		float m4 = y*y*omc + c;
		float m5 = yzm*omc - x*s;
		float m6 = xzm*omc - y*s;
		float m7 = x*s + yzm*omc;
		float m8 = c + z*z*omc;
		// We're just doing standard matrix multiplication here:
		// G = [ g0 g1 g2 ]   M = [ m0 m1 m2 ]
		//     [ g3 g4 g5 ]       [ m3 m4 m5 ]
		//     [ g6 g7 g8 ]       [ m6 m7 m8 ]
		//     
		//     [ g0 g1 g2 ] [ m0 m1 m2 ]   [ O0 O1 O2 ]
		// O = [ g3 g4 g5 ]*[ m3 m4 m5 ] = [ O3 O4 O5 ]
		//     [ g6 g7 g8 ] [ m6 m7 m8 ]   [ O6 O7 O8 ] 
		float o0 = rotation0 * m0 + rotation1 * m3 + rotation2 * m6;
		float o1 = rotation0 * m1 + rotation1 * m4 + rotation2 * m7;
		float o2 = rotation0 * m2 + rotation1 * m5 + rotation2 * m8;
		float o3 = rotation3 * m0 + rotation4 * m3 + rotation5 * m6;
		float o4 = rotation3 * m1 + rotation4 * m4 + rotation5 * m7;
		float o5 = rotation3 * m2 + rotation4 * m5 + rotation5 * m8;
		float o6 = rotation6 * m0 + rotation7 * m3 + rotation8 * m6;
		float o7 = rotation6 * m1 + rotation7 * m4 + rotation8 * m7;
		float o8 = rotation6 * m2 + rotation7 * m5 + rotation8 * m8;
		
		// All nine products are computed before any field is written, because each product reads
		// old values from a full row of the current matrix.
		rotation0 = o0;
		rotation1 = o1;
		rotation2 = o2;
		rotation3 = o3;
		rotation4 = o4;
		rotation5 = o5;
		rotation6 = o6;
		rotation7 = o7;
		rotation8 = o8;
		
		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Multiplies M on the left, so the axis is given in the parent's coordinates.
	 */
	@Override
	public void rotateParentRad(float rot, float x, float y, float z) {
		float c = (float) Math.cos(rot);
		float s = (float) Math.sin(rot);
		float omc = 1.0f - c;
		float xym = x*y;
		float xzm = x*z;
		float yzm = y*z;
		float m0 = x*x*omc + c;
		float m1 = xym*omc - z*s;
		float m2 = xzm*omc + y*s;
		float m3 = xym*omc + z*s;
		float m4 = y*y*omc + c;
		float m5 = yzm*omc - x*s;
		float m6 = xzm*omc - y*s;
		float m7 = x*s + yzm*omc;
		float m8 = c + z*z*omc;
		// The new rotation is applied before the current one:
		// G = [ g0 g1 g2 ]   M = [ m0 m1 m2 ]
		//     [ g3 g4 g5 ]       [ m3 m4 m5 ]
		//     [ g6 g7 g8 ]       [ m6 m7 m8 ]
		//     
		//     [ m0 m1 m2 ] [ g0 g1 g2 ]   [ O0 O1 O2 ]
		// O = [ m3 m4 m5 ]*[ g3 g4 g5 ] = [ O3 O4 O5 ]
		//     [ m6 m7 m8 ] [ g6 g7 g8 ]   [ O6 O7 O8 ] 
		float o0 = rotation0 * m0 + rotation3 * m1 + rotation6 * m2;
		float o1 = rotation1 * m0 + rotation4 * m1 + rotation7 * m2;
		float o2 = rotation2 * m0 + rotation5 * m1 + rotation8 * m2;
		float o3 = rotation0 * m3 + rotation3 * m4 + rotation6 * m5;
		float o4 = rotation1 * m3 + rotation4 * m4 + rotation7 * m5;
		float o5 = rotation2 * m3 + rotation5 * m4 + rotation8 * m5;
		float o6 = rotation0 * m6 + rotation3 * m7 + rotation6 * m8;
		float o7 = rotation1 * m6 + rotation4 * m7 + rotation7 * m8;
		float o8 = rotation2 * m6 + rotation5 * m7 + rotation8 * m8;
		
		rotation0 = o0;
		rotation1 = o1;
		rotation2 = o2;
		rotation3 = o3;
		rotation4 = o4;
		rotation5 = o5;
		rotation6 = o6;
		rotation7 = o7;
		rotation8 = o8;

		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Takes the nine entries in row-major order, the same order getRotation returns and saveState
	 * stores; ROTATION_BIT is set whatever the values are.
	 */
	@Override
	public void setRotationArbitrary(float rotation0, float rotation1, float rotation2,
            float rotation3, float rotation4, float rotation5,
            float rotation6, float rotation7, float rotation8) {
		// TODO: verify that this is a valid matrix
		this.rotation0 = rotation0;
		this.rotation1 = rotation1;
		this.rotation2 = rotation2;
		this.rotation3 = rotation3;
		this.rotation4 = rotation4;
		this.rotation5 = rotation5;
		this.rotation6 = rotation6;
		this.rotation7 = rotation7;
		this.rotation8 = rotation8;

		transformType |= ROTATION_BIT;
		transformationValid = false;
	}
	
	/**
	 * Reads the first nine elements in the same row-major order; a shorter array throws
	 * ArrayIndexOutOfBoundsException after the earlier fields have already been written.
	 */
	@Override
	public void setRotationArbitrary(float [] rotation) {
		rotation0 = rotation[0];
		rotation1 = rotation[1];
		rotation2 = rotation[2];
		rotation3 = rotation[3];
		rotation4 = rotation[4];
		rotation5 = rotation[5];
		rotation6 = rotation[6];
		rotation7 = rotation[7];
		rotation8 = rotation[8];

		transformType |= ROTATION_BIT;
		transformationValid = false;
	}

	/**
	 * Transforms the point in place by this object's t, taking it into the parent's coordinates.
	 */
	public void transform(Point3D point) {
		tranform(point, point);
	}
	
	/**
	 * in and out may be the same object: x and y go into locals, and out.z is computed from in
	 * before either of them is written.
	 */
	public Point3D tranform(Point3D in, Point3D out) {
		if (!transformationValid) {
			recomputeTransformation();
		}
		float x = t[0]*in.x + t[4] * in.y + t[8] * in.z + t[12];
		float y = t[1]*in.x + t[5] * in.y + t[9] * in.z + t[13];
		out.z = t[2]*in.x + t[6] * in.y + t[10]* in.z + t[14];
		out.x = x;
		out.y = y;
		return out;
	}
	
	/**
	 * Writes the nine entries row-major into the caller's array, which needs at least nine
	 * elements.
	 */
	@Override
	public void getRotation(float [] rotation) {
		rotation [0] = rotation0;
		rotation [1] = rotation1;
		rotation [2] = rotation2;

		rotation [3] = rotation3;
		rotation [4] = rotation4;
		rotation [5] = rotation5;

		rotation [6] = rotation6;
		rotation [7] = rotation7;
		rotation [8] = rotation8;
	}
	
	/**
	 * Walks every ancestor, passing through nodes of other types, and returns the first View3D, or
	 * null when none is found.
	 */
	public View3D getView() {
		Node node = parent;
		while (node != null) {
			if (node instanceof View3D) {
				return (View3D)node;
			}
			node = node.parent;
		}
		return null;
	}
	
	/**
	 * @param view the view that contains this object
	 * @return the bounding rectangle in the view, or null if none has been computed yet.
	 */
	public Rect getRectWithinView(View3D view) {
		// A rebuild is needed if this subtree is stale or if any Object3D ancestor's rectangle is
		// stale; the loop stops as soon as one is found, leaving node on that ancestor.
		boolean recomputeChildren = !areChildrenHitTestRectsValid();
		Node node = parent;
		while (!recomputeChildren && (node instanceof Object3D)) {
			recomputeChildren = !((Object3D)node).isHitTestRectValid();
			node = node.parent;
		}
		// Only when the walk reaches the given view without finding a stale rectangle is the
		// camera checked as well; a camera move since the last hit test makes every rectangle
		// stale.
		if (node == view) {
			if (recomputeChildren || view.hasCameraMovedSinceLastHitTest()) {
				recomputeChildren = true;
			} else {
				recomputeChildren = false;
			}
		}
		
		if (recomputeChildren) {
			// The rebuild goes through the view, which holds the camera matrices; the result is
			// whatever hitTestRect holds afterward, which is null if it was never computed.
			view.recomputeHitTestRectangles();
		}
		
		return hitTestRect;
	}
	
	boolean isHitTestRectValid() {
		return hitTestRectValid;
	}
	
	/**
	 * Recomputes when the caller forces it or when this subtree is stale, and otherwise returns
	 * the cached rectangle. The sixteen entries are saved and restored because computeHitTestRect
	 * overwrites currentMatrix with currentMatrix times t, and the caller's next child must start
	 * from the unchanged matrix.
	 */
	public Rect getRectWithinView(int [] view, boolean modifyMatrix, float [] currentMatrix) {
		if (modifyMatrix || !areChildrenHitTestRectsValid()) {
			float m0 = currentMatrix[0];
			float m1 = currentMatrix[1];
			float m2 = currentMatrix[2];
			float m3 = currentMatrix[3];
			float m4 = currentMatrix[4];
			float m5 = currentMatrix[5];
			float m6 = currentMatrix[6];
			float m7 = currentMatrix[7];
			float m8 = currentMatrix[8];
			float m9 = currentMatrix[9];
			float m10 = currentMatrix[10];
			float m11 = currentMatrix[11];
			float m12 = currentMatrix[12];
			float m13 = currentMatrix[13];
			float m14 = currentMatrix[14];
			float m15 = currentMatrix[15];
			computeHitTestRect(currentMatrix, view);
			currentMatrix[0] = m0;
			currentMatrix[1] = m1;
			currentMatrix[2] = m2;
			currentMatrix[3] = m3;
			currentMatrix[4] = m4;
			currentMatrix[5] = m5;
			currentMatrix[6] = m6;
			currentMatrix[7] = m7;
			currentMatrix[8] = m8;
			currentMatrix[9] = m9;
			currentMatrix[10] = m10;
			currentMatrix[11] = m11;
			currentMatrix[12] = m12;
			currentMatrix[13] = m13;
			currentMatrix[14] = m14;
			currentMatrix[15] = m15;
			// Marked valid only after a full recompute; recomputeTransformation clears the flag
			// again.
			hitTestRectValid = true;
		}
		return hitTestRect;
	}
	
	/**
	 * Hidden objects and objects with interaction disabled count as valid, so this check does not
	 * ask for a rebuild on their account; any other object needs a rectangle, a set valid flag and
	 * every child valid in turn.
	 */
	protected boolean areChildrenHitTestRectsValid() {
		if (interactionEnabled && isVisible()) {
			if (hitTestRect == null || !hitTestRectValid) {
				return false;
			}
			for (Object3D node : getObject3Ds()) {
				if (!node.areChildrenHitTestRectsValid()) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * currentMatrix arrives as the parent's accumulated matrix and leaves as that matrix times t,
	 * which the children then extend. With volume, the eight corners of the min/max box are
	 * projected and the rectangle grows to hold each one, and the rectangles of interactive
	 * children are merged in afterward.
	 */
	protected void computeHitTestRect(float [] currentMatrix, int [] view) {
		if (hitTestRect == null) {
			hitTestRect = new Rect();
		}

		// transformationTemp is copied out before any child runs, so the children's reuse of the
		// same static array cannot overwrite this result.
		GLUtils.multiply4x4_4x4(currentMatrix, t, transformationTemp);
		System.arraycopy(transformationTemp, 0, currentMatrix, 0, 16);
		boolean first = true;
		// If we have volume (i.e. are not a container) then this computes our
		// bounding box.
		if (hasVolume()) {
			for (int i=0; i<2; i++) {
				final float x = i == 0 ? getMinX() : getMaxX();
				for (int j=0; j<2; j++) {
					final float y = j == 0 ? getMinY() : getMaxY();
					for (int k=0; k<2; k++) {
						final float z = k == 0 ? getMinZ() : getMaxZ();

						float clipX = currentMatrix[0]*x  + currentMatrix[4]*y  + currentMatrix[8]* z  + currentMatrix[12];
						float clipY = currentMatrix[1]*x  + currentMatrix[5]*y  + currentMatrix[9]* z  + currentMatrix[13];
						float clipW = currentMatrix[3]*x  + currentMatrix[7]*y  + currentMatrix[11]* z  + currentMatrix[15];
						
						// Skip the vertex if clipW == 0, since dividing by it is undefined.
						if (clipW == 0) {
							continue;
						}
						
						clipW = 1.0f/clipW;

						clipX = clipW*clipX;
						clipY = clipW*clipY;
						
						// This translates the projected coordinates from normalized coordinates ([-1,1])
						// to the actual size that they are on the screen.
						int screenX = (int) (view[0] + view[2]*0.5f*(1.0f+clipX) + 0.5f);
						// Y is flipped so screen y grows downward from view[1]. Example: view {0,
						// 0, 100, 200} sends clip (0, 0) to (50, 100) and (1, 1) to (100, 0);
						// adding 0.5 before the int cast rounds non-negative values.
						int screenY = (int) (view[1] + view[3]*0.5f*(1.0f-clipY) + 0.5f);
						
						// The first projected corner seeds a zero-size rectangle; if every corner
						// had clipW 0, first is still true and the first child's rectangle seeds
						// it instead.
						if (first) {
							hitTestRect.x = screenX;
							hitTestRect.y = screenY;
							hitTestRect.width = 0;
							hitTestRect.height = 0;
							first = false;
						} else {
							// Keep the rectangle going from left to right and top to bottom,
							// so the x and y may need to be updated as well
							if (screenX < hitTestRect.x) {
								hitTestRect.width += (hitTestRect.x - screenX);
								hitTestRect.x = screenX;
							} else if (screenX > hitTestRect.x + hitTestRect.width) {
								hitTestRect.width = screenX - hitTestRect.x;
							}
							if (screenY < hitTestRect.y) {
								hitTestRect.height += (hitTestRect.y - screenY);
								hitTestRect.y = screenY;
							} else if (screenY > hitTestRect.y + hitTestRect.height) {
								hitTestRect.height = screenY - hitTestRect.y;
							}
						}
					}
				}
			}
		}
		// Each child is called with modifyMatrix true, so it always recomputes, and its save and
		// restore hands the next child this object's matrix unchanged.
		for (Object3D childToTest : getObject3Ds()) {
			if (childToTest.isInteractionEnabled()) {
				Rect childRect = childToTest.getRectWithinView(view, true, currentMatrix);
				if (first) {
					hitTestRect.set(childRect);
					first = false;
				} else {
					hitTestRect.union(childRect);
				}
			}
		}
	}

	/**
	 * Returning false, as an override may do for a container, makes both hit rectangles and ray
	 * hit tests use only the children.
	 */
	protected boolean hasVolume() {
		return true;
	}
	
	/**
	 * Depth-first search for the interactive object whose box the touch ray hits nearest, compared
	 * through leastDepth[0], which the whole traversal shares. Returns the nearest target from
	 * this subtree if it beat the depth passed in, and null otherwise. Starting leastDepth[0] at
	 * Float.POSITIVE_INFINITY lets any real hit win, because a miss returns infinity, which is not
	 * less than infinity.
	 */
	public Object3D hitTestWithDepth(View3D view, float [] currentMatrix, int [] viewport, Point point, float [] leastDepth) {
		float m0 = currentMatrix[0];
		float m1 = currentMatrix[1];
		float m2 = currentMatrix[2];
		float m3 = currentMatrix[3];
		float m4 = currentMatrix[4];
		float m5 = currentMatrix[5];
		float m6 = currentMatrix[6];
		float m7 = currentMatrix[7];
		float m8 = currentMatrix[8];
		float m9 = currentMatrix[9];
		float m10 = currentMatrix[10];
		float m11 = currentMatrix[11];
		float m12 = currentMatrix[12];
		float m13 = currentMatrix[13];
		float m14 = currentMatrix[14];
		float m15 = currentMatrix[15];
		
		// currentMatrix is multiplied by t for this object and its children, then restored at the
		// end so the caller's remaining children see the original matrix.
		GLUtils.multiply4x4_4x4(currentMatrix, t, transformationTemp);
		System.arraycopy(transformationTemp, 0, currentMatrix, 0, 16);
		Object3D leastDepthTarget = null;
		// If we have volume (i.e. are not a container), test our own bounding box.
		if (hasVolume()) {
			float depth = getHitPoint(currentMatrix, viewport, point, null);
			if (depth < leastDepth[0]) {
				leastDepth[0] = depth;
				leastDepthTarget = this;
			}
		}
		
		for (Node node : getNodes()) {
			if (node instanceof Object3D) {
				Object3D testObj = (Object3D)node;
				if (testObj.isInteractionEnabled()) {
					Object3D testHit = testObj.hitTestWithDepth(view, currentMatrix, viewport, point, leastDepth);
					// A non-null child result has already lowered leastDepth[0], so it is nearer
					// than any target found earlier, including this object.
					if (testHit != null) {
						leastDepthTarget = testHit;
					}
				}
			}
		}
		
		currentMatrix[0] = m0;
		currentMatrix[1] = m1;
		currentMatrix[2] = m2;
		currentMatrix[3] = m3;
		currentMatrix[4] = m4;
		currentMatrix[5] = m5;
		currentMatrix[6] = m6;
		currentMatrix[7] = m7;
		currentMatrix[8] = m8;
		currentMatrix[9] = m9;
		currentMatrix[10] = m10;
		currentMatrix[11] = m11;
		currentMatrix[12] = m12;
		currentMatrix[13] = m13;
		currentMatrix[14] = m14;
		currentMatrix[15] = m15;
		return leastDepthTarget;
	}

	/**
	 * @param modelMatrix the combined projection and model view matrix
	 * @param viewArray the viewport
	 * @param screenTouch the touch position in window coordinates
	 * @param hitPoint This will be set to the point in object coordinates, if not null
	 * @return The depth of the nearest hit point. It'll be
	 * Float.POSITIVE_INFINITY if there is no hit point or the point is behind the screen.
	 */
	protected float getHitPoint(float [] modelMatrix, int [] viewArray, Point screenTouch, Point3D hitPoint) {
		// Casts a ray in object coordinates by unprojecting the touch at window depths 0 and 1,
		// then intersects the ray with the six planes of the min/max box and keeps the in-bounds
		// hit with the smallest window depth.
		float minDepth = Float.POSITIVE_INFINITY;
		float hitX = 0;
		float hitY = 0;
		float hitZ = 0;

		try {
			GLUtils.Unprojector unprojector = new GLUtils.Unprojector(modelMatrix, viewArray);
			unprojector.unproject(screenTouch.x, screenTouch.y, 0, outputCoordinatesTemp);

			float rayOriginX = outputCoordinatesTemp[0];
			float rayOriginY = outputCoordinatesTemp[1];
			float rayOriginZ = outputCoordinatesTemp[2];
			unprojector.unproject(screenTouch.x, screenTouch.y, 1, outputCoordinatesTemp);
			
			float rayDirX = outputCoordinatesTemp[0] - rayOriginX;
			float rayDirY = outputCoordinatesTemp[1] - rayOriginY;
			float rayDirZ = outputCoordinatesTemp[2] - rayOriginZ;
			
			float maxX = getMaxX();
			float minX = getMinX();
			float maxY = getMaxY();
			float minY = getMinY();
			float maxZ = getMaxZ();
			float minZ = getMinZ();

			// Check intersection with each face of the bounding box
			for (int planeNum = 0; planeNum < 6; planeNum++) {
				float x = 0;
				float y = 0;
				float z = 0;
				// When the ray is parallel to a face, the division by zero gives an infinity or
				// NaN, and the bounds test below then rejects that face.
				switch (planeNum) {
				case 0: // right wall
					x = maxX;
					float xPlaneMu = (x - rayOriginX) / rayDirX;
					y = xPlaneMu * rayDirY + rayOriginY;
					z = xPlaneMu * rayDirZ + rayOriginZ;
					break;
				case 1: // left wall
					x = minX;
					xPlaneMu = (x - rayOriginX) / rayDirX;
					y = xPlaneMu * rayDirY + rayOriginY;
					z = xPlaneMu * rayDirZ + rayOriginZ;
					break;
				case 2: // top wall
					y = maxY;
					float yPlaneMu = (y - rayOriginY) / rayDirY;
					x = yPlaneMu * rayDirX + rayOriginX;
					z = yPlaneMu * rayDirZ + rayOriginZ;
					break;
				case 3: // bottom wall
					y = minY;
					yPlaneMu = (y - rayOriginY) / rayDirY;
					x = yPlaneMu * rayDirX + rayOriginX;
					z = yPlaneMu * rayDirZ + rayOriginZ;
					break;
				case 4: // back wall
					z = maxZ;
					float zPlaneMu = (z - rayOriginZ) / rayDirZ;
					x = zPlaneMu * rayDirX + rayOriginX;
					y = zPlaneMu * rayDirY + rayOriginY;
					break;
				case 5: // front wall
					z = minZ;
					zPlaneMu = (z - rayOriginZ) / rayDirZ;
					x = zPlaneMu * rayDirX + rayOriginX;
					y = zPlaneMu * rayDirY + rayOriginY;
					break;
				}
				// Check finite bounds
				if ((x >= minX && x <= maxX) && (y >= minY && y <= maxY) && (z >= minZ && z <= maxZ)) {
					// findDistance gives infinite depth to points in front of the near plane or
					// with clip w of 0, so they never replace minDepth.
					float depth = findDistance(modelMatrix, x, y, z);
					if  (depth < minDepth) {
						minDepth = depth;
						hitX = x;
						hitY = y;
						hitZ = z;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			// Not invertible, so there is no hit point.
		}

		// hitPoint is written only when some face was hit, so after a miss the caller's point
		// keeps its old value.
		if  (minDepth < Float.POSITIVE_INFINITY && hitPoint != null) {
			hitPoint.set(hitX, hitY, hitZ);
		}
		return minDepth;
	}
	
	/**
	 * Builds the full matrix, projection times view model-view times each ancestor times this
	 * object, then passes it to the matrix-based getHitPoint. Throws IllegalStateException when
	 * the first ancestor that is not an Object3D is not a View3D either, because the camera
	 * matrices come from that view.
	 */
	protected float getHitPoint(Touch touch, Point3D hitPoint) {
	    System.arraycopy(this.t, 0, transTemp, 0, 16);
	    // Starts from this object's t and folds in each Object3D ancestor's t, passing the
	    // ancestor first to the multiply, up to the top of the 3D tree.
	    Node node = parent;
	    while (node instanceof Object3D) {
	        final Object3D object3d = (Object3D)node;
	        GLUtils.mutltipyModelViewModelView(object3d.t, transTemp, transformationTemp);
	        System.arraycopy(transformationTemp, 0, transTemp, 0, 16);
	        node = node.parent;
	    }
	    if (!(node instanceof View3D)) {
            throw new IllegalStateException("No view 3d in object3d ancestory");
        }
	    View3D view3d = ((View3D)node);
        GLUtils.mutltipyModelViewModelView(view3d.getModelView(), transTemp, transformationTemp);
        GLUtils.multiplyProjModelView(view3d.getProjection(), transformationTemp, transTemp);
        // The viewport is the view's bounds truncated to int.
        viewArrayTemp[0] = (int) view3d.getX();
        viewArrayTemp[1] = (int) view3d.getY();
        viewArrayTemp[2] = (int) view3d.getWidth();
        viewArrayTemp[3] = (int) view3d.getHeight();
        Point touchDown = touch.getPositionInView(view3d, pointTemp);
        // Flips y into window coordinates counted from the bottom. Example: with height 480, a
        // touch at y 0 becomes 479.
        touchDown.y = viewArrayTemp[3] - touchDown.y - 1f;
		return getHitPoint(transTemp, viewArrayTemp, touchDown, hitPoint);
	}
	
	// Returns the window depth of a point in object coordinates, or infinity if it
	// can't be projected or lies behind the screen
	private float findDistance(float [] modelMatrix, float px, float py, float pz) {
	    // only takes z clip space component
        float clipZ = modelMatrix[2] * px  + modelMatrix[6] * py  + modelMatrix[10] * pz  + modelMatrix[14];
        // Window depth maps normalized z from [−1, 1] to [0, 1]. Example: clipZ 0.5 and clipW 1
        // give (0.5 + 1) · 0.5 = 0.75. A clip w of 0 or a depth below 0 gives infinity, so callers
        // treat that point as not hit.
        float clipW = modelMatrix[3] * px  + modelMatrix[7] * py  + modelMatrix[11] * pz  + modelMatrix[15];
        
        if (clipW != 0.0f) {
            clipZ = (clipZ / clipW + 1.0f) * 0.5f;
        } else {
            clipZ = Float.POSITIVE_INFINITY;
        }

		if (clipZ < 0) {
			clipZ = Float.POSITIVE_INFINITY;
		}
		return clipZ;
	}
	
	@Override
	public boolean isInteractionEnabled() {
		// Hidden objects are not interactive, whatever their own flag says.
		return isVisible() && super.isInteractionEnabled();
	}

	/**
	 * @return An array with the extents in this order: minX, maxX, minY, maxY, minZ, maxZ
	 */
	public float [] getExtents() {
		// Allocates a new array on each call; the other overload fills a caller's array instead.
		return getExtents(new float [6]);
	}
	
	/**
	 * @param out A float [] of length 6 that will take in the extents
	 * @return An array with the extents in this order: minX, maxX, minY, maxY, minZ, maxZ
	 */
	public float [] getExtents(float [] out) {
		// out needs at least six elements; it is filled from the six bound getters, so any
		// override of them shows up here.
		out[0] = getMinX();
		out[1] = getMaxX();
		out[2] = getMinY();
		out[3] = getMaxY();
		out[4] = getMinZ();
		out[5] = getMaxZ();
		return out;
	}

	/**
	 * @return the largest possible Z value that this object may display on the screen, in object coordinates
	 */
	public float getMaxZ() {
		// By default the bounds are the unit cube centered on the origin, −0.5 to 0.5 on each
		// axis; subclasses override these six getters, which drive hit rectangles, ray tests and
		// getExtents.
		return 0.5f;
	}
	
	/**
	 * @return the smallest possible Z value that this object may display on the screen, in object coordinates
	 */
	public float getMinZ() {
		return -0.5f;
	}
	
	/**
	 * @return the largest possible Y value that this object may display on the screen, in object coordinates
	 */
	public float getMaxY() {
		return 0.5f;
	}

	/**
	 * @return the smallest possible Y value that this object may display on the screen, in object coordinates
	 */
	public float getMinY() {
		return -0.5f;
	}
	
	/**
	 * @return the largest possible X value that this object may display on the screen, in object coordinates
	 */
	public float getMaxX() {
		return 0.5f;
	}
	
	/**
	 * @return the smallest possible X value that this object may display on the screen, in object coordinates
	 */
	public float getMinX() {
		return -0.5f;
	}
}
