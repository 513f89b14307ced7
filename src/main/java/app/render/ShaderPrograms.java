/*
 * Builds OpenGL ES 2.0 shader programs on demand and sends every attribute pointer, uniform and
 * matrix upload to whichever program is current. Each use*Program method builds its ShaderProgram
 * subclass the first time it is called: it compiles both shaders, links them and looks up
 * locations. useProgram then swaps programs and toggles vertex attribute arrays. Every setter
 * reads the static currentProgram, so a use*Program call must come first, with a GL context
 * current on the calling thread. The model and view arrays are held by reference and combined into
 * mvpMatrix at upload time, while one shared float buffer feeds the per-vertex aIndex attribute
 * that the alternating and quad-wipe shaders use to tell vertices apart.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/*
selects shader programs, sets shader attributes, shader uniforms and the
matrices used to build the model/view/projection matrix
 */
public abstract class ShaderPrograms {
    /**
     * Program cache: each field below stays null until a use* method assigns it, and resetPrograms
     * sets it back to null so the next use call compiles and links again.
     */
    private static ShaderProgram solidColorProgram;
    private static ShaderProgram vertexColorProgram;
    private static ShaderProgram offsetTexturedProgram;
    private static ShaderProgram alternatingFadeProgram;
    private static ShaderProgram alternatingTintProgram;
    private static ShaderProgram tintedTextureProgram;
    private static ShaderProgram spareProgram;
    private static ShaderProgram quadWipeProgram;
    private static ShaderProgram quadWipeFadeProgram;
    private static ShaderProgram quadWipeMaskProgram;
    /**
     * Every setter reads its location fields from this program, and only useProgram replaces it.
     * While it is null, any setter throws NullPointerException when it reads a location.
     */
    private static ShaderProgram currentProgram;

    /**
     * Built once by createIndexBuffer and handed to GL by every bindSampler call.
     */
    private static FloatBuffer indexBuffer;

    /**
     * The s and t offset stored by setTexOffset. It reaches the shader only when
     * setTexCoordPointer runs.
     */
    private static final float[] texOffset = new float[2];
    /**
     * After setModelMatrix this holds the caller's array itself, so later writes to that array
     * show up in the next upload without another set call.
     */
    private static float[] modelMatrix = new float[16];
    private static float[] viewMatrix = new float[16];
    /**
     * Output of both upload methods, recomputed before each glUniformMatrix4fv call.
     */
    private static final float[] mvpMatrix = new float[16];
    /**
     * Scratch for the intermediate product in uploadTransformedMvpMatrix.
     */
    private static final float[] tempMatrix = new float[16];

    /**
     * Points the current program's aIndex attribute at 256 floats holding 0, 1, 2 … 255, one float
     * per vertex with a 4-byte stride, so vertex n reads aIndex n. For example, vertex 7 reads 7,
     * which the quad-wipe shaders turn into position 1 of a six-vertex group. The buffer has 256
     * entries, so it covers draws of up to 256 vertices.
     */
    public static void bindSampler() {
        setIndexAttribPointer(1, 4, createIndexBuffer(256));
    }
    /**
     * Size and stride go straight to glVertexAttribPointer with float components and no
     * normalization. Stride is in bytes, and 0 means tightly packed.
     */
    public static void setIndexAttribPointer(int size, int stride, Buffer ptr) {
        GLES20.glVertexAttribPointer(currentProgram.indexLocation, size, GLES20.GL_FLOAT,
                false, stride, ptr);
    }

    /**
     * Uploads one vec4 from rgba, starting at element 0, to uColor. Only SolidColorProgram and
     * TintedTextureProgram look up that location: the first outputs it directly, the second
     * multiplies the texture by it.
     */
    public static void setColor(float[] rgba) {
        GLES20.glUniform4fv(currentProgram.colorLocation, 1, rgba, 0);
    }

    /**
     * Feeds per-vertex colors to aColor, which VertexColorProgram passes to its fragment stage
     * through a varying. No other program looks up colorAttribLocation.
     */
    public static void setColorPointer(int size, int stride, Buffer ptr) {
        GLES20.glVertexAttribPointer(currentProgram.colorAttribLocation, size, GLES20.GL_FLOAT,
                false, stride, ptr);
    }

