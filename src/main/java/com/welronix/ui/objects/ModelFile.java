/*
 * Loads a binary indexed mesh from a named resource into interleaved vertex bytes plus a byte or
 * short index array, and can reshape it into other layouts. load checks a magic header and a
 * version, then one of two header parsers fills the layout fields (stride, and for each attribute
 * its component count, type, offset and scale) and hands the stream to readModelData, which reads
 * the vertex and index blocks and brings them to host byte order. Getters expose the data as
 * direct buffers, cached per-attribute arrays or caller-supplied copies, and compute bounding
 * extents lazily. repack builds a new instance with a requested layout by copying or converting
 * each attribute and the indices through the block-copy and conversion helpers. The layout fields
 * must keep describing packedVertexData, since the getters and repack locate every attribute's
 * bytes through them.
 */
package com.welronix.ui.objects;

import com.welronix.system.ResourceLoader;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Instances come from load or repack; a fresh instance has every layout field at zero and every
 * data array null until one of those fills it.
 */
public class ModelFile {
    /**
     * Component types; they are used directly as indices into DATA_TYPE_TO_SIZE_ARRAY and
     * NORMAL_RESCALE_FACTORS, so they must stay 0 to 3 in this order.
     */
    public static final int DATA_TYPE_NONE = 0;
    public static final int DATA_TYPE_BYTE = 1;
    public static final int DATA_TYPE_SHORT = 2;
    public static final int DATA_TYPE_FLOAT = 3;
    
    /**
     * Bit flags; the combined values 1, 3, 5 and 7 are the vertex-format codes loadDataFromCMDL1
     * accepts, and 3 and 7 are the two that swapVertexEndianIfNecessary rewrites.
     */
    public static final int VERTEX_TYPE_POSITION = 1 << 0;
    public static final int VERTEX_TYPE_NORMAL = 1 << 1;
    public static final int VERTEX_TYPE_POSITION_NORMAL = VERTEX_TYPE_POSITION | VERTEX_TYPE_NORMAL;
    public static final int VERTEX_TYPE_TEXTURE = 1 << 2;
    public static final int VERTEX_TYPE_POSITION_TEXTURE = VERTEX_TYPE_POSITION | VERTEX_TYPE_TEXTURE;
    public static final int VERTEX_TYPE_POSITION_NORMAL_TEXTURE = VERTEX_TYPE_POSITION_NORMAL | VERTEX_TYPE_TEXTURE;
    
    /**
     * Attribute-kind codes found in version 2 attribute records; kind 3 has no case in
     * loadDataFromCMDL2, so such records are logged and skipped.
     */
    private final static int STANDARD_ATTRIBUTE_POSITION            = 0;
    private final static int STANDARD_ATTRIBUTE_TEXTURE_COORDINATES = 1;
    private final static int STANDARD_ATTRIBUTE_NORMALS             = 2;
    private final static int STANDARD_ATTRIBUTE_COLORS              = 3; //not yet supported
    
    /**
     * Byte width of one component for each DATA_TYPE constant, e.g. DATA_TYPE_FLOAT gives 4, so
     * three float position components take 12 bytes.
     */
    final static int[] DATA_TYPE_TO_SIZE_ARRAY = {0, 1, 2, 4};
    
    /**
     * vertexCount is read as an unsigned 16-bit value, so it is at most 65535; indexCount is read
     * as a signed 32-bit int.
     */
    int vertexCount;
    int indexCount;
    
    /**
     * vertexSize is the byte stride of one interleaved vertex; indexSize is the byte width of one
     * index, 1 or 2 after loading.
     */
    int vertexSize;
    int indexSize;
    
    /**
     * For each attribute, Size is its component count, Offset its byte offset inside one
     * interleaved vertex, Type a DATA_TYPE constant, and the scale factor is what stored values
     * are multiplied by to get real coordinates.
     */
    int positionSize;
    int positionOffset;
    int positionType;
    float positionScaleFactor;
    
    int normalSize;
    int normalOffset;
    int normalType;
    
    int textureSize;
    int textureOffset;
    int textureType;
    float textureScaleFactor;
    
    boolean hasPositionData;
    boolean hasNormalData;
    boolean hasTextureData;
    
    /**
     * Interleaved vertex bytes, vertexSize per vertex; null after a short vertex read and in a
     * repack result built without interleaving.
     */
    private byte[] packedVertexData;
    /**
     * Index bytes, indexSize per index; null after a short index read.
     */
    private byte[] indexData;
    
    /**
     * Tightly packed per-attribute arrays, either caches filled by the no-argument getters or the
     * only vertex storage of a non-interleaved repack result; when set they are preferred over
     * packedVertexData by recalculateExtents and repack.
     */
    private byte[] positionData;
    private byte[] normalData;
    private byte[] textureData;
    
    /**
     * Direct copies made on first request; later changes to the byte arrays do not reach them.
     */
    private ByteBuffer vertexBuffer;
    private ByteBuffer indexBuffer;
    
    /**
     * True once the min/max fields hold values, either from a version 2 position record or from
     * recalculateExtents.
     */
    private boolean extentsValid;
    private float minX, maxX;
    private float minY, maxY;
    private float minZ, maxZ;
    
    /**
     * Stored multi-byte values follow the host order after loading, so this flag picks both the
     * load-time handling and the reader used for extents.
     */
    private static final boolean IS_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    
    /**
     * Returns null instead of throwing for a missing resource, bad magic, unsupported version or
     * format, or a short read; an IOException is logged here and also gives null.
     */
    public static ModelFile load(String filename) {
        ModelFile file = new ModelFile();
        try {
            if (file.loadDataFromCMDL(filename)) return file;
            return null;
        }
        catch (IOException e) {
            Log.tagE("ModelFile", "Error while reading %s", e, filename);
        }
        return null;
    }

    /**
     * Reads a six-byte magic and a 16-bit version, then sends version 2 to loadDataFromCMDL2,
     * versions 0 and 1 to loadDataFromCMDL1, and rejects anything higher.
     */
    private boolean loadDataFromCMDL(String filename) throws IOException {
        InputStream input = ResourceLoader.getInstance().loadResourceNamed(filename);
        if (input == null) {
            Log.tagW("Model", "couldn't find file %s", filename);
            return false;
        }
        
        // Both parsers cast their DataInput back to InputStream for the bulk reads, so the object
        // built here has to be an InputStream as well.
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(input);

        byte[] header = new byte[6];
        in.read(header);

        // The six bytes must be exactly C, M, d, l, i, P; anything else closes the stream and
        // fails the load.
        if (header[0] != 'C' || header[1] != 'M' || header[2] != 'd' || header[3] != 'l' || header[4] != 'i'
                || header[5] != 'P') {
            Log.tagW("ModelFile", "%s is not a model file.", filename);
            in.close();
            return false;
        }

        boolean result = false;
        int version = in.readUnsignedShort();
        if (version <= 2) {
            if (version == 2) {
                result = loadDataFromCMDL2(in, filename);
            } else {
                result = loadDataFromCMDL1(in, filename, version);
            }
            // This close matters when loadDataFromCMDL1 rejects the vertex format, which returns
            // before readModelData and so leaves the stream open; otherwise readModelData has
            // already closed it.
            try {
                in.close();
            } catch (IOException e) { //ignore - it was closed earlier probably because of an error
            }
        } 
        else {
            Log.tagW("%s: Unsupported model version %i", filename, version);
            in.close();
        }
        
        return result;
    }
    
