/*
 * Draws the lava model with its glow texture shifted along the vertical texture axis by
 * textureScroll; callers set that value, and nothing here advances it.
 */
package com.welronix.pbachallenge.object.decorations;

import javax.microedition.khronos.opengles.GL10;

import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.objects.Model;

public class Lava extends Model {
	public Lava() {
		super("templestrike_lava.cmdl");
		setTexture(TextureManager.getTexture("lavaglow.ctx"));
	}

	public Lava(PLStateLoader loader) {
		super(loader);
	}

	@Override
	protected void doRender() {
		// Scroll the texture by translating the texture matrix.
		GLBridge.gl.glMatrixMode(GL10.GL_TEXTURE);
		GLBridge.gl.glPushMatrix();
		GLBridge.gl.glTranslatef(0, textureScroll, 0);
		super.doRender();
		GLBridge.gl.glPopMatrix();
		GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public float getTextureScroll() {
		return textureScroll;
	}

	public void setTextureScroll(float textureScroll) {
		this.textureScroll = textureScroll;
	}

	private float textureScroll = 0;
}
