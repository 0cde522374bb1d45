/*
 * Wraps a native particle system as a 2D view. The constructor creates the native system and ties
 * its destruction to this view. Producers are kept in a Java list and registered natively by their
 * context handle. update and doRender forward to native code, while getImageSize and
 * getTextureRect answer sprite size and coordinate lookups from the producers and the texture
 * atlas. The first producer added fixes whether the system is textured and which blend mode it
 * uses; every later producer must match both.
 */
package com.welronix.ui.particles;

import android.opengl.GLES20;

import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

public class ParticleSystem2D extends View implements ParticleSystem {

	/**
	 * The reciprocal of this factor is passed to setTextureScale, so a value of 16384 scales to
	 * 1.0.
	 */
	private static final float CS_PARTICLE_SYSTEM_TEXTURE_SCALE_FACTOR = 16384.0f;
	/**
	 * Static destroyer that receives the handle as an argument, so it holds no reference to any
	 * view instance.
	 */
	private static final NativeObjectDestroyer PARTICLE_SYSTEM_DESTROYER = new NativeObjectDestroyer() {
		public void destroy(long nativeObject) {
			destroyNativeObject(nativeObject);
		}
	};
		
	private static native long createNativeObject();
	private static native void destroyNativeObject(long system);
	private static native void addProducer(long system, long producer);
	private static native void invalidateTextureAtlasCache(long system);
    private native void update(long system, float dt);
    private native void render(long system);
    private native void removeAllProducers(long system);
    private native void removeProducer(long system, long producer);
    
    /**
     * Native handle from createNativeObject, passed to every instance-level native call below.
     */
    private long system;
    /**
     * Java-side record of the registered producers, read by needsUpdates, getHasContent and
     * getImageSize; entries leave it only through addProducer's duplicate check and
     * producerRemoved.
     */
    private List<ParticleProducer> producers = new ArrayList<ParticleProducer>();
	private TextureAtlas atlas;
	/**
	 * Set by the first producer added: true when it draws sprites, false for any other particle
	 * type.
	 */
	private boolean textured;
	/**
	 * Starts as composite, so a composite first producer leaves the GL blend state untouched.
	 */
	private int blendMode = ParticleProducer.BLENDING_MODE_COMPOSITE;

	public ParticleSystem2D() {
		setInteractionEnabled(false);
		
		system = createNativeObject();
		// Ties the native handle to this view so PARTICLE_SYSTEM_DESTROYER can free it along with
		// the view.
		new NativeObjectDestructionReference(this, system, PARTICLE_SYSTEM_DESTROYER);
		
		setTextureScale(1.0f / CS_PARTICLE_SYSTEM_TEXTURE_SCALE_FACTOR);
		// Marks vertex, texture, color and element-buffer bindings as clobbered by this view's
		// rendering, and removes those same bits from its active changes.
		setClobberMask(getClobberMask() | MASK_SET_VERTEX_ARRAY | MASK_SET_TEXTURE_ARRAY | MASK_SET_COLOR_ARRAY | MASK_SET_ELEMENT_ARRAY_BUFFER);
		setActiveChanges(getActiveChanges() & ~(MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_VERTEX_ARRAY | MASK_SET_COLOR_ARRAY | MASK_SET_TEXTURE_ARRAY));
		// Placeholder arrays. A textured first producer keeps the dummy texture array; an
		// untextured one replaces it with null.
		setTextureArray(GLArray.DUMMY_ARRAY);
		setColorArray(GLArray.DUMMY_ARRAY);
	}
	
	/**
	 * Throws IllegalArgumentException for a 3D producer, or for one whose blend mode or
	 * sprite/non-sprite type differs from the system's. When a sprite producer is added to an
	 * empty system, the atlas must already be set, because its texture is read here.
	 */
	public void addProducer(ParticleProducer producer) {
		// Flags are snapshotted so their setters fire only on a transition. For example, adding
		// the first producer turns hasContent from false to true.
		boolean needsUpdates = needsUpdates();
		boolean hasContent = getHasContent();
		

		if (producer.is3D()) {
			throw new IllegalArgumentException("Attempting to add a 3D producer to a 2D system.");
		}

		// An empty list lets this producer define the system's type and blend mode. The list
		// empties through producerRemoved, not through removeProducer directly.
		if (producers.size() == 0) {
			this.textured = producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE;
			if (textured) {
				setTextureArray(GLArray.DUMMY_ARRAY);
				setTexture(atlas.getTexture());
			} else {
				setTextureArray(null);
				setTexture(null);
			}
			
			int newBlendMode = producer.getBlendingMode();
			// Additive blending sets the blend function; any other mode clears the blend function bit of
			// the active GL state changes instead.
			if (newBlendMode != blendMode) {
				blendMode = newBlendMode;
				if (blendMode == ParticleProducer.BLENDING_MODE_ADD) {
					getOpenGLState().setBlendFunction(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE);
				} else {
					setActiveOpenGLStateChanges(getActiveOpenGLStateChanges() & ~OpenGLState.MASK_BLEND_FUNC);
				}
			}
			
		} else {
			if (blendMode != producer.getBlendingMode()) {
				throw new IllegalArgumentException("blend mode of added producer does not match blend mode of system. (producer=" + producer.getBlendingMode() + ", system=" + blendMode + ")");
			}
			if ((producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE) != textured) {
				throw new IllegalArgumentException("particle type of added producer does not match particle type of system. (producer=" + producer.getParticleType() + ", system=" + (textured ? ParticleProducer.PARTICLE_TYPE_SPRITE : ParticleProducer.PARTICLE_TYPE_LINE) + ")");
			}
		}

		// Re-adding a producer that is already present moves it to the end of the list rather than
		// listing it twice; the native add still runs again.
		int index = producers.indexOf(producer);
		if (index != -1) {
			producers.remove(index);
		}

		producers.add(producer);
		producer.setSystem(this);
		// The native side is keyed by the producer's context handle, the same value
		// producerRemoved matches on.
		addProducer(this.system, producer.getContext());
		
		boolean newNeedsUpdates = needsUpdates();
		if (needsUpdates != newNeedsUpdates) {
			setNeedsUpdates(newNeedsUpdates);
		}
		
		boolean newHasContent = getHasContent();
		if (newHasContent != hasContent) {
			setHasContent(newHasContent);
		}
	}
	
