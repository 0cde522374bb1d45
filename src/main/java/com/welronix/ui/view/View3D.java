/*
 * Renders a list of Object3D children in a perspective scene inside a rectangle of the 2D view
 * tree, using its own camera and clipping settings. Setters only mark the projection or camera
 * matrix dirty, and the matrices are rebuilt lazily in renderChildren, getProjection or
 * getModelView. Each frame pushes both GL matrix stacks, loads the cached matrices, renders the
 * children under childState (depth test, back-face culling, viewport) and then pops the stacks.
 * Hit tests map a touch point into view coordinates and ask each interactive child for a hit using
 * the combined projection-model-view matrix. Camera settings, child state and the target object go
 * through the property-list saver and loader.
 */
package com.welronix.ui.view;

import android.annotation.SuppressLint;
import android.opengl.GLES10;
import android.util.FloatMath;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.GLUtils;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.List;

public class View3D extends View {

    /**
     * Both arrays are 4x4 matrices in column-major order for glLoadMatrifx-style loading.
     * recalculateProjection writes only entries 0, 5, 10, 11 and 14, and lookAt leaves 3, 7 and 11
     * of model untouched, so those entries rely on staying zero from array creation.
     */
    protected float[] projection = new float[16];
    protected float[] model = new float[16];

    /**
     * Cleared by any change to size, field of view or clipping planes. The next render or
     * getProjection call rebuilds projection and sets it again.
     */
    protected boolean projectionValid;

    /**
     * False until doResetViewport manages to map the view rect into the framebuffer view. Cleared
     * on resize and when the view joins a window.
     */
    private boolean viewportValid;

    private float cameraX = 0f;
    private float cameraY = 0f;
    private float cameraZ = 0f;
    private float cameraTargetX = 0f;
    private float cameraTargetY = 0f;
    private float cameraTargetZ = -1f;
    private float upX = 0f;
    private float upY = 1f;
    private float upZ = 0f;

    /**
     * Vertical field of view in radians, because recalculateProjection passes half of it to
     * Math.tan. The default is pi/4.
     */
    private float fieldOfViewAngle = 0.7853982f;
    private float nearClippingPlane = 0.15f;
    private float farClippingPlane = 100f;

    /**
     * Only one of these two modes is meant to be on. The setters clear the other flag when one is
     * switched on. If both are ever set, recalculateModelView checks targetRelative first. With
     * the defaults, the target (0,0,-1) is a direction from the camera, so the camera looks down
     * -Z.
     */
    private boolean targetRelative = true;
    private boolean cameraRelative = false;
    private boolean alwaysResetViewport;

    /**
     * Set by every camera setter and read by renderChildren and getModelView to decide whether
     * lookAt must run again.
     */
    protected boolean cameraMoved = true;

    /**
     * Tells children, through recomputeHitTestRectangles, whether their cached screen rectangles
     * are stale. Set whenever either matrix is rebuilt.
     */
    private boolean cameraMovedSinceLastHitTest = true;

    /**
     * When set, renderChildren copies its world position into the target fields every frame. A
     * saved object is kept on load only if it is still a descendant of this view.
     */
    private Object3D cameraTargetObject;

    private OpenGLState childState;

    /**
     * The state-loader path does not call initializeView3D in its constructor. initWithStateLoader
     * calls it instead, so both paths end up with the same default childState.
     */
    public View3D() {
        initializeView3D();
        setInteractionEnabled(false);
    }

