package com.welronix.ui.objects;

import com.welronix.util.Log;
import com.welronix.util.WeakValueHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AtlasModel defines a 3D object loaded from a model file. It can be added to
 * an AtlasObjectGroup (with a TextureAtlas), so it can easily be combined with
 * textured 2D graphics. Multiple instances of the same model share the vertex
 * data.
 */
public class AtlasModel extends AtlasObject {
    /**
     * Vertex data for one model file, held once per model name and shared by every AtlasModel
     * built from that name.
     */
    private static class ModelInfo {
        float[] positionData;
        float[] normalData;
        float[] textureData;
        short[] indexData;
    }

    /**
     * The cache holds its values weakly, so a model's arrays can be collected once no AtlasModel
     * refers to them, and are reloaded on the next request.
     */
    private static WeakValueHashMap<String, ModelInfo> modelInfo = new WeakValueHashMap<String, AtlasModel.ModelInfo>();

    /**
     * Returns the cached data for modelName, loading and converting the file on a miss, or null if
     * the file cannot be found.
     */
    private static ModelInfo getModelInfo(String modelName) {
        // Holding the cache lock across the load means concurrent callers for the same name load
        // the file once and share the result.
        synchronized (modelInfo) {
            ModelInfo info = modelInfo.get(modelName);
            if (info == null) {
                ModelFile modelFile = ModelFile.load(modelName);
                if (modelFile == null) {
                    Log.tagW("AtlasModel", "Couldn't find model: %s.  Trouble ahead!", modelName);
                    return null;
                }
                // Repacks the file into tightly packed float arrays: 3 floats per position, 3 per
                // normal and 2 per texture coordinate, with 2-byte indices. Absent attributes get
                // size 0.
                modelFile = modelFile.repack(0, modelFile.hasPositionData ? 3 : 0, modelFile.hasPositionData ? ModelFile.DATA_TYPE_FLOAT : ModelFile.DATA_TYPE_NONE, 0,
                        modelFile.hasNormalData ? 3 : 0, modelFile.hasNormalData ? ModelFile.DATA_TYPE_FLOAT : ModelFile.DATA_TYPE_NONE, 0, modelFile.hasTextureData ? 2 : 0,
                        modelFile.hasTextureData ? ModelFile.DATA_TYPE_FLOAT : ModelFile.DATA_TYPE_NONE, 0, 1.0f, 1.0f, 2, false);
                info = new ModelInfo();
                if (modelFile.hasPositionData) {
                    info.positionData = new float[modelFile.vertexCount * modelFile.positionSize];
                    // Native byte order must match the order the repacked bytes were written in.
                    // Array length is vertexCount * positionSize, for example 100 vertices * 3 =
                    // 300 floats.
                    ByteBuffer.wrap(modelFile.getPositionData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(info.positionData);
                }
                if (modelFile.hasNormalData) {
                    info.normalData = new float[modelFile.vertexCount * modelFile.normalSize];
                    ByteBuffer.wrap(modelFile.getNormalData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(info.normalData);
                }
                if (modelFile.hasTextureData) {
                    info.textureData = new float[modelFile.vertexCount * modelFile.textureSize];
                    ByteBuffer.wrap(modelFile.getTextureData()).order(ByteOrder.nativeOrder()).asFloatBuffer().get(info.textureData);
                }
                // Indices are always read, even when no attribute data is present.
                info.indexData = new short[modelFile.indexCount];
                ByteBuffer.wrap(modelFile.getIndexData()).order(ByteOrder.nativeOrder()).asShortBuffer().get(info.indexData);
                modelInfo.put(modelName, info);
            }
            return info;
        }
    }

    /**
     * Create a new instance of the model represented by the given model file
     * name.
     * 
     * @param modelName
     *            The name of the model file to use.
     * @param group
     *            The AtlasObjectGroup to which this AtlasObject will be added.
     * @param textureName
     *            The name of this AtlasObject's texture in the group's atlas.
     */
    public AtlasModel(String modelName, AtlasObjectGroup group, String textureName) {
        // A missing model file yields a null info, so the delegated constructor fails when it
        // reads its fields.
        this(getModelInfo(modelName), group, textureName);
    }

    private AtlasModel(ModelInfo info, AtlasObjectGroup group, String textureName) {
        // No color array is passed, so models take their color from the group.
        super(group, textureName, info.positionData, info.normalData, null, info.textureData, info.indexData);
    }
}
