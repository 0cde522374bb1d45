package com.welronix.ui.view;

import android.opengl.GLES10;
import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.RGBAColor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A BufferedView is a View that gets rendered into a texture, which is then
 * rendered when the main scene is rendered.
 */
public class BufferedView extends View implements Director.ContextLostListener {
	private static final int GL_DEPTH_COMPONENT24_OES = 0x81A6;
	private static final int GL_DEPTH24_STENCIL8_OES = 0x88F0;

	private static boolean framebuffersSupported;
	private static boolean packedDepthStencilSupported;
	private static boolean depth24Supported;

	static {
		Director.runOnRendererThread(new Runnable() {
			@Override
			public void run() {
				String extensions = GLBridge.gl.glGetString(GLES10.GL_EXTENSIONS);
				framebuffersSupported = GLBridge.OPEN_GL_20 || extensions.contains("GL_OES_framebuffer_object");
				packedDepthStencilSupported = extensions.contains("GL_OES_packed_depth_stencil");
				depth24Supported = extensions.contains("GL_OES_depth24");
			}
		});
	}

	/**
	 * How the buffer contents are kept. COPYABLE additionally reads the
	 * pixels back into memory on devices without framebuffer support.
	 */
	public static enum BufferUsage {
		CONTINUOUS, COPYABLE,
	}

	private static IterableList<BufferedView> buffersNeedingRender = new IterableList<BufferedView>(BufferedView.class);

	private RGBAColor backgroundColor = new RGBAColor();

	protected boolean inWindow;

	private boolean bufferingEnabled;
	private BufferUsage usage = BufferUsage.CONTINUOUS;

	/**
	 * Whether or not to render the content to the texture every frame.
	 */
	private boolean alwaysUpdateBuffer;

	/**
	 * Whether or not to update the buffer the next time this object is
	 * rendered. If alwaysUpdateBuffer is true, then this does nothing.
	 */
	private boolean updateOnce;

	/**
	 * Whether or not to update the buffer whenever the children are updated.
	 */
	private boolean updateBufferOnUpdate;

	/**
	 * Whether this view is currently in the list of buffers to render.
	 */
	private boolean inBufferRenderList;

	private BufferedTextureProvider textureDataProvider;
	private Texture2D texture2D;

	private boolean drawBackground;
	private boolean backgroundDrawingChanged;
	private View backgroundRenderer;

	private int requiredDepthBits;
	private int requiredStencilBits;

	private boolean opaque;
	private boolean bufferNeedsRecreate;

	private int texture;
	private int frameBufferObjectID;
	private int renderBuffer;

	private NativeObjectDestructionReference destructionReference;
	private OpenGLState bufferedRenderingState;
	private int bufferType;

	/**
	 * Bytes per pixel in the pixels byte array, since the size could easily vary.
	 */
	private static int bytesPerPixel;

	/**
	 * The pixel format used when reading back pixels; queried once.
	 */
	private static int pixelFormat;

	/**
	 * The pixel type used when reading back pixels; queried once.
	 */
	private static int pixelType;

	/**
	 * A byte buffer of the pixels; created only if we're using the BufferUsage.COPYABLE. We reuse the buffer if possible
	 * to avoid re-allocation.
	 */
	private ByteBuffer pixels;

	/**
	 * Extra dirty state bits to apply after all buffers have been rendered.
	 */
	private static int finalExtraDirtyBits;

	/**
	 * The next pending extra dirty state bits that this view needs
	 */
	private int nextContentsExtraDirtyBits;

	/**
	 * The current overflow of extra dirty bits for the contents being rendered to the buffer of this view.
	 */
	private int contentsExtraDirtyBits;

