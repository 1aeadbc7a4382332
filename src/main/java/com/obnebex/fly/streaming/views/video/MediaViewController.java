/*
 * Renders a textured mesh from a camera that touch scrolling, flinging, pinch zoom and device
 * sensor angles steer; the mesh shows video through an external OES texture or a still image
 * through a 2D texture. init() needs a current GL context and must run first: it compiles both
 * shaders, fetches their uniform handles and creates the video and pole textures.
 * updateScreenSize() then builds the mesh and uploads its buffers. On each frame,
 * update(deltaTime) advances the horizontal and vertical offsets, bounds them, reports them and
 * uploads any pending still image; draw() then builds the MVP matrix from those offsets or from a
 * per-eye view matrix and draws the mesh. Touch events pass through onTouch() into two gesture
 * detectors whose listeners write the same offset and scale fields that the render path reads.
 */
package com.obnebex.fly.streaming.views.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.crashlytics.android.Crashlytics;
import com.fenvetro.livit.LivitPlatform.LivitConstants.LivitStreamType;
import com.obnebex.common.logging.LoggingService;
import com.fenvetro.vrplayer.common.utils.media.BitmapUtils;
import com.obnebex.common.utils.media.opengl.Shader;
import com.obnebex.fly.R;

import java.nio.IntBuffer;

/**
 * The still-image handoff and the mesh swap in update() take locks; offsets, flags and speeds are
 * plain fields shared between the touch callbacks, the sensor setters and update().
 */
public class MediaViewController
{
    /**
     * Camera placement used by setupCamera(): the view is translated by -CAMERA_Y on Y and
     * -CAMERA_Z on Z, then tilted by CAMERA_Y_ROT degrees about the X axis.
     */
    private static final float CAMERA_Y = 1.9f;
    private static final float CAMERA_Y_ROT = 28.5f;
    private static final float CAMERA_Z = 3.0f;

    /**
     * Zoom level. It divides the 45 degree field of view in drawSphere(), so 1.5 gives 30 degrees
     * and 0.4 gives 112.5; it also divides scroll distances in onScroll(). Pinch gestures keep it
     * between MIN_SCALE and MAX_SCALE, but the constructor value is stored as given.
     */
    protected float mScaleFactor;

    private static final float MAX_SCALE = 1.5f, MIN_SCALE = 0.4f;
    /**
     * Offset change per unit of deltaTime during auto-rotation; at this rate 20,000 units of
     * deltaTime make one full turn, an offset change of 1.0.
     */
    private static final float ROTATION_SPEED = 0.000050f;
    private static final LoggingService LOGGER = LoggingService.getLogger( "MediaViewController" );
    /**
     * Vertical limits as fractions of a turn: 0.25 is 90 degrees and 0.2 is 72 degrees. update()
     * allows -0.25 to 0.2 normally and -0.2 to 0.25 when upside down; updateRoll() also folds
     * angles by MAX_ANGLE.
     */
    private static final float MIN_ANGLE = 0.2f;
    private static final float MAX_ANGLE = 1.0f/4;

    /**
     * onOffsetChange runs once per update() with the wrapped horizontal offset, sensor yaw
     * included; the tap callbacks come from the gesture listener.
     */
    public interface OnViewChangedListener
    {
        public void onOffsetChange(float offset);
        public void onSingleTap();
        public void onDoubleTap();
        public default void onPerspectiveChanged(MediaView.Perspective newPerspective) {}
    }

    /**
     * Scratch matrices. setupCamera() fills mViewMatrix only to hand it to model.resize(), and
     * drawSphere() resets all four to identity before building each frame's MVP.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mProjMatrix = new float[16];
    private float[] mViewMatrix = new float[16];
    private float[] mModelMatrix = new float[16];
    private float[] mTransformationMatrix = new float[16];

    /**
     * Fling momentum subtracted from mDx on each update() while auto-animation is off; onFling()
     * sets it, a touch down zeroes it and dampenSpeed() decays it.
     */
    private float mScrollingSpeed;
    private float mAvgSpeed;
    /**
     * Horizontal offset from touch and animation, in turns, so 1.0 is 360 degrees in drawSphere();
     * clamp() wraps it into -1.0 to 1.0.
     */
    private float mDx;
    /**
     * Vertical offset from touch, in turns; update() keeps it inside the vertical limits.
     */
    private float mDy;
    
    /**
     * Stores the caller's array itself rather than a copy, so later writes by the caller show
     * through here.
     */
    public void updateTransformationMatrx(float[] matrix)
    {
    	mTransformationMatrix = matrix;
    }
    
    /**
     * Wraps rather than clamps: it adds or subtracts whole turns until the value lies within -1.0
     * to 1.0, so 1.3 becomes 0.3 and -2.5 becomes -1.5 and then -0.5. NaN fails both tests and
     * comes back unchanged.
     */
    private float clamp(float value)
    {
        while (value < -1.0f)
            value += 1.0f;

        while (value > 1.0f)
            value -= 1.0f;

        return value;
    }
    
    private float clampHeadTilt(float value)
    {
        while (value < -MAX_ANGLE)
            value += MAX_ANGLE;

        while (value > 0.02f)
            value -= MIN_ANGLE;

        return value;
    }

    /**
     * Decays the fling speed by 0.1% per unit of timeStep: with timeStep 16 the speed is
     * multiplied by 0.984 on each call, and a timeStep of 1000 zeroes it at once. Below 0.001 in
     * magnitude it snaps to zero, so mDx stops drifting.
     */
    public void dampenSpeed(long timeStep)
    {
        if (mScrollingSpeed != 0.0f)
        {
            mScrollingSpeed *= (1.0f - timeStep*0.001f);

            if (Math.abs(mScrollingSpeed) < 0.001f)
                mScrollingSpeed = 0.0f;
        }
    }

    /**
     * View size in pixels from updateScreenSize(); zero until then, and update() won't rebuild the
     * mesh while either side is zero.
     */
    private int                 mScreenWidth;
    private int                 mScreenHeight;