    /**
     * multiplyMM writes modelMatrix × viewMatrix into mvpMatrix, so the shader computes
     * modelMatrix × viewMatrix × aVertex and the view transform acts on the vertex first. With
     * modelMatrix a scale by 2 and viewMatrix a translation by 1 on x, a vertex at x = 0 moves to
     * 1 and then to 2. Transpose is false because android.opengl.Matrix stores column-major
     * arrays, the layout GL expects.
     */
    public static void uploadMvpMatrix() {
        Matrix.multiplyMM(mvpMatrix, 0, modelMatrix, 0, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(currentProgram.mvpMatrixLocation, 1, false,
                mvpMatrix, 0);
    }

    /**
     * Inserts a per-draw matrix to the right of the view. First temp = viewMatrix × parameter,
     * then mvp = stored modelMatrix × temp, so a vertex is transformed by the parameter, then the
     * view, then the stored model matrix. The parameter shadows the field, which is why the field
     * is qualified. tempMatrix avoids an allocation, and it must be separate from mvpMatrix
     * because multiplyMM's result may not overlap its inputs.
     */
    public static void uploadTransformedMvpMatrix(float[] modelMatrix) {
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, ShaderPrograms.modelMatrix, 0, tempMatrix, 0);
        GLES20.glUniformMatrix4fv(currentProgram.mvpMatrixLocation, 1, false,
                mvpMatrix, 0);
    }

    /**
     * Sets uSampler2d to a texture unit number, for example 0 for GL_TEXTURE0, not to a texture
     * object name.
     */
    public static void setTextureUnit(int unitId) {
        GLES20.glUniform1i(currentProgram.samplerLocation, unitId);
    }


    /**
     * Also uploads the stored texOffset to uTexOffsetUV. setTexOffset must therefore run before
     * this call for a new offset to reach the shader. A change made afterwards has no effect until
     * this method runs again.
     */
    public static void setTexCoordPointer(int size, int stride, Buffer ptr) {
        GLES20.glUniform2fv(currentProgram.texOffsetLocation, 1, texOffset, 0);
        GLES20.glVertexAttribPointer(currentProgram.texCoordLocation, size,
                GLES20.GL_FLOAT, false, stride, ptr);
    }

    /**
     * Sets the three quad-wipe uniforms together. cornerA feeds uCorA, used at odd vertex
     * positions; cornerB feeds uCorB, used at even ones; scale multiplies the computed horizontal
     * shift. Both corner values are divisors in the fragment stage, and a value of 1 leaves that
     * side unshifted.
     */
    public static void setTexTransform(float cornerA, float cornerB, float scale) {
        setCornerA(cornerA);
        setCornerB(cornerB);
        setScale(scale);
    }

    /**
     * uCorA is interpolated between 1 at even positions and this value at odd ones. It divides lx
     * in the branch taken while lx + alpha is below 1.
     */
    public static void setCornerA(float cornerA) {
        GLES20.glUniform1f(currentProgram.cornerALocation, cornerA);
    }

    /**
     * uCorB reaches even positions, with 1 at odd ones. It divides (1 - lx) in the other branch of
     * the shift formula.
     */
    public static void setCornerB(float cornerB) {
        GLES20.glUniform1f(currentProgram.cornerBLocation, cornerB);
    }

    /**
     * Scales the shift sx linearly. Both branches multiply by uScale, so 0 removes the shift
     * completely.
     */
    public static void setScale(float scale) {
        GLES20.glUniform1f(currentProgram.scaleLocation, scale);
    }

    /**
     * Passes offset 0 instead of a client buffer, so positions are read from the vertex buffer
     * object bound to GL_ARRAY_BUFFER. That buffer must be bound before this call, and reading
     * starts at its first byte.
     */
    public static void setVertexPointerOffset(int sizeInFloats, int strideInBytes) {
        GLES20.glVertexAttribPointer(currentProgram.vertexLocation, sizeInFloats,
                GLES20.GL_FLOAT, false, strideInBytes, 0);
    }

    /**
     * Client-side variant: reads positions from the given Buffer starting at its current position.
     * sizeInFloats may be 1 to 4, and GL fills the missing components of the vec4 aVertex with 0
     * for y and z and 1 for w.
     */
    public static void setVertexPointer(int sizeInFloats, int strideInBytes, Buffer buffer) {
        GLES20.glVertexAttribPointer(currentProgram.vertexLocation, sizeInFloats,
                GLES20.GL_FLOAT, false, strideInBytes, buffer);
    }

