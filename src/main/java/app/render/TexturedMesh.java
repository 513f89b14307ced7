/*
 * Extends the vertex-pair strip with optional per-vertex RGBA float colors and 2D texture
 * coordinates, each kept in a plain array with its own direct buffer. The texture setters fill one
 * row at a time, four floats per row for both vertices, and record the u increment in step. upload
 * first runs the vertex upload, then copies whichever of the two arrays exist and are dirty. These
 * extra arrays never go to a GPU buffer.
 */
package app.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class TexturedMesh extends BaseMesh
{
    /**
     * Two floats per point, four per row: (t, top v) for the first vertex and (t, bottom v) for
     * the second. It is null without hasTexture, so the texture setters need it.
     */
    protected float[] texCoordArray;
    protected FloatBuffer texCoordBuffer;

    /**
     * Four floats per point; null without hasColor.
     */
    protected float[] colorArray;
    protected FloatBuffer colorBuffer;

    protected boolean texCoordDirty;
    protected boolean colorDirty;

    /**
     * u increment used by the last texture setter; it is 1 until one runs.
     */
    protected float step = 1.0f;

    public TexturedMesh(int segments, boolean is3D, boolean hasColor, boolean hasTexture) {
        super(segments, is3D);

        if(hasColor){
            colorArray = new float[4 * totalPoints];
            ByteBuffer cbb = ByteBuffer.allocateDirect(4 * 4 * totalPoints);
            cbb.order(ByteOrder.nativeOrder());
            colorBuffer = cbb.asFloatBuffer();
        }
        if(hasTexture){
            texCoordArray = new float[2*totalPoints];
            ByteBuffer tbb = ByteBuffer.allocateDirect(2 * 4 * totalPoints);
            tbb.order(ByteOrder.nativeOrder());
            texCoordBuffer = tbb.asFloatBuffer();
        }
    }

    @Override
    public void upload(int usage) {
        super.upload(usage);
        // The null checks let meshes built without color or texture skip those copies.
        if(texCoordArray != null && texCoordDirty){
            texCoordDirty = false;
            texCoordBuffer.put(texCoordArray);
            texCoordBuffer.position(0);
        }
        if(colorArray != null && colorDirty){
            colorDirty = false;
            colorBuffer.put(colorArray);
            colorBuffer.position(0);
        }
    }

    public void setVerticalTexCoords(float maxT) {

        int texCoordOffset;

        float texT;
        float texIncU = 1.0f / (pointsPerRow - 1);

        for(int currRow = 0; currRow < pointsPerRow; currRow++){
            // t runs from 0 to 1; the first vertex gets v = maxT and the second 1 - maxT.
            texT = currRow * texIncU;
            texCoordOffset = currRow * 4;
            texCoordArray[texCoordOffset] = texT;
            texCoordArray[texCoordOffset+1] = maxT;
            texCoordArray[texCoordOffset+2] = texT;
            texCoordArray[texCoordOffset+3] = 1.0f - maxT;
        }
        texCoordDirty = true;
        step = texIncU;
    }

    public void setLinearTexCoordsSpan(float minT, float maxT) {

        int texCoordOffset;

        float texT;
        // t runs from minT to 1 - minT, so minT 0.25 over 3 rows gives 0.25, 0.5, 0.75.
        float texIncU = (1.0f - 2.0f * minT) / (pointsPerRow - 1);

        for(int currRow = 0; currRow < pointsPerRow; currRow++){
            texT = currRow * texIncU + minT;
            texCoordOffset = currRow * 4;
            texCoordArray[texCoordOffset] = texT;
            texCoordArray[texCoordOffset+1] = maxT;
            texCoordArray[texCoordOffset+2] = texT;
            texCoordArray[texCoordOffset+3] = 1.0f - maxT;
        }
        texCoordDirty = true;
        step = texIncU;
    }

    public void setRangeTexCoords(float minT, float minV, float maxT, float maxV) {

        int texCoordOffset;

        float texV;
        float texT;
        // The last t is maxT - minT. With minT 0.1, maxT 0.9 and 5 rows, the step is 0.175 and t
        // ends at 0.8. The first vertex takes v = minV and the second maxV - minV.
        float texIncT =  (maxT - 2 * minT) / (pointsPerRow - 1);

        for(int currRow = 0; currRow < pointsPerRow; currRow++){
            texT = currRow * texIncT + minT;
            texCoordOffset = currRow * 4;
            texV = minV;
            texCoordArray[texCoordOffset] = texT;
            texCoordArray[texCoordOffset+1] = texV;
            texCoordArray[texCoordOffset+2] = texT;
            texCoordArray[texCoordOffset+3] = maxV - minV;
        }
        texCoordDirty = true;
        step = texIncT;
    }

    public void setRepeatedTexCoords(float maxT, int steps) {
        // One step or fewer falls back to the plain 0-to-1 layout.
        if(steps <= 1){
            setVerticalTexCoords(maxT);
            return;
        }
        int texCoordOffset;

        float texT;
        // integer division: the row count is split into whole steps
        float texIncU = 1.0f / ((pointsPerRow - 1) / steps);
        // Example: 9 rows and 2 steps give 8 / 2 = 4, a step of 0.25 and t from 0 to 2. 10 rows
        // and 2 steps also give 4, so t ends at 2.25. When steps exceeds pointsPerRow - 1, the
        // divisor becomes 0.
        for(int currRow = 0; currRow < pointsPerRow; currRow++){
            texT = currRow * texIncU;
            texCoordOffset = currRow * 4;
            texCoordArray[texCoordOffset] = texT;
            texCoordArray[texCoordOffset+1] = maxT;
            texCoordArray[texCoordOffset+2] = texT;
            texCoordArray[texCoordOffset+3] = 1.0f - maxT;
        }
        texCoordDirty = true;
        step = texIncU;
    }
}