    /**
     * Content size from updateContentSize(): stacked frames count as twice as wide and half as
     * tall. Both sizes feed the touch-to-offset conversion in onScroll() and onFling().
     */
    private int					mContentWidth;
    private int 				mContentHeight;    
    /**
     * Screen height divided by content height, recomputed whenever either size changes and both
     * are nonzero.
     */
    private float               mContentScale;

    private int                 mTextureWidth;
    private int                 mTextureHeight;
    /**
     * External OES texture on unit 0, created in initTextures() and exposed through
     * getTextureId().
     */
    private int                 mTextureID;
    
    /**
     * Largest side allowed for a still image before renderImage() scales it down. The test uses
     * >=, so a side equal to the limit also goes through scaling, with factor 1.0, and keeps its
     * size.
     */
    private float				mMaxTextureSize = 2048.0f;
    /**
     * Set by updateContentSize() when twice the height exceeds the width.
     */
    private boolean				mIsStacked;

    /**
     * 2D texture on unit 5 that the sphere shader samples as poleTexture; drawSphere() fills it
     * from a bitmap once per initTextures().
     */
    private int                 mPoleTextureID;

    /**
     * mSensorDx and mSensorDy hold device angles as fractions of a turn from updatePitch() and
     * updateRoll(); mScrollDx and mScrollDy hold the combined offsets that update() computes and
     * drawSphere() turns into rotations.
     */
    private float               mSensorDx;
    private float               mSensorDy;
    private float               mScrollDx;
    private float               mScrollDy;

    private Context             mContext;
    private GestureDetector     mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    
    private OnViewChangedListener mListener;

    /**
     * When true, update() rotates the view by getSpeed() and ignores fling momentum; a touch down
     * or a scroll turns it off.
     */
    private boolean             mAutoAnimate;
    /**
     * Sensor angles are merged only in landscape, and only when this or cardboard mode is on.
     */
    private boolean				mUseSensors;
    /**
     * When false, drawSphere() still clears the screen but draws nothing.
     */
    private boolean             mIsVisible;
    /**
     * True from the start of a pinch until the final finger lifts; onScroll() ignores scrolls
     * meanwhile.
     */
    private boolean             mIsScale;
    /**
     * Cardboard or grid mode switches off all onTouch() handling, and changing either makes the
     * next update() rebuild the mesh.
     */
    private boolean             mIsCardboard;
    private boolean             mIsGrid;

    private boolean             mIsIndicatorVisible;

    /**
     * True while the sensor angle lies beyond the vertical limits in update() and has been clamped
     * to them.
     */
    private boolean				mIsOutsideVerticalBounds;


    /**
     * Mirrors horizontal input, rotates the view 180 degrees about Z and swaps the vertical
     * limits.
     */
    private boolean			    mIsUpsideDown = false;
    /**
     * onTouch() does nothing until this is set; it starts false.
     */
    private boolean             mIsInteractionEnabled;
    
    /**
     * Set by setters and consumed by update(), so the mesh and its buffers are rebuilt where the
     * GL calls run.
     */
    private boolean mUpdateModel;

    /**
     * Ordinals double as vertex attribute indices: init() binds shader attribute names to them and
     * initBuffers() points each one at its buffer, so reordering the constants changes the
     * locations.
     */
    private enum Attribues
    {
        ATTRIB_TEXCOORDS,
        ATTRIB_TEXCOORDS_SHADOW,
        ATTRIB_VERTICES,
        ATTRIB_VERTICES_FLAT,
        ATTRIB_VERTICES_SHADOW,
        ATTRIB_VERTICES_INDICATOR,
        ATTRIB_TEXCOORDS_INDICATOR,
        ATTRIB_VERTICES_SPHERE,
        ATTRIB_TEXCOORDS_SPHERE,
        ATTRIB_VERTICES_INDICATOR_FLAT
    };

    /**
     * Fourteen buffer names: 0 to 3 for the main mesh, 4 to 6 for the shadow, 7 to 10 for the
     * indicator lines and 11 to 13 for the sphere copy that drawSphere() binds.
     */
    private IntBuffer mVertexBufferObjects = IntBuffer.allocate( 14 );
    /**
     * Null until the first updateScreenSize(); update() and drawSphere() both dereference it, and
     * both setters and updateScreenSize() replace it.
     */
    private ShotGlassMesh model;

    /**
     * Uniform locations are looked up once in initShaderParams() and are valid only for the
     * program they came from, so a recreated Shader needs a new lookup.
     */
    private Shader mShadowShader;
    private int muShadowMVPMatrixHandle;
    private int mShadowBlendHandle;
    private int mIsTextureHandle;
    private int mShadowSamplerHandle;

    private Shader mSphereShader;
    private int muSphereMVPMatrixHandle;
    private int mVideoTextureHandle;
    private int mPoleTextureHandle;
    private int mStreamTypeHandle;

    /**
     * Raw stream type code: drawSphere() sends it to the shader as the type uniform and uses it to
     * choose a pole image.
     */
    private int stream_type;

    /**
     * Zero tells update() that mCurrentImage holds an image not yet uploaded; otherwise it is the
     * texture name to bind on unit 3.
     */
    private int                 mCurrentImageID;
    /** The texture of the last image uploaded, deleted when the next one is uploaded. */
    private int                 mImageTextureID;
    /**
     * Private copy made by renderImage(); update() recycles it right after the upload, so each
     * copy is uploaded once.
     */
    private Bitmap              mCurrentImage;


    /**
     * Keeps the pole upload to one attempt per initTextures(); it is set before decoding, so a
     * failed decode or upload is not retried.
     */
    private boolean mPoleImageTried;