    /**
     * Versions 0 and 1 have fixed layouts chosen by the vertex-format code: every component is a
     * 16-bit short, positions start at byte 0, normals follow the positions and texture
     * coordinates come last.
     */
    private boolean loadDataFromCMDL1(DataInput in, String filename, int version) throws IOException {
        int vertexFormat = in.readUnsignedShort();
        positionScaleFactor = in.readFloat();
        // Version 1 and later store the texture scale factor right after the position scale
        // factor.
        if (version > 0) {
            textureScaleFactor = in.readFloat();
        } else {
            //version 0 files carry no texture scale factor
            textureScaleFactor = 1.0f / 4096.0f; 
        }
        // The header ends with a 16-bit vertex count followed by a 32-bit index count; the vertex
        // bytes start right after.
        vertexCount = in.readUnsignedShort();
        indexCount = in.readInt();
        
        switch(vertexFormat) {
            case VERTEX_TYPE_POSITION:
                // Three position shorts make a 6-byte vertex.
                vertexSize = 6;
                hasPositionData = true;
                hasNormalData = false;
                hasTextureData = false;
                
                positionSize = 3;
                normalSize = 0;
                textureSize = 0;
                positionType = DATA_TYPE_SHORT;
                normalType = DATA_TYPE_SHORT;
                textureType = DATA_TYPE_SHORT;
                positionOffset = 0;
                break;
                
            case VERTEX_TYPE_POSITION_NORMAL:
                // Three position shorts, then three normal shorts at byte 6, give 12 bytes per
                // vertex.
                vertexSize = 12;
                
                hasPositionData = true;
                hasNormalData = true;
                hasTextureData = false;
                
                positionSize = 3;
                positionType = DATA_TYPE_SHORT;
                positionOffset = 0;
                
                normalSize = 3;
                normalType = DATA_TYPE_SHORT;
                normalOffset = 6;
                
                textureSize = 0;
                textureType = DATA_TYPE_SHORT;
                break;
                
            case VERTEX_TYPE_POSITION_TEXTURE:
                // Three position shorts, then two texture shorts at byte 6, give 10 bytes per
                // vertex; normalSize 0 means no normal bytes are read from the layout.
                vertexSize = 10;
                
                hasPositionData = true;
                hasNormalData = false;
                hasTextureData = true;
                
                positionSize = 3;
                positionType = DATA_TYPE_SHORT;
                positionOffset = 0;
                
                normalSize = 0;
                normalType = DATA_TYPE_SHORT;
                normalOffset = 2;
                
                textureSize = 2;
                textureType = DATA_TYPE_SHORT;
                textureOffset = 6;
                break;
                
            case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
                // 6 position bytes, 6 normal bytes at offset 6 and 4 texture bytes at offset 12
                // give 16 bytes per vertex.
                vertexSize = 16;
                
                hasPositionData = true;
                hasNormalData = true;
                hasTextureData = true;
                
                positionSize = 3;
                positionType = DATA_TYPE_SHORT;
                positionOffset = 0;
                
                normalSize = 3;
                normalType = DATA_TYPE_SHORT;
                normalOffset = 6;
                
                textureSize = 2;
                textureType = DATA_TYPE_SHORT;
                textureOffset = 12;
                break;
                
            // An unknown code fails before any vertex bytes are read, leaving the stream for
            // loadDataFromCMDL to close.
            default:
                Log.tagW("Model", "%s: Unsupported vertex format: %d", filename, vertexFormat);
                return false;
        }
        
        // The format code is passed on so swapVertexEndianIfNecessary can recognise the two
        // formats it rewrites.
        return readModelData((InputStream) in, filename, vertexFormat);
    }
    
