/*
 * Loads a mesh from a model file into a vertex buffer and an index buffer and draws it as indexed
 * triangles. Construction by file name goes through a static, weakly valued cache, and a later
 * model with the same name shares the first one's buffers, index data and bounds instead of
 * reading the file again. Attribute arrays are not built during loading: a pending Runnable is
 * stored and run on the next render, and contextLost stores a new one that rebuilds the arrays
 * with the buffer's current name. initStatics creates the cache, so it must run before any model
 * is made by name.
 */
package com.welronix.ui.objects;

import android.opengl.GLES20;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.Log;
import com.welronix.util.WeakValueHashMap;

import java.nio.Buffer;

public class Model extends Object3D implements Director.ContextLostListener {
	/**
	 * The bounding box is copied from the model file, or from the source model for a cached copy,
	 * and is returned by the getMin and getMax methods.
	 */
	private float minX, maxX, minY, maxY, minZ, maxZ;

	private float scaleFactor;

	/**
	 * Bit set of the ModelFile.VERTEX_TYPE flags for the attributes present; each flag decides
	 * whether the matching array is built.
	 */
	private int type;
	private int indexType;
	private int indexCount;
	private String name;
	/**
	 * Model whose buffers this one shares; null when this model loaded its own file.
	 */
	private Model originalModel;
	/**
	 * Pending attribute setup, run and cleared by the first render after it is stored.
	 */
	private Runnable finishInitialization;
	private VertexBufferObject arrayBuffer;
	private static WeakValueHashMap<String, Model> cache;

