/*
 * Releases a pair of index buffers and a pair of vertex buffers on the renderer thread once
 * destroy runs, skipping deletion when the first index id is zero.
 */
package com.welronix.ui.gl;

import com.welronix.ui.Director;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.ReflectionUtils;

public class DoubleBufferedVBODestructionReference extends NativeObjectDestructionReference {
	int[] indexVBOs;
	int[] vertexVBOs;
	
	public DoubleBufferedVBODestructionReference(Object owner, int[] indexVBOs, int[] vertexVBOs) {
		super(owner, 0L, null);
		this.indexVBOs = indexVBOs;
		this.vertexVBOs = vertexVBOs;		
	}

	@Override
	protected void destroy() {
		if (valid) {
			if (indexVBOs[0] != 0) {
				Director.runOnRendererThread(new ReflectionUtils.MethodRunner(this, "actuallyDeleteBuffers"));
			}
			valid = false;
		}		
	}
	
	/**
	 * Invoked by name through the runner that destroy posts, so renaming it stops the deletion.
	 */
	private void actuallyDeleteBuffers() {
		int[] toDelete = {indexVBOs[0], indexVBOs[1], vertexVBOs[0], vertexVBOs[1]};
		if (toDelete[0] != 0) {
			GLBridge.gl.glDeleteBuffers(toDelete.length, toDelete, 0);
		}
	}

}