    /**
     * Runs right after the raw vertex read. Formats 7 and 3 are rewritten into a wider layout with
     * float positions and byte normals on little-endian hosts and throw on big-endian ones; any
     * other code, including the 0 passed for version 2, is only byte-swapped, and only on
     * big-endian hosts.
     */
    private void swapVertexEndianIfNecessary(int vertexDataSize, int vertexFormat) {
        if (vertexFormat == VERTEX_TYPE_POSITION_NORMAL_TEXTURE) {
            //positions are rescaled to floats; one byte of each normal component is kept, padded to 4 bytes
            byte[] data = new byte[vertexCount * 20];
            if (IS_LITTLE_ENDIAN) {
                int ds = 0;
                for (int i = 0; i < vertexCount; ++i) {
                    int bits;
                    // mpos is the start of vertex i in the 16-byte source layout, while ds walks
                    // the 20-byte output.
                    int mpos = i * 16;
                    
                    // Each position short is assembled from its two little-endian bytes,
                    // sign-extended by the short cast, multiplied by the scale and stored as a
                    // little-endian float. Example: bytes 0x00 0x02 give 512, and with a scale of
                    // 1/256 the stored float is 2.0.
                    bits = Float.floatToIntBits(positionScaleFactor * (short) ((packedVertexData[mpos] & 0xFF) | ((packedVertexData[mpos + 1] & 0xFF) << 8)));
                    data[ds++] = (byte) bits;
                    data[ds++] = (byte) (bits >>> 8);
                    data[ds++] = (byte) (bits >>> 16);
                    data[ds++] = (byte) (bits >>> 24);
                    
                    bits = Float.floatToIntBits(positionScaleFactor * (short) ((packedVertexData[mpos + 2] & 0xFF) | ((packedVertexData[mpos + 3] & 0xFF) << 8)));
                    data[ds++] = (byte) bits;
                    data[ds++] = (byte) (bits >>> 8);
                    data[ds++] = (byte) (bits >>> 16);
                    data[ds++] = (byte) (bits >>> 24);
                    
                    bits = Float.floatToIntBits(positionScaleFactor * (short) ((packedVertexData[mpos + 4] & 0xFF) | ((packedVertexData[mpos + 5] & 0xFF) << 8)));
                    data[ds++] = (byte) bits;
                    data[ds++] = (byte) (bits >>> 8);
                    data[ds++] = (byte) (bits >>> 16);
                    data[ds++] = (byte) (bits >>> 24);
                    
                    // Bytes 7, 9 and 11 are the high bytes of the three little-endian normal
                    // shorts at offset 6, so each normal becomes a signed byte of about value/256;
                    // e.g. 0x3F80 keeps 0x3F.
                    data[ds++] = packedVertexData[mpos + 7];
                    data[ds++] = packedVertexData[mpos + 9];
                    data[ds++] = packedVertexData[mpos + 11];
                    ds++; //padding byte
                    
                    // The two texture shorts are copied unchanged and now start at byte 16.
                    data[ds++] = packedVertexData[mpos + 12];
                    data[ds++] = packedVertexData[mpos + 13];
                    data[ds++] = packedVertexData[mpos + 14];
                    data[ds++] = packedVertexData[mpos + 15];
                }
                // The layout fields are changed to match the new bytes: float positions need no
                // further scaling, byte normals sit at 12 and the stride grows from 16 to 20.
                positionScaleFactor = 1.0f;
                positionType = DATA_TYPE_FLOAT;
                vertexSize = 20;
                normalType = DATA_TYPE_BYTE;
                normalOffset = 12;
                textureOffset = 16;
            }
            else {
                // This is not an IOException, so it escapes load, which only catches IOException.
                throw new UnsupportedOperationException("Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");
            }
            packedVertexData = data;
        }
        else if (vertexFormat == VERTEX_TYPE_POSITION_NORMAL) {
            //positions are rescaled to floats; one byte of each normal component is kept, padded to 4 bytes
            byte[] data = new byte[vertexCount * 16];
            if (IS_LITTLE_ENDIAN) {
                int ds = 0;
                for (int i = 0; i < vertexCount; ++i) {
                    int bits;
                    // Same rewrite for the 12-byte layout without texture coordinates; 12 float
                    // bytes plus 4 normal bytes make a 16-byte output stride.
                    int mpos = i * 12;
                    
                    bits = Float.floatToIntBits(positionScaleFactor * (short) ((packedVertexData[mpos] & 0xFF) | ((packedVertexData[mpos + 1] & 0xFF) << 8)));
                    data[ds++] = (byte) bits;
                    data[ds++] = (byte) (bits >>> 8);
                    data[ds++] = (byte) (bits >>> 16);
                    data[ds++] = (byte) (bits >>> 24);
                    
                    bits = Float.floatToIntBits(positionScaleFactor * (short) ((packedVertexData[mpos + 2] & 0xFF) | ((packedVertexData[mpos + 3] & 0xFF) << 8)));
                    data[ds++] = (byte) bits;
                    data[ds++] = (byte) (bits >>> 8);
                    data[ds++] = (byte) (bits >>> 16);
                    data[ds++] = (byte) (bits >>> 24);
                    
                    bits = Float.floatToIntBits(positionScaleFactor * (short) ((packedVertexData[mpos + 4] & 0xFF) | ((packedVertexData[mpos + 5] & 0xFF) << 8)));
                    data[ds++] = (byte) bits;
                    data[ds++] = (byte) (bits >>> 8);
                    data[ds++] = (byte) (bits >>> 16);
                    data[ds++] = (byte) (bits >>> 24);
                    
                    data[ds++] = packedVertexData[mpos + 7];
                    data[ds++] = packedVertexData[mpos + 9];
                    data[ds++] = packedVertexData[mpos + 11];
                    ds++; //padding byte
                }
                // The stride stays 16, but the bytes now hold three floats followed by three
                // normal bytes and a pad byte.
                positionScaleFactor = 1.0f;
                positionType = DATA_TYPE_FLOAT;
                vertexSize = 16;
                normalType = DATA_TYPE_BYTE;
                normalOffset = 12;
            }
            else {
                throw new UnsupportedOperationException("Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");
            }
            packedVertexData = data;
        }
        else if (!IS_LITTLE_ENDIAN) {
            //byte swap
            int i = 0;
            // Treats the whole block as 16-bit values and swaps each adjacent byte pair, e.g.
            // stored 0x34 0x12 becomes 0x12 0x34 so a host-order read gives 0x1234.
            while (i < vertexDataSize) {
                byte temp = packedVertexData[i];
                packedVertexData[i] = packedVertexData[i + 1];
                packedVertexData[i + 1] = temp;
                i += 2;
            }
        }
    }
    
    /**
     * Only 2-byte indices on big-endian hosts are touched; single-byte indices have no order to
     * fix.
     */
    private void swapIndexEndianIfNecessary(int indexDataSize) {
        if (!IS_LITTLE_ENDIAN && indexSize == 2) {
            //byte swap
            int i = 0;
            while (i < indexDataSize) {
                byte temp = indexData[i];
                indexData[i] = indexData[i + 1];
                indexData[i + 1] = temp;
                i += 2;
            }
        }
    }
    
    /**
     * InputStream.read may return fewer bytes than asked, so this loops until the buffer is full
     * or read returns -1 at end of stream; the caller compares the returned total with the buffer
     * length. An empty buffer returns 0 without reading.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int count = in.read(buffer, total, buffer.length - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }
    
    /**
     * Reads vertexCount*vertexSize vertex bytes and then indexCount*indexSize index bytes from
     * where the header parser stopped. Closes the stream on every path and, if either block comes
     * up short, nulls that array and returns false.
     */
    private boolean readModelData(InputStream in, String filename, int vertexFormat) throws IOException {
        boolean result = true;
        
        int vertexDataSize = vertexCount * vertexSize;
        // With up to 256 vertices every index 0..255 fits one byte; 257 or more need 2 bytes, e.g.
        // 300 vertices with 900 indices read 1800 index bytes.
        indexSize = vertexCount <= 256 ? 1 : 2;
        int indexDataSize = indexCount * indexSize;
        packedVertexData = new byte[vertexDataSize];

        // Reads are repeated until every byte arrives; a stream ending early is treated as a
        // truncated file.
        int bytesRead = readFully(in, packedVertexData);
        if (bytesRead != vertexDataSize) {
            Log.tagW("ModelFile", "%s: Unable to read all vertices", filename);
            in.close();
            packedVertexData = null;
            result = false;
        } else {
            // May replace packedVertexData and change vertexSize for formats 3 and 7, so
            // vertexDataSize no longer describes the array after this call.
            swapVertexEndianIfNecessary(vertexDataSize, vertexFormat);

            indexData = new byte[indexDataSize];

            bytesRead = readFully(in, indexData);
            if (bytesRead != indexDataSize) {
                Log.tagW("ModelFile", "%s: Unable to read all indices", filename);
                in.close();
                indexData = null;
                result = false;
            } else {
                // indexSize was fixed above, before this swap relies on it.
                swapIndexEndianIfNecessary(indexDataSize);
                in.close();
            }
        }
        
        return result;
    }
    