    protected View3D(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    private void initializeView3D() {
        childState = new OpenGLState();
        childState.setCullingMode(OpenGLState.CullingMode.BACK);
        childState.setDepthTestEnabled(true);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        // The default child state is built before the saved one is read, so a saved state replaces
        // it and a missing entry keeps depth test and back-face culling.
        initializeView3D();

        OpenGLState savedChildState = (OpenGLState) stateLoader.getSavable("childState");
        if (savedChildState != null) {
            childState = savedChildState;
        }

        Point3D camera = stateLoader.getPoint3D("cameraLocation");
        if (camera != null) {
            cameraX = camera.x;
            cameraY = camera.y;
            cameraZ = camera.z;
        }

        Point3D target = stateLoader.getPoint3D("cameraTarget");
        if (target != null) {
            cameraTargetX = target.x;
            cameraTargetY = target.y;
            cameraTargetZ = target.z;
        }

        Point3D up = stateLoader.getPoint3D("up");
        if (up != null) {
            upX = up.x;
            upY = up.y;
            upZ = up.z;
        }

        fieldOfViewAngle = stateLoader.getFloat("fov", 0.7853982f);
        nearClippingPlane = stateLoader.getFloat("near", 0.15f);
        farClippingPlane = stateLoader.getFloat("far", 100f);

        cameraTargetObject = (Object3D) stateLoader.getSavable("cameraTargetObject");
        if (cameraTargetObject != null && !cameraTargetObject.isDescendantOf(this)) {
            cameraTargetObject = null;
        }

        alwaysResetViewport = stateLoader.getBoolean("alwaysResetViewport");

        targetRelative = stateLoader.getBoolean("targetRelative");
        cameraRelative = stateLoader.getBoolean("cameraRelative");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);

        stateSaver.putSavable("childState", childState);

        stateSaver.putPoint3D("cameraLocation", cameraX, cameraY, cameraZ);
        stateSaver.putPoint3D("cameraTarget", cameraTargetX, cameraTargetY, cameraTargetZ);
        stateSaver.putPoint3D("up", upX, upY, upZ);

        stateSaver.putFloat("fov", fieldOfViewAngle);
        stateSaver.putFloat("near", nearClippingPlane);
        stateSaver.putFloat("far", farClippingPlane);

        stateSaver.putSavable("cameraTargetObject", cameraTargetObject);

        stateSaver.putBoolean("alwaysResetViewport", alwaysResetViewport);

        stateSaver.putBoolean("targetRelative", targetRelative);
        stateSaver.putBoolean("cameraRelative", cameraRelative);
    }

    @Override
    protected void loadChildren(List<Node> loadedChildren) {
        for (Node n : loadedChildren) {
            // Every loaded child is cast to Object3D, so a saved child of any other node type
            // fails here with a ClassCastException.
            addObject3D((Object3D) n);
        }
    }

    public boolean addObject3D(Object3D object3D) {
        return addAbstractRenderableNode(object3D);
    }

    public boolean insertObject3D(Object3D object3D, int index) {
        return insertAbstractRenderableNode(object3D, index);
    }

    public boolean removeObject3D(Object3D object3D) {
        return removeAbstractRenderableNode(object3D);
    }

    public IterableList<Object3D> getObject3Ds() {
        return getChildren();
    }

    public boolean bringObject3DToFront(Object3D object3D) {
        return bringAbstractRenderableNodeToFront(object3D);
    }

    public boolean sendObject3DToBack(Object3D object3D) {
        return sendAbstractRenderableNodeToBack(object3D);
    }

    public void removeAllObject3Ds() {
        removeAllAbstractRenderableNodes();
    }

    @Override
    protected Class<? extends Node> getChildClass() {
        return Object3D.class;
    }

    @Override
    public IterableList<View> getSubviews() {
        // A View3D holds no 2D subviews. Adding one throws, and removing one reports false.
        return IterableList.getZeroList(View.class);
    }

    @Override
    public boolean addSubview(View view) {
        throw new UnsupportedOperationException("Views cannot be added as children of a View3D.");
    }

    @Override
    public boolean insertSubview(View view, int index) {
        throw new UnsupportedOperationException("Views cannot be added as children of a View3D.");
    }

    @Override
    public boolean removeSubview(View view) {
        return false;
    }

    @Override
    public boolean removeSubviewAtIndex(int index) {
        return false;
    }

