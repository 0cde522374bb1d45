/*
 * Returns textures from a cache keyed by file name and the current scale factor, creating them on
 * first request. A filename with no key gets a key built from the name and textureScaleFactor. A
 * cache miss loads the file through a plain or a scaled data provider, and a missing provider
 * yields the invalid texture instead of null.
 */
package com.welronix.pbachallenge.util;

import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;

public class TextureManager {
	/**
	 * Part of every generated cache key; any value other than 1 also switches loading to a scaled
	 * provider.
	 */
	public static float textureScaleFactor = 1;
	
    public static Texture2D getTexture(String filename) {
    	// Loads in RGB565 unless the caller picks another format.
    	return getTexture(filename, BitmapTextureDataProvider.Format.RGB565);
    }
    public static Texture2D getTexture(String filename, BitmapTextureDataProvider.Format loadFormat){
    	Texture2D t;
    	if(filename==null){
    		t=Texture2D.getInvalidTexture();
    	}
    	else{
    		// The float is printed in full, so "bg.png" at factor 1 gives the key "bg.png-1.0" and
    		// at 0.5 gives "bg.png-0.5"; changing the factor never returns a texture cached at the
    		// old scale.
    		String key = filename + "-" + textureScaleFactor;
    		t = getTexture(filename, loadFormat, key);
    	}
    	return t;
    }
    
    public static Texture2D getTexture(String filename,  BitmapTextureDataProvider.Format loadFormat, String textureKey) {
    	Texture2D texture = Texture2D.getTextureForKey(textureKey);
        if (texture == null) {
        	TextureDataProvider provider;
        	// The scaled provider is not given loadFormat, so the requested format only applies at
        	// scale 1.
        	if(textureScaleFactor==1){
        		provider = Texture2D.textureProviderForFilename(filename, loadFormat);
        	} else{
        		provider = ScaledImageDataProvider.createWithName(filename, textureScaleFactor);
        	}
            if(provider != null){
            	texture = Texture2D.createTextureWithProvider(provider, textureKey);
            }
            else{
            	texture = Texture2D.getInvalidTexture();
            }
        }
        
        return texture;
    }
}