	public static void initStatics() {
		cache = new WeakValueHashMap<String, Model>();
		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable() {
			public void run() {
				flushCache();
			}
		});
	}

	private static void flushCache() {
		synchronized (Model.class) {
		}
	}

	public Model(String fileName) {
		synchronized (Model.class) {
			// Lookup and insert share one lock on the class, so two constructors loading the same
			// name cannot both miss and both read the file.
			Model cachedModel = cache.get(fileName);
			if (cachedModel == null) {
				if (!loadFromFile(fileName)) {
					throw new RuntimeException("Couldn't load model file " + fileName + ".");
				}
				cache.put(fileName, this);
			} else {
				if (!loadFromModel(cachedModel)) {
					throw new RuntimeException("Unable to load model from existing model: " + cachedModel);
				}
			}
		}
	}

	protected Model() {
	}

	protected Model(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		String modelName = loader.getString("name");
		// Restores by name alone: geometry is shared from the cache when present, otherwise read
		// from disk, but unlike the constructor this path does not put the result into the cache.
		if (cache.containsKey(modelName)) {
			if (!loadFromModel(cache.get(modelName))) {
				throw new StateSaverException("Unable to load model from cache: " + modelName);
			}
		} else {
			if (!loadFromFile(modelName)) {
				throw new StateSaverException("Unable to load model from disk: " + modelName);
			}
		}
		super.initWithStateLoader(loader);
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.put("name", name);
	}

	/**
	 * Rounds up to the next multiple of 4: for 6, 6 & 3 is 2, so the result is (6 | 3) + 1 = 8,
	 * while 8 stays 8.
	 */
	private static int roundUpTo4(int i) {
		if ((i & 3) != 0) {
			i = (i | 3) + 1;
		}
		return i;
	}

	private static int glTypeFromFormat(int format) {
		switch (format) {
			case ModelFile.DATA_TYPE_SHORT:
				return GLES20.GL_SHORT;
			case ModelFile.DATA_TYPE_FLOAT:
				return GLES20.GL_FLOAT;
			default:
				// Any other format is treated as bytes.
				return GLES20.GL_BYTE;
		}
	}

	private static ModelFile loadModelFile(String modelFileName) {
		ModelFile file = ModelFile.load(modelFileName);
		if (file == null) {
			Log.tagW("Model", "Couldn't find file: %s", new Object[] { modelFileName });
			return null;
		} else {
			float textureScaleFactor = file.textureScaleFactor;
			int positionSize = file.positionSize;
			int normalSize = file.normalSize;
			int textureSize = file.textureSize;
			int positionType = file.positionType;
			int normalType = file.normalType;
			int textureType = file.textureType;
			// newVertexSize accumulates the packed, 4-byte aligned vertex size
			int newVertexSize = roundUpTo4(positionSize * ModelFile.DATA_TYPE_TO_SIZE_ARRAY[positionType]);
			int newNormalOffset = file.normalOffset;
			int newTextureOffset = file.textureOffset;
			// A type of 0 means the attribute is absent, so it keeps the file's offset and adds
			// nothing to the size. For example, with positions taking 6 bytes, normals start at 8.
			if (normalType != 0) {
				newNormalOffset = newVertexSize;
				newVertexSize += roundUpTo4(normalSize * ModelFile.DATA_TYPE_TO_SIZE_ARRAY[normalType]);
			}
			if (textureType != 0) {
				newTextureOffset = newVertexSize;
				newVertexSize += roundUpTo4(textureSize * ModelFile.DATA_TYPE_TO_SIZE_ARRAY[textureType]);
			}
			// The repacked file puts positions at offset 0, with normals and then texture
			// coordinates after them, each section padded to 4 bytes, and it keeps the file's own
			// scale factors.
			return file.repack(newVertexSize, positionSize, positionType, 0, normalSize, normalType, newNormalOffset,
					textureSize, textureType, newTextureOffset, file.positionScaleFactor, textureScaleFactor,
					2, true);
		}
	}

	private boolean loadFromFile(String modelFileName) {
		name = modelFileName;
		type = 0;
		ModelFile file = loadModelFile(modelFileName);
		if (file == null) {
			return false;
		} else {
			final int positionSize = file.positionSize;
			final int normalSize = file.normalSize;
			final int textureSize = file.textureSize;
			final int positionType = file.positionType;
			final int normalType = file.normalType;
			final int textureType = file.textureType;
			final int positionOffset = file.positionOffset;
			final int normalOffset = file.normalOffset;
			final int textureOffset = file.textureOffset;
			final int vertexSize = file.vertexSize;
			final float textureScaleFactor = file.textureScaleFactor;

			// Indices are always drawn as unsigned shorts.
			indexType = GLES20.GL_UNSIGNED_SHORT;
			indexCount = file.indexCount;
			scaleFactor = file.positionScaleFactor;
			// Each provider holds the repacked file and can reread it by name after unload.
			arrayBuffer = new VertexBufferObject(ModelFileDataProvider.vertexDataProvider(file, modelFileName),
					GLBridge.GL_ARRAY_BUFFER);
			setElementArrayBuffer(new VertexBufferObject(ModelFileDataProvider.indexDataProvider(file, modelFileName),
					GLBridge.GL_ELEMENT_ARRAY_BUFFER));
			// A scale factor of 0 is taken as unset and leaves the node's scale unchanged.
			if (scaleFactor != 0) {
				setScale(scaleFactor);
			}
			if (file.hasPositionData) {
				type |= ModelFile.VERTEX_TYPE_POSITION;
			}
			if (file.hasNormalData) {
				type |= ModelFile.VERTEX_TYPE_NORMAL;
			}
			if (file.hasTextureData) {
				type |= ModelFile.VERTEX_TYPE_TEXTURE;
				setTextureScale(textureScaleFactor);
			}
			// The arrays need arrayBuffer's name, so building them waits until render runs this
			// setup; the file's layout values are captured as finals for it.
			finishInitialization = new Runnable() {
				public void run() {
					if ((type & ModelFile.VERTEX_TYPE_POSITION) != 0) {
						setVertexArray(new GLArray(positionSize, glTypeFromFormat(positionType), vertexSize,
								positionOffset, arrayBuffer.getBufferName()));
					}

					if ((type & ModelFile.VERTEX_TYPE_NORMAL) != 0) {
						setNormalArray(new GLArray(normalSize, glTypeFromFormat(normalType), vertexSize, normalOffset,
								arrayBuffer.getBufferName()));
					}

					if ((type & ModelFile.VERTEX_TYPE_TEXTURE) != 0) {
						setTextureArray(new GLArray(textureSize, glTypeFromFormat(textureType), vertexSize,
								textureOffset, arrayBuffer.getBufferName()));
					}
				}
			};
			// Registered so that contextLost can queue a rebuild against the buffer's current
			// name.
			Director.addContextLostListener(this);

			minX = file.getMinX();
			maxX = file.getMaxX();
			minY = file.getMinY();
			maxY = file.getMaxY();
			minZ = file.getMinZ();
			maxZ = file.getMaxZ();

			return true;
		}
	}

	@Override
	public void contextLost() {
		// A pending setup reads the buffer names when it runs, so it is kept as it is.
		if (finishInitialization != null) {
			return;
		}
		// A copy first resyncs to the original's current arrays, which it then rebuilds.
		if (originalModel != null) {
			setVertexArray(originalModel.getVertexArray());
			setNormalArray(originalModel.getNormalArray());
			setTextureArray(originalModel.getTextureArray());
		}
		// Keeps each array's size, type, stride and offset and replaces only the buffer name,
		// using the one arrayBuffer reports when this setup runs.
		finishInitialization = new Runnable() {
			public void run() {
				if ((type & ModelFile.VERTEX_TYPE_POSITION) != 0) {
					GLArray vertexArray = getVertexArray();
					setVertexArray(new GLArray(vertexArray.size, vertexArray.type, vertexArray.stride,
							vertexArray.offset, arrayBuffer.getBufferName()));
				}

				if ((type & ModelFile.VERTEX_TYPE_NORMAL) != 0) {
					GLArray normalArray = getNormalArray();
					setNormalArray(new GLArray(normalArray.size, normalArray.type, normalArray.stride,
							normalArray.offset, arrayBuffer.getBufferName()));
				}

				if ((type & ModelFile.VERTEX_TYPE_TEXTURE) != 0) {
					GLArray textureArray = getTextureArray();
					setTextureArray(new GLArray(textureArray.size, textureArray.type, textureArray.stride,
							textureArray.offset, arrayBuffer.getBufferName()));
				}
			}
		};
	}

	private boolean loadFromModel(Model model) {
		type = model.type;
		arrayBuffer = model.arrayBuffer;
		setElementArrayBuffer(model.getElementArrayBuffer());
		indexCount = model.indexCount;
		scaleFactor = model.scaleFactor;
		if (scaleFactor != 0) {
			setScale(scaleFactor);
		}
		// Runs the original's pending setup first, if any, so its arrays exist, then copies its
		// texture scale and arrays.
		finishInitialization = new Runnable() {
			public void run() {
				originalModel.finishInitialization();
				setTextureScale(originalModel.getTextureScale());
				setTextureArray(originalModel.getTextureArray());
				setNormalArray(originalModel.getNormalArray());
				setVertexArray(originalModel.getVertexArray());
			}
		};
		indexType = model.indexType;
		name = model.name;
		minX = model.minX;
		maxX = model.maxX;
		minY = model.minY;
		maxY = model.maxY;
		minZ = model.minZ;
		maxZ = model.maxZ;
		// The setup above reads this field only when it runs, so setting it here, before any
		// render, is enough.
		originalModel = model;
		Director.addContextLostListener(this);
		return true;
	}

	@Override
	public float getMaxZ() {
		return maxZ;
	}

	@Override
	public float getMinZ() {
		return minZ;
	}

	@Override
	public float getMaxY() {
		return maxY;
	}

	@Override
	public float getMinY() {
		return minY;
	}

	@Override
	public float getMaxX() {
		return maxX;
	}

	@Override
	public float getMinX() {
		return minX;
	}

	/**
	 * The field is cleared after running, so each stored setup runs once.
	 */
	private void finishInitialization() {
		if (finishInitialization != null) {
			finishInitialization.run();
			finishInitialization = null;
		}
	}

	@Override
	public void render() {
		if (finishInitialization != null) {
			finishInitialization();
		}
		super.render();
	}

	@Override
	protected void doRender() {
		GLBridge.gl.prepareToDraw();
		// Draws indexCount indices from the start of the element buffer as separate triangles,
		// three indices per triangle.
		GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, indexType, 0);
	}

	@Override
	protected boolean getHasContent() {
		return true;
	}

	/**
	 * @return The factor to scale the points in the model to achieve real world
	 *         dimensions.
	 */
	protected float getVertexScaleFactor() {
		return scaleFactor;
	}

	public int getType() {
		return type;
	}

	public VertexBufferObject getArrayBuffer() {
		return arrayBuffer;
	}

	@Override
	public String toString() {
		return super.toString() + "; Model: {Name: " + name + "}";
	}

	/**
	 * Feeds a VertexBufferObject either the vertex bytes or the index bytes of one model file, as
	 * chosen by forVertices.
	 */
	private static class ModelFileDataProvider implements VertexBufferObject.DataProvider {
		private ModelFile file;
		private boolean forVertices;
		private String name;

		private ModelFileDataProvider(ModelFile file, String name, boolean forVertices) {
			this.file = file;
			this.forVertices = forVertices;
			this.name = name;
		}

		public static ModelFileDataProvider vertexDataProvider(ModelFile file, String name) {
			return new ModelFileDataProvider(file, name, true);
		}

		public static ModelFileDataProvider indexDataProvider(ModelFile file, String name) {
			return new ModelFileDataProvider(file, name, false);
		}

		public Buffer getBuffer() {
			return forVertices ? file.getVertexBuffer() : file.getIndexBuffer();
		}

		public int getBufferSize() {
			// The size is in bytes: for example, 100 vertices of 20 bytes give 2000.
			return forVertices ? (file.vertexSize * file.vertexCount) : (file.indexSize * file.indexCount);
		}

		public int getUsageHint() {
			return GLES20.GL_STATIC_DRAW;
		}

		/**
		 * After unload the file is reread and repacked by name through the same path as the first
		 * load.
		 */
		public void load() {
			if (file == null) {
				file = loadModelFile(name);
			}
		}

		public void unload() {
			file = null;
		}

	}

}