    /**
     * Returns a shader handle, or 0 when compilation fails, in which case the shader has already
     * been deleted. The info log is not read, so the returned 0 is the only sign of failure.
     */
    protected static int compileShader(final int shaderType, final String shaderSource) {

        int shaderHandle = GLES20.glCreateShader(shaderType);

        /* Pass in the shader source. */
        GLES20.glShaderSource(shaderHandle, shaderSource);

        /* Compile the shader. */
        GLES20.glCompileShader(shaderHandle);

        /* Get the compilation status. */
        int[] compileStatus = new int[1];
        // GL_COMPILE_STATUS is written to index 0 as GL_TRUE (1) on success or GL_FALSE (0) on
        // failure.
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        /* If the compilation failed, delete the shader. */
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shaderHandle);
            shaderHandle = 0;
        }

        return shaderHandle;
    }

    /**
     * Links the two shaders into a new program and returns its handle. If linking fails, the
     * program is deleted and 0 is returned. The shader objects are neither detached nor deleted
     * here, so they stay allocated alongside the program.
     */
    protected static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle) {

        int programHandle = GLES20.glCreateProgram();

        /* Bind the vertex shader to the program. */
        GLES20.glAttachShader(programHandle, vertexShaderHandle);

        /* Bind the fragment shader to the program. */
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);

        /* Link the two shaders together into a program. */
        GLES20.glLinkProgram(programHandle);

        /* Get the link status. */
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

        /* If the link failed, delete the program. */
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }

        return programHandle;
    }

    /**
     * Allocates quads × 4 bytes, one 4-byte float per entry, in native byte order as GL requires
     * for client arrays, and sets entry i to i. For 256 that is 1024 bytes holding 0.0 through
     * 255.0. Direct allocation keeps the data outside the Java heap where GL can read it. The
     * buffer is built only on the first call; later calls return it unchanged, whatever count they
     * pass.
     */
    private static FloatBuffer createIndexBuffer(int quads) {
        if (indexBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(quads * 4);
            bb.order(ByteOrder.nativeOrder());

            indexBuffer = bb.asFloatBuffer();
            for (int i = 0; i < quads; i++) {
                // Absolute put does not move the position, which is set to 0 below so GL starts
                // reading at entry 0.
                indexBuffer.put(i, i);
            }
            indexBuffer.position(0);
        }

        return indexBuffer;
    }

    /**
     * Drops the cached program objects so that the next use* call compiles and links new ones. No
     * GL delete calls are made. currentProgram keeps its old object, which differs from any newly
     * built one, so the next use call still switches programs and enables attributes.
     */
    public static void resetPrograms() {
        solidColorProgram = null;
        vertexColorProgram = null;
        offsetTexturedProgram = null;
        alternatingFadeProgram = null;
        alternatingTintProgram = null;
        tintedTextureProgram = null;
        spareProgram = null;
        quadWipeProgram = null;
        quadWipeFadeProgram = null;
        quadWipeMaskProgram = null;
    }
    /**
     * Stores the caller's array itself, not a copy. Its contents are read only when an upload
     * method runs.
     */
    public static void setViewMatrix(float[] matrix) {
        viewMatrix = matrix;
    }

    /**
     * Switches only when the program object changes: it disables the old program's attribute
     * arrays, then binds the new program and enables its arrays. Disabling first matters because
     * array enables are global GL state, not per-program state, so leftover enables would make GL
     * read old pointers at locations the new program does not feed. Passing the current program
     * again does nothing. Passing null disables the old arrays and clears currentProgram without
     * calling glUseProgram.
     */
    protected static void useProgram(ShaderProgram shaderProgram) {
        if (currentProgram != shaderProgram) {
            // disable previous program
            if (currentProgram != null) {
                // disable vertex array attributes
                currentProgram.disableAttributes();
            }
            // Assigned before the null check, so passing null still clears the field.
            currentProgram = shaderProgram;
            if (currentProgram != null) {
                // enable new program
                GLES20.glUseProgram(currentProgram.programId);

                // enable vertex array attributes
                currentProgram.enableAttributes();
            }
        }
    }

    /**
     * Like setViewMatrix, keeps the reference. This matrix is the left-most factor in both upload
     * methods.
     */
    public static void setModelMatrix(float[] modelMatrix) {
        ShaderPrograms.modelMatrix = modelMatrix;
    }

    /**
     * Only stores the offset. The next setTexCoordPointer uploads it, and the vertex shader adds
     * it to every aTexUV, so (0.5, 0) moves each sampled s coordinate by 0.5.
     */
    public static void setTexOffset(float s, float t) {
        texOffset[0] = s;
        texOffset[1] = t;
    }

    /**
     * Every use method follows this pattern: build the program on the first call, then bind it
     * through useProgram.
     */
    public static void useSolidColorProgram() {
        if (solidColorProgram == null) {
            solidColorProgram = new SolidColorProgram();
        }
        useProgram(solidColorProgram);
    }

    public static void useVertexColorProgram() {
        if (vertexColorProgram == null) {
            vertexColorProgram = new VertexColorProgram();
        }
        useProgram(vertexColorProgram);
    }


    /**
     * Binds QuadWipeMaskProgram, which scales all four channels, alpha included, by 1 -
     * vQuadRGBA.a.
     */
    public static void useFadedFilterTransformProgram() {
        if (quadWipeMaskProgram == null) {
            quadWipeMaskProgram = new QuadWipeMaskProgram();
        }
        useProgram(quadWipeMaskProgram);
    }

    /**
     * Binds QuadWipeFadeProgram, which applies the same factor to alpha only.
     */
    public static void useFadedTransformProgram() {
        if (quadWipeFadeProgram == null) {
            quadWipeFadeProgram = new QuadWipeFadeProgram();
        }
        useProgram(quadWipeFadeProgram);
    }

    /**
     * Binds QuadWipeProgram, the horizontal shift without any fade factor.
     */
    public static void useTextureTransformProgram() {
        if (quadWipeProgram == null) {
            quadWipeProgram = new QuadWipeProgram();
        }
        useProgram(quadWipeProgram);
    }

    /**
     * Binds TintedTextureProgram. Call setColor after this, because uniform values belong to each
     * program object.
     */
    public static void useTintedTextureProgram() {
        if (tintedTextureProgram == null) {
            tintedTextureProgram = new TintedTextureProgram();
        }
        useProgram(tintedTextureProgram);
    }

    /**
     * Binds AlternatingTintProgram, which multiplies all four channels by the alternating fade.
     */
    public static void useFadedFilterProgram() {
        if (alternatingTintProgram == null) {
            alternatingTintProgram = new AlternatingTintProgram();
        }
        useProgram(alternatingTintProgram);
    }

    /**
     * Binds AlternatingFadeProgram, which multiplies alpha only.
     */
    public static void useFadedProgram() {
        if (alternatingFadeProgram == null) {
            alternatingFadeProgram = new AlternatingFadeProgram();
        }
        useProgram(alternatingFadeProgram);
    }


    public static void useOffsetTexturedProgram() {
        if (offsetTexturedProgram == null) {
            offsetTexturedProgram = new OffsetTexturedProgram();
        }
        useProgram(offsetTexturedProgram);
    }

    /**
     * Holds a program handle plus cached locations. Subclasses fill only the locations their
     * shaders declare, and the rest stay 0. glGetUniformLocation returns -1 for a name the linked
     * program lacks or has optimized away, and GL ignores uniform uploads to location -1.
     */
    protected static abstract class ShaderProgram {
        // Store the program handle for this shader program
        protected int programId;

        protected int mvpMatrixLocation;

        protected int colorLocation;

        protected int cornerALocation;
        protected int cornerBLocation;
        protected int scaleLocation;

        protected int samplerLocation;

        protected int texOffsetLocation;

        protected int vertexLocation;
        protected int texCoordLocation;
        protected int indexLocation;
        protected int colorAttribLocation;

        /**
         * useProgram calls these around each switch. Each implementation toggles exactly the
         * attribute locations its constructor looked up.
         */
        protected abstract void enableAttributes();
        protected abstract void disableAttributes();
    }

    /**
     * Fills every fragment with the single uColor. Before drawing, a vertex pointer, setColor and
     * a matrix upload are needed.
     */
    protected static class SolidColorProgram extends ShaderProgram {
        protected SolidColorProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "attribute vec4 aVertex;" +

                    "void main() {" +
                    "  gl_Position = uMWPMatrix * aVertex;" +
                    "}";

            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform vec4 uColor;" +
                    "void main() {" +
                    "  gl_FragColor = uColor;" +
                    "}";

            int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);

            // Locations are queried only on a linked program. After a failure they keep their
            // default of 0 and programId stays 0.
            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.colorLocation = GLES20.glGetUniformLocation(this.programId,
                        "uColor");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
            }
        }

        /**
         * aVertex is the only attribute here; uColor is a uniform and needs no array enable.
         */
        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
        }

    }

    /**
     * Interpolates the per-vertex aColor across each primitive. If setColorPointer supplies fewer
     * than four components, GL fills the missing ones of aColor as 0, 0 and alpha 1.
     */
    protected static class VertexColorProgram extends ShaderProgram {
        protected VertexColorProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec4 aColor;" +
                    "varying vec4 vColor;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vColor = aColor;" +
                    "}";

            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "varying vec4 vColor;" +

                    "void main() {" +
                    "   gl_FragColor = vColor;" +
                    "}";

            int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);

            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId, "uMWPMatrix");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.colorAttribLocation = GLES20.glGetAttribLocation(this.programId,
                        "aColor");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(colorAttribLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(colorAttribLocation);
        }
    }

    /*
    shader to offset texture coordinates (applied to each vertex)
     */
    protected static class OffsetTexturedProgram extends ShaderProgram {

        /**
         * Adds uTexOffsetUV to each vertex's aTexUV before interpolation, so one setTexOffset
         * scrolls the whole mesh. With an offset of (0.25, 0), a vertex whose aTexUV is (0.5, 0.5)
         * samples at (0.75, 0.5).
         */
        protected OffsetTexturedProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +
                    "}";

            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "varying vec2 vTexUV;" +

                    "void main() {" +
                    "   gl_FragColor = texture2D(uSampler2d, vTexUV );" +
                    "}";
            int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);

            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }

    }

    /*
    like above shader, but the alpha channel is faded out for every other vertex index
     */
    protected static class AlternatingFadeProgram extends ShaderProgram {
        /**
         * aIndex even gives vFade 1 and odd gives 0. The expression index - (index / 2) * 2 takes
         * the place of a modulo because GLSL ES 1.00 reserves the % operator. For aIndex 3 it is 3
         * - 1 × 2 = 1, so vFade is 0. vFade is a varying, so alpha is interpolated from full at
         * even vertices to zero at odd ones. aIndex has to be supplied, which bindSampler does.
         */
        protected AlternatingFadeProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute float aIndex;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +
                    "varying float vFade;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +
                    "   int index = int(aIndex);" +
                    "   if (index - ((index / 2) * 2) == 0){" +
                    "       vFade = 1.0;" +
                    "   }" +
                    "   else {" +
                    "       vFade = 0.0;" +
                    "   }" +
                    "}";

            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "varying vec2 vTexUV;" +
                    "varying float vFade;" +

                    "void main() {" +
                    "   gl_FragColor = texture2D(uSampler2d, vTexUV );" +
                    "   gl_FragColor.a *= vFade;" +
                    "}";

            final int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            final int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);

            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
                // indexLocation is looked up only by the alternating and quad-wipe programs, the
                // ones whose vertex stage reads aIndex.
                this.indexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aIndex");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glEnableVertexAttribArray(indexLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glDisableVertexAttribArray(indexLocation);
        }

    }

    /*
    like above shader, but the whole color (not only alpha) is multiplied by the fade value
     */
    protected static class AlternatingTintProgram extends ShaderProgram {
        /**
         * Same vertex stage as AlternatingFadeProgram. The fragment stage scales all four channels
         * by vFade, so at vFade 0.5 a texel (1, 0.8, 0.4, 1) becomes (0.5, 0.4, 0.2, 0.5) instead
         * of only halving alpha.
         */
        protected AlternatingTintProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute float aIndex;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +
                    "varying float vFade;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +
                    "   int index = int(aIndex);" +
                    "   if (index - ((index / 2) * 2) == 0){" +
                    "       vFade = 1.0;" +
                    "   }" +
                    "   else {" +
                    "       vFade = 0.0;" +
                    "   }" +
                    "}";

            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "varying vec2 vTexUV;" +
                    "varying float vFade;" +

                    "void main() {" +
                    "   gl_FragColor = texture2D(uSampler2d, vTexUV ) * vFade;" +
                    "}";

            final int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            final int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);
            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
                this.indexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aIndex");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glEnableVertexAttribArray(indexLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glDisableVertexAttribArray(indexLocation);
        }

    }

    /*
    offset textured shader whose texture color is multiplied by a uniform color
     */
    protected static class TintedTextureProgram extends ShaderProgram {
        /**
         * Multiplies the texture sample by uColor channel by channel. A uColor of (1, 1, 1, 0.5)
         * halves alpha and leaves the color unchanged.
         */
        protected TintedTextureProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +
                    "}";

            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "uniform vec4 uColor;" +
                    "varying vec2 vTexUV;" +

                    "void main() {" +
                    "   gl_FragColor = texture2D(uSampler2d, vTexUV ) * uColor;" +
                    "}";

            final int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            final int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);
            if (this.programId != 0) {
                // Set shader locations

                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                // Here uColor multiplies the texture, unlike SolidColorProgram, where it is the
                // whole output.
                this.colorLocation = GLES20.glGetUniformLocation(this.programId,
                        "uColor");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
            }

        }
        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
    }

    /**
     * Shifts texture sampling horizontally, with the amount shaped by the corner uniforms. For
     * each fragment, sx = (lx / vCorA - lx) × uScale while lx + alpha < 1, otherwise (1 - (1 - lx)
     * / vCorB - lx) × uScale, and the texture is sampled at (vTexUV.x + sx, vTexUV.y). Example: lx
     * 0.25, alpha 0.5, vCorA 0.5 and uScale 1 give sx = 0.5 - 0.25 = 0.25; lx 0.75, alpha 0.5 and
     * vCorB 0.5 give 1 - 0.5 - 0.75 = -0.25.
     */
    protected static class QuadWipeProgram extends ShaderProgram {
        protected QuadWipeProgram() {
            // The vertex stage takes aIndex mod 6. Positions 0 and 1 get rgb (1, 0, 1), positions
            // 2 and 3 get (1, 1, 0), and positions 4 and 5 get (0, 1, 1); alpha is 0 at even
            // positions and 1 at odd ones. Even positions pass vCorA 1 and vCorB uCorB, and odd
            // positions pass vCorA uCorA and vCorB 1. Vertex 9, for example, has rem 9 - 6 = 3 and
            // gets (1, 1, 0, 1) with vCorA = uCorA.
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute float aIndex;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +
                    "varying vec4 vQuadRGBA;" +
                    "varying float vCorA;" +
                    "varying float vCorB;" +
                    "uniform float uCorA;" +
                    "uniform float uCorB;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +

                    // rgba colors encode quad and edges
                    "   int index = int(aIndex);" +
                    "   int rem = index - ((index / 6) * 6);" +
                    "   if (rem == 0){" +
                    "       vQuadRGBA = vec4(1.0, 0.0, 1.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else if (rem == 1){" +
                    "       vQuadRGBA = vec4(1.0, 0.0, 1.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "   else if (rem == 2){" +
                    "       vQuadRGBA = vec4(1.0, 1.0, 0.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else if (rem == 3){" +
                    "       vQuadRGBA = vec4(1.0, 1.0, 0.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "   else if (rem == 4){" +
                    "       vQuadRGBA = vec4(0.0, 1.0, 1.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else {" +
                    "       vQuadRGBA = vec4(0.0, 1.0, 1.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "}";

            // The fragment stage recovers a 0-to-1 position lx from the interpolated rgb. If red
            // is exactly 1 it uses green; otherwise, if green is 1, it uses blue; otherwise it
            // uses red. On an edge from position 1 to 2, red stays 1 while green rises from 0 to
            // 1. From 3 to 4, green stays 1 while blue rises. From 5 to the next group's 0, blue
            // stays 1 while red rises, which the last branch reads.
            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "varying vec2 vTexUV;" +
                    "varying vec4 vQuadRGBA;" +
                    "varying float vCorA;" +
                    "varying float vCorB;" +
                    "uniform float uScale;" +
                    "uniform bool uFade;" +

                    "void main() {" +
                    "   float lx ;" +
                    // pick the interpolated position along the quad
                    "   if (vQuadRGBA.r == 1.0){" +
                    "       lx = vQuadRGBA.g;" +
                    "   }" +
                    "   else if (vQuadRGBA.g == 1.0){" +
                    "       lx = vQuadRGBA.b;" +
                    "   }" +
                    "   else {" +
                    "       lx = vQuadRGBA.r;" +
                    "   }" +

                    "   float sx;" +
                    // determine edge interpolation
                    "    if (lx + vQuadRGBA.a < 1.0){" +
                    "       sx = (lx / vCorA - lx) * uScale;" +
                    "   }else{" +
                    "       sx = ((1.0 - (1.0 - lx) / vCorB) - lx) * uScale;" +
                    "   }" +

                    "   gl_FragColor = texture2D(uSampler2d, vec2(vTexUV.x + sx , vTexUV.y));" +
                    "}";

            final int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            final int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);
            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");
                // These three lookups are what setCornerA, setCornerB and setScale write to, so
                // only the three quad-wipe programs respond to setTexTransform.
                this.cornerALocation = GLES20.glGetUniformLocation(this.programId,
                        "uCorA");
                this.cornerBLocation = GLES20.glGetUniformLocation(this.programId,
                        "uCorB");
                this.scaleLocation = GLES20.glGetUniformLocation(this.programId,
                        "uScale");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
                this.indexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aIndex");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glEnableVertexAttribArray(indexLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glDisableVertexAttribArray(indexLocation);
        }

    }

    /**
     * Same vertex stage and horizontal shift as QuadWipeProgram. The fragment stage also
     * multiplies alpha by 1 - vQuadRGBA.a, so alpha is unchanged at even positions, zero at odd
     * ones and halved midway. RGB stays as sampled.
     */
    protected static class QuadWipeFadeProgram extends ShaderProgram {
        protected QuadWipeFadeProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute float aIndex;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +
                    "varying vec4 vQuadRGBA;" +
                    "varying float vCorA;" +
                    "varying float vCorB;" +
                    "uniform float uCorA;" +
                    "uniform float uCorB;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +

                    // rgba colors encode quad and edges
                    "   int index = int(aIndex);" +
                    "   int rem = index - ((index / 6) * 6);" +
                    "   if (rem == 0){" +
                    "       vQuadRGBA = vec4(1.0, 0.0, 1.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else if (rem == 1){" +
                    "       vQuadRGBA = vec4(1.0, 0.0, 1.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "   else if (rem == 2){" +
                    "       vQuadRGBA = vec4(1.0, 1.0, 0.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else if (rem == 3){" +
                    "       vQuadRGBA = vec4(1.0, 1.0, 0.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "   else if (rem == 4){" +
                    "       vQuadRGBA = vec4(0.0, 1.0, 1.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else {" +
                    "       vQuadRGBA = vec4(0.0, 1.0, 1.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "}";

            // Matches QuadWipeProgram's fragment stage up to the final alpha step.
            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "varying vec2 vTexUV;" +
                    "varying vec4 vQuadRGBA;" +
                    "varying float vCorA;" +
                    "varying float vCorB;" +
                    "uniform float uScale;" +

                    "void main() {" +
                    "   float lx ;" +
                    // pick the interpolated position along the quad
                    "   if (vQuadRGBA.r == 1.0){" +
                    "       lx = vQuadRGBA.g;" +
                    "   }" +
                    "   else if (vQuadRGBA.g == 1.0){" +
                    "       lx = vQuadRGBA.b;" +
                    "   }" +
                    "   else {" +
                    "       lx = vQuadRGBA.r;" +
                    "   }" +

                    "   float sx;" +
                    // determine edge interpolation
                    "    if (lx + vQuadRGBA.a < 1.0){" +
                    "       sx = (lx / vCorA - lx) * uScale;" +
                    "   }else{" +
                    "       sx = ((1.0 - (1.0 - lx) / vCorB) - lx) * uScale;" +
                    "   }" +

                    "   gl_FragColor = texture2D(uSampler2d, vec2(vTexUV.x + sx , vTexUV.y));" +
                    // alpha fades out towards the vertices whose vQuadRGBA.a is 1
                    "   gl_FragColor.a *= 1.0 - vQuadRGBA.a;" +
                    "}";

            final int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            final int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);
            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");
                this.cornerALocation = GLES20.glGetUniformLocation(this.programId,
                        "uCorA");
                this.cornerBLocation = GLES20.glGetUniformLocation(this.programId,
                        "uCorB");
                this.scaleLocation = GLES20.glGetUniformLocation(this.programId,
                        "uScale");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
                this.indexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aIndex");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glEnableVertexAttribArray(indexLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glDisableVertexAttribArray(indexLocation);
        }

    }

    /**
     * Same as QuadWipeFadeProgram except that the factor 1 - vQuadRGBA.a scales all four channels.
     * Midway between an even and an odd position, a texel (0.8, 0.6, 0.4, 1) becomes (0.4, 0.3,
     * 0.2, 0.5).
     */
    protected static class QuadWipeMaskProgram extends ShaderProgram {
        protected QuadWipeMaskProgram() {
            final String vertexShader = "" +
                    "uniform mat4 uMWPMatrix;" +
                    "uniform vec2 uTexOffsetUV;" +
                    "attribute float aIndex;" +
                    "attribute vec4 aVertex;" +
                    "attribute vec2 aTexUV;" +
                    "varying vec2 vTexUV;" +
                    "varying vec4 vQuadRGBA;" +
                    "varying float vCorA;" +
                    "varying float vCorB;" +
                    "uniform float uCorA;" +
                    "uniform float uCorB;" +

                    "void main() {" +
                    "   gl_Position = uMWPMatrix * aVertex;" +
                    "   vTexUV = aTexUV + uTexOffsetUV;" +

                    // rgba colors encode quad and edges
                    "   int index = int(aIndex);" +
                    "   int rem = index - ((index / 6) * 6);" +
                    "   if (rem == 0){" +
                    "       vQuadRGBA = vec4(1.0, 0.0, 1.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else if (rem == 1){" +
                    "       vQuadRGBA = vec4(1.0, 0.0, 1.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "   else if (rem == 2){" +
                    "       vQuadRGBA = vec4(1.0, 1.0, 0.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else if (rem == 3){" +
                    "       vQuadRGBA = vec4(1.0, 1.0, 0.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "   else if (rem == 4){" +
                    "       vQuadRGBA = vec4(0.0, 1.0, 1.0, 0.0);" +
                    "       vCorA = 1.0;" +
                    "       vCorB = uCorB;" +
                    "   }" +
                    "   else {" +
                    "       vQuadRGBA = vec4(0.0, 1.0, 1.0, 1.0);" +
                    "       vCorA = uCorA;" +
                    "       vCorB = 1.0;" +
                    "   }" +
                    "}";

            // Only the last statement differs from the other two quad-wipe fragment stages: the
            // sampled color is multiplied as a whole.
            final String fragmentShader = "" +
                    "precision mediump float;" +
                    "uniform sampler2D uSampler2d;" +
                    "varying vec2 vTexUV;" +
                    "varying vec4 vQuadRGBA;" +
                    "varying float vCorA;" +
                    "varying float vCorB;" +
                    "uniform float uScale;" +

                    "void main() {" +
                    "   float lx ;" +
                    // pick the interpolated position along the quad
                    "   if (vQuadRGBA.r == 1.0){" +
                    "       lx = vQuadRGBA.g;" +
                    "   }" +
                    "   else if (vQuadRGBA.g == 1.0){" +
                    "       lx = vQuadRGBA.b;" +
                    "   }" +
                    "   else {" +
                    "       lx = vQuadRGBA.r;" +
                    "   }" +

                    "   float sx;" +
                    // determine edge interpolation
                    "    if (lx + vQuadRGBA.a < 1.0){" +
                    "       sx = (lx / vCorA - lx) * uScale;" +
                    "   }else{" +
                    "       sx = ((1.0 - (1.0 - lx) / vCorB) - lx) * uScale;" +
                    "   }" +

                    "   gl_FragColor = texture2D(uSampler2d, vec2(vTexUV.x + sx , vTexUV.y)) * (1.0 - vQuadRGBA.a);" +
                    "}";

            final int vertexShaderHandle = ShaderPrograms.compileShader(GLES20.GL_VERTEX_SHADER,
                    vertexShader);

            final int fragmentShaderHandle = ShaderPrograms.compileShader(GLES20.GL_FRAGMENT_SHADER,
                    fragmentShader);

            this.programId = ShaderPrograms.linkProgram(vertexShaderHandle, fragmentShaderHandle);
            if (this.programId != 0) {
                // Set shader locations
                this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId,
                        "uMWPMatrix");

                this.samplerLocation = GLES20.glGetUniformLocation(this.programId,
                        "uSampler2d");
                this.texOffsetLocation = GLES20.glGetUniformLocation(this.programId,
                        "uTexOffsetUV");
                this.cornerALocation = GLES20.glGetUniformLocation(this.programId,
                        "uCorA");
                this.cornerBLocation = GLES20.glGetUniformLocation(this.programId,
                        "uCorB");
                this.scaleLocation = GLES20.glGetUniformLocation(this.programId,
                        "uScale");

                this.vertexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aVertex");
                this.texCoordLocation = GLES20.glGetAttribLocation(this.programId,
                        "aTexUV");
                this.indexLocation = GLES20.glGetAttribLocation(this.programId,
                        "aIndex");
            }
        }

        @Override
        protected void enableAttributes() {
            GLES20.glEnableVertexAttribArray(vertexLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glEnableVertexAttribArray(indexLocation);
        }

        @Override
        protected void disableAttributes() {
            GLES20.glDisableVertexAttribArray(vertexLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glDisableVertexAttribArray(indexLocation);
        }

    }
}
