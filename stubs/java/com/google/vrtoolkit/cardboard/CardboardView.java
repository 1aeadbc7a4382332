// Stand-in for the Cardboard SDK: a GLSurfaceView that drives a StereoRenderer with a single
// monocular eye looking straight ahead. No stereo pair, no lens distortion, no head tracking.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CardboardView extends GLSurfaceView {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

    // With one undistorted eye there is nothing for these four options to change.
    public void setRestoreGLStateEnabled(boolean enabled) {
    }

    public void setChromaticAberrationCorrectionEnabled(boolean enabled) {
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
    }

    public void setRenderer(final StereoRenderer renderer) {
        final HeadTransform headTransform = new HeadTransform();
        final Viewport viewport = new Viewport();
        final Eye eye = new Eye(Eye.Type.MONOCULAR);
        setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onNewFrame(headTransform);
                // Renderers may change the eye view in place, so each frame starts from identity.
                Matrix.setIdentityM(eye.getEyeView(), 0);
                renderer.onDrawEye(eye);
                renderer.onFinishFrame(viewport);
            }
        });
    }
}
