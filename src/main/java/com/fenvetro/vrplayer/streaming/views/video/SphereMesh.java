package com.fenvetro.vrplayer.streaming.views.video;

import com.fenvetro.vrplayer.common.utils.media.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * A class that stands for the sphere effect
 */
class SphereMesh {

    /** How many rings the vertexes are divided into from pole to pole. */
    private static final int SphereRings = 100;
    /** How many sectors the vertexes are divided into around the axis. */
    private static final int SphereSectors = 100;
    /** How many vertexes should it create.*/
    private static final int SphereVerticesCount = SphereRings * SphereSectors;
    /**
     * Angle in degrees the texture is spread over.
     */
    private static final double SphereCoverAngle = 180.0;
    private static final float TWO_PI = (float) (Math.PI * 2.0f);
    /**
     * Holds minus pi/2, so y = sin(-pi/2 + pi*r/(rings-1)) runs from -1 at ring 0 to +1 at the
     * last ring.
     */
    private static final float MINUS_PI_2 = (float) -(Math.PI / 2.0f);

    /**
     * Holds vertices where there's a change in surface contour
     */
    private FloatBuffer mVertexBuffer;
    /**
     * Holds texture coords to apply to vertices
     */
    private FloatBuffer mTxtCoordBuffer;
    /** Holds buffer indexes to create triangles from vertices */
    private ShortBuffer mIndexBuffer;

    private float[] mVertices;

    private float[] mTexCoords;

    private short[] mIndices;

    /**
     * Setup buffers for drawing
     */
    SphereMesh()
    {
        // Sizes are element counts, not bytes: 30000 floats, 20000 floats and 60000 shorts;
        // initMesh fills all three.
        mVertices = new float[getVertexCount()];
        mTexCoords = new float[getTexCoordCount()];
        mIndices = new short[getIndexCount()];

        initMesh();
    }

    /**
     * Get the indexes of the triangles making up the Sphere as ShortBuffer
     *
     * @return - ShortBuffer containing the indices
     */
    ShortBuffer getIndices() {
        return mIndexBuffer;
    }

    /**
     * How many indices the mesh is made up of (2 triangles per face)
     *
     * @return - How many indices the mesh is made up of
     */
    int getIndexCount() {
        return SphereRings * SphereSectors * 3 * 2;
    }

    /**
     * Get bytes per index used in the mesh (a short is 2 bytes)
     *
     * @return - Bytes per index in the mesh (2 bytes per index)
     */
    int getIndexSize() {
        // Total bytes for all indices: 60000 * 2 = 120000.
        return getIndexCount() * 2;
    }

    /**
     * Get the texture coordinates for the Sphere
     *
     * @return - FloatBuffer containing texture coordinates
     */
    FloatBuffer getTexCoords() {
        return mTxtCoordBuffer;
    }

    /**
     * Get number of texture coordinates the mesh is made up of
     *
     * @return - How many texture coordinates the mesh is made up of
     */
    private int getTexCoordCount() {
        return (SphereRings * SphereSectors) * 2;
    }

    /**
     * Get bytes per texture coordinate in this mesh (a float is 4 bytes)
     *
     * @return - Bytes per texture coordinate in mesh (4 bytes per coord)
     */
    int getTexCoordSize() {
        // Total bytes for all texture coordinates: 20000 * 4 = 80000.
        return getTexCoordCount() * 4;
    }

    /**
     * Get the vertices for the Sphere as FloatBuffer
     *
     * @return - FloatBuffer containing the vertices
     */
    FloatBuffer getVertices() {
        return mVertexBuffer;
    }

    /**
     * How many coordinates the mesh is made up of (3 coordinates per vertex)
     *
     * @return - How many coordinates the mesh is made up of
     */
    private int getVertexCount() {
        return SphereVerticesCount * 3;
    }

    /**
     * Get bytes per coordinate (a float is 4 bytes)
     *
     * @return - Bytes per coordinate (4 bytes per coordinate)
     */
    int getVertexSize() {
        // Total bytes for all vertex coordinates: 30000 * 4 = 120000.
        return getVertexCount() * 4;
    }

    /**
     * Create a model for a Sphere
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void initMesh() {
        /* Set up the grid of triangles */
        final double inverseSphereRings = 1.0d / (SphereRings - 1);
        // Dividing by count minus one puts the last ring on pi and the last sector on two pi, e.g.
        // s = 99 gives 2*pi*99/99 = 2*pi, so the seam and poles get closing vertices.
        final double inverseSphereSectors = 1.0d / (SphereSectors - 1);
        double radiusX = 1.0d;
        double radiusY = 1.0d;
        double radiusZ = 1.0d;

        // Calc the vertexes
        int t = 0;
        for(int r = 0; r < SphereRings; r++) {
            for(int s = 0; s < SphereSectors; s++) {
                final double y = sin( MINUS_PI_2 + Math.PI * r * inverseSphereRings );
                final double x = -cos((double) TWO_PI * s * inverseSphereSectors) * sin( Math.PI * r * inverseSphereRings );
                final double z = sin((double) TWO_PI * s * inverseSphereSectors) * sin( Math.PI * r * inverseSphereRings );
                // Falls linearly from 1 at ring 0 to 0 at the last ring; with a 180 degree cover
                // angle the factor is 1, so ring 50 gives 1 - 50/99 = 0.495 and a texture radius
                // of about 0.247.
                final double coverField = (1.0f - r * inverseSphereRings) * SphereCoverAngle / 180;

                // Texture coordinates form a disc whose radius shrinks from the first ring to the last
                mTexCoords[(t) * 2 + 0] = (float) (.5f + .5f * coverField * cos((double) TWO_PI * s * inverseSphereSectors));
                // Each coordinate stays within [0, 1]: the centre 0.5 plus at most 0.5 either way.
                mTexCoords[(t) * 2 + 1] = (float) (.5f + .5f * coverField * sin((double) TWO_PI * s * inverseSphereSectors));

                mVertices[t * 3 + 0] = (float) (x * radiusX);
                mVertices[t * 3 + 1] = (float) (y * radiusY);
                mVertices[t * 3 + 2] = (float) (z * radiusZ);
                t++;
            }
        }

        // Calc the indexes
        t = 0;
        // Stops one short of each count because every quad joins a row and column with the next;
        // the last row and column appear only as the +1 side.
        for(int r = 0; r < SphereRings - 1; r++) {
            for(int s = 0; s < SphereSectors - 1; s++) {
                // Slots are filled out of order, so the stored triangles are (r,s),(r+1,s),(r,s+1)
                // and (r,s+1),(r+1,s),(r+1,s+1), which fixes their winding. The highest vertex
                // index is 9999; rings times sectors above 32768 would overflow the short cast.
                mIndices[t * 6 + 0] = (short) (r * SphereSectors + s);
                mIndices[t * 6 + 2] = (short) (r * SphereSectors + (s + 1));
                mIndices[t * 6 + 1] = (short) ((r + 1) * SphereSectors + (s));

                mIndices[t * 6 + 3] = (short) (r * SphereSectors + (s + 1));
                mIndices[t * 6 + 5] = (short) ((r + 1) * SphereSectors + (s + 1));
                mIndices[t * 6 + 4] = (short) ((r + 1) * SphereSectors + (s));
                t++;
            }
        }

        // Convert the data to buffers
        mVertexBuffer = BufferUtils.wrapDirect(mVertices);
        mTxtCoordBuffer = BufferUtils.wrapDirect(mTexCoords);
        mIndexBuffer = BufferUtils.wrapDirect(mIndices);
    }
}