	private static final GLArray textureCoordArray, vertexArray;
	private static final float[] quadVertices = new float[8];
	private static final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder
			.nativeOrder()).asFloatBuffer();
	private static final int[] generatedNames = new int[2];

	private static NativeObjectDestroyer DESTROYER_OF_BUFFERS = new NativeObjectDestroyer() {
		@Override
		public void destroy(long deletionParam) {
			deleteBuffers((int) (deletionParam & 0xfffffffL), (int) (deletionParam >>> 32));
		}
	};

	static {
		float[] textureCoords = { 0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f };

		FloatBuffer textureCoordBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) textureCoordBuffer.put(textureCoords)).rewind();
		textureCoordArray = new GLArray(2, GL10.GL_FLOAT, 0, 0, textureCoordBuffer);

		vertexArray = new GLArray(2, GL10.GL_FLOAT, 0, 0, vertexBuffer);
	}

	public BufferedView() {
		super();
		doBufferedViewInit();
	}

	public BufferedView(PLStateLoader stateLoader) {
		super(stateLoader);
		doBufferedViewInit();
		setBufferingEnabled(stateLoader.getBoolean("bufferingEnabled"));
		setOpaque(stateLoader.getBoolean("opaque"));
		setAlwaysUpdateBuffer(stateLoader.getBoolean("alwaysUpdateBuffer"));
		setBufferType(stateLoader.getInt("bufferType"));
		setRequiredDepthBits(stateLoader.getInt("requiredDepthBits"));
		setRequiredStencilBits(stateLoader.getInt("requiredStencilBits"));
	}

	private void doBufferedViewInit() {
		alwaysUpdateBuffer = true;
		updateOnce = true;
		setBufferingEnabled(true);

		setActiveChanges(getActiveChanges() & ~(MASK_SET_VERTEX_ARRAY | MASK_SET_TEXTURE_ARRAY));

		setClobberMask(getClobberMask() | MASK_SET_TEXTURE_ARRAY | MASK_SET_VERTEX_ARRAY);

		setTextureArray(GLArray.DUMMY_ARRAY);

		bufferType = GLES10.GL_UNSIGNED_BYTE;

		Director.addContextLostListener(this);
	}
	
	public static boolean getPackedDepthStencilBufferSupported() {
		return packedDepthStencilSupported;
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putBoolean("bufferingEnabled", bufferingEnabled);
		stateSaver.putBoolean("opaque", opaque);
		stateSaver.putBoolean("alwaysUpdateBuffer", alwaysUpdateBuffer);
		stateSaver.putInt("bufferType", bufferType);

		stateSaver.putInt("requiredDepthBits", requiredDepthBits);
		stateSaver.putInt("requiredStencilBits", requiredStencilBits);
	}

	public boolean getAlwaysUpdateBuffer() {
		return alwaysUpdateBuffer;
	}

	/**
	 * Sets whether or not to update the content buffer every frame. Set to
	 * true by default.
	 * 
	 * @param alwaysUpdateBuffer
	 *            true to update the buffer every frame, false if the buffer
	 *            should only be updated when it changes
	 */
	public void setAlwaysUpdateBuffer(boolean alwaysUpdateBuffer) {
		if (this.alwaysUpdateBuffer != alwaysUpdateBuffer) {
			this.alwaysUpdateBuffer = alwaysUpdateBuffer;
			resetInBufferRenderList();
		}
	}

	/**
	 * Set to true to tell the BufferedView that the contents of its buffer
	 * need to be updated. After the next frame, this value will be set back to
	 * false.
	 */
	public void setBufferNeedsUpdate(boolean shouldUpdate) {
		if (updateOnce != shouldUpdate) {
			updateOnce = shouldUpdate;
			resetInBufferRenderList();
		}
	}

	/**
	 * Stores whether the buffer should be updated when the children are
	 * updated. Defaults to false.
	 */
	public void setBufferNeedsUpdateOnUpdateChildren(boolean shouldUpdate) {
		this.updateBufferOnUpdate = shouldUpdate;
	}

	public boolean getSetBufferNeedsUpdateOnUpdateChildren() {
		return updateBufferOnUpdate;
	}

	@Override
	protected boolean updateChildren(float timeSeconds) {
		boolean updatedChildren = super.updateChildren(timeSeconds);
		if (updatedChildren) setBufferNeedsUpdate(true);
		return updatedChildren;
	}

	public boolean getBufferingEnabled() {
		return bufferingEnabled;
	}

	/**
	 * Sets whether rendering will be buffered into a texture. If this is
	 * false, then this view renders its children directly.
	 * 
	 * @param enableBuffering
	 *            whether buffering should be enabled
	 */
	public void setBufferingEnabled(boolean enableBuffering) {
		if (enableBuffering != bufferingEnabled) {
			boolean oldHasContent = getHasContent();
			bufferingEnabled = enableBuffering;
			boolean newHasContent = getHasContent();
			if (oldHasContent != newHasContent) super.setHasContent(newHasContent);
			dirtyStateBits = -1;
			lastFrameLastChild = -1;
			renderableChildrenNeedsRebuild = true;
			resetInBufferRenderList();

			float r, g, b, a;

			if (enableBuffering) {
				r = g = b = a = 1f;
			} else {
				r = ancestorR * this.r;
				g = ancestorG * this.g;
				b = ancestorB * this.b;
				a = ancestorA * this.a;

				bufferNeedsRecreate = true;
				Director.runOnRendererThread(new Runnable() {
					public void run() {
						destroyBuffers();
					}
				});
			}
			super.propagateAncestorColor(r, g, b, a);
		}
	}

	public boolean getOpaque() {
		return opaque;
	}

	/**
	 * Sets whether the BufferedView renders its children into an opaque
	 * buffer.
	 * 
	 * @param opaque
	 *            whether the children should be rendered into a opaque buffer
	 */
	public void setOpaque(boolean opaque) {
		if (this.opaque != opaque) {
			this.opaque = opaque;
			bufferNeedsRecreate = true;
		}
	}

	public int getRequiredDepthBits() {
		return requiredDepthBits;
	}

	/**
	 * Sets the required number of depth bits. If the number of bits is bigger
	 * than 16 and 24 bit depth buffers are supported, a 24 bit depth buffer
	 * is allocated. Otherwise a 16 bit depth buffer is allocated.
	 * 
	 * @param requiredDepthBits
	 *            the number of bits of depth data needed by this object.
	 */
	public void setRequiredDepthBits(int requiredDepthBits) {
		if (this.requiredDepthBits != requiredDepthBits) {
			int oldDepthBits = this.requiredDepthBits;
			this.requiredDepthBits = requiredDepthBits;

			if ((requiredDepthBits != 0 && oldDepthBits == 0) || (requiredDepthBits == 0 && oldDepthBits != 0)) {
				bufferNeedsRecreate = true;
			}
		}
	}

	public int getRequiredStencilBits() {
		return requiredStencilBits;
	}

	/**
	 * Sets the required number of stencil bits.
	 * 
	 * @param requiredStencilBits
	 *            the number of stencil bits needed, or 0 for no stencil buffer
	 */
	public void setRequiredStencilBits(int requiredStencilBits) {
		if (this.requiredStencilBits != requiredStencilBits) {
			boolean oldHaveStencilBuffer = this.requiredStencilBits > 0;
			this.requiredStencilBits = requiredStencilBits;
			boolean newHaveStencilBuffer = requiredStencilBits > 0;

			if (oldHaveStencilBuffer != newHaveStencilBuffer) {
				bufferNeedsRecreate = true;
			}
		}
	}

	/**
	 * Gets the GL buffer type.
	 * 
	 * @see javax.microedition.khronos.opengles.GL10
	 */
	public int getBufferType() {
		return bufferType;
	}

	/**
	 * Sets the GLES buffer type. Defaults to UNSIGNED_BYTE.
	 * 
	 * @param type
	 *            the type
	 * @see javax.microedition.khronos.opengles.GL10
	 */
	public void setBufferType(int type) {
		if (bufferType != type) {
			bufferType = type;
			bufferNeedsRecreate = true;
		}
	}

	public void setBufferUsage(BufferUsage newBufferUsage) {
		usage = newBufferUsage;
	}

	public BufferUsage getBufferUsage() {
		return usage;
	}

	protected void drawBufferedViewBackground() {
		if (drawBackground) {
			if (backgroundDrawingChanged) unknownStateBits = -1;
			backgroundRenderer.setSize(getWidth(), getHeight());
			backgroundRenderer.render();
		}

		if (backgroundDrawingChanged) {
			unknownStateBits = -1;
			backgroundDrawingChanged = false;
		}
	}

	@Override
	protected void renderChildren() {
		// Children are only drawn directly when buffering is off
		if (!bufferingEnabled) {
			drawBufferedViewBackground();
			super.renderChildren();
		}
	}

	@Override
	protected void propagateAncestorColor(float r, float g, float b, float a) {
		if (!bufferingEnabled) super.propagateAncestorColor(r, g, b, a);
	}

	@Override
	protected boolean insertAbstractRenderableNode(AbstractRenderableNode node, int index) {
		boolean inserted = super.insertAbstractRenderableNode(node, index);
		if (bufferingEnabled) node.setAncestorColor(1, 1, 1, 1);
		return inserted;
	}

	@Override
	public boolean getHasContent() {
		return bufferingEnabled;
	}

	/**
	 * Destroys the opengl objects that represent the buffer. The next time an
	 * object is rendered, these will be created again.
	 */
	private void destroyBuffers() {
		textureDataProvider = null;
		texture2D = null;
		texture = 0;

		if (framebuffersSupported) {
			if (destructionReference != null) {
				destructionReference.invalidate();
				destructionReference = null;
			}

			BufferedView.deleteBuffers(frameBufferObjectID, renderBuffer);

			frameBufferObjectID = renderBuffer = 0;
		}
	}

	/**
	 * Deletes the OpenGL buffers created for this BufferedView, or schedules
	 * them for deletion if not on the renderer thread.
	 */
	private static void deleteBuffers(int fboID, int renderBufferID) {
		final int[] fbo = { fboID };
		final int[] rb = { renderBufferID };

		Runnable deletion = new Runnable() {
			public void run() {
				if (fbo[0] != 0) GLBridge.gl.glDeleteFramebuffers(1, fbo, 0);
				if (rb[0] != 0) GLBridge.gl.glDeleteRenderbuffers(1, rb, 0);
			}
		};

		if (Director.isRendererThread()) {
			deletion.run();
		} else {
			Director.runOnRendererThread(deletion);
		}
	}

	private void allocateBuffers(boolean reset) {
		// Generate a texture
		GLBridge.gl.glGenTextures(1, generatedNames, 0);
		texture = generatedNames[0];

		int width = (int) getWidth();
		int height = (int) getHeight();

		if (reset && textureDataProvider != null) {
			// Keep the existing provider and point it at the new texture name
			textureDataProvider.resetTexture(texture);
		} else {
			textureDataProvider = new BufferedTextureProvider(this, texture);
			texture2D = Texture2D.createThrowawayTextureWithProvider(textureDataProvider);
			setTexture(texture2D);
		}
		Texture2D.bind(null);

		GLBridge.gl.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
		GLBridge.gl.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLBridge.gl.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);

		if (framebuffersSupported) {
			int textureWidth = MathUtilities.nextPowerOfTwo(width);
			int textureHeight = MathUtilities.nextPowerOfTwo(height);

			int internalFormat = opaque ? GLES10.GL_RGB : GLES10.GL_RGBA;
			int pixelType = bufferType;
			int glFormat = internalFormat;

			// Create a texture that the fbo can write into
			GLBridge.gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, glFormat,
					pixelType, null);
			GLBridge.gl.glBindTexture(GLES10.GL_TEXTURE_2D, 0);

			// Create the frame buffer object and make it active
			if (frameBufferObjectID == 0) {
				GLBridge.gl.glGenFramebuffers(1, generatedNames, 0);
				frameBufferObjectID = generatedNames[0];
			}
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObjectID);

			// Generate a render buffer if one hasn't been created already for this BufferedView.
			if (renderBuffer == 0 && (requiredDepthBits > 0 || requiredStencilBits > 0)) {
				GLBridge.gl.glGenRenderbuffers(1, generatedNames, 0);
				renderBuffer = generatedNames[0];
				GLBridge.gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffer);

				if (requiredDepthBits != 0) {
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
							GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
							renderBuffer);
				}
				if (requiredStencilBits != 0 && (requiredDepthBits == 0 || packedDepthStencilSupported)) {
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
							GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER,
							renderBuffer);

				}
				// Depth and stencil together use the packed format where it is
				// supported. Without it the one render buffer cannot hold both,
				// so only depth is kept. A single request is allocated on its own.
				if (requiredDepthBits > 0 && requiredStencilBits > 0 && packedDepthStencilSupported) {
					GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GL_DEPTH24_STENCIL8_OES, textureWidth,
							textureHeight);
				} else {
					if (requiredDepthBits != 0) {
						if (requiredDepthBits > 16 && depth24Supported) {
							GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GL_DEPTH_COMPONENT24_OES, textureWidth,
									textureHeight);
						} else {
							GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
									textureWidth, textureHeight);
						}
					}
					if (requiredStencilBits != 0 && requiredDepthBits == 0) {
						GLBridge.gl
								.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, textureWidth,
										textureHeight);
					}
				}
			}

			// Delete the framebuffer and render buffer once this view is collected.
			destructionReference = new NativeObjectDestructionReference(this,
					(frameBufferObjectID | ((long) renderBuffer << 32)), DESTROYER_OF_BUFFERS);

			// Bind the texture to the framebuffer
			GLBridge.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
					GLES20.GL_COLOR_ATTACHMENT0, GLES10.GL_TEXTURE_2D, texture, 0);
			int result = GLBridge.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			if (result != GLES20.GL_FRAMEBUFFER_COMPLETE) {
				Log.tagW("CSBufferedView", "failed to create a complete framebuffer object: 0x%x", result);
			}
		} else {
			// For devices without framebuffer object support, create a single
			// texture and reuse it. If NPOT textures are supported, then we
			// want the actual size, otherwise we need to power of two size
			int w = (int) getWidth();
			int h = (int) getHeight();
			if (!Texture2D.getNonPowerOfTwoTexturesSupported()) {
				w = MathUtilities.nextPowerOfTwo(w);
				h = MathUtilities.nextPowerOfTwo(h);
			}
			GLBridge.gl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, w, h, 0, GLES10.GL_RGB,
					GLES10.GL_UNSIGNED_SHORT_5_6_5, null);
		}

		if (bufferedRenderingState == null) {
			bufferedRenderingState = new OpenGLState();
			bufferedRenderingState.setClearColor(backgroundColor);
		}
		bufferedRenderingState.setViewport(0, 0, width, height, false);
		bufferNeedsRecreate = false;
	}

	@Override
	public void willMoveToWindow(Window newWindow) {
		inWindow = newWindow != null;
		resetInBufferRenderList();
	}

	private void resetInBufferRenderList() {
		setInBufferRenderList(inWindow && bufferingEnabled && (alwaysUpdateBuffer || updateOnce));
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		if (width != getWidth() || height != getHeight()) {
			bufferNeedsRecreate = true;
		}
		super.setPositionAndSize(x, y, width, height);
	}

	private void setInBufferRenderList(boolean inRenderList) {
		if (inRenderList != inBufferRenderList) {
			inBufferRenderList = inRenderList;
			if (inBufferRenderList) {
				nextContentsExtraDirtyBits = -1;
				buffersNeedingRender.add(this);
				finalExtraDirtyBits = -1;
			} else {
				int index = buffersNeedingRender.indexOf(this);
				if (index != -1) {
					buffersNeedingRender.remove(index);
					
					// The view that now takes this position gets fully dirty state;
					// if none follows, the dirty state is applied after all buffers.
					if (index < buffersNeedingRender.size()) {
						buffersNeedingRender.get(index).nextContentsExtraDirtyBits = -1;
					} else {
						finalExtraDirtyBits = -1;
					}
				}
			}
		}
	}

	protected void renderBuffer() {
		if (bufferNeedsRecreate) {
			destroyBuffers();
			allocateBuffers(false);
		} else if (texture == 0) {
			allocateBuffers(false);
		}

		bufferedRenderingState.push();
		if (framebuffersSupported) GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObjectID);

		GLBridge.gl.glLoadIdentity();
		GLBridge.gl.glMatrixMode(GLES10.GL_PROJECTION);
		GLBridge.gl.glPushMatrix();
		GLBridge.gl.glLoadIdentity();

		// Orthographic projection with the origin at the top left
		GLBridge.gl.glOrthof(0, getWidth(), getHeight(), 0, 1f, -1f);
		GLBridge.gl.glMatrixMode(GLES10.GL_MODELVIEW);

		// Clear the color, depth and stencil buffers before rendering the contents
		GLBridge.gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_STENCIL_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

		boolean changed = (contentsExtraDirtyBits != 0);
		unknownStateBits |= contentsExtraDirtyBits;
		contentsExtraDirtyBits = 0;

		currentFramebufferView = this;
		OpenGLState.setFramebufferViewOffset(0, 0);

		if (renderableChildrenNeedsRebuild) {
			changed = rebuildRenderableChildren() || changed;
		}
		super.renderChildren();

		if (changed) unknownStateBits = -1;

		GLBridge.gl.glMatrixMode(GLES10.GL_PROJECTION);
		GLBridge.gl.glPopMatrix();
		GLBridge.gl.glMatrixMode(GLES10.GL_MODELVIEW);

		bufferedRenderingState.pop();

		setBufferNeedsUpdate(false);
		if (!framebuffersSupported) {
			GLBridge.gl.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
			int width = (int) getWidth();
			int height = (int) getHeight();
			GLBridge.gl.glCopyTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);

			// The read-back format is assumed to use 2, 3 or 4 bytes per pixel.
			if (usage == BufferUsage.COPYABLE) {
				if (pixelFormat == 0) {
					int[] arrayToHoldInts = new int[1];
					// There isn't a way to get these in one call.
					GLBridge.gl.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT, arrayToHoldInts, 0);
					pixelFormat = arrayToHoldInts[0];
					if (pixelFormat == 0) {
						pixelFormat = GLES10.GL_RGBA;
					}
					GLBridge.gl.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, arrayToHoldInts, 0);
					pixelType = arrayToHoldInts[0];
					if (pixelType == 0) {
						pixelType = GLES10.GL_UNSIGNED_BYTE;
					}

					if (pixelType == GLES10.GL_UNSIGNED_BYTE) {
						if (pixelFormat == GLES10.GL_RGBA) {
							bytesPerPixel = 4;
						} else {
							bytesPerPixel = 3;
						}
					} else {
						bytesPerPixel = 2;
					}
				}
				int rowSize = (width * bytesPerPixel + 3) & ~3;
				if (pixels == null || pixels.capacity() < rowSize * height) {
					pixels = ByteBuffer.allocateDirect(rowSize * height);
				}
				GLBridge.gl.glReadPixels(0, 0, width, height, pixelFormat, pixelType, pixels);
			}
		}
	}

	@Override
	protected void doRender() {
		float w = getWidth();
		float h = getHeight();
		quadVertices[3] = quadVertices[7] = h;
		quadVertices[4] = quadVertices[6] = w;

		((Buffer) vertexBuffer.put(quadVertices)).rewind();
		GLBridge.gl.glVertexPointer(vertexArray);
		GLBridge.gl.glTexCoordPointer(textureCoordArray);

		GLBridge.gl.prepareToDraw();
		GLBridge.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Renders all the dirty BufferedViews that are scheduled to be rendered
	 */
	public static void renderBuffers() {
		int remainingBits = finalExtraDirtyBits;
		finalExtraDirtyBits = 0;
		if (buffersNeedingRender.size() > 0) {
			IterableList.FastIterator iterator = buffersNeedingRender.safeEnumerate();
			BufferedView[] buffers = (BufferedView[]) iterator.get();

			for (BufferedView view : buffers) {
				view.contentsExtraDirtyBits = view.nextContentsExtraDirtyBits;
				view.nextContentsExtraDirtyBits = 0;
			}

			for (BufferedView view : buffers)
				view.renderBuffer();

			iterator.finishIteration();

			if (framebuffersSupported) {
				GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
		}
		unknownStateBits |= remainingBits;
	}

	/**
	 * Returns the current texture and detaches it from this view, so the next
	 * buffer render allocates a new one.
	 */
	public Texture2D copyTexture() {
		texture = 0;
		return getTexture();
	}

	@Override
	public void setBackgroundColor(float red, float green, float blue, float alpha) {
		backgroundColor.r = red;
		backgroundColor.g = green;
		backgroundColor.b = blue;
		backgroundColor.a = alpha;

		if (alpha != 0) {
			if (bufferedRenderingState != null) {
				bufferedRenderingState.setClearColor(backgroundColor);
			}
			backgroundDrawingChanged = backgroundDrawingChanged || !drawBackground;
			drawBackground = true;

			if (backgroundRenderer == null) {
				backgroundRenderer = new View();
			}

			backgroundRenderer.setBackgroundColor(red, green, blue, alpha);
		} else {
			if (bufferedRenderingState != null) {
				bufferedRenderingState.setActiveChanges(bufferedRenderingState.getActiveChanges()
						& ~OpenGLState.MASK_CLEAR_COLOR);
			}

			backgroundDrawingChanged = backgroundDrawingChanged || drawBackground;
			drawBackground = false;
		}
	}

	@Override
	public RGBAColor getBackgroundColor(RGBAColor color) {
		if (color == null) color = new RGBAColor();

		return color.set(backgroundColor);
	}

	private static class BufferedTextureProvider implements TextureDataProvider {
		private BufferedView view;
		private int glTextureName;

		public BufferedTextureProvider(BufferedView view, int glTextureName) {
			this.view = view;
			this.glTextureName = glTextureName;
		}

		public void resetTexture(int glTextureName) {
			this.glTextureName = glTextureName;
		}

		public void load() {
		}

		public void unload() {
		}

		public int getTextureWidth() {
			if (framebuffersSupported || !Texture2D.getNonPowerOfTwoTexturesSupported()) {
				return MathUtilities.nextPowerOfTwo((int) view.getWidth());
			} else {
				return (int) view.getWidth();
			}
		}

		public int getTextureHeight() {
			if (framebuffersSupported || !Texture2D.getNonPowerOfTwoTexturesSupported()) {
				return MathUtilities.nextPowerOfTwo((int) view.getHeight());
			} else {
				return (int) view.getHeight();
			}
		}

		public int getImageWidth() {
			return (int) view.getWidth();
		}

		public int getImageHeight() {
			return (int) view.getHeight();
		}

		public boolean isOpaque() {
			return view.getOpaque();
		}

		public int setupTexture() {
			return glTextureName;
		}

		public void copyTexture(int target) {
			if (view.pixels != null) {
				GLBridge.gl.glTexImage2D(target, 0, pixelFormat, getTextureWidth(), getTextureHeight(), 0, pixelFormat,
						pixelType, null);

				int width = (int) view.getWidth();
				int height = (int) view.getHeight();
				GLBridge.gl.glTexSubImage2D(target, 0, 0, 0, width, height, pixelFormat, pixelType, view.pixels);
			}
		}

		public boolean adjustTransform(float[] m) {
			// Flip the y axis and shift it back into place.
			m[4] *= -1f;
			m[5] *= -1f;
			m[6] *= -1f;
			m[7] *= -1f;
			m[13] = (float) getImageHeight() / getTextureHeight();

			return true;
		}
	}

	@Override
	public void contextLost() {
		if (framebuffersSupported) {
			Log.w("Context lost on device with framebuffer support. Nothing will work!");
		} else if (textureDataProvider != null) {
			allocateBuffers(true);
		}
	}
}
