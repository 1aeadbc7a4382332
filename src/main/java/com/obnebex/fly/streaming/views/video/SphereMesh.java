/*
 * Replaces the band with a unit sphere of 100 rings by 100 sectors, texture-mapped onto a disc,
 * and replaces the shadow with a flat unit quad, reusing the base arrays and buffers. The
 * overridden count getters size those arrays inside the base constructor, whose initMesh call then
 * runs this override. Neither the sphere nor its shadow is multiplied by mStaticCamera, and the
 * indicator and flat arrays are not filled here.
 */
package com.obnebex.fly.streaming.views.video;

import com.obnebex.common.utils.media.BufferUtils;

import java.nio.Buffer;

public class SphereMesh extends ShotGlassMesh {
	
	/**
	 * 100 rings × 100 sectors.
	 */
	private static final int SphereVerticesCount = 10000;
	private static final int SphereRings = 100;
	private static final int SphereSectors = 100;
	/**
	 * Scales the disc radius; 180 gives a factor of 1.
	 */
	private static final double SphereCoverAngle = 180.0;
	public SphereMesh(int screenWidth, int screenHeight) {
		super(screenWidth, screenHeight);
	}
	
	@Override
	public void initMesh() {
		double r = 1;
		double r1 = 0.5;
		// Dividing by 99 lets the last ring reach i·ss = 1, and the last sector reach a full turn,
		// where it coincides with sector 0.
		double ss = 1.0/(SphereRings-1);
		double st = 1.0/(SphereSectors-1);
		int vertex = 0;
		for (int i = 0; i < SphereRings; i++) {
			for (int j = 0; j < SphereSectors; j++) {
				// Equals -cos(π·i/99): ring 0 is at y = -1 and ring 99 is at y = 1.
				double ringY = Math.sin(-Math.PI/2 + Math.PI*i*(ss));
				double xCos = -Math.cos(2*Math.PI*j*st);
				double ySin = Math.sin(Math.PI*i*(ss));
				
				double x = xCos*ySin;
				double y = ringY;
				double z = Math.sin(2*Math.PI*j*st)*ySin;
			
				// texture is a disc: the radius shrinks from the bottom ring to the top ring
				double sAngle = 2*Math.PI*j*st;
				// For i = 0 the factor is 1, so texX and texY span 0 to 1. For i = 99 the factor
				// is 0, so every vertex maps to the centre (0.5, 0.5).
				double factor = (1.0 - i*ss)*SphereCoverAngle/180.0;
				
				double texX = 0.5 + Math.cos(sAngle)*r1*factor;
				double texY = 0.5 + Math.sin(sAngle)*r1*factor;
				
				
				mTexCoords[vertex * 2 + 0] = (float) texX;
				mTexCoords[vertex * 2 + 1] = (float) texY;
				mVertices[vertex * 3 + 0] = (float) (r * x);
				mVertices[vertex * 3 + 1] = (float) (r * y);
				mVertices[vertex * 3 + 2] = (float) (r * z);
				vertex++;
			}
		}

		// 99 × 99 quads, each two triangles, fill 58806 of the 60000 index slots.
		int quad = 0;
		for (int i = 0; i < SphereRings - 1; i++)
			for (int j = 0; j < SphereSectors - 1; j++) {
				// Triangles are (i,j), (i+1,j), (i,j+1) and (i,j+1), (i+1,j), (i+1,j+1); the
				// highest value, 9999, fits in a short.
				mIndices[quad * 6 + 0] = (short) ((i) * SphereSectors + j);
				mIndices[quad * 6 + 2] = (short) ((i) * SphereSectors + (j + 1));
				mIndices[quad * 6 + 1] = (short) ((i + 1) * SphereSectors + j);

				mIndices[quad * 6 + 3] = (short) ((i) * SphereSectors + (j + 1));
				mIndices[quad * 6 + 5] = (short) ((i + 1) * SphereSectors	+ (j + 1));
				mIndices[quad * 6 + 4] = (short) ((i + 1) * SphereSectors + j);
				quad++;
			}

		mVertexBuffer = BufferUtils.wrapDirect(mVertices);
		mTxtCoordBuffer = BufferUtils.wrapDirect(mTexCoords);
		mIndexBuffer = BufferUtils.wrapDirect(mIndices);
    	
    	// Only the shadow is rebuilt; the base indicator setup is not called.
    	initShadowMesh();
    }
	
    @Override
    public void resize(float[] viewMatrix) {
		
		// The matrix is stored, but this initMesh never reads it.
		mStaticCamera = viewMatrix;
		
		((Buffer) mVertexBuffer).clear();
		((Buffer) mTxtCoordBuffer).clear();
		((Buffer) mIndexBuffer).clear();
		
		((Buffer) mShadowVertexBuffer).clear();
		((Buffer) mShadowTxtCoordBuffer).clear();
		((Buffer) mShadowIndexBuffer).clear();
		
		initMesh();
	}
    
    @Override
    protected void initShadowMesh() {
    	
    	// A 2×2 quad in the y = 0 plane, left untransformed.
    	mShadowVertices[2] = -1f;
    	mShadowVertices[1] = 0.0f * 1.0f;
    	mShadowVertices[0] = -1f;
    	
    	mShadowVertices[5] = 1f;
    	mShadowVertices[4] = 0.0f * 1.0f;
    	mShadowVertices[3] = -1f;
    	
    	mShadowVertices[8] = 1f;
    	mShadowVertices[7] = 0.0f * 1.0f;
    	mShadowVertices[6] = 1f;
    	
    	mShadowVertices[11] = -1f;
    	mShadowVertices[10] = 0.0f * 1.0f;
    	mShadowVertices[9] = 1f;
    	
    	mShadowTextCoords[0] = 0f;
    	mShadowTextCoords[1] = 0f;
    	mShadowTextCoords[2] = 0f;
    	mShadowTextCoords[3] = 1f;
    	mShadowTextCoords[4] = 1f;
    	mShadowTextCoords[5] = 1f;
    	mShadowTextCoords[6] = 1f;
    	mShadowTextCoords[7] = 0f;
    	
    	mShadowIndices[0] = 0;
    	mShadowIndices[1] = 1;
    	mShadowIndices[2] = 3;
    	mShadowIndices[3] = 2;

		mShadowVertexBuffer = BufferUtils.wrapDirect(mShadowVertices);
		mShadowTxtCoordBuffer = BufferUtils.wrapDirect(mShadowTextCoords);
		mShadowIndexBuffer = BufferUtils.wrapDirect(mShadowIndices);
    }
    
    @Override
    public int getIndexCount() {
    	// Sized for 60000 indices, more than the 58806 that initMesh writes.
    	return 3 * SphereVerticesCount * 2;
    }

    @Override
	public int getVertexCount() {
		return SphereVerticesCount * 3;
	}

    @Override
	public int getTexCoordCount() {
		return SphereVerticesCount * 2;
	}
	
}
