/*
 * A buffered view that draws itself as one or two textured quads whose vertex alpha ramps along x,
 * giving a horizontal fade between the positions passed to setFadePoints. Each doRender call
 * rebuilds the vertices and indices, copies them into direct buffers and draws them as triangles
 * through GLBridge. The vertex, colour and texture-coordinate arrays all read one interleaved
 * buffer of five floats per vertex, with the colour's four bytes packed into one float slot.
 */
package com.welronix.pbachallenge.ui;

import android.opengl.GLES11;

import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.view.BufferedView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CarouselItem extends BufferedView {
    
    /**
     * Each vertex holds x, y, a packed colour and two texture coordinates: 5 floats or 20 bytes,
     * the stride given to every GLArray below.
     */
    private static final int VERTEX_FLOAT_SIZE = 2 + 1 + 2;
    
    /**
     * Two quads of two triangles each, so 12 indices.
     */
    private static final short[] indices = new short[3 * 2 * 2];
    /**
     * Static scratch arrays and buffers are shared by all instances, so rendering must stay on one
     * thread. Two vertices on each of the three edges of the two quads.
     */
    private static final float[] vertices = new float[2 * VERTEX_FLOAT_SIZE * 3];
    /**
     * Direct buffers in native byte order: the 30 floats take 120 bytes, and the 12 shorts below
     * take 24.
     */
    private static final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static final ShortBuffer indicesBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

    private static final GLArray vertexArray = new GLArray(2, GLES11.GL_FLOAT, VERTEX_FLOAT_SIZE * 4, 0, vertexBuffer);
    /**
     * Colour reads 4 unsigned bytes at byte offset 8, the third float slot of each vertex; texture
     * coordinates start at offset 12.
     */
    private static final GLArray colorArray = new GLArray(4, GLES11.GL_UNSIGNED_BYTE, VERTEX_FLOAT_SIZE * 4, 2 * 4, vertexBuffer);
    private static final GLArray textureCoordArray = new GLArray(2, GLES11.GL_FLOAT, VERTEX_FLOAT_SIZE * 4, 3 * 4, vertexBuffer);

    /**
     * Fade points in the view's own x: alpha follows a line that is 0 at zeroX and 1 at oneX.
     */
    private float oneX, zeroX;
    
    public CarouselItem() {
        // doRender sets its own colour pointer, so the view gets only a dummy colour array, and
        // MASK_SET_COLOR_ARRAY is moved from the active changes to the clobber mask.
        setColorArray(GLArray.DUMMY_ARRAY);
        
        setActiveChanges(getActiveChanges() & (~MASK_SET_COLOR_ARRAY));
        setClobberMask(getClobberMask() | MASK_SET_COLOR_ARRAY);
        setElementArrayBuffer(null);
        setAlwaysUpdateBuffer(false);
        
        setBufferNeedsUpdateOnUpdateChildren(true);
    }
    
    /**
     * Values may fall outside 0..width, and setupVertices picks its case from where they land; for
     * example, (-1, 0) ends in a single quad at full alpha.
     */
    public void setFadePoints(float zero, float one) {
        this.zeroX                  = zero;
        this.oneX                   = one;
    }

    private int setupVertices() {
        // Returns the number of indices in the buffer
        float width = getWidth();

        // Case one: oneX is strictly inside. A full-alpha quad runs from oneX to the far edge, and
        // a second quad fades from oneX toward zeroX, clipped to the view; width 100, zeroX 20,
        // oneX 60 gives 100..60 at 1, then 60..20 going from 1 to 0.
        if(oneX > 0 && oneX < width)
        {
            float zeroPointX = 0;
            float onePointX = 0;
            if (oneX > zeroX) {
                zeroPointX = width;
                if (zeroX > 0)
                    onePointX = zeroX;
                else
                    onePointX = 0;
            }
            else 
            {
                zeroPointX = 0;
                if (zeroX < width)
                    onePointX = zeroX;
                else
                    onePointX = width;  
            }
    
            // The clipped end's alpha comes from the same slope; with width 100, zeroX -20 and
            // oneX 60, the second quad ends at x 0 with 1 - 60/80 = 0.25.
            float opacityPerX = 1 / (oneX - zeroX);
            float onePointOpacity = 1 - ((oneX - onePointX) * opacityPerX);
            
            addQuad(zeroPointX, 1, oneX, 1, 0);
            addQuad(oneX, 1, onePointX, onePointOpacity, 1);
            
            // Two quads at six indices each.
            return 2 * 6;
        }
        else
        {
            // Case two: only zeroX is inside, so one quad runs from zeroX at alpha 0 to the edge
            // on oneX's side; width 100, zeroX 50, oneX 150 gives 50..100 going from 0 to 0.5.
            if(zeroX >= 0 && zeroX <= width)
            {
                float onePointX = 0;
                if (oneX > 0)
                    onePointX = width;
                else
                    onePointX = 0;
                
                float zeroPointOpacity = 0;
                
                float opacityPerX = 1 / (oneX - zeroX);
                float onePointOpacity = (onePointX - zeroX) * opacityPerX;
                
                addQuad(zeroX, zeroPointOpacity, onePointX, onePointOpacity, 0);
            }
            else
            {
                // Case three: neither point is inside, so the whole width gets one flat alpha, 1
                // when zeroX lies past an edge with oneX on the inner side of it, and 0 otherwise.
                float opacity = 0;
                if(zeroX > width && zeroX > oneX)
                    opacity = 1;
                else if(zeroX < 0 && zeroX < oneX)
                    opacity = 1;
                
                addQuad(0, opacity, width, opacity, 0);
            }
            return 6;
        }
        
    }

    /**
     * Writes the right pair of vertices for quad quadIndex, and the left pair as well for quad 0;
     * quad 1 reuses quad 0's right pair as its left edge, so its x0 and opacity0 go unused.
     */
    private void addQuad(float x0, float opacity0, float x1, float opacity1, int quadIndex) {
        float baseOpacity = getOpacity();
        float height = getHeight();
        float width = getWidth();
        
        int vertexIndex = quadIndex*2*VERTEX_FLOAT_SIZE;
        if (quadIndex == 0) {
            //bottom left
            int alpha = (int)(opacity0 * baseOpacity * 255);
            // Every channel equals alpha, giving white scaled by alpha; opacity 0.5 at base
            // opacity 1 gives 127 in each byte.
            int color = (alpha<<24) | (alpha<<16) | (alpha<<8) | alpha;
            // Keeps the packed bytes bit for bit in a float slot so colorArray can read them back
            // as unsigned bytes.
            float colorFloat = Float.intBitsToFloat(color);
            // Texture x follows position, so the texture spans the full width undistorted.
            float textureX = x0 / width;
            // x-position, y-position, color, texture x, texture y
            vertices[vertexIndex + 0] = x0;
            vertices[vertexIndex + 1] = 0;
            vertices[vertexIndex + 2] = colorFloat;
            vertices[vertexIndex + 3] = textureX;
            vertices[vertexIndex + 4] = 0;
            //top left
            vertices[vertexIndex + 5] = x0;
            vertices[vertexIndex + 6] = height;
            vertices[vertexIndex + 7] = colorFloat;
            vertices[vertexIndex + 8] = textureX;
            vertices[vertexIndex + 9] = 1;
        }

        // Skips the two left vertices, VERTEX_FLOAT_SIZE floats each.
        vertexIndex += (2 * VERTEX_FLOAT_SIZE);
        int alpha = (int)(opacity1 * baseOpacity * 255);
        int color = (alpha<<24) | (alpha<<16) | (alpha<<8) | alpha;
        float colorFloat = Float.intBitsToFloat(color);
        float textureX = x1 / width;
        // x-position, y-position, color, texture x, texture y
        vertices[vertexIndex + 0] = x1;
        vertices[vertexIndex + 1] = 0;
        vertices[vertexIndex + 2] = colorFloat;
        vertices[vertexIndex + 3] = textureX;
        vertices[vertexIndex + 4] = 0;
        //top right
        vertices[vertexIndex + 5] = x1;
        vertices[vertexIndex + 6] = height;
        vertices[vertexIndex + 7] = colorFloat;
        vertices[vertexIndex + 8] = textureX;
        vertices[vertexIndex + 9] = 1;
       
        // Counts in vertices rather than floats: quad q starts at vertex 2q.
        vertexIndex = quadIndex * 2;
        int indexBase = quadIndex * 6;
        // Triangles (0,1,2) and (2,1,3) relative to the base, over bottom-left, top-left,
        // bottom-right and top-right.
        indices[indexBase + 0] = (short)(vertexIndex + 0);
        indices[indexBase + 1] = (short)(vertexIndex + 1);
        indices[indexBase + 2] = (short)(vertexIndex + 2);
        
        indices[indexBase + 3] = (short)(vertexIndex + 2);
        indices[indexBase + 4] = (short)(vertexIndex + 1); 
        indices[indexBase + 5] = (short)(vertexIndex + 3);
    }

    @Override
    public void setBufferingEnabled(boolean bufferingEnabled) {
        super.setBufferingEnabled(bufferingEnabled);
    }
    
    @Override
    protected void doRender() {
        // The count is the number of indices to draw, 6 or 12, not the number of vertices.
        int vertexCount = setupVertices();
        
        ((Buffer)vertexBuffer.put(vertices)).rewind();
        ((Buffer)indicesBuffer.put(indices)).rewind();
        
        // All three pointers read vertexBuffer at different offsets within each 20-byte vertex.
        GLBridge.gl.glVertexPointer(vertexArray);
        GLBridge.gl.glTexCoordPointer(textureCoordArray);
        GLBridge.gl.glColorPointer(colorArray);
        GLBridge.gl.prepareToDraw();
        GLBridge.gl.glDrawElements(GLES11.GL_TRIANGLES, vertexCount, GLES11.GL_UNSIGNED_SHORT, indicesBuffer);
    }
}
