/*
 * Builds cube map textures either from six per-face data providers or by rendering a 3D object
 * into each face on the renderer thread. Static factories pass the six providers through a creator
 * to the constructor. Binding realizes the texture lazily: it loads every provider, copies each
 * one into its face target and then unloads them. The updatable subclass keeps a shared queue of
 * maps needing a render, which a self-reposting renderer-thread task drains by drawing six
 * 90-degree views into a framebuffer per map. Dirty-state bit masks passed between queued maps
 * tell the view system which GL state to treat as unknown.
 */
package com.welronix.ui.gl;

import android.opengl.GLES20;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.View3D;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestructionReference;

public class CubeMap extends Texture2D {
	/**
	 * Scratch array shared by every id generation here, for textures, framebuffers and
	 * renderbuffers alike; each caller reads slot 0 right after its gen call.
	 */
	private static final int[] GENERATED_TEXTURES = new int[1];
	private TextureDataProvider positiveX, negativeX;
	private TextureDataProvider positiveY, negativeY;
	private TextureDataProvider positiveZ, negativeZ;

	private static final TextureCreator CUBE_MAP_CREATOR = new TextureCreator() {

		@Override
		public Texture2D createNewTexture(String key, Object context) {
			// The context is the six-element array built by the factories, in the order px, nx,
			// py, ny, pz, nz that the constructor expects.
			TextureDataProvider[] providers = (TextureDataProvider[]) context;
			return new CubeMap(providers[0], providers[1], providers[2],
					providers[3], providers[4], providers[5], key);
		}
	};

	public static CubeMap createThrowawayCubeMapWithProviders(
			TextureDataProvider px, TextureDataProvider nx,
			TextureDataProvider py, TextureDataProvider ny,
			TextureDataProvider pz, TextureDataProvider nz) {
		// Passes a null key to performCreate, then registers the result through cacheJunkTexture.
		CubeMap result = (CubeMap) performCreate(null, new TextureDataProvider[] { px, nx, py, ny, pz, nz }, CUBE_MAP_CREATOR);
		cacheJunkTexture(result);
		return result;
	}
	
	public static CubeMap createTextureWithProviders(
			TextureDataProvider px, TextureDataProvider nx,
			TextureDataProvider py, TextureDataProvider ny,
			TextureDataProvider pz, TextureDataProvider nz, String key) {
		if (key == null) {
			throw new IllegalArgumentException("Key can't be null.");
		}
		// Prefixes the caller's key, so "sky" is looked up as "custom:sky".
		return (CubeMap) performCreate("custom:" + key, new TextureDataProvider[] { px, nx, py, ny, pz, nz }, CUBE_MAP_CREATOR);
	}
	
	public static Updatable createFromObject(Object3D object, int resolution) {
		Updatable result = new Updatable(null, object, resolution);
		cacheJunkTexture(result);
		return result;
	}

	protected CubeMap(TextureDataProvider px, TextureDataProvider nx,
			TextureDataProvider py, TextureDataProvider ny,
			TextureDataProvider pz, TextureDataProvider nz, String key) {
		// The base texture receives only the positive X provider; the other five faces live in
		// this class's fields.
		super(px, key);
		positiveX = px;
		negativeX = nx;
		positiveY = py;
		negativeY = ny;
		positiveZ = pz;
		negativeZ = nz;
	}
	