    /**
     * Version 2 header: after headerLength come the stride, attribute count, vertex count and
     * index count, 8 bytes in all; headerLength counts those 8 plus any extra bytes, which are
     * skipped. Each following attribute record describes one attribute's layout in the interleaved
     * vertex.
     */
    private boolean loadDataFromCMDL2(DataInput in, String filename) throws IOException {
        int headerLength = in.readUnsignedShort();
        vertexSize = in.readUnsignedByte();
        int attributeCount = in.readUnsignedByte();
        vertexCount = in.readUnsignedShort();
        indexCount = in.readInt();
        // Example: headerLength 12 skips 4 extra bytes; a value of 8 or less skips nothing, the 8
        // fixed bytes having been read either way.
        if (headerLength > 8) {
            int bytesToSkip = headerLength - 8;
            in.skipBytes(bytesToSkip);
        }
        // Each record starts with its total length in bytes, including its own 2-byte length
        // field; the fixed part is 10 bytes, which is where readCount starts.
        for (int i = 0; i < attributeCount; ++i) {
            int attributeLength = in.readUnsignedShort();
            int attributeKind = in.readUnsignedByte();
            int attributeSize = in.readUnsignedByte();
            int attributeType = in.readUnsignedByte();
            int attributeOffset = in.readUnsignedByte();
            float scaleFactor = in.readFloat();
            int readCount = 10;
            switch (attributeKind) {
                // Position records also carry a min/max pair for each of up to three components,
                // in the attribute's own type, stored raw without the scale factor. Example: 3
                // float components add 3*2*4 = 24 bytes, so readCount becomes 34.
                case STANDARD_ATTRIBUTE_POSITION:
                   positionType = getAttributeType(attributeType);
                   // With an unrecognised type code nothing more is read here; any extents bytes
                   // in the record are then skipped through the record length.
                   if (positionType != DATA_TYPE_NONE) {
                       hasPositionData = true;
                       positionSize = attributeSize;
                       positionOffset = attributeOffset;
                       positionScaleFactor = scaleFactor;
                       if (positionSize > 0) {
                           minX = readComponent(in, positionType);
                           maxX = readComponent(in, positionType);
                           readCount += 2 * DATA_TYPE_TO_SIZE_ARRAY[positionType];
                           // Only the X pair sets extentsValid, so a 1- or 2-component position
                           // leaves the missing axes at 0 rather than computing them.
                           extentsValid = true;
                       }
                       if (positionSize > 1) {
                           minY = readComponent(in, positionType);
                           maxY = readComponent(in, positionType);
                           readCount += 2 * DATA_TYPE_TO_SIZE_ARRAY[positionType];
                       }
                       if (positionSize > 2) {
                           minZ = readComponent(in, positionType);
                           maxZ = readComponent(in, positionType);
                           readCount += 2 * DATA_TYPE_TO_SIZE_ARRAY[positionType];
                       }
                   }
                    break;
                case STANDARD_ATTRIBUTE_NORMALS:
                    // Normal records have no scale factor; the one read above is discarded.
                    normalType = getAttributeType(attributeType);
                    if (normalType != DATA_TYPE_NONE) {
                        hasNormalData = true;
                        normalSize = attributeSize;
                        normalOffset = attributeOffset;
                    }
                    break;
                case STANDARD_ATTRIBUTE_TEXTURE_COORDINATES:
                    textureType = getAttributeType(attributeType);
                    if (textureType != DATA_TYPE_NONE) {
                        hasTextureData = true;
                        textureSize = attributeSize;
                        textureOffset = attributeOffset;
                        textureScaleFactor = scaleFactor;
                    }
                    break;
                // Unknown kinds, including the color kind, are logged, and their bytes beyond the
                // fixed 10 are skipped below.
                default:
                    Log.tagW("ModelFile", "attribute kind %i is presently unsupported", attributeKind);
                    break;
            }
            // Skips what was not read so the next record starts at its length field; a length at
            // or below readCount skips nothing.
            if (attributeLength > readCount) {
                in.skipBytes(attributeLength - readCount);
            }
        }
        // Format 0 means swapVertexEndianIfNecessary only byte-swaps version 2 vertex data and
        // never rewrites it.
        return readModelData((InputStream) in, filename, 0);
    }
    
    public int getVertexCount() {
        return vertexCount;
    }
    
    public int getIndexCount() {
        return indexCount;
    }
    
