package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.Vector4;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.GLUtils;
import com.welronix.ui.objects.Model;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.View3D;
import com.welronix.util.Point3D;

/**
 * A buffered view, rendered at half scale, that draws a mirrored copy of another
 * View3D's scene (reflected about the y = 0 plane and clipped at that plane).
 * The reflected objects are supplied as a ReflectedGroup.
 */
public class ReflectionBuffer extends BufferedView implements GameScene.GameSceneView {
	
	private View3D view;
	private ReflectionCopier copier;
	
	/**
	 * The 3D view that shows the reflected scene
	 */
	private static class MirrorView extends View3D {
		private float clipPlaneOffset = 0;
		// The plane, in world space
		private Point3D normal;
		private Point3D reflectionPlanePosition;
		
		private float[] reflection = new float[16];
		private View3D mirroredView;
		
		// Temporaries
		Point3D offsetPos = new Point3D();
		Point3D cpos = new Point3D();
		Point3D cnormal = new Point3D();
		Vector4 cameraSpacePlane = new Vector4();
		Vector4 q = new Vector4();
		Vector4 c = new Vector4();
		
		public MirrorView(View3D mirror) {
			mirroredView = mirror;
			normal = new Point3D(0, 1, 0);
			reflectionPlanePosition = new Point3D(0,0,0);
			// The reflection flips handedness, so front faces are culled instead of back faces.
			getChildState().setCullingMode(OpenGLState.CullingMode.FRONT);
		}
		
		@Override
		protected void renderChildren() {
			// Force the model view and projection to be recomputed from the mirrored view each time
			cameraMoved = true;
			projectionValid = false;
			super.renderChildren();
		}
		
		@Override
		protected void recalculateModelView() {
			// Plane in the form n·p + d = 0; with normal (0,1,0) at the origin and no offset, d is
			// 0.
			float dist = -normal.dot(reflectionPlanePosition) - clipPlaneOffset;
			Vector4 plane = new Vector4(normal.x, normal.y, normal.z, dist);
			calculateReflectionMatrix(reflection, plane);
			float[] modelView = mirroredView.getModelView();
			GLUtils.multiply4x4_4x4(modelView, reflection, this.model);
			cameraMoved = false;
		}

		/**
		 * Standard reflection across a plane with unit normal (x,y,z) and offset w, as M = I -
		 * 2·n·[n w].
		 */
		private static void calculateReflectionMatrix(float[] reflectionMat, Vector4 plane) {
			reflectionMat[0] = 1.0f - 2.0f * plane.x * plane.x;
			reflectionMat[1] = -2.0f * plane.x * plane.y;
			reflectionMat[2] = -2.0f * plane.x * plane.z;
			reflectionMat[3] = -2.0f * plane.x * plane.w;

			reflectionMat[4] = -2.0f * plane.y * plane.x;
			reflectionMat[5] = 1.0f - 2.0f * plane.y * plane.y;
			reflectionMat[6] = -2.0f * plane.y * plane.z;
			reflectionMat[7] = -2.0f * plane.y * plane.w;
		
			reflectionMat[8] = -2.0f * plane.z * plane.x;
			reflectionMat[9] = -2.0f * plane.z * plane.y;
			reflectionMat[10] = 1.0f - 2.0f * plane.z * plane.z;
			reflectionMat[11] = -2.0f * plane.z * plane.w;
		
			reflectionMat[12] = 0.0f;
			reflectionMat[13] = 0.0f;
			reflectionMat[14] = 0.0f;
			reflectionMat[15] = 1.0f;
		}
		
		private static float sgn(float a) {
			float result = 0;
			if (a > 0.0f) {
				result = 1.0f;
			} else if (a < 0.0f) {
				result = -1.0f;
			}
			return result;
		}

		@Override
		protected void recalculateProjection() {
			// Oblique near-plane clipping: replace the near plane of the mirrored view's
			// projection with the reflection plane, expressed in camera space.
			
			// Find the plane position in camera space (remembering offset)
			offsetPos.set(normal);
			offsetPos.scale(clipPlaneOffset);
			offsetPos.add(reflectionPlanePosition);

			float[] modelView = this.getModelView();
			Vector4.multiplyPoint4x4_3(modelView, offsetPos, cpos);
			Vector4.multiplyVector4x4_3(modelView, normal, cnormal);
			cnormal.normalize();

			cameraSpacePlane.set(cnormal.x, cnormal.y, cnormal.z, -cpos.dot(cnormal));

			GLUtils.invert4x4(mirroredView.getProjection(), projection);
			c.set(sgn(cameraSpacePlane.x), sgn(cameraSpacePlane.y), 1.0f, 1.0f);
			Vector4.multiply4x4_4(projection, c, q);
			
			c.set(cameraSpacePlane);
			// Scaling by 2/(plane·q) fits the plane to the far corner q of the view frustum,
			// keeping depth values in range.
			c.scale(2.0f / cameraSpacePlane.dot(q));
			// Now replace the third row (idx 2,6,10,14) of the projection matrix with the scaled plane
			System.arraycopy(mirroredView.getProjection(), 0, projection, 0, 16);
			projection[2] = c.x - projection[3];
			projection[6] = c.y - projection[7];
			projection[10] = c.z - projection[11];
			projection[14] = c.w - projection[15];
			
			projectionValid = true;
		}
		
	}
	
	// Renders the reflected group in place of its own children
	private static class ReflectionCopier extends Object3D {
		private ReflectedGroup reflectedGroup;
		
		public ReflectionCopier() {
			Model model = new Model("ball.cmdl");
			addObject3D(model);
		}
		
		@Override
		protected void renderChildren() {
			// The reflected group is drawn outside the usual pass, so all cached GL state is
			// treated as unknown both before and after it.
			AbstractRenderableNode.unknownStateBits = -1;
			if (reflectedGroup != null) {
				reflectedGroup.render();
				reflectedGroup.renderedOutOfOrder();
			}
		}

		public void setReflectedGroup(ReflectedGroup group) {
			reflectedGroup = group;
		}
		
		public ReflectedGroup getReflectedGroup() {
			return reflectedGroup;
		}
	}

	public ReflectionBuffer(View3D view) {
		this.setOpaque(true);
		this.setRequiredDepthBits(24);
		// Rendered at half scale to save fill rate.
		this.setScale(0.5f);
		this.setOpacity(0);
		
		this.view = new MirrorView(view);
		int reflectionBufferSize = MainApplication.getPerformanceTuning().getBufferedReflectionSize();
		this.setPositionAndSize(50, 50, reflectionBufferSize, reflectionBufferSize);
		this.addSubview(this.view);
		
		copier = new ReflectionCopier();
		this.view.addObject3D(copier);
		
		this.setVisible(false);
	}
	

	@Override
	public void setPositionAndSize(float x, float y, float w, float h) {
		super.setPositionAndSize(x, y, w, h);
		view.setSize(w, h);
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.ALLEY_FADER;
	}
	
	public ReflectedGroup getReflectedGroup() {
		return copier.getReflectedGroup();
	}
	
	public void setReflectedGroup(ReflectedGroup reflectedGroup) {
		copier.setReflectedGroup(reflectedGroup);
	}

}
