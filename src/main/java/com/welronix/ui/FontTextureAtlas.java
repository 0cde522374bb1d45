/*
 * Builds and caches one texture atlas per font, mapping each glyph's pixel rectangle in the font's
 * page image to texture coordinates in that image.
 */
package com.welronix.ui;

import com.welronix.ui.gl.Texture2D;

import java.util.WeakHashMap;

/**
 * The atlas of a {@link Font}'s page image: one subtexture per glyph, taken from the glyph's
 * pixel rectangle in the page (origin at the top left).
 */
public class FontTextureAtlas extends TextureAtlas {
	/**
	 * Weak keys let an atlas go once its font is no longer otherwise reachable; guarded by the
	 * class lock in getAtlasForFont.
	 */
	private static final WeakHashMap<Font, FontTextureAtlas> atlases = new WeakHashMap<Font, FontTextureAtlas>();

	private final SubtextureInfo[] glyphInfos;

	private FontTextureAtlas(Font font) {
		Image image = Image.getImage(font.getImageName());
		texture = (image != null) ? image.getTexture() : null;
		// A missing image or texture falls back to the invalid texture, so the atlas is always
		// built and glyph lookups still work.
		if (texture == null)
			texture = Texture2D.getInvalidTexture();
		float w = texture.getWidth();
		float h = texture.getHeight();
		glyphInfos = new SubtextureInfo[font.getGlyphCount()];
		for (short glyph = 0; glyph < glyphInfos.length; glyph++) {
			Font.GlyphInfo info = font.infoForGlyph(glyph);
			// Coordinates are divided by the texture size: a 16x16 glyph at (32, 0) in a 256x128
			// texture spans 0.125 to 0.1875 across and 0 to 0.125 down.
			glyphInfos[glyph] = new SubtextureInfo(info.x, info.y, info.width, info.height,
					info.x / w, info.y / h, (info.x + info.width) / w, (info.y + info.height) / h);
		}
	}

	/**
	 * One atlas per font, made on first request.
	 */
	public static synchronized FontTextureAtlas getAtlasForFont(Font font) {
		FontTextureAtlas atlas = atlases.get(font);
		if (atlas == null) {
			atlas = new FontTextureAtlas(font);
			atlases.put(font, atlas);
		}
		return atlas;
	}

	public SubtextureInfo getInfoForGlyph(short glyph) {
		// glyph must be below the font's glyph count.
		return glyphInfos[glyph];
	}
}