    /**
     * Stores state and builds the gesture detectors only; GL work waits for init().
     * GestureDetector built this way needs a thread with a Looper.
     */
    public MediaViewController(Context context, boolean isVR, float scaleFactor)
    {
        Matrix.setIdentityM(mTransformationMatrix,0);
        mContext = context;
        mScaleFactor = scaleFactor;
        mIsVisible = true;

        mGestureDetector = new GestureDetector( context, new VideoSurfaceGestureListener() );
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Mono path: the orientation comes from the scroll and sensor offsets that update() computed.
     */
    public void draw()
    {
    	drawSphere(null,0);
    }

    /**
     * Stereo path: eyeView is the caller's view matrix for this eye, and drawSphere() may rotate
     * it in place.
     */
    public void draw(float[] eyeView, int eye)
    {
    	drawSphere(eyeView, eye);
    }


    /**
     * Turns the frame time into an offset step. The first call halves deltaTime and later calls
     * use it as given, so with deltaTime 16 the first call gives 0.0004 and later calls give
     * 0.0008.
     */
    protected float getSpeed( long deltaTime )
    {
    	if (mAvgSpeed == 0.0f)
    	{
    		mAvgSpeed = (mAvgSpeed + deltaTime) * 0.5f;
    	}
    	else
    		mAvgSpeed = deltaTime;
        return ROTATION_SPEED*mAvgSpeed;
    }

    public int getTextureId()
    {
        return mTextureID;
    }

    /**
     * Returns the content width, which is double the frame width for stacked frames.
     */
    public int getVideoWidth()
    {
        return mContentWidth;
    }

    public int getTextureWidth()
    {
        return mTextureWidth;
    }

    public int getTextureHeight()
    {
        return mTextureHeight;
    }

    /**
     * Needs a current GL context. Attribute names are bound to enum ordinals before each program
     * links, then uniforms are looked up and textures created; the buffers come later, from
     * updateScreenSize().
     */
    public void init()
    {
        mShadowShader = new Shader( R.raw.dropshadow_vsh, R.raw.dropshadow_fsh, mContext )
        {
            @Override
            public void beforeLinkShader()
            {
                bindAttributeLocation( Attribues.ATTRIB_VERTICES_SHADOW.ordinal(), "aShadowPosition" );
                bindAttributeLocation( Attribues.ATTRIB_TEXCOORDS_SHADOW.ordinal(), "aShadowTexCoord");
            }
        };
        
        mSphereShader = new Shader( R.raw.sphere_vsh, R.raw.sphere_fsh, mContext )
        {
            @Override
            public void beforeLinkShader()
            {
                bindAttributeLocation( Attribues.ATTRIB_VERTICES_SPHERE.ordinal(), "aPosition" );
                bindAttributeLocation( Attribues.ATTRIB_TEXCOORDS_SPHERE.ordinal(), "aTextureCoord");
            }
        };

        // Must follow shader creation, because the handles are looked up on the linked programs.
        initShaderParams();
        initTextures();

        GLES20.glEnable( GLES20.GL_DEPTH_TEST );
    }

    /**
     * Uploads the current model's data into 14 newly generated buffers, after deleting the ones
     * before, so it must run after every mesh replacement. Each glVertexAttribPointer records the
     * GL_ARRAY_BUFFER bound at that moment, so it has to follow the glBindBuffer of its own buffer.
     */
    private void initBuffers()
    {
        // On the first call every name in the buffer is 0, which glDeleteBuffers silently ignores.
        GLES20.glDeleteBuffers( 14, mVertexBufferObjects );
        GLES20.glGenBuffers( 14, mVertexBufferObjects );
        //Set buffers for primary model
        {
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexBufferObjects.get( 0 ) );
            GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER,
                    model.getIndexSize(),
                    model.getIndices(),
                    GLES20.GL_STATIC_DRAW );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 1 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                    model.getVertexSize(),
                    model.getVertices(),
                    GLES20.GL_STATIC_DRAW );
            // Three floats per vertex, tightly packed with stride 0, starting at offset 0 of the
            // buffer bound just above.
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_VERTICES.ordinal(), 3, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_VERTICES.ordinal() );
            
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 2 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                    model.getVertexSize(),
                    model.getVerticesFlat(),
                    GLES20.GL_STATIC_DRAW );
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_VERTICES_FLAT.ordinal(), 3, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_VERTICES_FLAT.ordinal() );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 3 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                    model.getTexCoordSize(),
                    model.getTexCoords(),
                    GLES20.GL_STATIC_DRAW );

            // Two floats per texture coordinate, read from the buffer bound just above.
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_TEXCOORDS.ordinal(), 2, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_TEXCOORDS.ordinal() );
        }

        //Set buffers for shadow model
        {
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexBufferObjects.get( 4 ) );
            GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER,
            					 model.getShadowIndexSize(),
                                 model.getShadowIndices(),
                                 GLES20.GL_STATIC_DRAW );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 5 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                                 model.getShadowVertexSize(),
                                 model.getShadowVertices(),
                                 GLES20.GL_STATIC_DRAW );
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_VERTICES_SHADOW.ordinal(), 3, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_VERTICES_SHADOW.ordinal() );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 6 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
            		model.getShadowTexCoordSize(),
                    model.getShadowTexCoords(),
                    GLES20.GL_STATIC_DRAW );

            GLES20.glVertexAttribPointer( Attribues.ATTRIB_TEXCOORDS_SHADOW.ordinal(), 2, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_TEXCOORDS_SHADOW.ordinal() );

        }

        //Set buffers for indicator model
        {
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexBufferObjects.get( 7 ) );
            GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER,
                    model.getLineIndexSize(),
                    model.getLineIndices(),
                    GLES20.GL_STATIC_DRAW );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 8 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
            		model.getLineVertexSize(),
            		model.getLineVertices(),
                    GLES20.GL_STATIC_DRAW );
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_VERTICES_INDICATOR.ordinal(), 3, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_VERTICES_INDICATOR.ordinal() );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 9 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
            		model.getLineVertexSize(),
            		model.getLineVerticesFlat(),
                    GLES20.GL_STATIC_DRAW );
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_VERTICES_INDICATOR_FLAT.ordinal(), 3, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_VERTICES_INDICATOR_FLAT.ordinal() );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 10 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
            		model.getLineTexCoordSize(),
            		model.getLineTexCoords(),
                    GLES20.GL_STATIC_DRAW );

            GLES20.glVertexAttribPointer( Attribues.ATTRIB_TEXCOORDS_INDICATOR.ordinal(), 2, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_TEXCOORDS_INDICATOR.ordinal() );

        }
        
        //Set buffers for sphere model
        {
            // The sphere slots get the same index, vertex and texture-coordinate data as slots 0,
            // 1 and 3, under their own attribute locations that the sphere shader binds.
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexBufferObjects.get( 11 ) );
            GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER,
                    model.getIndexSize(),
                    model.getIndices(),
                    GLES20.GL_STATIC_DRAW );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 12 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                    model.getVertexSize(),
                    model.getVertices(),
                    GLES20.GL_STATIC_DRAW );
            GLES20.glVertexAttribPointer( Attribues.ATTRIB_VERTICES_SPHERE.ordinal(), 3, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_VERTICES_SPHERE.ordinal() );

            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 13 ) );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                    model.getTexCoordSize(),
                    model.getTexCoords(),
                    GLES20.GL_STATIC_DRAW );

            GLES20.glVertexAttribPointer( Attribues.ATTRIB_TEXCOORDS_SPHERE.ordinal(), 2, GLES20.GL_FLOAT, false, 0, 0 );
            GLES20.glEnableVertexAttribArray( Attribues.ATTRIB_TEXCOORDS_SPHERE.ordinal() );

        }
        
        Shader.checkGlError( "setup indicator buffers" );
    }

    private void initShaderParams()
    {
        muShadowMVPMatrixHandle = mShadowShader.initUniformHandle( "uMVPMatrix" );
        mShadowBlendHandle = mShadowShader.initUniformHandle( "uVertexBlendFactor" );
        mShadowSamplerHandle = mShadowShader.initUniformHandle( "tex" );
        mIsTextureHandle = mShadowShader.initUniformHandle( "uIsTexture" );
        
        mVideoTextureHandle = mSphereShader.initUniformHandle( "videoTexture" );
        mPoleTextureHandle = mSphereShader.initUniformHandle( "poleTexture" );
        muSphereMVPMatrixHandle = mSphereShader.initUniformHandle( "uMVPMatrix" );
        // Receives the stream type, or a per-eye code in stereo, on every drawSphere().
        mStreamTypeHandle = mSphereShader.initUniformHandle("type");
    }

    /**
     * Unit 0 holds the external video texture and unit 5 the pole texture; drawSphere() binds both
     * to the same units each frame. External OES textures allow only linear or nearest filtering
     * and clamp-to-edge wrapping, so those are the parameters set.
     */
    private void initTextures()
    {
        int[] textures = new int[2];
        GLES20.glGenTextures( 2, textures, 0 );

        mTextureID = textures[0];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID );
        GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

        Shader.checkGlError( "glBindTexture mTextureID" );

        mPoleTextureID = textures[1];
        GLES20.glActiveTexture( GLES20.GL_TEXTURE5 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mPoleTextureID );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
        Shader.checkGlError( "glBindTexture mPoleTextureID" );

        // Cleared so the pole image is uploaded again into the newly created texture.
        mPoleImageTried = false;
    }
    
    /**
     * Clears first, so a hidden view shows the clear color. It builds the projection, then the
     * model rotations from mScrollDx and mScrollDy in mono or the eye matrix in stereo, and draws
     * the sphere with the video on unit 0 and the pole image on unit 5.
     */
    private void drawSphere(float[]eyeView,int eye)
    {
        GLES20.glClearColor( 1.0f, 1.0f, 1.0f, 0.0f );
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

		if(!mIsVisible)
			return;
		
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID );

        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mProjMatrix, 0);
        
        float ratio = (float) mScreenWidth / (float) mScreenHeight;

        // Replaces the projection from updateScreenSize() with one that includes the zoom through
        // mScaleFactor.
        Matrix.perspectiveM(mProjMatrix, 0, 45.0f / mScaleFactor, ratio, 0.1f, 10.0f);
        
        int type = stream_type;
        if( eyeView == null )
        {
            float[] cameraPos = new float[16];
            Matrix.setIdentityM( cameraPos, 0 );
            // Offsets are in turns, so an mScrollDx of 0.25 yaws the view 90 degrees about Y.
            Matrix.rotateM( cameraPos, 0, mScrollDx * 360.0f, 0.0f, 1.0f, 0.0f );
            
            float[] rotX = new float[16];
            Matrix.setIdentityM( rotX, 0 );
            Matrix.rotateM( rotX, 0, mScrollDy * 360.0f, 1.0f, 0.0f, 0.0f );

            float[] center = new float[16];
            Matrix.setIdentityM( center, 0 );

            // center is identity, so this just copies the yaw into mModelMatrix.
            Matrix.multiplyMM( mModelMatrix, 0, cameraPos, 0, center, 0);
            
            if( mIsUpsideDown )
            {
                float[] rotZ = new float[16];
                Matrix.setIdentityM( rotZ, 0 );
                Matrix.rotateM( rotZ, 0, 180.0f, 0.0f, 0.0f, 1.0f );
                Matrix.multiplyMM( mModelMatrix, 0, rotZ, 0, mModelMatrix, 0);
            }

            // The product is rotX times rotZ times yaw: yaw applies first, then the optional flip,
            // then pitch about X.
            Matrix.multiplyMM( mModelMatrix, 0, rotX, 0, mModelMatrix, 0);
            // The view matrix is still identity here, so the MVP is projection times model.
            Matrix.multiplyMM( mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0 );
            Matrix.multiplyMM( mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0 );            
        }
        else
        {
        	float[]lookAt = new float[16];
        	
        	if( mIsUpsideDown )
        		Matrix.rotateM( eyeView, 0, 180.0f, 0.0f, 0.0f, 1.0f );
        	
        	Matrix.setLookAtM(lookAt, 0, 0, 0, 0, 0f, 0f, 0.0f, 0f, 1.0f, 0.0f); 
            Matrix.multiplyMM( mViewMatrix, 0, eyeView, 0, lookAt, 0 );
            // mModelMatrix is identity here, so the sphere follows only the eye's head pose.
            Matrix.multiplyMM( mMVPMatrix, 0, eyeView, 0, mModelMatrix, 0 );
            Matrix.multiplyMM( mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0 );
            
            // Stereo stream: pick the half for the eye being drawn
            if( stream_type == LivitStreamType.STREAM_TYPE_OZO )
            {
            	// Eye 1 and eye 2 each get their own type code for the shader; any other eye value
            	// keeps the stream type.
            	if( eye == 1 )
            		type = 110;
            	else if( eye == 2)
            		type = 111;
            }
        }

        GLES20.glUseProgram( mSphereShader.getProgram() );
        Shader.checkGlError( "glUseProgram" );

        // Binding 12 and then 13 leaves 13 as GL_ARRAY_BUFFER, while the attribute pointers set in
        // initBuffers() keep reading from the buffers they were set against.
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, mVertexBufferObjects.get( 11 ) );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 12 ));
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mVertexBufferObjects.get( 13 ) );
        Shader.checkGlError( "glBindBuffer" );

        // Uploads the mesh's current texture coordinates into buffer 13 again on every frame.
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                model.getTexCoordSize(),
                model.getTexCoords(),
                GLES20.GL_DYNAMIC_DRAW );
        Shader.checkGlError( "glBufferData" );

    	// Sampler uniforms take a texture unit number, not a texture name: 0 here, and 5 for the
    	// pole below.
    	GLES20.glUniform1i( mVideoTextureHandle, 0 );
    	GLES20.glUniformMatrix4fv( muSphereMVPMatrixHandle, 1, false, mMVPMatrix, 0 );
    	GLES20.glUniform1i( mStreamTypeHandle, type );
    
        // Runs once per texture creation, and only for the two stream types that carry a pole
        // image.
        if( ( mPoleImageTried == false ) && ( stream_type == LivitStreamType.STREAM_TYPE_360FLY || stream_type == LivitStreamType.STREAM_TYPE_SONY ) )
        {
        	mPoleImageTried = true;

            try
            {
            	// A pole image set by the caller takes priority; without one a built-in drawable
            	// is decoded, with a flipped variant for the first type when the view is upside
            	// down.
            	Bitmap bitmap = stream_type == LivitStreamType.STREAM_TYPE_360FLY ? mTopImage : mBottomImage;
            	if( bitmap == null && stream_type == LivitStreamType.STREAM_TYPE_360FLY )
            	{
            		if( mIsUpsideDown )
            			bitmap  = BitmapUtils.decodeBitmapFromResource( mContext, R.drawable.livvy_360_livvy_360_upsidedown_flipped_small );
            		else
            			bitmap  = BitmapUtils.decodeBitmapFromResource( mContext, R.drawable.livvy_360_livvy_360_flipped_small );
            	}
            	else if( bitmap == null )
            	{
            		bitmap = BitmapUtils.decodeBitmapFromResource( mContext, R.drawable.image_vr_bottom_small );
            	}
          
                if (bitmap != null)
                {
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE5 );
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mPoleTextureID );
                    // GL keeps its own copy of the pixels, so a bitmap decoded here can be
                    // recycled right after this call; the given pole images stay their owner's.
                    GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 ); // pass the bitmap here
                   
                    if( bitmap != mTopImage && bitmap != mBottomImage )
                        bitmap.recycle();
                }
            }
            catch (Exception e)
            {
            	// A decode or upload failure is logged, and since mPoleImageTried is already set
            	// it is not attempted again.
            	Crashlytics.logException(e);
            }
        }
        
        // Bound on every frame whether or not an upload just happened, so the sampler on unit 5
        // reads the pole texture.
        GLES20.glActiveTexture( GLES20.GL_TEXTURE5 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mPoleTextureID );
        GLES20.glUniform1i( mPoleTextureHandle, 5 );

        // The index count comes from the mesh, and the indices are 16-bit and drawn as one
        // triangle strip.
        GLES20.glDrawElements( GLES20.GL_TRIANGLE_STRIP, model.getIndexCount(), GLES20.GL_UNSIGNED_SHORT, 0 );
        Shader.checkGlError( "glDrawElements 1" );

        // glFinish blocks until the GPU has finished, so draw() returns only after the frame is
        // rendered.
        GLES20.glFinish();
    }    
    
    public void enableAutoAnimation( boolean enabled )
    {
        mAutoAnimate = enabled;
    }

    public void enableInteraction( boolean enabled )
    {
        if( enabled )
            mIsInteractionEnabled = enabled;
    }
    
    /**
     * Horizontal center of the viewing area, from -1.0 to 1.0
     */
    public float getCenterX()
    {
    	return mDx;
    }
    
    public void setCenterX( float offset )
    {
        mDx = offset;
        // Wrapped into -1.0 to 1.0 by whole turns, so 1.25 is stored as 0.25.
        mDx = clamp( mDx );
    }
    
    public boolean isAutoAnimateEnabled()
    {
        return mAutoAnimate;
    }

    /**
     * Returns true in every case, so it consumes events even when interaction is off. A touch down
     * stops fling and auto-rotation before the detectors see the event.
     */
    public boolean onTouch( MotionEvent event )
    {
        if(mIsInteractionEnabled && !mIsCardboard && !mIsGrid){
	        switch( event.getActionMasked() )
	        {
	            case MotionEvent.ACTION_DOWN:
	                mScrollingSpeed = 0.0f;
	                enableAutoAnimation( false );
	                break;
	                
	            default:
	                break;
	        }
	
	        if (!mIsCardboard)
	        	mScaleGestureDetector.onTouchEvent( event );
	        
	        mGestureDetector.onTouchEvent( event );
	
	        switch( event.getActionMasked() )
	        {
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                snapShotglass();
	                
	                // Cleared only here, so a pinch keeps blocking onScroll() until the last
	                // finger lifts.
	                mIsScale = false;
	                break;
	                
	            default:
	                break;
	        }
	
        }
        return true;
    }

    /**
     * Keeps a private copy, scaled or exact, so the caller may recycle its own bitmap. A zero
     * mCurrentImageID makes update() create and upload a new texture on the GL thread, in
     * place of the last image's.
     */
    public synchronized void renderImage(Bitmap background)
    {
    	if( background != null )
        {
	    	// Holds the caller's bitmap lock while copying, so the copy does not overlap other
	    	// code that synchronizes on the same bitmap.
	    	synchronized( background )
	    	{
				if (background != null && !background.isRecycled())
		        {
					// update() skips uploads while this is false, so it can't pick up an image
					// that is only half set.
					mIsPhotoRendering = false;
		
					if (background.getHeight() >= mMaxTextureSize || background.getWidth() >= mMaxTextureSize)
					{
						float textureWidth = background.getWidth();
						float textureHeight = background.getHeight();
		
						// The scale comes from the larger side. For example, 4096x2048 with a
						// limit of 2048 gives 0.5 and a 2048x1024 result.
						float scaleFactor = mMaxTextureSize / Math.max( textureWidth, textureHeight );
		
						if (scaleFactor == 0.0f)
						{
							IllegalArgumentException iae = new IllegalArgumentException( "view aspect ratio must be > 0" );
		
							LOGGER.logError( iae );
		
							return;
						}
		
						LOGGER.logWarning( "Bitmap too big, need to rescale from: " + textureWidth + "x" + textureHeight + " to: " + textureWidth * scaleFactor + "x" + textureHeight * scaleFactor );
		
						// The scaled result is a new bitmap, leaving the caller's own bitmap
						// untouched.
						background = Bitmap.createScaledBitmap( background, (int) (textureWidth * scaleFactor), (int) (textureHeight * scaleFactor), true );
					}
					else
					{
						// Bitmap.copy() returns null when it cannot copy; update() then skips the
						// upload because mCurrentImage is null.
						background = background.copy( background.getConfig(), background.isMutable() );
					}
		
					mCurrentImage = background;
					
					mIsPhotoRendering = true;
					// Forces a fresh texture on the next update() in place of the last one.
					mCurrentImageID = 0;
		        }
	    	}
        }
    }
    
    /**
     * True while a still image should be shown; update() uploads only in this mode.
     */
    private boolean mIsPhotoRendering;
    /**
     * Switches update() back from still-image uploads to video.
     */
    public void renderVideo()
    {
    	mIsPhotoRendering = false;
    }

    /**
     * Pole images given by the caller take the place of the built-in ones: the top image for
     * stream type 1, the bottom image for 13. They stay the caller's: they are never recycled here.
     */
    private Bitmap mTopImage, mBottomImage;

    public void setTopImage(Bitmap image)
    {
    	mTopImage = image;
    }

    public void setBottomImage(Bitmap image)
    {
    	mBottomImage = image;
    }

    /**
     * Sends the loading image through the same still-image path as renderImage().
     */
    public void setLoadingImage(Bitmap image)
    {
    	renderImage(image);
    }

    /**
     * True once video frames arrive: the loading image gives way to the video.
     */
    public void setContentReady(boolean ready)
    {
    	if( ready )
    		renderVideo();
    }
    
    /**
     * The mesh rebuild waits for update(), which runs the GL work.
     */
    public void setCardboardEnabled( boolean enabled )
    {
        mIsCardboard = enabled;
        mUpdateModel = true;
    }

    public void setGridEnabled( boolean enabled )
    {
    	mIsGrid = enabled;
    	mUpdateModel = true;
    }

    /**
     * Takes effect at the next renderImage().
     */
    public void setMaxTextureSize(int textureSize)
    {
    	mMaxTextureSize = textureSize;
    }

    public void setOnViewChangedListener(OnViewChangedListener listener)
    {
        mListener = listener;
    }

    /**
     * Builds a view matrix from the camera constants and a screen-dependent scale, hands it to
     * model.resize(), then uploads the buffers again so the resized geometry reaches GL.
     */
    private void setupCamera()
    {
        Matrix.setIdentityM( mViewMatrix, 0 );
        
        float[] cameraRot = new float[16];
        Matrix.setIdentityM( cameraRot, 0 );
        Matrix.rotateM( cameraRot, 0, CAMERA_Y_ROT, 1.0f, 0.0f, 0.0f );
        
        float[] cameraPos = new float[16];
        Matrix.setIdentityM( cameraPos, 0 );
        Matrix.translateM( cameraPos, 0, 0.0f, -CAMERA_Y, -CAMERA_Z );
        
        float scale;

        // Landscape uses 1/1.21; after the 0.9 factor below, the view is scaled by about 0.744.
        if( mScreenWidth > mScreenHeight )
        	scale = 0.826446281f;// 1.0f/1.21f
        else
        	scale = 1 / ( 1.21f * ( mScreenHeight / mScreenWidth ) );

        Matrix.multiplyMM( mViewMatrix, 0, cameraRot, 0, cameraPos, 0 );
        
        Matrix.scaleM( mViewMatrix, 0, scale*0.9f,scale*0.9f,scale*0.9f );

        // The mesh reshapes itself from the view matrix; its buffers must then be uploaded again,
        // which the next line does.
        model.resize( mViewMatrix );

        initBuffers();
    }

    /**
     * Set a flag to show hide playback
     * @param visible
     */
    public void setVisible( boolean visible )
    {
    	mIsVisible = visible;
    }

    public void showIndicator( boolean visible )
    {
    	mIsIndicatorVisible = visible;
    }

    /**
     * Call once per frame before drawing, with the elapsed time. It rebuilds the mesh if a setter
     * asked, advances the horizontal offset, merges sensor angles in landscape sensor or cardboard
     * mode, bounds the vertical offset, reports the offset and uploads any pending still image.
     */
    public void update( long deltaTime )
    {
        if( mUpdateModel )
        {
        	// With a zero size the flag is cleared without a rebuild, and the mesh is built later
        	// by updateScreenSize().
        	if( mScreenWidth != 0 && mScreenHeight != 0 )
        	{
        		synchronized (model)
        		{
	            	model = new SphereMesh( mScreenWidth, mScreenHeight );
	            	initBuffers();
	            	setupCamera();
        		}
        	}
            mUpdateModel = false;
        }
        
        if( mAutoAnimate )
        {
            // Auto-rotation moves the offset by getSpeed() each frame; otherwise fling momentum
            // applies and then decays.
            mDx -= getSpeed( deltaTime );
        }
        else
        {
            mDx -= mScrollingSpeed;
            dampenSpeed( deltaTime );
        }
        
        // mDx keeps the touch offset alone, and mScrollDx adds the sensor yaw on top, so each can
        // be wrapped on its own.
        mScrollDx = mDx;
        if ( mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && ( mUseSensors || mIsCardboard ) )
        {
        	mScrollDx += mSensorDx;
        }
        
        mDx = clamp(mDx);
        mScrollDx = clamp(mScrollDx);
        
        // Same split for the vertical offset: mDy is the touch part, mScrollDy what gets drawn.
        mScrollDy = mDy;
        mDy = clamp(mDy);
        mScrollDy = clamp(mScrollDy);

        // Normal limits are -0.25 to 0.2; upside down they become -0.2 to 0.25.
        float min = -MAX_ANGLE;
        float max = MIN_ANGLE;
        if (mIsUpsideDown)
        {
        	min = -MIN_ANGLE;
        	max = MAX_ANGLE;
        }

        if( mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && ( mUseSensors || mIsCardboard ) )
        {
	       	mScrollDy += mSensorDy;
	        	        	        	
			// The raw sum is bounded first, then rebuilt below from its clamped parts.
			if (mScrollDy < 0)
				mScrollDy = Math.max(mScrollDy, min);
			else
				mScrollDy = Math.min(mScrollDy, max);

			// Negative sensor angle: clamp it to min, then limit mDy so the sum stays in range.
			// With min -0.25 and mSensorDy -0.1, mDy may go no lower than -0.15.
			if( mSensorDy < 0.0f )
        	{
        		if (mSensorDy < min)
        		{
        			mSensorDy = min;
        			if (!mIsOutsideVerticalBounds)
            			mIsOutsideVerticalBounds = true;
        		}
        		else
        		{
        			mIsOutsideVerticalBounds = false;
        		}
			
        		if (mDy < 0)
        			mDy = Math.max(mDy, min - mSensorDy);
        		else
        			mDy = Math.min(mDy, max - mSensorDy);
        		
        	}
        	else
        	{
            	// Positive sensor angle, the same rule mirrored: with max 0.2 and mSensorDy 0.15,
            	// mDy may go no higher than 0.05.
            	if (mSensorDy > max)
            	{
            		mSensorDy = max;
            		
            		if (!mIsOutsideVerticalBounds)
            			mIsOutsideVerticalBounds = true;
            	}
            	else
            	{
            		mIsOutsideVerticalBounds = false;
            	}

            	if (mDy < 0)
        			mDy = Math.max(mDy, min - mSensorDy);
        		else
        			mDy = Math.min(mDy, max - mSensorDy);
        	}        	
        	
        	// Rebuilt from the bounded parts, so the sum stays within min to max.
        	mScrollDy = mSensorDy + mDy;
        }
        else
        {
	        // Without sensors, both the drawn and the stored vertical offsets are pinned at the
	        // limit, so dragging past it builds up no hidden travel.
	        if( mScrollDy < min)
	        {
	        	mScrollDy = min;
	        	mDy = min;
	        }
            else if (mScrollDy > max)
            {
            	mScrollDy = max;
	        	mDy = max;
            }
        }

        // Reports the wrapped horizontal offset, sensor yaw included.
        if( mListener != null )
            mListener.onOffsetChange( mScrollDx );

        if( mIsPhotoRendering && mCurrentImage != null && !mCurrentImage.isRecycled())
        {
			synchronized( mCurrentImage )
	    	{
				// Unit 3 holds the still image.
				GLES20.glActiveTexture( GLES20.GL_TEXTURE3 );
		        
		        if( mCurrentImageID == 0 )
		        {
			        // mImageTextureID is 0 on the first upload, and glDeleteTextures ignores 0.
			        int[] textures = { mImageTextureID };
			        GLES20.glDeleteTextures( 1, textures, 0 );
			        GLES20.glGenTextures( 1, textures, 0 );
			        
			        // Both IDs now name the fresh texture; the previous image texture was freed
			        // just above.
			        mCurrentImageID = mImageTextureID = textures[0];
			        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mCurrentImageID );
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
			
			        Shader.checkGlError( "glBindTexture mCurrentImageID" );

				if (!mCurrentImage.isRecycled())
			        {
			        	// The content size follows the image, so touch conversion matches it.
			        	updateContentSize(mCurrentImage.getWidth(), mCurrentImage.getHeight());
		
			            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, mCurrentImage, 0 ); // pass the bitmap here
		            
			            // The copy is needed only until GL holds the pixels; mCurrentImageID is
			            // now nonzero, so later frames skip this block and only bind.
			            mCurrentImage.recycle();
			        }
		        }
		        
		        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mCurrentImageID );
	    	}
        }
    }

    /**
     * Counts a frame as stacked when twice its height exceeds its width: 1920x1920 is stacked and
     * becomes 3840x960, while 3840x1920 is not, since 3840 is not greater than 3840.
     */
    public void updateContentSize( int videoWidth, int videoHeight )
    {
        mTextureHeight = videoHeight;
        mTextureWidth = videoWidth;
        
        mContentHeight = videoHeight;
        mContentWidth = videoWidth;

        if( ( videoHeight * 2 ) > videoWidth )
        {
            LOGGER.logInfo( String.format( "Playing stacked video: %d x %d", videoWidth, videoHeight ) );
            mIsStacked = true;

            mContentWidth *= 2.0f; 
            mContentHeight /= 2.0f;
        }
        else
        {
            LOGGER.logInfo( String.format( "Playing unstacked video: %d x %d", videoWidth, videoHeight ) );
        }

        if( mScreenHeight != 0 && mContentHeight != 0 )
            mContentScale = (float) mScreenHeight / (float) mContentHeight;

        LOGGER.logVerbose( "Updating video size: mVideoHeight: " + mContentHeight + " mVideoWidth: " + mContentWidth + " mVideoScale: " + mContentScale );
    }

    /**
     * Update the horizontal position from an angle in degrees.
     * The angle is stored as a fraction of a full turn, clamped to -1.0 to 1.0
     */
    public void updatePitch( double degrees )
    {
        double fraction = ( degrees / 360.0 );

        // Ignored during auto-rotation and in grid mode, so the sensor yaw keeps its last value.
        if( !( mAutoAnimate || mIsGrid ) )
        {
	        mSensorDx = (float) fraction;
	        mSensorDx = clamp(mSensorDx);
	        // Mirrored when upside down, to match the mirrored touch direction in onScroll().
	        if( mIsUpsideDown )
	        {
	        	mSensorDx = -mSensorDx;
	        }
        }
    }
    
    /**
     * Update the vertical position from an angle in degrees.
     */
    public void updateRoll( double degrees )
    {
     // Folds the angle by a quarter turn: -90 degrees gives -0.25 + 0.25 = 0, 0 gives 0.25, and 45
     // gives -(0.125 - 0.25) = 0.125.
     mSensorDy = (float) degrees / 360.0f;
     if (mSensorDy < 0)
     	mSensorDy += MAX_ANGLE;
     else
     	mSensorDy = (mSensorDy - MAX_ANGLE) *-1;
    }

    /**
     * Rebuilds GL buffers, so it must run where GL calls are allowed.
     */
    public void updateScreenSize(int view_width, int view_height)
    {
        mScreenWidth = view_width;
        mScreenHeight = view_height;

        if( mScreenHeight != 0 && mContentHeight != 0 )
            mContentScale = (float) mScreenHeight / (float) mContentHeight;

        Matrix.setIdentityM( mProjMatrix, 0 );
        
        float ratio = (float) view_width / (float) view_height;
        float left = -0.5f / mScaleFactor * ratio;
        float right = 0.5f / mScaleFactor * ratio;
        float bottom = -0.5f / mScaleFactor;
        float top = 0.5f / mScaleFactor;

        // drawSphere() replaces this projection each frame with one that includes the zoom.
        Matrix.perspectiveM(mProjMatrix, 0, 45.0f, ratio, 0.1f, 10.0f);
        
    	// Builds the mesh for the new size right away, unlike the setters, which leave it to
    	// update().
    	model = new SphereMesh( mScreenWidth, mScreenHeight );

        initBuffers();
        setupCamera();
        
        LOGGER.logVerbose( "Updating screen size: mScreenHeight: " + mScreenHeight + " mScreenWidth: " + mScreenWidth );
    }

	private void snapShotglass()
    {
    }

    public void enableSensors( boolean useSensors )
    {
        mUseSensors = useSensors;
    }

	/**
	 * Read on every frame; it also picks the flipped built-in pole image, but only at the pole
	 * upload.
	 */
	public void setIsUpsideDown( boolean isUpsideDown )
	{
		mIsUpsideDown = isUpsideDown;
	}
    
	/**
	 * The pole image is chosen from this value at the first draw after initTextures().
	 */
	public void setStreamType(int streamType)
	{
		stream_type = streamType;
	}
    
    /**
     * Pinch zoom multiplies the current scale by the gesture's ratio and bounds it: 1.2 times 1.4
     * gives 1.68, held at 1.5.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
    	@Override
        public boolean onScale(ScaleGestureDetector detector)
    	{
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
            return true;
        }
    	
    	@Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
    	{
    		// Blocks onScroll() until onTouch() sees the final finger lift.
    		mIsScale = true;
    		
    		return super.onScaleBegin(detector);
    	}
    	
    	@Override
        public void onScaleEnd(ScaleGestureDetector detector)
    	{
    		super.onScaleEnd(detector);
    	}
    }
    
    private class VideoSurfaceGestureListener extends GestureDetector.SimpleOnGestureListener
    {
    	@Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY )
        {
    		// Fling velocity, in pixels per second, becomes an offset step per update(): velocityX
    		// 2000 with content width 3840 and scale 0.5 gives 2000 / 48000, about 0.042.
    		mScrollingSpeed = ( velocityX/(25f * mContentWidth * mContentScale ) ); 

            if( mIsUpsideDown )
            {
            	mScrollingSpeed = -mScrollingSpeed;
            }
            
            return true;
        }

        @Override
        public boolean onDoubleTap( MotionEvent e )
        {            
            if ( mListener != null )
                mListener.onDoubleTap();
            return true;
        }

        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
        {
			// Scroll events during a pinch are left unconsumed.
			if (mIsScale) {
				return false;
			}
            enableAutoAnimation( false );
        	
            int direction = 1;
            if( mIsUpsideDown )
            {
            	direction = -1;
            }
            
            // Scroll distances in pixels become turns: with content width 3840, scale 0.5 and zoom
            // 1, a 192 pixel drag moves 0.1 turn. Vertically, the content height is doubled in the
            // divisor.
            mDx += direction*distanceX / (mContentWidth*mContentScale)/( mScaleFactor );
            mDy += distanceY/(mContentHeight*2*mContentScale)/( mScaleFactor );
            mDx = clamp(mDx);
            mDy = clamp(mDy);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {       	
        	
        	// Single taps reach the listener only once a double tap has been ruled out.
        	if ( mListener != null )
        		mListener.onSingleTap();
        	
            return true;
        }
    }
    
}
