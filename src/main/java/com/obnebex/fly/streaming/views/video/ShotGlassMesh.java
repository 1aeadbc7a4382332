/*
 * Builds the vertex, texture-coordinate and index arrays for a tilted open band made of two rings,
 * a shadow quad and a thin indicator quad, and wraps each array in a direct NIO buffer for
 * drawing. The constructor sizes every array through the overridable count getters and then calls
 * initMesh, which fills the band and then calls initShadowMesh and initIndicatorMesh. Band, shadow
 * and indicator positions are multiplied by mStaticCamera, so they are meaningful only after
 * resize(float[]) supplies a view matrix and rebuilds everything. The flat variants use fixed
 * coordinates and skip that matrix.
 */
package com.obnebex.fly.streaming.views.video;

import android.opengl.Matrix;

import com.obnebex.common.utils.media.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ShotGlassMesh {

	/**
	 * The bottom ring takes RADIUS_TOP and the top ring takes RADIUS_BOTTOM, and rangeZ divides by
	 * RADIUS_X while z uses RADIUS_Z, so the blend only spans exactly 0 to 1 while all these radii
	 * are equal.
	 */
	public static final float RADIUS_TOP = 1.21f;
	public static final float RADIUS_BOTTOM = 1.21f;
	/**
	 * Ring heights at the front and at the back of each ring; because front and back differ, each
	 * ring is tilted rather than level.
	 */
	private static final float FRONT_TOP = 1.1511f;
	private static final float FRONT_BOTTOM = -0.1497f;
	private static final float BACK_TOP = 0.9011f;
	private static final float BACK_BOTTOM = 0.1584f;
	/**
	 * Shifts each ring's centre along z; rangeZ subtracts the same offset again, so the shift does
	 * not affect the height blend.
	 */
	private static final float TOP_OFFSET_Z = -0.1180f;
	private static final float BOTTOM_OFFSET_Z = 0.1f;
	public static final float SHADOW_OFFSET_Y = -0.12f;
	public static final float SHOTGLASS_SCALE = 0.9f;
	private static final float TWO_M_PI = (float)Math.PI * 2.0f;
	
	protected int mScreenWidth;
	protected int mScreenHeight;
	/**
	 * Each ring gets segments + 1 vertices, 501 here, so the highest index is 1001, which fits in
	 * a short.
	 */
	protected static final int NUMBER_OF_RING_SEGMENTS = 500;
	protected static final float M_PI_2 = (float)Math.PI / 2.0f;
	
	protected float[] mVertices;
	protected float[] mVerticesFlat;
	protected float[] mTexCoords;
	protected short[] mIndices;
	
	protected FloatBuffer mVertexBuffer;
	protected FloatBuffer mVertexBufferFlat;
	protected FloatBuffer mTxtCoordBuffer;
	protected ShortBuffer mIndexBuffer;
	
    /**
     * A 4x4 matrix in the layout android.opengl.Matrix uses. Until resize replaces it, it is the
     * zero-filled array from the constructor.
     */
    protected float[] mStaticCamera;
    
    protected float[] mShadowVertices;
    protected float[] mShadowTextCoords;
    protected short[] mShadowIndices;
    
    protected FloatBuffer mShadowVertexBuffer;
    protected FloatBuffer mShadowTxtCoordBuffer;
    protected ShortBuffer mShadowIndexBuffer;
    
    private float[] mLineVertices;
    private float[] mLineVerticesFlat;
    private float[] mLineTextCoords;
    private short[] mLineIndices;
    
    private FloatBuffer mLineVertexBuffer;
    private FloatBuffer mLineVertexBufferFlat;
    private FloatBuffer mLineTxtCoordBuffer;
    private ShortBuffer mLineIndexBuffer;

	public ShotGlassMesh(int screenWidth, int screenHeight) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		
		// These getters are virtual, so a subclass that overrides them sizes these arrays before
		// its own constructor body runs.
		mVertices = new float[getVertexCount()];
		mVerticesFlat = new float[getVertexCount()];
		mTexCoords = new float[getTexCoordCount()];
		mIndices = new short[getIndexCount()];
		
		mStaticCamera = new float[16];
		
		mShadowVertices = new float[getShadowVertexCount()];
		mShadowTextCoords = new float[getShadowTexCoordCount()];
		mShadowIndices = new short[getShadowIndexCount()];
		
		mLineVertices = new float[getLineVertexCount()];
		mLineVerticesFlat = new float[getLineVertexCount()];
		mLineTextCoords = new float[getLineTexCoordCount()];
		mLineIndices = new short[getLineIndexCount()];
		
		// This dispatches to any subclass override of initMesh, which then runs against the arrays
		// allocated just above.
		initMesh();
	}

	/**
	 * One index per vertex for the strip: 2 rings × 501 vertices = 1002.
	 */
	public int getIndexCount() {
		return (2 + (2 * NUMBER_OF_RING_SEGMENTS));
	}

	/**
	 * Byte size: 2 bytes per short index. The other Size getters use 4 bytes per float.
	 */
	public int getIndexSize() {
		return getIndexCount() * 2;
	}

	public ShortBuffer getIndices() {
		return mIndexBuffer;
	}

	public int getLineIndexCount() {
		return 4;
	}

	public int getLineIndexSize() {
		return getLineIndexCount() * 2;
	}

	public ShortBuffer getLineIndices() {
		return mLineIndexBuffer;
	}

	public int getLineTexCoordCount() {
		return 8;
	}

	public FloatBuffer getLineTexCoords() {
		return mLineTxtCoordBuffer;
	}

	public int getLineTexCoordSize() {
		return getLineTexCoordCount() * 4;
	}

	/**
	 * 4 vertices × 3 floats.
	 */
	public int getLineVertexCount() {
		return 12;
	}

	public int getLineVertexSize() {
		return getLineVertexCount() * 4;
	}

	public FloatBuffer getLineVertices() {
		return mLineVertexBuffer;
	}
	
	public FloatBuffer getLineVerticesFlat() {
		return mLineVertexBufferFlat;
	}
	
    public int getShadowIndexCount() {
    	return 4;
    }
    
    public int getShadowIndexSize() {
    	return getShadowIndexCount() * 2;
    }
    
    public ShortBuffer getShadowIndices() {
    	return mShadowIndexBuffer;
    }
    
    public int getShadowTexCoordCount() {
    	return 8;
    }
    
    public FloatBuffer getShadowTexCoords() {
    	return mShadowTxtCoordBuffer;
    }
    
    public int getShadowTexCoordSize() {
    	return getShadowTexCoordCount() * 4;
    }
    
    public int getShadowVertexCount() {
    	return 12;
    }
    
    public int getShadowVertexSize() {
    	return getShadowVertexCount() * 4;
    }
    
    public FloatBuffer getShadowVertices() {
    	return mShadowVertexBuffer;
    }
    
	/**
	 * 2 floats per vertex: 1002 × 2 = 2004.
	 */
	public int getTexCoordCount() {
		return (2 + (2 * NUMBER_OF_RING_SEGMENTS)) * 2;
	}

	public FloatBuffer getTexCoords() {
		return mTxtCoordBuffer;
	}

	public int getTexCoordSize() {
		return getTexCoordCount() * 4;
	}

	/**
	 * 3 floats per vertex: 1002 × 3 = 3006.
	 */
	public int getVertexCount() {
		return (2 + (2 * NUMBER_OF_RING_SEGMENTS)) * 3;
	}

	public int getVertexSize() {
		return getVertexCount() * 4;
	}

	public FloatBuffer getVertices() {
		return mVertexBuffer;
	}
	
	public FloatBuffer getVerticesFlat() {
		return mVertexBufferFlat;
	}
	
    /**
     * Builds a quad 0.04 wide at z 1.31. Its 3D copy is transformed by mStaticCamera, and its flat
     * copy keeps screen-space coordinates.
     */
    private void initIndicatorMesh() {
    	
    	float[] pos = new float[4];
    	
    	// Reaches 0.12 past the band at each end: the top is 1.1511 + 0.12 = 1.2711 and the bottom
    	// is -0.1497 - 0.12 = -0.2697.
    	float indicatorTop = FRONT_TOP + 0.12f;
    		
    	mLineVertices[0] = 0.02f;
    	mLineVertices[1] = indicatorTop;
    	mLineVertices[2] = 1.3100001f;
    	
    	mLineVertices[3] = 0.02f;
    	mLineVertices[4] = FRONT_BOTTOM - 0.12f;
    	mLineVertices[5] = 1.3100001f;
    	
    	mLineVertices[6] = -0.02f;
    	mLineVertices[7] = indicatorTop;
    	mLineVertices[8] = 1.3100001f;
    	
    	mLineVertices[9] = -0.02f;
    	mLineVertices[10] = FRONT_BOTTOM - 0.12f;
    	mLineVertices[11] = 1.3100001f;
    	
    	// The flat copy spans the full -1 to 1 in y at z 0.49.
    	mLineVerticesFlat[0] = 0.02f;
    	mLineVerticesFlat[1] = 1.0f;
    	mLineVerticesFlat[2] = 0.49f;
    	
    	mLineVerticesFlat[3] = 0.02f;
    	mLineVerticesFlat[4] = -1.0f;
    	mLineVerticesFlat[5] = 0.49f;
    	
    	mLineVerticesFlat[6] = -0.02f;
    	mLineVerticesFlat[7] = 1.0f;
    	mLineVerticesFlat[8] = 0.49f;
    	
    	mLineVerticesFlat[9] = -0.02f;
    	mLineVerticesFlat[10] = -1.0f;
    	mLineVerticesFlat[11] = 0.49f;
    	
    	// only the 3D indicator is transformed by the camera; the flat one stays in screen space
    	for(int i=0;i<getLineVertexCount();i+=3){
    		
    		float[] tempVector = new float[]{mLineVertices[i+0], mLineVertices[i+1], mLineVertices[i+2], 1.0f};
    		
    		// pos is fully overwritten on each pass, so it can be reused. Its w component is
    		// dropped.
    		android.opengl.Matrix.multiplyMV(pos, 0, mStaticCamera, 0, tempVector, 0);
    		
    		mLineVertices[i+0] = pos[0];
    		mLineVertices[i+1] = pos[1];
    		mLineVertices[i+2] = pos[2];
    	}
    	
    	mLineTextCoords[0] = 0.0f;
    	mLineTextCoords[1] = 1.0f;
    	
    	mLineTextCoords[2] = 0.0f;
    	mLineTextCoords[3] = 0.0f;
    	
    	mLineTextCoords[4] = 1.0f;
    	mLineTextCoords[5] = 0.0f;
    	
    	mLineTextCoords[6] = 1.0f;
    	mLineTextCoords[7] = 1.0f;
    	
    	// Sequential order gives strip order: right-top, right-bottom, left-top, left-bottom.
    	mLineIndices[0] = 0;
    	mLineIndices[1] = 1;
    	mLineIndices[2] = 2;
    	mLineIndices[3] = 3;
    	
    	mLineVertexBuffer = BufferUtils.wrapDirect(mLineVertices);
    	mLineVertexBufferFlat = BufferUtils.wrapDirect(mLineVerticesFlat);
    	mLineTxtCoordBuffer = BufferUtils.wrapDirect(mLineTextCoords);
    	mLineIndexBuffer = BufferUtils.wrapDirect(mLineIndices);
    }

    public void initMesh() {

        // Per-ring settings, reassigned at the start of each pass of the k loop. TOP holds the
        // ring's front height.
        float TOP = 0;
        float BACK = 0;
        float OFFSET = 0;
        float FRONT = 0;
        float BACK_Z = 0;
        float RADIUS_X = 0;
        float RADIUS_Z = 0;

    	// each ring sweeps one full turn starting at M_PI_2
    	float startAngle = M_PI_2;
    	float endAngle = M_PI_2 + TWO_M_PI;
    	
    	int currentVertex = 0;
    	float SEGMENT_STEP = 1.0f / NUMBER_OF_RING_SEGMENTS;
    	
    	// Pass k = 0 fills the bottom ring, vertices 0 to 500. Pass k = 1 fills the top ring,
    	// vertices 501 to 1001.
    	for(int k = 0;k<2;k++){
	    	TOP = k == 0 ? FRONT_BOTTOM : FRONT_TOP;
	    	BACK = k == 0 ? BACK_BOTTOM : BACK_TOP;
	    	OFFSET = k == 0 ? BOTTOM_OFFSET_Z : TOP_OFFSET_Z;
	    	FRONT = k == 0 ? -1.0f : 1.0f;
	    	// The texture t coordinate: 1 along the bottom ring and 0 along the top ring.
	    	BACK_Z = k == 0 ? 1.0f : 0.0f;
	    	RADIUS_X = k == 0 ? RADIUS_TOP : RADIUS_BOTTOM;
	    	RADIUS_Z = k == 0 ? RADIUS_TOP : RADIUS_BOTTOM;
    		
    		for(float i=0;i<=1.0f;i+=SEGMENT_STEP){
    			
    			// Interpolates the angle from π/2 to 5π/2 as i goes from 0 to 1, so the first and
    			// last vertex of a ring share a position while their s coordinates differ by 1.
    			float segmentAngle = (startAngle * (1.0f - i)) + (endAngle * i);
    			float x = (float)(RADIUS_X * Math.cos(segmentAngle));
    			float z = (float)(-RADIUS_Z * Math.sin(segmentAngle) + OFFSET);
    			
    			// 0 at the back, 1 at the front of the ring
    			float rangeZ = z - OFFSET;
    			// At i = 0 the angle is π/2 and z - OFFSET = -1.21, giving rangeZ = -1.21 / 2.42 +
    			// 0.5 = 0. At i = 0.5 the angle is 3π/2, giving rangeZ = 1.
    			rangeZ = (rangeZ / (2.0f * RADIUS_X)) + 0.5f;
    	        
    	        // Linear blend between the heights: rangeZ 0 gives the BACK height and rangeZ 1
    	        // gives the front (TOP) height.
    	        float y = (TOP * rangeZ) + (BACK * (1.0f - rangeZ));
    		
    			float[] pos = new float[4];
    			
    			android.opengl.Matrix.multiplyMV(pos, 0, mStaticCamera, 0, new float[]{x, y, z, 1.0f}, 0);
    			
    			mVertices[currentVertex * 3 + 0] = pos[0];
    			mVertices[currentVertex * 3 + 1] = pos[1];
    			mVertices[currentVertex * 3 + 2] = pos[2];
    			
    			// Unrolls the ring along x from -6 to 6; for example, i = 0.5 gives x = 0.
    			float xFlat = (-6.0f * (1.0f - i)) + (6.0f * i);
    			float yFlat = FRONT;
    			float zFlat = -0.5f;
    			
    			mVerticesFlat[currentVertex * 3 + 0] = xFlat;
    			mVerticesFlat[currentVertex * 3 + 1] = yFlat;
    			mVerticesFlat[currentVertex * 3 + 2] = zFlat;
    			
    			// s follows the sweep fraction i, so the texture wraps once around the band.
    			mTexCoords[currentVertex * 2 + 0] = i;
    			mTexCoords[currentVertex * 2 + 1] = BACK_Z;
    			
    			currentVertex++;
    		}
    	}
    	
    	// triangle strip alternating between the bottom and the top ring
    	for(int i=0;i<=(2.0f * NUMBER_OF_RING_SEGMENTS);i+=2){
    		// Each pass pairs bottom vertex i/2 with top vertex 501 + i/2. For example, i = 4
    		// writes indices 2 and 503.
    		mIndices[i] = (short)(i/2);
    		mIndices[i+1] = (short)(1.0f + NUMBER_OF_RING_SEGMENTS + (i/2.0f));
    	}
    	
    	mVertexBufferFlat = BufferUtils.wrapDirect(mVerticesFlat);
    	mVertexBuffer = BufferUtils.wrapDirect(mVertices);
    	mTxtCoordBuffer = BufferUtils.wrapDirect(mTexCoords);
    	mIndexBuffer = BufferUtils.wrapDirect(mIndices);
    	
    	initShadowMesh();
    	initIndicatorMesh();
    }
    
    protected void initShadowMesh() {
    	
    	// Each corner is written as z, y, x. The corners sit at x ±1.89763 and z ±1.88191, with
    	// the -z edge at y 0.23542 and the +z edge at y -0.25212.
    	mShadowVertices[2] = -1.88191f;
    	mShadowVertices[1] = 0.23542f;
    	mShadowVertices[0] = -1.89763f;
    	
    	mShadowVertices[5] = 1.88191f;
    	mShadowVertices[4] = -0.25212f;
    	mShadowVertices[3] = -1.89763f;
    	
    	mShadowVertices[8] = 1.88191f;
    	mShadowVertices[7] = -0.25212f;
    	mShadowVertices[6] = 1.89763f;
    	
    	mShadowVertices[11] = -1.88191f;
    	mShadowVertices[10] = 0.23542f;
    	mShadowVertices[9] = 1.89763f;
    	
    	// Moved into view space with the same camera as the band.
    	for(int i=0;i<getShadowVertexCount();i+=3){
    		
    		float[] tempVector = new float[]{mShadowVertices[i+0], mShadowVertices[i+1], mShadowVertices[i+2], 1.0f};
    		
    		float[] pos = new float[4];
    		
    		android.opengl.Matrix.multiplyMV(pos, 0, mStaticCamera, 0, tempVector, 0);
    		
    		mShadowVertices[i+0] = pos[0];
    		mShadowVertices[i+1] = pos[1];
    		mShadowVertices[i+2] = pos[2];
    	}
    	
    	// UV per corner: (0,0), (0,1), (1,1), (1,0).
    	mShadowTextCoords[0] = 0f;
    	mShadowTextCoords[1] = 0f;
    	mShadowTextCoords[2] = 0f;
    	mShadowTextCoords[3] = 1f;
    	mShadowTextCoords[4] = 1f;
    	mShadowTextCoords[5] = 1f;
    	mShadowTextCoords[6] = 1f;
    	mShadowTextCoords[7] = 0f;
    	
    	// Swapping the last two corners gives a strip order of 0, 1, 3, 2, so the quad is drawn
    	// without a crossing diagonal.
    	mShadowIndices[0] = 0;
    	mShadowIndices[1] = 1;
    	mShadowIndices[2] = 3;
    	mShadowIndices[3] = 2;

		mShadowVertexBuffer = BufferUtils.wrapDirect(mShadowVertices);
		mShadowTxtCoordBuffer = BufferUtils.wrapDirect(mShadowTextCoords);
		mShadowIndexBuffer = BufferUtils.wrapDirect(mShadowIndices);
    }
    
    public void resize(float width, float height) {
		
	}
	
	/**
	 * Keeps the caller's array itself as the camera, clears the buffer positions, then rebuilds
	 * every array. initMesh replaces each buffer field, including the shadow and line buffers.
	 */
	public void resize(float[] viewMatrix) {
		
		mStaticCamera = viewMatrix;
		
		((Buffer) mVertexBufferFlat).clear();
		((Buffer) mVertexBuffer).clear();
		((Buffer) mTxtCoordBuffer).clear();
		((Buffer) mIndexBuffer).clear();
		
		initMesh();
	}
}