	@Override
	public void bind() {
		// Creates the texture lazily on the first bind.
		if (textureID == 0) {
			realize();
		}

		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);
		// Records this as the most recently bound texture in the base class's tracking field.
		lastTexture = this;
	}

	@Override
	protected void realize() {
		// All six providers load before the id is generated, and they are unloaded only after
		// every face has been copied.
		loadData();

		GLBridge.gl.glGenTextures(1, GENERATED_TEXTURES, 0);

		textureID = GENERATED_TEXTURES[0];
		// A zero id means generation failed; the method only logs and leaves textureID at 0, so
		// the next bind calls realize again.
		if (textureID == 0) {
			Log.tagW("CubeMap", "Error creating texture");
		} else {
			GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);

			// Filter and wrap settings come from the base texture and apply to all six faces at
			// once through the cube map target.
			GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_MIN_FILTER, filter);
			GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_MAG_FILTER, filter);
			GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_WRAP_S, textureWrap);
			GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_WRAP_T, textureWrap);
			prepareDestructionReference();
			// Each provider uploads into the face target it is given while the cube map bound
			// above stays current.
			positiveX.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X);
			positiveY.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y);
			positiveZ.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z);
			negativeX.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X);
			negativeY.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y);
			negativeZ.copyTexture(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z);

			unloadData();
		}

		
	}
	
	@Override
	protected void loadData() {
		positiveX.load();
		positiveY.load();
		positiveZ.load();
		negativeX.load();
		negativeY.load();
		negativeZ.load();
	}

	@Override
	protected void unloadData() {
		positiveX.unload();
		positiveY.unload();
		positiveZ.unload();
		negativeX.unload();
		negativeY.unload();
		negativeZ.unload();
	}

	/**
	 * Cube map whose faces are rendered from a 3D object instead of loaded. Construction and
	 * update() queue it, and the shared renderer-thread task renders it and removes it from the
	 * queue.
	 */
	public static class Updatable extends CubeMap {

		/**
		 * Queue of maps awaiting a render; setMapNeedsUpdate changes it only while synchronized on
		 * the list itself.
		 */
		private static IterableList<Updatable> cubeMapsNeedingRender = new IterableList<Updatable>(Updatable.class);
		/**
		 * Dirty bits applied after the last queued map has rendered; -1 marks all state as
		 * unknown.
		 */
		private static int finalExtraDirtyBits = 0;
		

		/**
		 * Face targets in the order renderMap's switch expects: index 0 is +X, 1 is -X, and so on
		 * through -Z.
		 */
		private static final int[] FACES = new int[] {
				GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
				GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
				GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
				GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
				GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
				GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, };

		private int resolution;
		private Object3D object;
		
		private boolean bufferNeedsRecreate;
		private int framebuffer;
		private int renderbuffer;
		private CubeMapBufferNativeObjectDestructionReference destructionReference;
		private OpenGLState renderingState;
		/**
		 * Depth starts at 16 bits; renderMap drops it to 0 for good if the framebuffer is
		 * incomplete.
		 */
		private int requiredDepthBits = 16, requiredStencilBits = 0;
		private boolean mapNeedsUpdate;
		
		private View3D view = new View3D();
		private ViewHelper helper;
		
		/**
		 * Bits applied when this map's render starts. At the start of each pass they are moved in
		 * from nextContentsExtraDirtyBits, which is set to -1 when the map queued just before this
		 * one is removed.
		 */
		private int contentsExtraDirtyBits;
		private int nextContentsExtraDirtyBits;
		
		/**
		 * Posted when the queue goes from empty to one entry, and reposted by updateCubeMaps while
		 * work remains.
		 */
		private static final Runnable DO_RENDER_RUNNABLE = new Runnable() {
			@Override
			public void run() {
				ViewHelper.updateCubeMaps();
			}
			
		};
		
		/**
		 * Host view with buffering disabled. It gives the static render loop access to the view
		 * system's unknown-state bits and current-framebuffer field.
		 */
		private static class ViewHelper extends BufferedView {
			public ViewHelper() {
				setBufferingEnabled(false);
			}
			private static void updateCubeMaps() {
				if (!checkedAdreno200Hack) {
					checkedAdreno200Hack = true;
					String rendererName = Director.getRendererName();
					// Matches a renderer name of exactly ten characters that starts with the given
					// prefix; the result is checked once and cached in static fields.
					ADRENO_200_HACK_ACTIVE = rendererName.length() == 10 && rendererName.startsWith("Adreno 2");
					if (ADRENO_200_HACK_ACTIVE) {
						Log.w("Adreno 200 series GPU detected. Disabling multiple simultaneous cube map updates.");
					}
				}
				// The bits are read and cleared before rendering, because removals during this
				// pass may set finalExtraDirtyBits again for the next pass.
				int extraDirtyBits = finalExtraDirtyBits;
				finalExtraDirtyBits = 0;
				int count = cubeMapsNeedingRender.size();
				if (count > 0) {
					if (ADRENO_200_HACK_ACTIVE) {
						// Only one cube map is rendered per pass
						if (count <= adrenoHackNextMap) {
							adrenoHackNextMap = 0;
						}
						Updatable map = cubeMapsNeedingRender.get(adrenoHackNextMap);
						map.contentsExtraDirtyBits = map.nextContentsExtraDirtyBits;
						map.nextContentsExtraDirtyBits = 0;
						map.renderMap();
						
						// Mark all state dirty when we're done
						unknownStateBits |= extraDirtyBits;
						
						adrenoHackNextMap++;
					} else {
						// The enumerated array is walked while renderMap removes each map from the
						// queue; finishIteration closes the enumeration.
						IterableList.FastIterator iterator = cubeMapsNeedingRender.safeEnumerate();
						Updatable[] maps = (Updatable[]) iterator.get();
						// Every pending bit mask is moved before any map renders. The -1 that a
						// removal writes into a following map's next bits during this pass
						// therefore stays pending for a later pass.
						for (Updatable map : maps) {
							map.contentsExtraDirtyBits = map.nextContentsExtraDirtyBits;
							map.nextContentsExtraDirtyBits = 0;
						}
						for (Updatable map : maps) {
							map.renderMap();
						}
						iterator.finishIteration();
					}
					// Restores the default framebuffer after all offscreen rendering is done.
					GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				}
				// Mark all state dirty when we're done
				unknownStateBits |= extraDirtyBits;

				// Reposts while maps remain queued, such as when the single-map path rendered only
				// one of several, or while trailing dirty bits are still pending.
				if (cubeMapsNeedingRender.size() > 0 || finalExtraDirtyBits != 0) {
					// Update is still needed, so pass the runnable through again.
					Director.runOnRendererThread(DO_RENDER_RUNNABLE);
				}
			}

			public static void addUnknownStateBits(int dirtyBits) {
				unknownStateBits |= dirtyBits;
			}

			public void setCurrentFrameBufferView() {
				currentFramebufferView = this;
				OpenGLState.setFramebufferViewOffset(0,0);
			}
		}
		

		private static boolean checkedAdreno200Hack = false;
		private static boolean ADRENO_200_HACK_ACTIVE = false;
		private static int adrenoHackNextMap = 0;
		
		/**
		 * The DummyProvider only supplies a size to the base class. The five null providers are
		 * never touched because realize, loadData and unloadData are overridden.
		 */
		protected Updatable(String key, Object3D object, int resolution) {
			super(new DummyProvider(resolution), null, null, null, null, null, key);
			this.view.addObject3D(object);
			// A 90-degree field of view makes each of the six faces cover exactly one side of the
			// cube.
			this.view.setFieldOfViewAngle((float) (Math.PI / 2));
			this.helper = new ViewHelper();
			// The rounded resolution sizes the view, the helper, the texture faces and the
			// renderbuffer; the DummyProvider keeps the value as passed.
			this.resolution = MathUtilities.nextPowerOfTwo(resolution);
			this.view.setSize(this.resolution, this.resolution);
			this.helper.setSize(this.resolution, this.resolution);
			this.helper.addSubview(this.view);
			setMapNeedsUpdate(true);
		}
		
		public void update() {
			setMapNeedsUpdate(true);
		}

		@Override
		protected void realize() {
			// Don't do anything, the buffers are allocated in renderMap()
		}

		private void renderMap() {
			// Buffers are rebuilt when flagged, or created on the first render when no texture
			// exists yet.
			if (bufferNeedsRecreate) {
				destroyBuffers();
				allocateBuffers();
			} else if (textureID == 0) {
				allocateBuffers();
			}
			renderingState.push();
			GLBridge.gl.glLoadIdentity();
			
			GLBridge.gl.glMatrixMode(GLES11.NativeConstants.GL_PROJECTION);
			GLBridge.gl.glPushMatrix();
			GLBridge.gl.glLoadIdentity();
			// Orthographic projection spanning the face in pixels; it is pushed so the caller's
			// projection is restored after the loop.
			GLBridge.gl.glOrthof(0, resolution, 0, resolution, 1, -1);			
			GLBridge.gl.glMatrixMode(GLES11.NativeConstants.GL_MODELVIEW);
			ViewHelper.addUnknownStateBits(contentsExtraDirtyBits);
			contentsExtraDirtyBits = 0;
			helper.setCurrentFrameBufferView();
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
			for (int i = 0; i < FACES.length; i++) {
				GLBridge.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
						GLES20.GL_COLOR_ATTACHMENT0, FACES[i], textureID, 0);
				int status = GLBridge.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				// On an incomplete framebuffer with depth requested, depth is disabled, the
				// buffers are rebuilt and the face is retried once. With depth already at 0, the
				// face is rendered anyway.
				if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
					Log.tagW("CSCubeMap",
							"failed to create a complete framebuffer object (face = %d): 0x%x",
							i, status);
					if (requiredDepthBits > 0) {
						Log.tagW("CSCubeMap", "disabling depth buffer and trying again");
						requiredDepthBits = 0;
						GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
						destroyBuffers();
						allocateBuffers();
						GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
						GLBridge.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
								GLES20.GL_COLOR_ATTACHMENT0, FACES[i], textureID, 0);
						status = GLBridge.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
						if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
							Log.tagW("CSCubeMap",
									"still unable to create a complete framebuffer object (face = %d): 0x%x",
									i, status);
						}
					}
				}
				
				if (i < 2) {
					// Mark all GL state as unknown for the first two faces
					ViewHelper.addUnknownStateBits(-1);
				}
				
				// Sets the camera for face i. Cases 1 and 5 keep the up vector set by cases 0 and
				// 4, so the faces must be visited in index order.
				switch(i) {
				case 0:
					view.setUp(0, -1, 0);
					view.setCameraTarget(1, 0, 0, true);
					break;
				case 1:
					view.setCameraTarget(-1, 0, 0, true);
					break;
				case 2:
					view.setUp(0, 0, 1);
					view.setCameraTarget(0, 1, 0, true);
					break;
				case 3:
					view.setUp(0, 0, -1);
					view.setCameraTarget(0, -1, 0, true);
					break;
				case 4:
					view.setUp(0, -1, 0);
					view.setCameraTarget(0, 0, 1, true);
					break;
				case 5:
					view.setCameraTarget(0, 0, -1, true);
					break;
				}
				GLBridge.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
				
				view.render();
			}
			GLBridge.gl.glMatrixMode(GLES11.NativeConstants.GL_PROJECTION);
			GLBridge.gl.glPopMatrix();
			GLBridge.gl.glMatrixMode(GLES11.NativeConstants.GL_MODELVIEW);

			renderingState.pop();
			// Clearing the flag removes this map from the queue and passes dirty bits on to the
			// map that follows it.
			setMapNeedsUpdate(false);
		}

		private void setMapNeedsUpdate(boolean mapNeedsUpdate) {
			// Only a real change touches the queue, so repeated update() calls add the map once.
			if (this.mapNeedsUpdate != mapNeedsUpdate) {
				this.mapNeedsUpdate = mapNeedsUpdate;
				synchronized (cubeMapsNeedingRender) {
					if (mapNeedsUpdate) {
						cubeMapsNeedingRender.add(this);
						finalExtraDirtyBits = -1;
						// Posting only on the first entry keeps a single render task scheduled;
						// while the queue is non-empty, the task reposts itself.
						if (cubeMapsNeedingRender.size() == 1) {
							Director.runOnRendererThread(DO_RENDER_RUNNABLE);
						}
					} else { 
						// With queue [A, B, C], removing B at index 1 gives C, now at index 1, the
						// -1 bits. Removing C at index 2 leaves size 2, so the bits go to
						// finalExtraDirtyBits.
						int index = cubeMapsNeedingRender.indexOf(this);
						if (index != -1) {
							cubeMapsNeedingRender.remove(index);
							if (index < cubeMapsNeedingRender.size()) {
								cubeMapsNeedingRender.get(index).nextContentsExtraDirtyBits = -1;
							} else {
								finalExtraDirtyBits = -1;
							}
						}
					}
				}
			}
		}

		@Override
		protected void loadData() { }
		@Override
		protected void unloadData() { }
		
		private void allocateBuffers() {
			// Texture storage is created once and survives buffer recreation, since destroyBuffers
			// deletes only the framebuffer and the renderbuffer.
			if (textureID == 0) {
				GLBridge.gl.glGenTextures(1, GENERATED_TEXTURES, 0);
				textureID = GENERATED_TEXTURES[0];
				Texture2D.bind(null); // We don't know what was last bound
				GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureID);
				GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_MAG_FILTER, filter);
				GLBridge.gl.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GL.GL_TEXTURE_MIN_FILTER, filter);
				prepareDestructionReference();
				for (int i = 0; i < FACES.length; i++) {
					// Null data allocates uninitialized RGB 5-6-5 storage for each face at the
					// rounded resolution.
					GLBridge.gl.glTexImage2D(FACES[i], 0, GL.GL_RGB, resolution, resolution, 0, GL.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
				}
				GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
			}
			if (framebuffer == 0) {
				GLBridge.gl.glGenFramebuffers(1, GENERATED_TEXTURES, 0);
				framebuffer = GENERATED_TEXTURES[0];
			}
			GLBridge.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
			// A renderbuffer is created only when depth or stencil is needed; once the fallback
			// sets depth to 0 with stencil at 0, none is attached.
			if (renderbuffer == 0 && (requiredDepthBits > 0 || requiredStencilBits > 0)) {
				GLBridge.gl.glGenRenderbuffers(1, GENERATED_TEXTURES, 0);
				renderbuffer = GENERATED_TEXTURES[0];
				GLBridge.gl.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
				if (requiredDepthBits != 0) {
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
				}
				if (requiredStencilBits != 0) {
					GLBridge.gl.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
				}
				// Storage is allocated only when at most one of depth and stencil is requested;
				// with the defaults 16 and 0, this gives a 16-bit depth buffer.
				if (requiredDepthBits <= 0 || requiredStencilBits <= 0) {
					if (requiredDepthBits != 0) {
						GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, resolution, resolution);
					}
					if (requiredStencilBits != 0) {
						GLBridge.gl.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, resolution, resolution);
					}
				}
			}
			
			// A new reference capturing the current ids is made on each allocation; destroyBuffers
			// invalidates the previous one before deleting.
			destructionReference = new CubeMapBufferNativeObjectDestructionReference(this, 
					new int[] { framebuffer }, 
					new int[] { renderbuffer } );
			
			if (renderingState == null) {
				renderingState = new OpenGLState();
				renderingState.setClearColor(0, 0, 0, 1);
			}
			renderingState.setViewport(0, 0, resolution, resolution, false);
			this.bufferNeedsRecreate = false;
		}

		private void destroyBuffers() {
			if (destructionReference != null) {
				destructionReference.invalidate();
				destructionReference = null;
			}
			
			// Off the renderer thread, the ids are copied and the fields zeroed now, so the posted
			// task deletes the old objects even if new ones are allocated first.
			if (Director.isRendererThread()) {
				deleteBuffers(new int[] { framebuffer }, new int[] { renderbuffer });
				framebuffer = renderbuffer = 0;
			} else {
				final int[] oldFramebuffers = new int[] { framebuffer };
				final int[] oldRenderbuffers = new int[] { renderbuffer };
				framebuffer = renderbuffer = 0;
				Director.runOnRendererThread(new Runnable() {
					@Override
					public void run() {
						deleteBuffers(oldFramebuffers, oldRenderbuffers);
					}
				});
			}
		}

		private static void deleteBuffers(int[] framebuffers, int[] renderbuffers) {
			GLBridge.gl.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
			GLBridge.gl.glDeleteRenderbuffers(renderbuffers.length, renderbuffers, 0);
		}

		private static class DummyProvider implements TextureDataProvider {

			private int resolution;
			public DummyProvider(int resolution) {
				this.resolution = resolution;
			}
			@Override
			public void load() { }
			@Override
			public void unload() { }
			@Override
			public int getTextureWidth() {
				return resolution;
			}

			@Override
			public int getTextureHeight() {
				return resolution;
			}

			@Override
			public int getImageWidth() {
				return resolution;
			}

			@Override
			public int getImageHeight() {
				return resolution;
			}

			@Override
			public boolean isOpaque() {
				return true;
			}

			@Override
			public int setupTexture() {
				return 0;
			}

			@Override
			public void copyTexture(int activeTexture) { }

			@Override
			public boolean adjustTransform(float[] transformMatrix) {
				return false;
			}
		}
		
		private static class CubeMapBufferNativeObjectDestructionReference extends NativeObjectDestructionReference {

			private int[] framebuffers;
			private int[] renderbuffers;
			public CubeMapBufferNativeObjectDestructionReference(Object owner,
					int[] framebuffers, int[] renderbuffers) {
				super(owner, 0L, null);
				this.framebuffers = framebuffers;
				this.renderbuffers = renderbuffers;
			}

			@Override
			protected void destroy() {
				// Deletion is posted at most once: valid is cleared after posting, so later calls
				// return early.
				if (!valid) {
					return;
				}
				Director.runOnRendererThread(new Runnable() {
					
					@Override
					public void run() {
						GLBridge.gl.glDeleteRenderbuffers(renderbuffers.length, renderbuffers, 0);
						GLBridge.gl.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
					}
				});
				valid = false;
			}
			
		}
	}
}
