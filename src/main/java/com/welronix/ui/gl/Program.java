/*
 * Wraps a GLES20 shader program that is linked lazily, on the first useProgram call, from one
 * vertex and one fragment shader. Linking turns the attribute and uniform names given to the
 * constructor into location arrays, then drops the names and shaders. Config objects belong to one
 * program and hold bindings per slot, indexed like those name arrays; apply() sends them to GL,
 * but skips explicit uniforms when the same unchanged config was the last one applied. If linking
 * fails, the program relinks once with a trivial shader pair that has no attributes or uniforms.
 */
package com.welronix.ui.gl;

import android.opengl.GLES11;
import android.opengl.GLES20;

import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class Program
{
    /**
     * Slot i here is the same slot i in attributeMap and the attributePosition a Config uses; set
     * to null after a successful link.
     */
    String[] attributeNames;
    /**
     * Attribute locations from glGetAttribLocation, or -1 when the linked program lacks that name;
     * sized in the constructor so that Configs can be built before linking.
     */
    private int[] attributeMap;
    String[] uniformNames;
    private int[] uniformMap;

    /**
     * Both shaders are needed only until the link succeeds, and are then set to null.
     */
    Shader vertexShader;
    Shader fragmentShader;
    /**
     * GL program handle; 0 before the first link and right after a failed link is deleted.
     */
    private int name;
    /**
     * Set to true at the start of each link attempt, so useProgram does not try again after a
     * second failure.
     */
    boolean linked;
    /**
     * True once the fallback shaders are in place; it stops a failed fallback link from recursing
     * again.
     */
    boolean error;
    /**
     * Last Config applied to this program, shared by all its configs; if another config ran in
     * between, the next apply must resend every uniform.
     */
    private Config lastConfig;

    /**
     * glDeleteProgram needs the GL context, so deletion is posted to the renderer thread, and the
     * long handle is narrowed back to the int GL name.
     */
    private static NativeObjectDestroyer DESTROYER_OF_PROGRAMS = new NativeObjectDestroyer()
    {
        public void destroy(final long name)
        {
            Director.runOnRendererThread(new Runnable()
            {
                public void run()
                {
                    GLES20.glDeleteProgram((int) name);
                }
            });
        }

    };

    /**
     * Makes no GL calls; only the lengths of the name arrays are used now, so a null name array
     * throws here when its length is read.
     */
    public Program(Shader vertexShader, Shader fragmentShader, String[] attributeNames, String[] uniformNames)
    {
        if (vertexShader == null || fragmentShader == null)
            throw new NullPointerException("vertexShader and fragmentShader required");
        attributeMap = new int[attributeNames.length];
        uniformMap = new int[uniformNames.length];
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.attributeNames = attributeNames;
        this.uniformNames = uniformNames;
    }

    /**
     * Static scratch output for glGetProgramiv, shared by every program, so linking must stay on a
     * single thread.
     */
    private static final int[] LINK_RESULT = new int[1];

    /**
     * Must run on the renderer thread with the context current. On success it fills both location
     * maps and frees the link inputs. On the first failure it swaps in shaders that output a fixed
     * position and transparent black, clears both name lists, and calls itself once more.
     */
    private void createAndLinkProgram()
    {
        linked = true;

        name = GLES20.glCreateProgram();
        // Registers the new handle with DESTROYER_OF_PROGRAMS, which deletes it on the renderer
        // thread.
        new NativeObjectDestructionReference(this, name, DESTROYER_OF_PROGRAMS);
        GLES20.glAttachShader(name, vertexShader.getShaderName());
        GLES20.glAttachShader(name, fragmentShader.getShaderName());
        GLES20.glLinkProgram(name);
        GLES20.glGetProgramiv(name, GLES20.GL_LINK_STATUS, LINK_RESULT, 0);
        if (LINK_RESULT[0] != GLES20.GL_TRUE)
        {
            String linkLog = GLES20.glGetProgramInfoLog(name);
            Log.w("Link of program failed: %s", linkLog);
            // On a failure after the fallback, name keeps the failed handle and linked stays true,
            // so later useProgram calls bind it without relinking.
            if (!error)
            {
                Asserts.CSAssert(false, "Unable to link program: %s", linkLog);
                vertexShader = new Shader(GLES20.GL_VERTEX_SHADER, new String[] { "void main()\n" + "{\n"
                        + "    gl_Position = vec4(0,0,0,1);\n" + "}" });
                fragmentShader = new Shader(GLES20.GL_FRAGMENT_SHADER, new String[] { "void main()\n" + "{\n"
                        + "    gl_FragColor = vec4(0,0,0,0);\n" + "}" });
                // The failed program is deleted directly here because this code already runs on
                // the GL thread.
                GLES20.glDeleteProgram(name);
                name = 0;
                linked = false;
                error = true;
                attributeNames = new String[0];
                uniformNames = new String[0];
                // With both maps now empty, apply() on any config walks zero slots and so ignores
                // whatever it had set.
                attributeMap = new int[attributeNames.length];
                uniformMap = new int[uniformNames.length];
                createAndLinkProgram();
            }
        }
        else
        {
            for (int i = 0; i < attributeNames.length; i++)
            {
                // A missing name leaves -1 in the map, and that -1 is still passed on to the GL
                // calls in apply().
                attributeMap[i] = GLES20.glGetAttribLocation(name, attributeNames[i]);
                if (attributeMap[i] == -1)
                {
                    Log.w("Attribute named %s not found in program!", attributeNames[i]);
                }
            }
            for (int i = 0; i < uniformNames.length; i++)
            {
                uniformMap[i] = GLES20.glGetUniformLocation(name, uniformNames[i]);
                if (uniformMap[i] == -1)
                {
                    Log.w("Uniform named %s not found in program!", uniformNames[i]);
                }
            }

            //We don't need these anymore, and keeping references will prevent them from being gc'ed
            attributeNames = null;
            uniformNames = null;
            fragmentShader = null;
            vertexShader = null;
        }
    }

    /**
     * Standard uniforms take matrices and colour from GLBridge state, which can change between
     * draws without the config being marked dirty, so they are resent on every apply.
     */
    private static boolean shouldAlwaysApplyUniform(UniformType uniformType)
    {
        switch (uniformType)
        {
        case STANDARD_PROJECTION_MODEL_VIEW_MATRIX:
        case STANDARD_MODEL_VIEW_MATRIX:
        case STANDARD_TEXTURE_MATRIX:
        case STANDARD_COLOR:
        case STANDARD_NORMAL:
            return true;
        default:
            return false;
        }
    }

    /**
     * Links on first use, then makes this program current; glUniform calls affect only the current
     * program, so call this before Config.apply.
     */
    public void useProgram()
    {
        if (!linked)
        {
            createAndLinkProgram();
        }

        GLES20.glUseProgram(name);
    }

    public enum StandardVertexAttribute
    {
        VERTEX, NORMAL, COLOR, TEXTURE
    }

    /**
     * Defines the size of a uniform's value. For SIZE_NxM, N is the number of elements in a column and M is the number
     * of columns in the data structure. See OpenGL's glUniform for more details.
     */
    public enum UniformSize
    {
        /**
         * Each value is the least number of array elements needed; for example, SIZE_3X3 needs 9.
         */
        SIZE_1X1(1), SIZE_2X1(2), SIZE_3X1(3), SIZE_4X1(4), SIZE_2X2(4), SIZE_3X3(9), SIZE_4X4(16);

        private int elements;

        private UniformSize(int elements)
        {
            this.elements = elements;
        }

        /**
         * Longer arrays pass; a float[4] given with SIZE_3X1 is accepted, and glUniform3fv with
         * count 1 reads only the first 3.
         */
        private void validate(int valueLength)
        {
            if (valueLength < elements)
            {
                throw new IndexOutOfBoundsException("value contains only " + valueLength + " elements, " + elements
                        + " required for " + this);
            }
        }
    }

    /**
     * Represents a uniform that will be populated automatically. For example there are standard
     * uniforms to provide the current projection, model and view matrix.
     */
    public enum StandardUniform
    {
        PROJECTION_MODEL_VIEW_MATRIX, MODEL_VIEW_MATRIX, TEXTURE_MATRIX, COLOR, NORMAL_MATRIX
    }

    /**
     * Joins the element type and size of an explicit uniform, or names the source of a standard
     * uniform; it chooses the glUniform call in apply().
     */
    private enum UniformType
    {
        FLOAT_1X1, FLOAT_2X1, FLOAT_3X1, FLOAT_4X1, FLOAT_2X2, FLOAT_3X3, FLOAT_4X4, INT_1X1, INT_2X1, INT_3X1, INT_4X1, STANDARD_PROJECTION_MODEL_VIEW_MATRIX, STANDARD_MODEL_VIEW_MATRIX, STANDARD_TEXTURE_MATRIX, STANDARD_COLOR, STANDARD_NORMAL
    }

    /**
     * An inner class whose arrays take their sizes from the owning program's maps when it is
     * built. Each slot starts unset, and apply() throws on any attribute or uniform slot still
     * unset.
     */
    public class Config
    {
        /**
         * Set by each setUniform; forces explicit uniforms to be resent on the next apply.
         * Attributes don't need it because apply rebinds them every time.
         */
        private boolean dirty;
        private GLArray[] attributeBindings = new GLArray[attributeMap.length];
        private StandardVertexAttribute[] automaticallyBoundAttributes = new StandardVertexAttribute[attributeMap.length];
        private UniformType[] uniformType = new UniformType[uniformMap.length];
        private Object[] uniformData = new Object[uniformMap.length];

        public Config()
        {
        }

        /**
         * Copies the array references, so value arrays are shared with src. The copy starts clean,
         * but its first apply still sends all uniforms because lastConfig is not the copy.
         */
        public Config(Config src)
        {
            if (src.getProgram() != Program.this)
            {
                throw new IllegalArgumentException("Only configs from this program can be copied");
            }
            System.arraycopy(src.attributeBindings, 0, attributeBindings, 0, attributeBindings.length);
            System.arraycopy(src.automaticallyBoundAttributes, 0,
                    automaticallyBoundAttributes, 0,
                    automaticallyBoundAttributes.length);
            System.arraycopy(src.uniformType, 0, uniformType, 0, uniformType.length);
            System.arraycopy(src.uniformData, 0, uniformData, 0, uniformData.length);
        }

        private Program getProgram()
        {
            return Program.this;
        }

        /**
         * Clears the standard binding, so at most one of the two arrays is non-null per slot;
         * apply() checks the standard one first.
         */
        public void setAttribute(int attributePosition, GLArray array)
        {
            automaticallyBoundAttributes[attributePosition] = null;
            attributeBindings[attributePosition] = array;
        }

        /**
         * Clears any array binding; apply() will bind this attribute through GLBridge's matching
         * standard client array.
         */
        public void setAttribute(int attributePosition, StandardVertexAttribute attribute)
        {
            attributeBindings[attributePosition] = null;
            automaticallyBoundAttributes[attributePosition] = attribute;
        }

        /**
         * Provide values for the uniform at {@code attributePosition}.
         * The float array must contain at least as many elements as {@code size} requires.
         */
        public void setUniform(int attributePosition, UniformSize size, float[] value)
        {
            // Because dirty is set before validation, even a call that then throws still forces a
            // full resend on the next apply.
            dirty = true;
            size.validate(value.length);
            // Keeps the caller's array, not a copy. Changing its contents without calling
            // setUniform again sends the new values only when another config was applied in
            // between.
            uniformData[attributePosition] = value;
            switch (size)
            {
            case SIZE_1X1:
                uniformType[attributePosition] = UniformType.FLOAT_1X1;
                break;
            case SIZE_2X1:
                uniformType[attributePosition] = UniformType.FLOAT_2X1;
                break;
            case SIZE_3X1:
                uniformType[attributePosition] = UniformType.FLOAT_3X1;
                break;
            case SIZE_4X1:
                uniformType[attributePosition] = UniformType.FLOAT_4X1;
                break;
            case SIZE_2X2:
                uniformType[attributePosition] = UniformType.FLOAT_2X2;
                break;
            case SIZE_3X3:
                uniformType[attributePosition] = UniformType.FLOAT_3X3;
                break;
            case SIZE_4X4:
                uniformType[attributePosition] = UniformType.FLOAT_4X4;
                break;
            }
        }

        /**
         * Provide values for the uniform at {@code attributePosition}.
         * The int array must contain at least as many elements as {@code size} requires; only vector sizes are
         * supported.
         */
        public void setUniform(int attributePosition, UniformSize size, int[] value)
        {
            // Ints accept only vector sizes; for a matrix size, the array is stored before the
            // default branch throws, and the slot's type stays as it was.
            dirty = true;
            size.validate(value.length);
            uniformData[attributePosition] = value;
            switch (size)
            {
            case SIZE_1X1:
                uniformType[attributePosition] = UniformType.INT_1X1;
                break;
            case SIZE_2X1:
                uniformType[attributePosition] = UniformType.INT_2X1;
                break;
            case SIZE_3X1:
                uniformType[attributePosition] = UniformType.INT_3X1;
                break;
            case SIZE_4X1:
                uniformType[attributePosition] = UniformType.INT_4X1;
                break;
            default:
                throw new IllegalArgumentException("SIZE_2X2, SIZE_3X3, and SIZE_4X4 are unsupported for ints!");
            }
        }

        /**
         * Makes the uniform at {@code attributePosition} take its values from the given standard uniform.
         */
        public void setUniform(int attributePosition, StandardUniform standardUniform)
        {
            dirty = true;
            // Standard slots start with no data; apply() creates a reusable scratch float[16] or
            // float[9] for the matrices it fills itself.
            uniformData[attributePosition] = null;

            switch (standardUniform)
            {
            case PROJECTION_MODEL_VIEW_MATRIX:
                uniformType[attributePosition] = UniformType.STANDARD_PROJECTION_MODEL_VIEW_MATRIX;
                break;
            case MODEL_VIEW_MATRIX:
                uniformType[attributePosition] = UniformType.STANDARD_MODEL_VIEW_MATRIX;
                break;
            case TEXTURE_MATRIX:
                uniformType[attributePosition] = UniformType.STANDARD_TEXTURE_MATRIX;
                break;
            case COLOR:
                uniformType[attributePosition] = UniformType.STANDARD_COLOR;
                break;
            case NORMAL_MATRIX:
                uniformType[attributePosition] = UniformType.STANDARD_NORMAL;
                break;
            }
        }

        /**
         * Binds all attributes and applies the uniforms to the program. Explicitly set uniforms are only sent again
         * when this config has changed or another config was applied in between; standard uniforms are always sent.
         */
        public void apply()
        {
            // Every attribute is rebound on each apply, whether or not the config is dirty.
            for (int i = 0; i < attributeMap.length; i++)
            {
                // This local shadows the field and holds the location for slot i.
                int attributeMap = Program.this.attributeMap[i];
                if (this.automaticallyBoundAttributes[i] != null)
                {
                    final int attrib;
                    switch (this.automaticallyBoundAttributes[i])
                    {
                    case VERTEX:
                        attrib = GLES11.GL_VERTEX_ARRAY;
                        break;
                    case NORMAL:
                        attrib = GLES11.GL_NORMAL_ARRAY;
                        break;
                    case COLOR:
                        attrib = GLES11.GL_COLOR_ARRAY;
                        break;
                    default:
                        // The default branch covers TEXTURE, the only remaining value.
                        attrib = GLES11.GL_TEXTURE_COORD_ARRAY;
                        break;
                    }
                    GLBridge.gl.bindStandardAttributeToLocation(attrib, attributeMap);
                }
                else
                {
                    GLArray values = attributeBindings[i];
                    if (values == null)
                    {
                        throw new IllegalStateException("Applied an invalid configuration. Attribute at index " + i
                                + " has not been set.");
                    }
                    GLBridge.gl.glVertexAttribPointer(attributeMap, values, false);
                }
            }
            // Passes the highest slot index, which is -1 when there are no attributes.
            GLBridge.gl.setMaxActiveAttribute(attributeMap.length - 1);

            // For example, applying A twice with no change sends only standard uniforms the second
            // time, while applying A, then B, then A again makes A resend everything.
            boolean applyAllUniforms = dirty | lastConfig != this;
            dirty = false;
            // Updated before the loop, so a throw on a later unset slot still leaves this config
            // recorded as applied and no longer dirty.
            lastConfig = this;
            for (int i = 0; i < uniformMap.length; i++)
            {
                int uniformLocation = uniformMap[i];

                // Checked for every slot, even those that this apply would skip.
                if (uniformType[i] == null)
                {
                    throw new IllegalStateException("Applied an invalid configuration. Uniform at index " + i
                            + " has not been set.");
                }

                if (applyAllUniforms || shouldAlwaysApplyUniform(uniformType[i]))
                {
                    switch (uniformType[i])
                    {
                    case STANDARD_PROJECTION_MODEL_VIEW_MATRIX:
                        // uniform mat4
                        if (uniformData[i] == null)
                        {
                            // Created once and reused; GLBridge fills it in place before each
                            // upload.
                            uniformData[i] = new float[16];
                        }
                        GLBridge.gl.getProjectionModelViewMatrix((float[]) uniformData[i]);
                        GLES20.glUniformMatrix4fv(uniformLocation, 1, false, (float[]) uniformData[i], 0);
                        break;
                    case STANDARD_MODEL_VIEW_MATRIX:
                        // uniform mat4
                        GLES20.glUniformMatrix4fv(uniformLocation, 1, false,
                                GLBridge.gl.getMatrix(GLES11.GL_MODELVIEW), 0);
                        break;
                    case STANDARD_TEXTURE_MATRIX:
                        // uniform mat4
                        GLES20.glUniformMatrix4fv(uniformLocation, 1, false,
                                GLBridge.gl.getMatrix(GLES11.GL_TEXTURE), 0);
                        break;
                    case STANDARD_COLOR:
                        // uniform vec4
                        GLES20.glUniform4fv(uniformLocation, 1, GLBridge.gl.getColor(), 0);
                        break;
                    case STANDARD_NORMAL:
                        // uniform mat3
                        if (uniformData[i] == null)
                        {
                            // A 3×3 scratch matrix, made once, for the normal matrix from
                            // GLBridge.
                            uniformData[i] = new float[9];
                        }
                        GLBridge.gl.getNormalMatrix((float[]) uniformData[i]);
                        GLES20.glUniformMatrix3fv(uniformLocation, 1, false, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_1X1:
                        GLES20.glUniform1fv(uniformLocation, 1, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_2X1:
                        GLES20.glUniform2fv(uniformLocation, 1, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_3X1:
                        GLES20.glUniform3fv(uniformLocation, 1, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_4X1:
                        GLES20.glUniform4fv(uniformLocation, 1, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_2X2:
                        GLES20.glUniformMatrix2fv(uniformLocation, 1, false, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_3X3:
                        GLES20.glUniformMatrix3fv(uniformLocation, 1, false, (float[]) uniformData[i], 0);
                        break;
                    case FLOAT_4X4:
                        GLES20.glUniformMatrix4fv(uniformLocation, 1, false, (float[]) uniformData[i], 0);
                        break;
                    case INT_1X1:
                        GLES20.glUniform1iv(uniformLocation, 1, (int[]) uniformData[i], 0);
                        break;
                    case INT_2X1:
                        GLES20.glUniform2iv(uniformLocation, 1, (int[]) uniformData[i], 0);
                        break;
                    case INT_3X1:
                        GLES20.glUniform3iv(uniformLocation, 1, (int[]) uniformData[i], 0);
                        break;
                    case INT_4X1:
                        GLES20.glUniform4iv(uniformLocation, 1, (int[]) uniformData[i], 0);
                        break;
                    }
                }
            }
        }
    }
}
