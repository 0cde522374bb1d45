/*
 * Holds GLSL source for one vertex or fragment shader and compiles it into a GL shader object on
 * the first getShaderName() call. The source comes either from a named resource, optionally
 * preceded by extra lines, or from strings joined by newlines, and construction rejects empty
 * source. When a Shader is collected, deletion of its GL object is posted to the renderer thread.
 */
package com.welronix.ui.gl;

import android.opengl.GLES20;

import com.welronix.system.ResourceLoader;
import com.welronix.ui.Director;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.StringUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Shader {
	private String source;
    private boolean compiled;
    private int type;
   
    private static NativeObjectDestroyer DESTROYER_OF_SHADERS = new NativeObjectDestroyer() {
        
        @Override
        public void destroy(final long shaderName) {
            // GL calls must run on the thread that holds the GL context, so deletion is posted
            // there rather than run on the collecting thread.
            Director.runOnRendererThread(new Runnable() {
                
                @Override
                public void run() {
                    GLES20.glDeleteShader((int) shaderName);
                }
            });
        }
    };
    
    /**
     * One status buffer shared by every Shader for the compile status query.
     */
    static final int[] COMPILE_RESULT = new int[1];
    
    private int shaderName;
    
    public Shader(String shaderName, String... extraLines) {
        // Only the suffix picks the type: "basic.vs" becomes a vertex shader, and any other name
        // becomes a fragment shader.
        if (shaderName.endsWith("vs")) {
            type = GLES20.GL_VERTEX_SHADER;
        } else {
            type = GLES20.GL_FRAGMENT_SHADER;
        }
                        
        InputStream input = ResourceLoader.getInstance().loadResourceNamed(shaderName);
        int[] length = new int[1];
        try {
            byte[] bytes = IOUtils.streamToByteArray(input, length);
            source = new String(bytes, 0, length[0], "UTF-8");
            
            if (extraLines != null && extraLines.length > 0) {
                // Extra lines are joined by newlines and placed ahead of the file text.
                source = String.format("%s\n%s", StringUtilities.componentsJoinedByString(Arrays.asList(extraLines), "\n"), source);
            }
        } catch (IOException e) {                    
            e.printStackTrace();
        }        
        checkSource();
    }
    
    public Shader(int type, String...source) {        
        this.type = type;
        this.source = StringUtilities.componentsJoinedByString(Arrays.asList(source), "\n");
        checkSource();
    }
 
    /**
     * The first call issues GL calls, so it has to run where a GL context is current.
     */
    int getShaderName() {
        if (!compiled) {
            createAndCompile();                
        }
        return shaderName;
    }

    private void checkSource() {
        if (source == null || source.length() == 0) {
            throw new IllegalArgumentException("Source must be non-null and be non-empty.");
        }
    }
    
    private void createAndCompile() {
        // Set before the attempt, so a failed create or compile is never retried; later calls
        // return the same name, possibly 0.
        compiled = true;
        
        shaderName = GLES20.glCreateShader(type);
        if (shaderName != 0) {
            new NativeObjectDestructionReference(this, shaderName, DESTROYER_OF_SHADERS);
            GLES20.glShaderSource(shaderName, source);
            GLES20.glCompileShader(shaderName);
            
            GLES20.glGetShaderiv(shaderName, GLES20.GL_COMPILE_STATUS, COMPILE_RESULT, 0);
            if (COMPILE_RESULT[0] != GLES20.GL_TRUE) {
                Log.tagW("Shader", "Shader compilation failed: %s", GLES20.glGetShaderInfoLog(shaderName));
            } else {
                // Source is dropped only after a successful compile; on failure it is kept.
                source = null;
            }
        } else {
            Log.tagW("Shader", "glCreateShader failed!");
        }
    }
}
