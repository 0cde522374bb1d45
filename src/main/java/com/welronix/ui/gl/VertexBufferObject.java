/*
 * Wraps a GL buffer object whose bytes come from a DataProvider, and defers creating and uploading
 * it to the renderer thread. Constructors and refresh calls add the object to a shared queue, and
 * a runner drains that queue in one pass. Static boundBuffers tracks the current binding per
 * target, with sentinel objects that mean the real binding is unknown; the runner restores the
 * tracked bindings after its uploads. Names are deleted through a destruction reference that
 * batches them onto the renderer thread, and contextLost clears the name so the next use creates a
 * new buffer.
 */
package com.welronix.ui.gl;

import com.welronix.ui.Director;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class VertexBufferObject implements Director.ContextLostListener
{
	/**
	 * Slot 0 tracks GL_ARRAY_BUFFER and slot 1 tracks GL_ELEMENT_ARRAY_BUFFER; every index is the
	 * target minus GL_ARRAY_BUFFER. Null means zero is bound.
	 */
	private static final VertexBufferObject[] boundBuffers = new VertexBufferObject[] { null, null };
	/**
	 * Sentinels with no provider; a slot holding one means the binding is unknown, so code that
	 * restores bindings leaves such slots alone.
	 */
	private static final VertexBufferObject unbindArrayBuffer = new VertexBufferObject(GLBridge.GL_ARRAY_BUFFER);
	private static final VertexBufferObject unbindElementBuffer = new VertexBufferObject(GLBridge.GL_ELEMENT_ARRAY_BUFFER);
	/**
	 * The runner is scheduled only when this list goes from empty to one entry, so one run handles
	 * a whole batch.
	 */
	private static final List<VertexBufferObject> deferredLoadVBOs = new ArrayList<VertexBufferObject>();
	private static final List<Integer> deletedVBOs = new ArrayList<Integer>();
	private static Runnable realizeDeferredLoadVBOs = new Runnable() {
        public void run()
        {
        	@SuppressWarnings("hiding")
			VertexBufferObject[] boundBuffers = VertexBufferObject.boundBuffers;
        	// Read before the uploads, because realize and update rebind each target to the buffer
        	// they touch.
        	VertexBufferObject arrayBinding = boundBuffers[0];
        	VertexBufferObject elementBinding = boundBuffers[1];
        	synchronized (deferredLoadVBOs)
        	{
        		int vboCount = deferredLoadVBOs.size();
        		for (int i = 0; i < vboCount; i++)
        		{
        			VertexBufferObject vbo = deferredLoadVBOs.get(i);
        			// A zero name means not yet created, or lost with the context; otherwise a
        			// nonzero dirtyLength means a pending sub-range upload.
        			if (vbo.bufferName == 0)
        				vbo.realize(true);
        			else if (vbo.dirtyLength != 0)
        				vbo.update();
        		}
        		deferredLoadVBOs.clear();
        	}
        	// After the uploads a real tracked buffer is rebound and a null slot gets zero bound;
        	// a clobbered slot stays unknown, so the sentinel is stored again.
        	if (arrayBinding != unbindArrayBuffer)
        	{
        		if (arrayBinding != null)
        			arrayBinding.bind();
        		else
        		{
        			GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, 0);
        			boundBuffers[0] = null;
        		}
        	}
        	else
        		boundBuffers[0] = unbindArrayBuffer;
        	if (elementBinding != unbindElementBuffer)
        	{
        		if (elementBinding != null)
        			elementBinding.bind();
        		else
        		{
        			GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, 0);
        			boundBuffers[1] = null;
        		}
        	}
        	else
        		boundBuffers[1] = unbindElementBuffer;
        }
	};
	private static int[] names = new int[1];
	/**
	 * Queues a name rather than deleting it at once; the deleter is scheduled only for the first
	 * queued name, so one run deletes every name queued before it.
	 */
	private static final NativeObjectDestroyer bufferDestroyer = new NativeObjectDestroyer()
	{
        public void destroy(long name)
        {
        	synchronized (deletedVBOs)
        	{
        		deletedVBOs.add((int)name);
        		if (deletedVBOs.size() == 1)
        			Director.runOnRendererThread(vboDeleter);
        	}
        }
	};
	private static final Runnable vboDeleter = new Runnable()
	{
        public void run()
        {
        	int count;
        	synchronized (deletedVBOs)
        	{
        		count = deletedVBOs.size();
            	// Shared scratch array for glGenBuffers and glDeleteBuffers; it only grows.
            	if (count > names.length)
            		names = new int[count];
        		for (int i = 0; i < count; i++)
        			names[i] = deletedVBOs.get(i);
        		deletedVBOs.clear();
        	}
        	GLBridge.gl.glDeleteBuffers(count, names, 0);
        }
	};
	
	/**
	 * Bytes reserved on the GPU by the last glBufferData; update compares the dirty range against
	 * it.
	 */
	private int allocatedBufferSize;
	private int bufferName;
	private DataProvider provider;
	/**
	 * Byte range waiting for upload; a dirtyLength of zero means no update is queued.
	 */
	private int dirtyStart, dirtyLength;
	private int bindingTarget;
	private NativeObjectDestructionReference destructionReference;
	
	private VertexBufferObject(int bindingTarget)
	{
		this.bindingTarget = bindingTarget;
	}
	
	public VertexBufferObject(DataProvider provider, int bindingTarget)
	{
		this.provider = provider;
		this.bindingTarget = bindingTarget;
		// Each load is matched by the unload at the end of realize or update.
		provider.load();
		Director.addContextLostListener(this);
		synchronized (deferredLoadVBOs)
		{
			deferredLoadVBOs.add(this);
			if (deferredLoadVBOs.size() == 1)
				Director.runOnRendererThread(realizeDeferredLoadVBOs);
		}
	}
	
	public DataProvider getProvider() 
	{
		return provider;
	}

	public void setProvider(DataProvider provider) 
	{
		this.provider = provider;
		refresh();
	}

	public int getBufferName()
	{
		// realize(false) restores the previous binding, so asking for the name leaves the tracked
		// state as it was.
		if (bufferName == 0)
			realize(false);
		return bufferName;
	}
	
	public void bind()
	{
		if (bufferName == 0)
			realize(true);
		boundBuffers[bindingTarget - GLBridge.GL_ARRAY_BUFFER] = this;
		GLBridge.gl.glBindBuffer(bindingTarget, bufferName);
	}
	
	public void unbind()
	{
		boundBuffers[bindingTarget - GLBridge.GL_ARRAY_BUFFER] = null;
		GLBridge.gl.glBindBuffer(bindingTarget, 0);
	}
	
	public void refresh()
	{
		provider.load();
		int dataSize = provider.getBufferSize();
		synchronized (deferredLoadVBOs)
		{
    		// A nonzero dirtyLength means the object is already queued, so it is not added again.
    		// An entry that appears twice is skipped the second time, because realize and update
    		// clear dirtyLength.
    		if (dirtyLength == 0)
    		{
    			deferredLoadVBOs.add(this);
    			if (deferredLoadVBOs.size() == 1)
    				Director.runOnRendererThread(realizeDeferredLoadVBOs);
    		}
    		dirtyStart = 0;
    		dirtyLength = dataSize;
		}
	}
	
	public void refresh(int dirtyStart, int dirtyLength)
	{
		provider.load();
		synchronized (deferredLoadVBOs)
		{
    		if (this.dirtyLength == 0)
    		{
    			deferredLoadVBOs.add(this);
    			if (deferredLoadVBOs.size() == 1)
    				Director.runOnRendererThread(realizeDeferredLoadVBOs);
    			this.dirtyStart = dirtyStart;
    			this.dirtyLength = dirtyLength;
    		}
    		else
    		{
    			// Merges into one covering range: 10+20 and 25+15 give start 10 and end max(30,
    			// 40), so the length is 30.
    			int newDirtyStart = Math.min(this.dirtyStart, dirtyStart);
    			int newDirtyLength = Math.max(this.dirtyStart + this.dirtyLength, dirtyStart + dirtyLength) - newDirtyStart;
    			this.dirtyStart = newDirtyStart;
    			this.dirtyLength = newDirtyLength;
    		}
    		int dataSize = provider.getBufferSize();
    		// Clips to the provider's size: a size of 36 cuts the range above to 26 bytes.
    		if (this.dirtyStart + this.dirtyLength > dataSize)
    			this.dirtyLength = dataSize - this.dirtyStart;
		}
	}
	
	public static VertexBufferObject getBoundBuffer(int bindingTarget)
	{
		return boundBuffers[bindingTarget - GLBridge.GL_ARRAY_BUFFER];
	}
	
	public static void unbind(int bindingTarget)
	{
		@SuppressWarnings("hiding")
		VertexBufferObject[] boundBuffers = VertexBufferObject.boundBuffers;
		VertexBufferObject boundBuffer = boundBuffers[bindingTarget - GLBridge.GL_ARRAY_BUFFER];
		// A clobbered slot holds a sentinel, which is not null, so its unbind still binds zero and
		// sets the slot to null.
		if (boundBuffer != null)
			boundBuffer.unbind();
	}
	
	/**
	 * Marks a target's binding as unknown, for example after other code has bound buffers
	 * directly.
	 */
	public static void clobberBuffers(boolean array, boolean element)
	{
		if (array)
			boundBuffers[0] = unbindArrayBuffer;
		if (element)
			boundBuffers[1] = unbindElementBuffer;
	}
	
	private void realize(boolean shouldBeBound)
	{
		if (bufferName == 0)
		{
			provider.load();
			GLBridge.gl.glGenBuffers(1, names, 0);
			bufferName = names[0];
			destructionReference = new NativeObjectDestructionReference(this, bufferName, bufferDestroyer);
			GLBridge.gl.glBindBuffer(bindingTarget, bufferName);
			allocatedBufferSize = provider.getBufferSize();
			GLBridge.gl.glBufferData(bindingTarget, allocatedBufferSize,
                                     provider.getBuffer(), provider.getUsageHint());
			if (shouldBeBound)
				boundBuffers[bindingTarget - GLBridge.GL_ARRAY_BUFFER] = this;
			else
			{
				// Restores the previous binding when the caller did not ask for this buffer to
				// stay bound; a sentinel slot is left with this buffer bound.
				if (bindingTarget == GLBridge.GL_ARRAY_BUFFER)
				{
					if (boundBuffers[0] != null && boundBuffers[0] != unbindArrayBuffer)
        				boundBuffers[0].bind();
					else if (boundBuffers[0] == null)
						GLBridge.gl.glBindBuffer(bindingTarget, 0);
				}
				else
				{
					if (boundBuffers[1] != null && boundBuffers[1] != unbindElementBuffer)
						boundBuffers[1].bind();
					else if (boundBuffers[1] == null)
						GLBridge.gl.glBindBuffer(bindingTarget, 0);
				}
			}
			dirtyLength = 0;
			provider.unload();
		}
	}
	
	private void update()
	{
		GLBridge.gl.glBindBuffer(bindingTarget, bufferName);
		// If the range goes past the allocation, the whole store is reallocated at
		// dirtyStart+dirtyLength bytes; otherwise only that range is uploaded.
		if (dirtyStart + dirtyLength > allocatedBufferSize)
		{
			allocatedBufferSize = dirtyStart + dirtyLength;
			GLBridge.gl.glBufferData(bindingTarget, allocatedBufferSize, provider.getBuffer(), provider.getUsageHint());
		}
		else
			GLBridge.gl.glBufferSubData(bindingTarget, dirtyStart, dirtyLength, provider.getBuffer(), dirtyStart);
		provider.unload();
		dirtyLength = 0;
	}
	
	@Override
	public void contextLost()
	{
		// The old name is gone with the context, so the next bind or deferred run creates a new
		// buffer, and the old name must not be deleted later in the new context.
		if (destructionReference != null)
			destructionReference.invalidate();
		bufferName = 0;
	}
	
	/**
	 * load is called before getBuffer and getBufferSize are read, and unload after the upload.
	 */
	public static interface DataProvider
	{
		/**Load the data into the Buffer.  The offset in the buffer should be 0.
		 * @return The Buffer to stream data out of to the vertex buffer
		 */
		public Buffer getBuffer();
		/**The amount of space allocated for the buffer, in bytes
		 */
		public int getBufferSize();
		/**The usage hint for the call to glBufferData
		 */
		public int getUsageHint();
		/**Called to indicate that the data will be used
		 */
		public void load();
		/**Called to indicate that the data is no longer necessary.
		 */
		public void unload();
	}
	
	public static class BufferDataProvider implements DataProvider
	{
		private ByteBuffer myBuffer;
		private int bufferSize;
		private int usageHint;
		
		public BufferDataProvider(ByteBuffer data, int usageHint)
		{	
			this.usageHint = usageHint;
			setData(data);
		}
		
		public BufferDataProvider(float[] data, int usageHint)
		{
			this(data, 0, data.length, usageHint);
		}
		
		public BufferDataProvider(float[] data, int start, int numFloats, int usageHint)
		{
			this.usageHint = usageHint;
			setData(data, start, numFloats);
		}
		
		public BufferDataProvider(short[] data, int usageHint)
		{
			this(data, 0, data.length, usageHint);
		}
		
		public BufferDataProvider(short[] data, int start, int numShorts, int usageHint)
		{
			this.usageHint = usageHint;
			setData(data, start, numShorts);
		}
		
		public BufferDataProvider(byte[] data, int usageHint)
		{
			this(data, 0, data.length, usageHint);
		}
		
		public BufferDataProvider(byte[] data, int start, int numBytes, int usageHint)
		{
			this.usageHint = usageHint;
			setData(data, start, numBytes);
		}
		
		public void setData(ByteBuffer data)
		{
			myBuffer = data;
			// Takes the buffer as it is, and its capacity as the byte size.
			bufferSize = myBuffer.capacity();
		}
		
		public void setData(float[] data)
		{
			setData(data, 0, data.length);
		}
		
		public void setData(float[] data, int start, int numFloats)
		{
			// Four bytes per float: 6 floats give 24 bytes. Writing through a view leaves myBuffer
			// at position 0.
			bufferSize = 4*numFloats;
			myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			FloatBuffer fBuffer = myBuffer.asFloatBuffer();
			fBuffer.put(data, start, numFloats);
		}
		
		public void setData(short[] data)
		{
			setData(data, 0, data.length);
		}
		
		public void setData(short[] data, int start, int numShorts)
		{
			bufferSize = 2*numShorts;
			myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			ShortBuffer sBuffer = myBuffer.asShortBuffer();
			sBuffer.put(data, start, numShorts);
		}
		
		public void setData(byte[] data)
		{
			setData(data, 0, data.length);
		}
		
		public void setData(byte[] data, int start, int numBytes)
		{
			bufferSize = numBytes;
			myBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
			// The bulk put advances the position by numBytes.
			myBuffer.put(data, start, numBytes);
			// Set position to 0
			myBuffer.rewind();
		}
		
		public Buffer getBuffer()
		{
			return myBuffer;
		}

		public int getBufferSize()
		{
			return bufferSize;
		}

		public int getUsageHint()
		{
			return usageHint;
		}

		public void load()
		{
			// do nothing
		}

		public void unload()
		{
			// do nothing
		}
	}
}