    public void setCameraLocation(float x, float y, float z) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        cameraMoved = true;
    }

    /**
     * A null location puts the camera back at the origin.
     */
    public void setCameraLocation(Point3D location) {
        if (location == null) {
            setCameraLocation(0, 0, 0);
        } else {
            setCameraLocation(location.x, location.y, location.z);
        }
    }

    public Point3D getCameraLocation() {
        return new Point3D(cameraX, cameraY, cameraZ);
    }

    public Point3D getCameraLocation(Point3D output) {
        return output.set(cameraX, cameraY, cameraZ);
    }

    public float getCameraLocationX() {
        return cameraX;
    }

    public void setCameraLocationX(float cameraX) {
        this.cameraX = cameraX;
        cameraMoved = true;
    }

    public float getCameraLocationY() {
        return cameraY;
    }

    public void setCameraLocationY(float cameraY) {
        this.cameraY = cameraY;
        cameraMoved = true;
    }

    public float getCameraLocationZ() {
        return cameraZ;
    }

    public void setCameraLocationZ(float cameraZ) {
        this.cameraZ = cameraZ;
        cameraMoved = true;
    }

    public float getCameraTargetX() {
        return cameraTargetX;
    }

    /**
     * Setting any single target coordinate stops following cameraTargetObject, because that object
     * would overwrite the coordinate on the next render.
     */
    public void setCameraTargetX(float cameraTargetX) {
        this.cameraTargetX = cameraTargetX;
        cameraMoved = true;
        cameraTargetObject = null;
    }

    public float getCameraTargetY() {
        return cameraTargetY;
    }

    public void setCameraTargetY(float cameraTargetY) {
        this.cameraTargetY = cameraTargetY;
        cameraMoved = true;
        cameraTargetObject = null;
    }

    public float getCameraTargetZ() {
        return cameraTargetZ;
    }

    public void setCameraTargetZ(float cameraTargetZ) {
        this.cameraTargetZ = cameraTargetZ;
        cameraMoved = true;
        cameraTargetObject = null;
    }

    /**
     * Sets targetRelative but leaves cameraRelative as it is. If both are true, target-relative
     * mode wins in recalculateModelView.
     */
    public void setCameraTarget(float x, float y, float z, boolean relative) {
        cameraTargetX = x;
        cameraTargetY = y;
        cameraTargetZ = z;
        targetRelative = relative;
        cameraTargetObject = null;
        cameraMoved = true;
    }

    /**
     * A null target falls back to the default for the current mode: the direction (0,0,-1) when
     * relative, or the origin when absolute.
     */
    public void setCameraTarget(Point3D target) {
        if (target == null) {
            if (targetRelative) {
                setCameraTarget(0, 0, -1, true);
            } else {
                setCameraTarget(0, 0, 0, false);
            }
        } else {
            setCameraTarget(target.x, target.y, target.z, targetRelative);
        }
    }

    public Point3D getCameraTarget() {
        return new Point3D(cameraTargetX, cameraTargetY, cameraTargetZ);
    }

    public Point3D getCameraTarget(Point3D output) {
        return output.set(cameraTargetX, cameraTargetY, cameraTargetZ);
    }

    /**
     * Following an object needs absolute coordinates, so both relative modes are switched off. The
     * object position is copied into the target fields at render time.
     */
    public void setCameraTargetObject(Object3D object) {
        cameraTargetObject = object;
        cameraRelative = false;
        targetRelative = false;
        cameraMoved = true;
    }

    public Object3D getCameraTargetObject() {
        return cameraTargetObject;
    }

    /**
     * Places the camera on a sphere around the target. Theta is measured from +Y and phi turns in
     * the X-Z plane. For example, radius 2, phi 0 and theta pi/2 give (2, 0, about 0), so the
     * camera sits 2 units along +X from the target.
     */
    public void setCameraLocationSpherical(float radius, float phi, float theta) {
        float cosPhi = (float) Math.cos(phi);
        float sinPhi = (float) Math.sin(phi);
        float cosTheta = (float) Math.cos(theta);
        float sinTheta = (float) Math.sin(theta);

        cameraX = radius * cosPhi * sinTheta;
        cameraZ = radius * sinPhi * sinTheta;
        cameraY = radius * cosTheta;
        cameraRelative = true;
        targetRelative = false;
        cameraMoved = true;
    }

    public boolean isTargetRelative() {
        return targetRelative;
    }

    public void setTargetRelative(boolean targetRelative) {
        if (this.targetRelative != targetRelative) {
            this.targetRelative = targetRelative;
            if (this.targetRelative) {
                cameraRelative = false;
            }
            cameraMoved = true;
        }
    }

    public boolean isCameraRelative() {
        return cameraRelative;
    }

    public void setCameraRelative(boolean cameraRelative) {
        if (this.cameraRelative != cameraRelative) {
            this.cameraRelative = cameraRelative;
            if (this.cameraRelative) {
                targetRelative = false;
            }
            cameraMoved = true;
        }
    }

    public void setUp(float upX, float upY, float upZ) {
        this.upX = upX;
        this.upY = upY;
        this.upZ = upZ;

        // Normalizes the given up vector, so (0,2,0) is stored as (0,1,0). A zero vector gives an
        // infinite inverse length, and the components then become NaN.
        float inverseLength = (float) (1.0 / Math.sqrt(this.upX * this.upX + this.upY * this.upY + this.upZ * this.upZ));
        this.upX *= inverseLength;
        this.upY *= inverseLength;
        this.upZ *= inverseLength;
        cameraMoved = true;
    }

    public Point3D getUp() {
        return new Point3D(upX, upY, upZ);
    }

    public Point3D getUp(Point3D output) {
        return output.set(upX, upY, upZ);
    }

    public OpenGLState getChildState() {
        return childState;
    }

    @Override
    protected void renderChildren() {
        // When the viewport conversion fails, viewportValid stays false and the reset is tried
        // again on the next frame.
        if (!viewportValid || alwaysResetViewport) {
            doResetViewport();
        }

        // Copying the followed object's position forces cameraMoved every frame, so the model-view
        // matrix is rebuilt on each render while an object is tracked.
        if (cameraTargetObject != null) {
            cameraTargetObject.getWorldPosition(tempPoint3D);
            cameraTargetX = tempPoint3D.x;
            cameraTargetY = tempPoint3D.y;
            cameraTargetZ = tempPoint3D.z;
            cameraMoved = true;
        }

        // Both GL matrix stacks are pushed before the view's own matrices are loaded. The pops at
        // the end then give the parent's matrices back to whatever renders after this view.
        GLBridge.gl.glMatrixMode(GLES10.GL_PROJECTION);
        GLBridge.gl.glPushMatrix();
        if (!projectionValid) {
            recalculateProjection();
        }
        GLBridge.gl.glLoadMatrixf(projection);

        GLBridge.gl.glMatrixMode(GLES10.GL_MODELVIEW);
        GLBridge.gl.glPushMatrix();
        if (cameraMoved) {
            recalculateModelView();
        }
        GLBridge.gl.glLoadMatrixf(model);
        // The child state is pushed only around the children, so its depth test, culling and
        // viewport apply to Object3D drawing alone.
        childState.push();
        super.renderChildren();
        childState.pop();

        GLBridge.gl.glMatrixMode(GLES10.GL_PROJECTION);
        GLBridge.gl.glPopMatrix();

        GLBridge.gl.glMatrixMode(GLES10.GL_MODELVIEW);
        GLBridge.gl.glPopMatrix();
    }

    /**
     * Target-relative mode treats the target as an offset from the camera. Camera-relative mode
     * treats the camera as an offset from the target. The absolute mode uses both points as given.
     * Hit-test rectangles are flagged stale because the matrix changed.
     */
    protected void recalculateModelView() {
        if (targetRelative) {
            lookAt(cameraX, cameraY, cameraZ, cameraTargetX + cameraX, cameraTargetY + cameraY, cameraTargetZ + cameraZ);
        } else if (cameraRelative) {
            lookAt(cameraTargetX + cameraX, cameraTargetY + cameraY, cameraTargetZ + cameraZ, cameraTargetX, cameraTargetY,
                    cameraTargetZ);
        } else {
            lookAt(cameraX, cameraY, cameraZ, cameraTargetX, cameraTargetY, cameraTargetZ);
        }

        cameraMoved = false;
        cameraMovedSinceLastHitTest = true;
    }

    /**
     * Builds a standard perspective matrix. With fov pi/4, focal is about 2.414; with a 200x100
     * size the aspect is 2, so entry 0 is about 1.207. With near 0.15 and far 100, nearMinusFar is
     * -99.85, entry 10 is about -1.003 and entry 14 is about -0.3005.
     */
    protected void recalculateProjection() {
        Size size = getSize();
        float aspect = size.width / size.height;
        float focalLength = (float) (1 / Math.tan(fieldOfViewAngle * 0.5f));

        float near = nearClippingPlane;
        float far = farClippingPlane;
        float nearMinusFar = near - far;

        projection[0] = focalLength / aspect;
        projection[5] = focalLength;
        projection[10] = (far + near) / nearMinusFar;
        projection[11] = -1;
        projection[14] = near * (far * 2.0f) / nearMinusFar;

        projectionValid = true;
        cameraMovedSinceLastHitTest = true;
    }

    @Override
    protected boolean getTransformNeedsApply() {
        // Skips applying the transform when the view has no content, even if the superclass would
        // apply it.
        return super.getTransformNeedsApply() && getHasContent();
    }

    public void resetViewport() {
        viewportValid = false;
    }

    private void doResetViewport() {
        // GL viewports start at the bottom left, so the y coordinate is flipped against the
        // framebuffer view's height. For example, height 480 with rect y 100 and height 200 gives
        // GL y 180.
        if (convertRect(getRect(tempRect), getSuperview(), currentFramebufferView, tempRect) != null) {
            tempRect.y = currentFramebufferView.getHeight() - tempRect.y - tempRect.height;
            childState.setViewport((int) tempRect.x, (int) tempRect.y, (int) tempRect.width, (int) tempRect.height, true);
            viewportValid = true;
        }
    }

    @Override
    public void didMoveFromWindow(Window oldWindow) {
        super.didMoveFromWindow(oldWindow);
        // A view that joins a window may land in a different framebuffer, so the viewport is
        // recomputed on the next render.
        if (getWindow() != null) {
            resetViewport();
        }
    }

    public boolean hasCameraMovedSinceLastHitTest() {
        return cameraMovedSinceLastHitTest;
    }

    public boolean getAlwaysResetViewport() {
        return alwaysResetViewport;
    }

    public void setAlwaysResetViewport(boolean alwaysResetViewport) {
        this.alwaysResetViewport = alwaysResetViewport;
    }

    public boolean getCameraMoved() {
        return cameraMoved;
    }

    /**
     * Does nothing.
     */
    @Override
    public void sizeToFit() {
        // do nothing
    }

    @Override
    public Node hitTest(float x, float y) {
        // Children are tested only when the point falls inside this view itself. The point is then
        // converted from superview coordinates to local ones first.
        Node self = super.hitTest(x, y);
        if (self == this) {
            Point p = new Point(x, y);
            if (convertPoint(p, getSuperview(), this, p) != null) {
                return hitTestChildren(p);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * These scratch buffers are static, so every View3D instance shares them. Their contents are
     * meaningful only during a single hit-test or render call.
     */
    private static final float[] trans = new float[16];
    private static final int[] viewArray = new int[4];
    private static final Rect tempRect = new Rect();
    private static final Point3D tempPoint3D = new Point3D();
    private static final float[] depthOut = new float[1];

    private Object3D hitTestChildren(Point p) {
        recomputeHitTestRectangles();
        // Starts at positive infinity and is not reset between children, so each child receives
        // the depth left by the ones before it. A later non-null result replaces an earlier hit.
        depthOut[0] = Float.POSITIVE_INFINITY;
        Object3D hitNode = null;
        IterableList<Object3D> children = getObject3Ds();
        int count = children.size();
        for (int i = 0; i < count; i++) {
            Object3D child = children.get(i);
            if (child.isInteractionEnabled() && child.getRectWithinView(viewArray, false, trans).contains(p)) {
                // Flips y into bottom-up GL pixel rows for the depth test. With height 100, y 10
                // becomes 89. The flip is undone after the call so the next child's contains check
                // sees the original point.
                p.y = getHeight() - p.y - 1;
                Object3D node = child.hitTestWithDepth(this, trans, viewArray, p, depthOut);
                if (node != null) {
                    hitNode = node;
                }
                p.y = getHeight() - p.y - 1;
            }
        }
        return hitNode;
    }

    /**
     * Builds a viewport at the origin with the view's size and the combined projection-model-view
     * matrix, then lets each interactive child refresh its screen rectangle. Children recompute
     * only when the camera or projection changed since the last pass, and the flag is then
     * cleared.
     */
    public void recomputeHitTestRectangles() {
        Rect innerRect = getBoundingBox();
        viewArray[0] = 0;
        viewArray[1] = 0;
        viewArray[2] = (int) innerRect.width;
        viewArray[3] = (int) innerRect.height;

        IterableList<Object3D> children = getObject3Ds();
        int count = children.size();

        // getProjection and getModelView rebuild stale matrices first, so hit tests stay correct
        // even before the next render.
        GLUtils.multiplyProjModelView(getProjection(), getModelView(), trans);
        for (int i = 0; i < count; i++) {
            Object3D child = children.get(i);
            if (child.isInteractionEnabled()) {
                child.getRectWithinView(viewArray, cameraMovedSinceLastHitTest, trans);
            }
        }

        cameraMovedSinceLastHitTest = false;
    }

    public float[] getProjection() {
        if (!projectionValid) {
            recalculateProjection();
        }
        return projection;
    }

    public float[] getModelView() {
        if (cameraMoved) {
            recalculateModelView();
        }
        return model;
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        // A new size changes the aspect ratio and the viewport placement, so both are invalidated.
        super.setPositionAndSize(x, y, width, height);
        viewportValid = false;
        projectionValid = false;
    }

    public float getFieldOfViewAngle() {
        return fieldOfViewAngle;
    }

    public void setFieldOfViewAngle(float fieldOfViewAngle) {
        this.fieldOfViewAngle = fieldOfViewAngle;
        projectionValid = false;
    }

    public float getNearClippingPlane() {
        return nearClippingPlane;
    }

    public void setNearClippingPlane(float nearClippingPlane) {
        this.nearClippingPlane = nearClippingPlane;
        projectionValid = false;
    }

    public float getFarClippingPlane() {
        return farClippingPlane;
    }

    public void setFarClippingPlane(float farClippingPlane) {
        this.farClippingPlane = farClippingPlane;
        projectionValid = false;
    }

    @SuppressLint("FloatMath")
    private void lookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ) {
        float x, y, z, mag;

        // Calculate the viewing vector
        x = targetX - eyeX;
        y = targetY - eyeY;
        z = targetZ - eyeZ;
        mag = 1.0f / FloatMath.sqrt(x * x + y * y + z * z);
        x *= mag;
        y *= mag;
        z *= mag;

        // Right side vector from the viewing vector and the up vector
        float rx = y * this.upZ - z * upY;
        float ry = z * this.upX - x * upZ;
        float rz = x * this.upY - y * upX;

        // Normalize the right side vector
        mag = 1.0f / FloatMath.sqrt(rx * rx + ry * ry + rz * rz);
        rx *= mag;
        ry *= mag;
        rz *= mag;

        // Calculate the actual up vector
        float ux = ry * z - rz * y;
        float uy = rz * x - rx * z;
        float uz = rx * y - ry * x;

        // Normalize the actual up vector
        mag = 1.0f / FloatMath.sqrt(ux * ux + uy * uy + uz * uz);
        ux *= mag;
        uy *= mag;
        uz *= mag;

        // Create the matrix
        model[0] = rx;
        model[4] = ry;
        model[8] = rz;
        model[12] = -rx * eyeX - ry * eyeY - rz * eyeZ;

        model[1] = ux;
        model[5] = uy;
        model[9] = uz;
        model[13] = -ux * eyeX - uy * eyeY - uz * eyeZ;

        model[2] = -x;
        model[6] = -y;
        model[10] = -z;
        model[14] = x * eyeX + y * eyeY + z * eyeZ;

        model[15] = 1.0f;
    }
}
