/*
 * Before drawing its children, binds a normal map to texture unit 1 and the reflection buffer's
 * texture to unit 2, then makes unit 0 active again.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES20;

import com.welronix.ui.Object3D;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;

public class BumpedReflector extends Object3D
{
	private Texture2D normalMap;
	private ReflectionBuffer reflection;
	
	/**
	 * Both setters must have been called first, since this method dereferences normalMap and
	 * reflection.
	 */
	@Override
	protected void renderChildren()
	{
		GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE1);
		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, normalMap.getTextureID());
		
		GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE2);
		GLBridge.gl.glBindTexture(GLES20.GL_TEXTURE_2D, reflection.getTexture().getTextureID());
		
		GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE0);
		
		super.renderChildren();
	}


	public void setNormalMap(Texture2D normalMap)
	{
		this.normalMap = normalMap;
	}
	
	public void setReflection(ReflectionBuffer buffer) {
		this.reflection = buffer;
	}
}