	/**
	 * Only the native system is told here; the Java list keeps the producer until producerRemoved
	 * is called with its context. A null producer is ignored.
	 */
	public void removeProducer(ParticleProducer producer) {
		if (producer != null) {
			removeProducer(this.system, producer.getContext());
		}
	}
	
	/**
	 * Clears the producers natively only. The Java list, and with it needsUpdates and
	 * getHasContent, changes only through producerRemoved.
	 */
	public void removeAllProducers() {
		removeAllProducers(this.system);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<ParticleProducer> getProducers() {
		return producers;
	}

	/**
	 * Any producer keeps the view updating even when the base view would not.
	 */
	public boolean needsUpdates() {
		return producers.size() > 0 || super.needsUpdates();
	}
	
	public boolean getHasContent() {
		return producers != null && producers.size() > 0;
	}
	
	/**
	 * Native particles advance by dt before the base view's own update runs.
	 */
	public void update(float dt) {
		update(system, dt);
		super.update(dt);
	}
	
	/**
	 * Uses an identity comparison, so setting the same atlas again skips the cache invalidation. A
	 * null atlas throws here when the system is textured.
	 */
	public void setAtlas(TextureAtlas atlas) {
		if (this.atlas != atlas) {
			this.atlas = atlas;
			if (this.textured) {
				setTexture(this.atlas.getTexture());
			}
			invalidateTextureAtlasCache(system);
		}
	}
	
	@Override
	public void doRender()
	{
		render(system);
		// Reports buffer bindings as clobbered after native rendering.
		VertexBufferObject.clobberBuffers(true, true);
	}

	/**
	 * Uses the size from the first producer with this texture name whose getImageSize returns
	 * true. If the width is still -1 afterwards, for example because no producer uses that name,
	 * the atlas sprite's width and height are used instead.
	 */
	protected Size getImageSize(String textureName) {
		Size pointSize = new Size(-1, -1);
		for (ParticleProducer producer : producers) {
			if (textureName.equals(producer.getTextureName())) {
				if (producer.getImageSize(pointSize)) {
					break;
				}
			}
		}
		
		if (pointSize.width == -1) {
			TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(textureName);
			pointSize.width = info.width;
			pointSize.height = info.height;
		}
		
		return pointSize;
	}
	
	/**
	 * Converts atlas min/max coordinates to an origin plus an extent. For example, min (0.25, 0.5)
	 * and max (0.5, 0.75) give a rect at (0.25, 0.5) that is 0.25 by 0.25.
	 */
	protected Rect getTextureRect(String textureName) {
		TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(textureName);
		return new Rect(info.texMinX, info.texMinY, info.texMaxX - info.texMinX, info.texMaxY - info.texMinY);
	}
	
	/**
	 * Drops the first producer whose context equals the handle, then updates the needs-updates and
	 * has-content flags if they changed. An unknown handle leaves the list unchanged.
	 */
	protected void producerRemoved(long producer) {
		boolean needsUpdates = needsUpdates();
		boolean hasContent = getHasContent();
		for (int i = 0, n = producers.size(); i < n; i++) {
			ParticleProducer p = producers.get(i);
			if (p.getContext() == producer) {
				producers.remove(i);
				break;
			}
		}
		
		boolean newNeedsUpdates = needsUpdates();
		if (needsUpdates != newNeedsUpdates) {
			setNeedsUpdates(newNeedsUpdates);
		}
		
		boolean newHasContent = getHasContent();
		if (newHasContent != hasContent) {
			setHasContent(newHasContent);
		}
	}
	
	/**
	 * Always requests blending, whatever the blend mode.
	 */
	public boolean needsBlending() {
		return true;
	}

	
	public TextureAtlas getAtlas() {
		return atlas;
	}
}
