/*
 * MediaView owns one MediaViewController and one MediaRenderer. Touches go to the controller. On
 * the GL thread each frame, the renderer latches the newest video frame, passes its transform and
 * the elapsed milliseconds to the controller, and draws. After the on-screen draw, an optional
 * JPEG dump and an optional offscreen render for the encoder follow. mDump and mEncoderCallback
 * are set from other threads and read on the GL thread, so both are volatile.
 */
package com.obnebex.fly.streaming.views.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obnebex.common.logging.LoggingService;
import com.obnebex.common.utils.data.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.emitter.Emitter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view that draws its SurfaceTexture's frames through a MediaViewController. The
 * SurfaceTexture is made with the view, detached from any GL context, and is attached to the
 * controller's texture once the GL thread has one. So the view's listeners are told it is ready
 * (once, when it is first shown) without waiting for GL; the player can feed it from then on.
 */
public class MediaView extends GLSurfaceView {

    private static final LoggingService LOGGER = LoggingService.getLogger("MediaView");

    public enum Perspective {
        Panorama
    }

    public interface MediaViewListener {
        void onMediaViewReady(SurfaceTexture surface);
    }

    private final MediaViewController mController;
    private final MediaRenderer mRenderer;
    /**
     * Keeps notifyReady to a single post for the lifetime of the view.
     */
    private boolean mReadyPosted;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = new MediaViewController(context, false, 0.5f);
        mRenderer = new MediaRenderer();
        // The renderer makes only GLES20 calls, so it needs an ES 2 context; GLSurfaceView
        // requires this call before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
    }

    public MediaRenderer getRenderer() {
        return mRenderer;
    }

    public MediaViewController getViewController() {
        return mController;
    }

    /**
     * While set, every frame is drawn a second time at the video size and handed to the callback
     * as RGBA bytes, top row first (width x height x 4 bytes), on the GL thread.
     */
    public void setEncoderCallback(Emitter.Listener callback) {
        mRenderer.mEncoderCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller's return value decides whether the view consumes the event.
        return mController.onTouch(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown is true only when the view and all its ancestors are visible and attached; the
        // flag keeps later hide/show cycles from notifying again.
        if (!mReadyPosted && isShown()) {
            mReadyPosted = true;
            // Posting runs the listeners on the UI thread after the visibility change has been
            // dispatched.
            post(new Runnable() {
                @Override
                public void run() {
                    mRenderer.notifyReady();
                }
            });
        }
    }

    public class MediaRenderer implements GLSurfaceView.Renderer {

        /**
         * Copy-on-write lets listeners be added from another thread while notifyReady is
         * iterating.
         */
        private final CopyOnWriteArrayList<MediaViewListener> mListeners = new CopyOnWriteArrayList<>();
        private final SurfaceTexture mSurface;
        private final float[] mTransform = new float[16];
        /** Offscreen frame for the encoder: framebuffer, colour texture, depth buffer. */
        private final int[] mFrame = new int[3];
        /**
         * Size of the offscreen buffers now allocated; both start at 0, so the first encoder frame
         * always allocates them.
         */
        private int mFrameWidth;
        private int mFrameHeight;
        /**
         * Surface size from onSurfaceChanged, used for dumps and to restore the viewport after
         * offscreen drawing.
         */
        private int mWidth;
        private int mHeight;
        /**
         * 0 means no frame has been drawn yet.
         */
        private long mLastMillis;
        private volatile boolean mDump;
        private volatile Emitter.Listener mEncoderCallback;

        MediaRenderer() {
            // No GL context here: a SurfaceTexture made for texture 0 and detached at once.
            mSurface = new SurfaceTexture(0);
            // attachToGLContext works only on a detached SurfaceTexture.
            mSurface.detachFromGLContext();
            mSurface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Marks the controller's content as ready on each new frame.
                    mController.setContentReady(true);
                }
            });
        }

        /** Listeners added after the view was ready are not called. */
        public void addOnViewCreatedListener(MediaViewListener listener) {
            if (listener != null)
                mListeners.add(listener);
        }

        public SurfaceTexture getSurface() {
            return mSurface;
        }

        /** Saves the next frame shown as a JPEG in FileUtils.PATH_DUMP_FOLDER. */
        public void dump360Degrees() {
            // Picked up and cleared on the GL thread during the next onDrawFrame.
            mDump = true;
        }

        void notifyReady() {
            for (MediaViewListener listener : mListeners)
                listener.onMediaViewReady(mSurface);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // init must run before attaching, because the texture id the SurfaceTexture binds to
            // comes from the controller.
            mController.init();
            mSurface.attachToGLContext(mController.getTextureId());
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            mController.updateScreenSize(width, height);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // updateTexImage must run on the GL thread whose context the SurfaceTexture is
            // attached to.
            mSurface.updateTexImage();
            mSurface.getTransformMatrix(mTransform);
            mController.updateTransformationMatrx(mTransform);

            long now = SystemClock.uptimeMillis();
            // The first frame advances the controller by 0; frames at 1000 and 1016 ms advance it
            // by 16.
            mController.update(mLastMillis == 0 ? 0 : now - mLastMillis);
            mLastMillis = now;
            mController.draw();

            if (mDump) {
                mDump = false;
                // readPixels returns bytes in R, G, B, A order, top row first, which is the memory
                // layout copyPixelsFromBuffer expects for ARGB_8888.
                Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(readPixels(mWidth, mHeight)));
                try {
                    // A failed save is only logged; mDump is already cleared, so it is not
                    // retried.
                    FileUtils.saveImage(getContext(), "dump.jpg", FileUtils.PATH_DUMP_FOLDER, bitmap, false);
                } catch (IOException e) {
                    LOGGER.logError(e);
                }
            }

            // Read once into a local so a concurrent change to the field cannot affect the null
            // check and the call differently.
            Emitter.Listener callback = mEncoderCallback;
            int width = mController.getTextureWidth();
            int height = mController.getTextureHeight();
            // Nothing is sent until the controller reports a texture size.
            if (callback != null && width > 0 && height > 0)
                callback.call(drawOffscreen(width, height));
        }

        private byte[] drawOffscreen(int width, int height) {
            // Buffers are recreated only when the size changes; the first 1280x720 request
            // allocates them because the stored size is 0x0.
            if (width != mFrameWidth || height != mFrameHeight) {
                // On the first call the names are 0, which glDelete calls ignore.
                GLES20.glDeleteFramebuffers(1, mFrame, 0);
                GLES20.glDeleteTextures(1, mFrame, 1);
                GLES20.glDeleteRenderbuffers(1, mFrame, 2);
                GLES20.glGenFramebuffers(1, mFrame, 0);
                GLES20.glGenTextures(1, mFrame, 1);
                GLES20.glGenRenderbuffers(1, mFrame, 2);
                // Unit 1 is not used by the controller.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrame[1]);
                // Without a non-mipmap min filter, a texture with no mipmaps is incomplete and
                // cannot be rendered to.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // A null data pointer allocates storage without uploading pixels.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mFrame[2]);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrame[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, mFrame[1], 0);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER, mFrame[2]);
                mFrameWidth = width;
                mFrameHeight = height;
            }
            // Binding this framebuffer sends the second draw offscreen instead of to the screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrame[0]);
            GLES20.glViewport(0, 0, width, height);
            mController.draw();
            byte[] rgba = readPixels(width, height);
            // Restores the default framebuffer and the surface's viewport so the next frame draws
            // on screen at full size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            return rgba;
        }

        /** GL rows run bottom-up; the bytes returned run top-down. */
        private byte[] readPixels(int width, int height) {
            // A 2x2 read needs 16 bytes: 4 per pixel.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            byte[] rgba = new byte[width * height * 4];
            for (int row = 0; row < height; row++) {
                // With height 720, output row 0 is copied from GL row 719.
                pixels.position((height - 1 - row) * width * 4);
                pixels.get(rgba, row * width * 4, width * 4);
            }
            return rgba;
        }
    }
}