    /**
     * Built once from packedVertexData; each call rewinds and returns that same buffer, so callers
     * share its position. Only raw bytes are put in, and the buffer's own order stays the
     * ByteBuffer default.
     */
    public Buffer getVertexBuffer() {
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(packedVertexData.length);
            vertexBuffer.put(packedVertexData);
        }
        return vertexBuffer.rewind();
    }
    
    /**
     * Same lazy copy for the index bytes, rewound to position 0 on each call.
     */
    public Buffer getIndexBuffer() {
        if (indexBuffer == null) {
            indexBuffer = ByteBuffer.allocateDirect(indexData.length);
            indexBuffer.put(indexData);
        }
        return indexBuffer.rewind();
    }
    
    /**
     * Extents come from a version 2 position record when present, otherwise they are computed from
     * the vertices on the first request and kept.
     */
    public float getMinX() {
        if (!extentsValid) {
            recalculateExtents();
        }
        return minX;
    }
    
    public float getMaxX() {
        if (!extentsValid) {
            recalculateExtents();
        }
        return maxX;
    }
    
    public float getMinY() {
        if (!extentsValid) {
            recalculateExtents();
        }
        return minY;
    }
    
    public float getMaxY() {
        if (!extentsValid) {
            recalculateExtents();
        }
        return maxY;
    }
    
    public float getMinZ() {
        if (!extentsValid) {
            recalculateExtents();
        }
        return minZ;
    }
    
    public float getMaxZ() {
        if (!extentsValid) {
            recalculateExtents();
        }
        return maxZ;
    }
    
    /**
     * Scans the first three position components of each vertex as raw stored values, without the
     * scale factor. It reads the tightly packed positionData when cached, else packedVertexData
     * from positionOffset, skipping the rest of each vertex.
     */
    private void recalculateExtents() {
        // Start values that any real component replaces; with zero vertices they become the
        // extents, min MAX_VALUE and max -MAX_VALUE.
        float newMinX = Float.MAX_VALUE, newMinY = Float.MAX_VALUE, newMinZ = Float.MAX_VALUE;
        float newMaxX = -Float.MAX_VALUE, newMaxY = -Float.MAX_VALUE, newMaxZ = -Float.MAX_VALUE;
        InputStream in;
        int skipCount;
        if (positionData != null) {
            in = new ByteArrayInputStream(positionData);
            skipCount = 0;
        } else {
            in = new ByteArrayInputStream(packedVertexData, positionOffset, packedVertexData.length - positionOffset);
            // Example: the 20-byte converted layout with float positions skips 20 - 12 = 8 bytes
            // after each position.
            skipCount = vertexSize - DATA_TYPE_TO_SIZE_ARRAY[positionType] * 3; //assume 3 components to the vector
        }
        // The stored bytes are in host order, so the reader's order is chosen to match it.
        DataInput dataIn = IS_LITTLE_ENDIAN ? new LittleEndianDataInputStream(in) : new DataInputStream(in);
        try {
            for (int i = 0; i < vertexCount; ++i) {
                float x = readComponent(dataIn, positionType);
                float y = readComponent(dataIn, positionType);
                float z = readComponent(dataIn, positionType);
                dataIn.skipBytes(skipCount);
                if (x < newMinX) {
                    newMinX = x;
                }
                if (x > newMaxX) {
                    newMaxX = x;
                }
                if (y < newMinY) {
                    newMinY = y;
                }
                if (y > newMaxY) {
                    newMaxY = y;
                }
                if (z < newMinZ) {
                    newMinZ = z;
                }
                if (z > newMaxZ) {
                    newMaxZ = z;
                }
            }
            in.close();
        }
        catch (IOException e) {
            Log.tagE("ModelFile", "Unlikely error occurred when computing extents.", e);
            return;
        }
        minX = newMinX;
        maxX = newMaxX;
        minY = newMinY;
        maxY = newMaxY;
        minZ = newMinZ;
        maxZ = newMaxZ;
        extentsValid = true;
    }

    /**
     * Maps the file's type codes to DATA_TYPE constants: 0 to byte, 1 to short, 6 to float; any
     * other code gives DATA_TYPE_NONE, which loadDataFromCMDL2 treats as the attribute being
     * absent.
     */
    private static int getAttributeType(int type) {
        int attributeType;
        switch (type) {
            case 0:
                attributeType = DATA_TYPE_BYTE;
                break;
            case 1:
                attributeType = DATA_TYPE_SHORT;
                break;
            case 6:
                attributeType = DATA_TYPE_FLOAT;
                break;
            default:
                attributeType = DATA_TYPE_NONE;
        }
        return attributeType;
    }
    
    /**
     * Reads one component of the given type through the DataInput's own byte order and widens it
     * to float; bytes and shorts are signed. DATA_TYPE_NONE or an unknown type consumes nothing
     * and gives 0.
     */
    private static float readComponent(DataInput in, int attributeType) throws IOException {
        float result = 0;
        switch (attributeType) {
        case DATA_TYPE_BYTE:
            result = in.readByte();
            break;
        case DATA_TYPE_SHORT:
            result = in.readShort();
            break;
        case DATA_TYPE_FLOAT:
            result = in.readFloat();
            break;
        }
        return result;
    }
    
    private static final byte[] ZERO = {0, 0, 0, 0};
    /**
     * Scatters contiguous source blocks into a strided destination: each step copies blockSize
     * bytes, then the source advances by blockSize and the destination by the stride blockOffset.
     * Example: blockSize 12, stride 20 and 2 repetitions copy source 0..11 to destination +0 and
     * source 12..23 to destination +20.
     */
    private static final void copyBlocksWithOffset(byte[] destination, int destinationOffset, byte[] source, int sourceOffset, int blockSize,
            int blockOffset, int repetitions) {
        int end = blockOffset * repetitions + destinationOffset;
        while (destinationOffset < end) {
            System.arraycopy(source, sourceOffset, destination, destinationOffset, blockSize);
            destinationOffset += blockOffset;
            sourceOffset += blockSize;
        }
    }
    
    /**
     * Gathers strided source blocks into a contiguous destination: the source advances by the
     * stride blockOffset and the destination by blockSize, which pulls one attribute out of
     * interleaved vertices.
     */
    private static final void copyOffsetBlocks(byte[] dest, int destOffset, byte[] src, int srcOffset, int blockSize, int blockOffset, int repetitions) {
        int end = blockSize * repetitions + destOffset;
        while (destOffset < end) {
            System.arraycopy(src, srcOffset, dest, destOffset, blockSize);
            destOffset += blockSize;
            srcOffset += blockOffset;
        }
    }
    
    /**
     * Both sides are strided, so this moves one attribute between two interleaved layouts. The end
     * is computed from the destination stride, so a destination stride of 0 copies nothing, while
     * a source stride of 0 repeats one source block, as convertData does for zero fill.
     */
    private static final void copyOffsetBlocksWithOffset(byte[] destination, int destinationOffset, byte[] source, int sourceOffset, int blockSize,
            int sourceBlockOffset, int destinationBlockOffset, int repetitions) {
        int end = destinationBlockOffset * repetitions + destinationOffset;
        while (destinationOffset < end) {
            System.arraycopy(source, sourceOffset, destination, destinationOffset, blockSize);
            destinationOffset += destinationBlockOffset;
            sourceOffset += sourceBlockOffset;
        }
    }
    
    @Deprecated
    private static final void copyAndPadOffsetBlocksWithOffset(byte[] destination, int destinationOffset, byte[] source, int sourceOffset, int blockSize,
            int padSize, int sourceBlockOffset, int destinationBlockOffset, int repetitions) {
        int end = destinationBlockOffset * repetitions + destinationOffset;
        while (destinationOffset < end) {
            System.arraycopy(source, sourceOffset, destination, destinationOffset, blockSize - padSize);
            Arrays.fill(destination, destinationOffset + blockSize - padSize, destinationOffset + blockSize, (byte) 0);
            destinationOffset += destinationBlockOffset;
            sourceOffset += sourceBlockOffset;
        }
    }
    
    /**
     * Extracts the positions from the interleaved data once and caches them; the cached array
     * itself is returned, so writes to it change what recalculateExtents and repack read later.
     * Example: 100 vertices of 3 floats give 1200 bytes.
     */
    public byte[] getPositionData() {
        if (positionData == null) {
            positionData = new byte[vertexCount * positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType]];
            copyOffsetBlocks(positionData, 0, packedVertexData, positionOffset, positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType],
                    vertexSize, vertexCount);
        }
        
        return positionData;
    }
    
    /**
     * Copies the same bytes into the caller's array at offset, from the cache when built, else
     * straight from packedVertexData without filling the cache; the destination needs
     * vertexCount*positionSize*width bytes from offset.
     */
    public void getPositionData(byte[] destination, int offset) {
        if (positionData != null) {
            System.arraycopy(positionData, 0, destination, offset, vertexCount * positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType]);
        } else {
            copyOffsetBlocks(destination, offset, packedVertexData, positionOffset,
                    positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexSize, vertexCount);
        }
    }
    
    /**
     * Same caching as getPositionData, for normals. Example: in the 20-byte converted layout each
     * vertex gives 3 normal bytes from offset 12.
     */
    public byte[] getNormalData() {
        if (normalData == null) {
            normalData = new byte[vertexCount * normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType]];
            copyOffsetBlocks(normalData, 0, packedVertexData, normalOffset, normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType],
                    vertexSize, vertexCount);
        }
        
        return normalData;
    }

    /**
     * Cache-or-gather copy of the normals into the caller's array, like getPositionData(byte[],
     * int).
     */
    public void getNormalData(byte[] destination, int offset) {
        if (normalData != null) {
            System.arraycopy(normalData, 0, destination, offset, vertexCount * normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType]);
        } else {
            copyOffsetBlocks(destination, offset, packedVertexData, normalOffset, normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType],
                    vertexSize, vertexCount);
        }
    }
    
    /**
     * Same caching for texture coordinates; two shorts give 4 bytes per vertex.
     */
    public byte[] getTextureData() {
        if (textureData == null) {
            textureData = new byte[vertexCount * textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType]];
            copyOffsetBlocks(textureData, 0, packedVertexData, textureOffset, textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType],
                    vertexSize, vertexCount);
        }
        
        return textureData;
    }
    
    /**
     * Cache-or-gather copy of the texture coordinates into the caller's array.
     */
    public void getTextureData(byte[] destination, int offset) {
        if (textureData != null) {
            System.arraycopy(textureData, 0, destination, offset, vertexCount * textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType]);
        } else {
            copyOffsetBlocks(destination, offset, packedVertexData, textureOffset, textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType],
                    vertexSize, vertexCount);
        }
    }
    
    /**
     * Returns the internal index array itself, indexSize bytes per index.
     */
    public byte[] getIndexData() {
        return indexData;
    }

    /**
     * The destination needs indexData.length bytes from offset.
     */
    public void getIndexData(byte[] destination, int offset) {
        System.arraycopy(indexData, 0, destination, offset, indexData.length);
    }

    /**
     * Reads one component of a fixed type per call, with shorts and floats byte-reversed from the
     * stream's big-endian order.
     */
    private static class SingleTypeDataInputStream extends DataInputStream {
        private final int dataType;
        public SingleTypeDataInputStream(InputStream in, int dataType) {
            super(in);
            this.dataType = dataType;
        }
        public float readSingleType() throws IOException {
            float result;
            switch (dataType) {
            case DATA_TYPE_BYTE:
                result = super.readByte();
                break;
            case DATA_TYPE_SHORT:
                result = Short.reverseBytes(super.readShort());
                break;
            case DATA_TYPE_FLOAT:
                result = Float.intBitsToFloat(Integer.reverseBytes(super.readInt()));
                break;
            // DATA_TYPE_NONE reads nothing, so the stream position does not move.
            default:
                result = 0f;
                break;
            }
            return result;
        }
    }
    /**
     * Writes one component per call with shorts and floats in little-endian byte order, mirroring
     * SingleTypeDataInputStream; the int casts truncate floats toward zero for byte and short
     * output.
     */
    private static class SingleTypeDataOutputStream extends DataOutputStream {

        private final int dataType;
        
        public SingleTypeDataOutputStream(OutputStream out, int dataType) {
            super(out);
            this.dataType = dataType;
        }
        
        /**
         * Example: 300.7 as a short becomes 300, written 0x2C 0x01; as a byte only the low 8 bits
         * are kept, so 200 is written as 0xC8. A type with no case writes nothing.
         */
        public void writeSingleType(float value) throws IOException {
            switch (dataType) {
            case DATA_TYPE_BYTE:
                super.writeByte((int) value);
                break;
            case DATA_TYPE_SHORT:
                super.writeShort(Short.reverseBytes((short) (int) value));
                break;
            case DATA_TYPE_FLOAT:
                super.writeInt(Integer.reverseBytes(Float.floatToRawIntBits(value)));
                break;
            }
        }
    }
    
    /**
     * Converts element by element: reads source elements at the srcOffsetBlock stride, multiplies
     * each by scale, writes it in the destination type to a temporary stream padded to
     * dstOffsetBlock bytes per repetition, then copies only the element bytes into dst. Multi-byte
     * values are read and written little-endian.
     */
    private static void convertArrays(byte[] dst, int dstOffset, byte[] src, int srcOffset, int dstElements, int srcElements, int dstType, int srcType, 
            int dstOffsetBlock, int srcOffsetBlock, int repetitions, float scale) throws IOException  {
        ByteArrayInputStream in = new ByteArrayInputStream(src, srcOffset, src.length - srcOffset);
        ByteArrayOutputStream out = new ByteArrayOutputStream(dst.length - dstOffset);
        SingleTypeDataInputStream dataIn = new SingleTypeDataInputStream(in, srcType);
        SingleTypeDataOutputStream dataOut = new SingleTypeDataOutputStream(out, dstType);
        // Bytes left in each stride after the elements. Example: 3 shorts from a 16-byte vertex
        // leave 10 to skip, and 3 bytes into a 20-byte vertex leave 17 of padding, so each output
        // group is 20 bytes.
        int remainingSrc = srcOffsetBlock - DATA_TYPE_TO_SIZE_ARRAY[srcType] * srcElements;
        int remainingDst = dstOffsetBlock - DATA_TYPE_TO_SIZE_ARRAY[dstType] * dstElements;
        
        byte[] pad;
        // The padding keeps each element group at the destination stride; only the elements are
        // copied into dst, so the gaps keep the other attributes.
        if (remainingDst > 0) {
            pad = new byte[remainingDst];
        } else {
            pad = null;
        }
        // Reads dstElements values per repetition, then skips remainingSrc bytes.
        if (srcElements >= dstElements) {
            for (int i = 0; i < repetitions; ++i) {
                for (int j = 0; j < dstElements; ++j) {
                    dataOut.writeSingleType(dataIn.readSingleType() * scale);
                }
                if (remainingSrc > 0) {
                    dataIn.skipBytes(remainingSrc);
                }
                if (remainingDst > 0) {
                    dataOut.write(pad);
                }
            }
        }
        else {
            // Fewer source elements than wanted: the missing destination components are written as
            // 0.
            for (int i = 0; i < repetitions; ++i) {
                for (int j = 0; j < srcElements; ++j) {
                    dataOut.writeSingleType(dataIn.readSingleType() * scale);
                }
                for (int j = srcElements; j < dstElements; ++j) {
                    dataOut.writeSingleType(0);
                }
                if (remainingSrc > 0) {
                    dataIn.skipBytes(remainingSrc);
                }
                if (remainingDst > 0) {
                    dataOut.write(pad);
                }
            }
        }
        // The temporary bytes hold dstOffsetBlock bytes per repetition, so they are read back at
        // that stride and only the element bytes go into dst, leaving the rest of each destination
        // vertex as it was.
        copyOffsetBlocksWithOffset(dst, dstOffset, out.toByteArray(), 0, DATA_TYPE_TO_SIZE_ARRAY[dstType] * dstElements, dstOffsetBlock, dstOffsetBlock, repetitions);
        dataIn.close();
        dataOut.close();
    }
    
    /**
     * Picks how to fill one attribute: nothing when the destination has no components or no type,
     * zero fill when the source lacks the attribute, a plain or padded copy when types match and
     * scale is 1, else element conversion. Its parameter order lists source before destination for
     * counts, types and strides, the reverse of convertArrays.
     */
    private static void convertData(byte[] dst, int dstOffset, byte[] src, int srcOffset, int srcElements, int dstElements, int srcType, int dstType, 
            int srcOffsetBlock, int dstOffsetBlock, int repetitions, float scale)  {
        if (dstElements != 0 && dstType != DATA_TYPE_NONE) {
            if (srcElements == 0 || srcType == DATA_TYPE_NONE) {
                // A fresh all-zero block with source stride 0 is copied into the destination slot
                // of every vertex.
                copyOffsetBlocksWithOffset(dst, dstOffset, new byte[DATA_TYPE_TO_SIZE_ARRAY[dstType] * dstElements], 0, DATA_TYPE_TO_SIZE_ARRAY[dstType] * dstElements, 0, dstOffsetBlock, repetitions);
            }
            if (srcType == dstType && scale == 1.0f) {
                // More source components than wanted: only the first dstElements of each are
                // copied.
                if (srcElements > dstElements) {
                    copyOffsetBlocksWithOffset(dst, dstOffset, src, srcOffset, dstElements * DATA_TYPE_TO_SIZE_ARRAY[dstType], srcOffsetBlock, 
                            dstOffsetBlock, repetitions);
                }
                else {
                    // As many or fewer: the source bytes are copied and the missing trailing
                    // components zeroed.
                    copyAndPadOffsetBlocksWithOffset(dst, dstOffset, src, srcOffset, dstElements * DATA_TYPE_TO_SIZE_ARRAY[dstType], 
                            (dstElements - srcElements) * DATA_TYPE_TO_SIZE_ARRAY[dstType], srcOffsetBlock, dstOffsetBlock, repetitions);
                }
            }
            else { //types or scale differ, so convert element by element
                try {
                    convertArrays(dst, dstOffset, src, srcOffset, dstElements, srcElements, dstType, srcType, dstOffsetBlock, srcOffsetBlock, 
                            repetitions, scale);
                } 
                catch (IOException e) {
                    // A conversion failure is only logged; dst may be partly filled and the call
                    // returns normally.
                    Log.tagE("ModelFile", "An error occurred while trying to pack the model data.", e);
                }
            }
        }
    }
    /**
     * Scale used when normals change type, indexed [source type][destination type] by DATA_TYPE
     * constants. Example: byte 127 to float gives 127 * 1/127 = 1.0, float 1.0 to short gives
     * 32767, and short 32767 to byte gives 32767/256, about 127.996, truncated to 127.
     */
    static float[][] NORMAL_RESCALE_FACTORS = {
        {0, 0, 0, 0},
        {0, 1, 256, 1.0f / 127.0f},
        {0, 1.0f / 256.0f, 1.0f, 1.0f / 32767.0f},
        {0, 127, 32767, 1.0f},
    };
    
    /**
     * Builds a new model with the requested layout, or returns this when every layout argument and
     * indexSize already match; interleave is not part of that check. Each attribute is copied when
     * its type, size and (for positions and texture coordinates) scale match, otherwise converted,
     * and indices are widened or narrowed to indexSize.
     */
    public ModelFile repack(int vertexSize, int positionSize, int positionType, int positionOffset, int normalSize, int normalType, int normalOffset, 
            int textureSize, int textureType, int textureOffset, float positionScaleFactor, float textureScaleFactor, int indexSize, boolean interleave) {
        if (vertexSize == this.vertexSize &&
            positionSize == this.positionSize &&
            positionType == this.positionType &&
            positionOffset == this.positionOffset &&
            normalSize == this.normalSize &&
            normalType == this.normalType &&
            normalOffset == this.normalOffset &&
            textureSize == this.textureSize &&
            textureType == this.textureType &&
            textureOffset == this.textureOffset &&
            positionScaleFactor == this.positionScaleFactor &&
            textureScaleFactor == this.textureScaleFactor &&
            indexSize == this.indexSize) {
            return this;
        }
        
        ModelFile result = new ModelFile();
        
        result.hasNormalData = normalSize > 0;
        result.hasPositionData = positionSize > 0;
        result.hasTextureData = textureSize > 0;
        
        result.vertexSize = vertexSize;
        
        result.positionSize = positionSize;
        result.positionType = positionType;
        result.positionOffset = positionOffset;
        result.normalSize = normalSize;
        result.normalType = normalType;
        result.normalOffset = normalOffset;
        result.textureSize = textureSize;
        result.textureType = textureType;
        result.textureOffset = textureOffset;
        
        result.positionScaleFactor = positionScaleFactor;
        result.textureScaleFactor = textureScaleFactor;
        
        result.indexSize = indexSize;
        result.indexCount = indexCount;
        result.vertexCount = vertexCount;
        
        // Extents are copied as they are, without recomputing them for a new position scale.
        result.extentsValid = extentsValid;
        if (extentsValid) {
            result.minX = minX;
            result.minY = minY;
            result.minZ = minZ;
            result.maxX = maxX;
            result.maxY = maxY;
            result.maxZ = maxZ;
        }
        
        // Interleaved output puts all attributes in one buffer of vertexSize bytes per vertex;
        // otherwise each attribute gets its own tightly packed array and packedVertexData stays
        // null.
        if (interleave) {
            result.packedVertexData = new byte[result.vertexSize * vertexCount];
        } 
        else {
            result.positionData = new byte[result.positionSize * DATA_TYPE_TO_SIZE_ARRAY[result.positionType] * vertexCount];
            result.normalData = new byte[result.normalSize * DATA_TYPE_TO_SIZE_ARRAY[result.normalType] * vertexCount];
            result.textureData = new byte[result.textureSize * DATA_TYPE_TO_SIZE_ARRAY[result.textureType] * vertexCount];
        }
        
        // Unchanged position format: the bytes are copied, from the packed cache when present,
        // else from the interleaved source at its old stride and offset.
        if (positionType == this.positionType && positionSize == this.positionSize && 
                positionScaleFactor == this.positionScaleFactor) {
            if (positionData != null) {
                if (interleave) {
                    copyBlocksWithOffset(result.packedVertexData, positionOffset, positionData, 0, positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType],
                            vertexSize, vertexCount);
                } else {
                    System.arraycopy(positionData, 0, result.positionData, 0, DATA_TYPE_TO_SIZE_ARRAY[positionType] * positionSize * vertexCount);
                }
            } else {
                if (interleave) {
                    copyOffsetBlocksWithOffset(result.packedVertexData, positionOffset, packedVertexData, this.positionOffset, 
                            positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], this.vertexSize, vertexSize, vertexCount);
                } else { 
                    copyOffsetBlocks(result.positionData, 0, packedVertexData, this.positionOffset, 
                            DATA_TYPE_TO_SIZE_ARRAY[positionType] * positionSize, this.vertexSize, vertexCount);
                }
            }
        }
        else if (positionData != null) {
            // The scale passed is old factor over new factor, so real coordinates stay the same.
            // Example: shorts with factor 1/256 going to floats with factor 1 are multiplied by
            // 1/256, so 512 becomes 2.0.
            if (interleave) {
                convertData(result.packedVertexData, positionOffset, positionData, 0, this.positionSize, positionSize, this.positionType, positionType, 
                        this.positionSize * DATA_TYPE_TO_SIZE_ARRAY[this.positionType], vertexSize, vertexCount, this.positionScaleFactor / positionScaleFactor);
            }
            else {
                convertData(result.positionData, 0, positionData, 0, this.positionSize, positionSize, this.positionType, positionType, 
                        this.positionSize * DATA_TYPE_TO_SIZE_ARRAY[this.positionType], positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexCount, 
                        this.positionScaleFactor / positionScaleFactor);
            }
        }
        else {
            // Here the source is the interleaved bytes, read from this.positionOffset at the
            // this.vertexSize stride.
            if (interleave) {
                convertData(result.packedVertexData, positionOffset, packedVertexData, this.positionOffset, this.positionSize, positionSize, this.positionType, 
                        positionType, this.vertexSize, vertexSize, vertexCount, this.positionScaleFactor / positionScaleFactor);
            }
            else {
                convertData(result.positionData, 0, packedVertexData, this.positionOffset, this.positionSize, positionSize, this.positionType, 
                        positionType, this.vertexSize, positionSize * DATA_TYPE_TO_SIZE_ARRAY[positionType], vertexCount, 
                        this.positionScaleFactor / positionScaleFactor);
            }
        }
        
        // Normals have no scale factor, so only type and size decide between copying and
        // converting.
        if (normalType == this.normalType && normalSize == this.normalSize) {
            if (normalData != null) {
                if (interleave) { 
                    copyBlocksWithOffset(result.packedVertexData, normalOffset, normalData, 0, normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], 
                            vertexSize, vertexCount);
                } else {
                    System.arraycopy(normalData, 0, result.normalData, 0, DATA_TYPE_TO_SIZE_ARRAY[normalType] * normalSize * vertexCount);
                }
            } else {
                if (interleave) {
                    copyOffsetBlocksWithOffset(result.packedVertexData, normalOffset, packedVertexData, this.normalOffset, 
                            normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], this.vertexSize, vertexSize, vertexCount);
                } else { 
                    copyOffsetBlocks(result.normalData, 0, packedVertexData, this.normalOffset, 
                            DATA_TYPE_TO_SIZE_ARRAY[normalType] * normalSize, this.vertexSize, vertexCount);
                }
            }
        }
        else if (normalData != null) {
            if (interleave) {
                // NORMAL_RESCALE_FACTORS supplies the scale here, mapping between the value ranges
                // of the two types instead of using a scale ratio.
                convertData(result.packedVertexData, normalOffset, normalData, 0, this.normalSize, normalSize, this.normalType, normalType, 
                        this.normalSize * DATA_TYPE_TO_SIZE_ARRAY[this.normalType], vertexSize, vertexCount, 
                        NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
            }
            else {
                convertData(result.normalData, 0, normalData, 0, this.normalSize, normalSize, this.normalType, normalType, 
                        this.normalSize * DATA_TYPE_TO_SIZE_ARRAY[this.normalType], normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexCount, 
                        NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
            }
        }
        else {
            if (interleave) {
                convertData(result.packedVertexData, normalOffset, packedVertexData, this.normalOffset, this.normalSize, normalSize, this.normalType, 
                        normalType, this.vertexSize, vertexSize, vertexCount, 
                        NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
            }
            else {
                convertData(result.normalData, 0, packedVertexData, this.normalOffset, this.normalSize, normalSize, this.normalType, 
                        normalType, this.vertexSize, normalSize * DATA_TYPE_TO_SIZE_ARRAY[normalType], vertexCount, 
                        NORMAL_RESCALE_FACTORS[this.normalType][normalType]);
            }
        }
        
        // Texture coordinates follow the position rules, including the old/new scale ratio when
        // converting.
        if (textureType == this.textureType && textureSize == this.textureSize && textureScaleFactor == this.textureScaleFactor) {
            if (textureData != null) {
                if (interleave) {
                    copyBlocksWithOffset(result.packedVertexData, textureOffset, textureData, 0, textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexSize, 
                            vertexCount);
                } else {
                    System.arraycopy(textureData, 0, result.textureData, 0, DATA_TYPE_TO_SIZE_ARRAY[textureType] * textureSize * vertexCount);
                }
            } else {
                if (interleave) {
                    copyOffsetBlocksWithOffset(result.packedVertexData, textureOffset, packedVertexData, this.textureOffset, 
                            textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], this.vertexSize, vertexSize, vertexCount);
                } else { 
                    copyOffsetBlocks(result.textureData, 0, packedVertexData, this.textureOffset, 
                            DATA_TYPE_TO_SIZE_ARRAY[textureType] * textureSize, this.vertexSize, vertexCount);
                }
            }
        }
        else if (textureData != null) {
            if (interleave) {
                convertData(result.packedVertexData, textureOffset, textureData, 0, this.textureSize, textureSize, this.textureType, textureType, 
                        this.textureSize * DATA_TYPE_TO_SIZE_ARRAY[this.textureType], vertexSize, vertexCount, this.textureScaleFactor / textureScaleFactor);
            }
            else {
                convertData(result.textureData, 0, textureData, 0, this.textureSize, textureSize, this.textureType, textureType, 
                        this.textureSize * DATA_TYPE_TO_SIZE_ARRAY[this.textureType], textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexCount, 
                        this.textureScaleFactor / textureScaleFactor);
            }
        }
        else {
            if (interleave) {
                convertData(result.packedVertexData, textureOffset, packedVertexData, this.textureOffset, this.textureSize, textureSize, this.textureType, 
                        textureType, this.vertexSize, vertexSize, vertexCount, this.textureScaleFactor / textureScaleFactor);
            }
            else {
                convertData(result.textureData, 0, packedVertexData, this.textureOffset, this.textureSize, textureSize, this.textureType, 
                        textureType, this.vertexSize, textureSize * DATA_TYPE_TO_SIZE_ARRAY[textureType], vertexCount, 
                        this.textureScaleFactor / textureScaleFactor);
            }
        }

        // Same index width: a plain copy of indexCount*indexSize bytes.
        if (this.indexSize == indexSize) {
            result.indexData = new byte[indexCount * indexSize];
            System.arraycopy(indexData, 0, result.indexData, 0, indexCount * indexSize);
        }
        else {
            ByteArrayInputStream in = new ByteArrayInputStream(indexData);
            ByteArrayOutputStream out = new ByteArrayOutputStream(indexCount * indexSize);
            try {
                // Narrowing: each 2-byte index is read big-endian, byte-reversed to its
                // little-endian value, and only its low byte is kept. Example: bytes 0x05 0x00
                // give 5, while an index above 255 keeps only its low byte.
                if (indexSize == 1) {
                    DataInputStream dataIn = new DataInputStream(in);
                    for (int i = 0; i < indexCount; ++i) {
                        out.write((byte) Short.reverseBytes(dataIn.readShort()));
                    }
                    dataIn.close();
                }
                else {
                    // Widening: each unsigned byte becomes a short, and the reversed big-endian
                    // write puts it out little-endian. Example: 200 is 0x00C8, written as 0xC8
                    // 0x00.
                    DataOutputStream dataOut = new DataOutputStream(out);
                    for (int i = 0; i < indexCount; ++i) {
                        dataOut.writeShort(Short.reverseBytes((short) in.read()));
                    }
                    dataOut.close();
                }
            }
            catch (IOException e) {
                Log.tagE("ModelFile", "An error occurred while trying to pack the model indices.", e);
            }
            // After a logged failure, whatever bytes were written so far become the index data.
            result.indexData = out.toByteArray();
        }
        
        return result;
    }
    
}
