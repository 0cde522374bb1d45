package com.welronix.pbachallenge.object;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.Texture2D;

/*
 * Texture atlas wrapping a single texture; every sprite name maps to the whole texture.
 */
public class SingletonTextureAtlas extends TextureAtlas {
	/**
	 * The whole texture is exposed as one sub-texture: pixel rect from 0,0 at full width and
	 * height, and texture coordinates 0..1. For a 256x128 texture, that is 0,0,256,128.
	 */
	public SingletonTextureAtlas(Texture2D singleTexture) {
		super();
		
		this.texture = singleTexture;
		// Reads the size when the atlas is built, so a null texture throws here.
		this.singletonInfo = new SubtextureInfo(0, 0, this.texture.getWidth(), this.texture.getHeight(), 
												0.0f, 0.0f, 1.0f, 1.0f);
	}
	
	private final SubtextureInfo singletonInfo;
	
	/**
	 * The name is ignored: every lookup, including unknown names, returns the same full-texture
	 * info.
	 */
	@Override
	public SubtextureInfo getInfoForSprite(String imageName) {
		
		return this.singletonInfo;
	}
}
