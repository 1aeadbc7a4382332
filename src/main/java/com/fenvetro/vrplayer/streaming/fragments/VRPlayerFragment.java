/*
 * Plays one stream through an ExoPlayer-based DemoPlayer and routes its output to one of three
 * views: a plain TextureView, a 360 MediaView, or a stereo CardboardView, chosen by the current
 * VRPlayerMode. Public calls such as prepareVideo, playVideo, pauseVideo, setIdle and stopVideo go
 * through changeState, which runs the matching on* hook and then records the new PlaybackState.
 * Each view creates its own Surface when it becomes ready, and setSurface keeps mSurface as the
 * single current output, passing it to the player whenever one exists. Rotation-vector readings
 * steer the 360 view, the Cardboard renderer drives mModel, and a MediaAdapter hears about
 * readiness, taps, preparation, errors and size changes. A mode and an image provider must be set
 * before onCreateView, because setMode and setVrImageProvider dereference them there.
 */
package com.fenvetro.vrplayer.streaming.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.util.Util;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.fenvetro.vrplayer.Public.MediaAdapter;
import com.fenvetro.vrplayer.Public.VRFormat;
import com.fenvetro.vrplayer.Public.VRImageProvider;
import com.fenvetro.vrplayer.Public.VRPlayerMode;
import com.fenvetro.vrplayer.Public.VideoMode;
import com.fenvetro.vrplayer.R;
import com.fenvetro.vrplayer.common.logging.LoggingService;
import com.obnebex.fly.streaming.player.DemoPlayer;
import com.obnebex.fly.streaming.player.EventLogger;
import com.obnebex.fly.streaming.player.HlsRendererBuilder;
import com.obnebex.fly.streaming.views.video.MediaView;
import com.obnebex.fly.streaming.views.video.MediaViewController;
import com.fenvetro.vrplayer.utils.Logging;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * A fragment wrapping the playback and {@link MediaView}
 */
public class VRPlayerFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        MediaView.MediaViewListener, SensorEventListener {
    private static final LoggingService LOGGER = LoggingService.getLogger("V360MediaFragment");
    /**
     * Wraps the Cardboard renderer's SurfaceTexture. It is created on the GL thread in
     * onSurfaceCreated and chosen again by setMode in Cardboard mode.
     */
    private Surface mCardboardSurface;
    /**
     * Set only while it is zero, that is on the first Cardboard frame, so dt in onNewFrame counts
     * from the first frame and not from the previous one.
     */
    private long mLastMillis;
    /**
     * Receives decoded frames in Cardboard mode. updateTexImage is called on the renderer thread
     * in onNewFrame.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Raised by the frame-available callback and cleared under the activity lock after each
     * texture update.
     */
    private boolean mUpdateSurface;

    /**
     * A 4x4 texture transform, refilled from mSurfaceTexture on every Cardboard frame and handed
     * to mModel.
     */
    private float[] mTransformationMatrix = new float[16];
    private TextureView mPlainView;

    /**
     * Stereo model drawn by the Cardboard renderer. Most setters on this fragment apply the same
     * setting to it and to the 360 view's controller, so both modes stay in step.
     */
    private MediaViewController mModel;
    VRImageProvider mVRImageProvider;

    private static final int SENSOR_TYPE = Sensor.TYPE_ROTATION_VECTOR;

    private SensorManager mSensorManager;

    protected boolean mIsInitialized;

    protected PowerManager.WakeLock mWakeLock;

    /**
     * Scratch buffers reused on every sensor event: a 3x3 rotation matrix, and azimuth, pitch and
     * roll in radians.
     */
    float[] rotMat = new float[9];
    float[] vals = new float[3];
    protected MediaView mVRView;
    /**
     * True after onCreate, false after onCreateView, and true again after any preference change.
     */
    protected boolean mIsSensorInteractionEnabled;
    private boolean mIsCardboardEnabled;
    private CardboardView mCardboardView;

    protected MediaAdapter mListener;
    /**
     * Null until the first changeState call.
     */
    protected PlaybackState mState;



    private Activity activity;

    /**
     * Read by setMode() during onCreateView, so it must be assigned through setMode(VRPlayerMode)
     * before the view is created.
     */
    VRPlayerMode mMode;

    /**
     * Builds an HLS renderer builder for the given URL, using a user agent derived from the
     * application context.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder(String url) {
        String userAgent = Util.getUserAgent(getActivity().getApplicationContext(), "ExoPlayerDemo");
        return new HlsRendererBuilder(getActivity(), userAgent, url);
    }

    private DemoPlayer mPlayer;
    /**
     * True after a new player is built or after any playback error. onPrepareVideo calls prepare
     * only while it is true and then clears it.
     */
    private boolean mPlayerNeedsPrepare;
    /**
     * The current output surface for the player. It can be null after the plain view's texture is
     * destroyed.
     */
    private Surface mSurface;


    private EventLogger mEventLogger;
    private Surface mPlainSurface;
    private Surface mVR360Surface;

    /**
     * The hook runs before mState is written, so a hook still sees the previous state. Example:
     * after pauseVideo, setIdle returns early without calling onIdle or writing mState, so the
     * state stays Pause and the wake lock is not released there. The method is synchronized, so
     * calls from different threads run one after another.
     */
    protected synchronized void changeState(PlaybackState state) {
        switch (state) {
            case Initialized:
                onInitialized();
                break;
            case Idle:
                if (mState == PlaybackState.Pause)
                    return;
                onIdle();
                break;
            case Pause:
                onPauseVideo();
                break;
            case PreparingVideo:
                onPrepareVideo();
                break;
            case Playing:
                onPlayVideo();
                break;
        }

        mState = state;
    }

    public void dump() {
        mVRView.getRenderer().dump360Degrees();
    }

    private enum PlaybackState {
        Initialized,
        Idle,
        Pause,
        PreparingVideo,
        Playing
    }

    /**
     * Enable/Disable auto animation.
     *
     * @param isAutoAnimate Whether or not to auto animate the phone view.
     */
    public void enableAutoAnimation(boolean isAutoAnimate) {
        // Applies the flag to both the 360 controller and the Cardboard model.
        mVRView.getViewController().enableAutoAnimation(isAutoAnimate);
        mModel.enableAutoAnimation(isAutoAnimate);
    }

    /**
     * Get the center X position of the VR frame
     *
     * @return
     */
    public float getCenterX() {
        return mVRView.getViewController().getCenterX();
    }

    /**
     * Set the center X value
     *
     * @param offset
     */
    public void setCenterX(float offset) {
        mVRView.getViewController().setCenterX(offset);
    }

    /**
     * Get the current playback state
     *
     * @return
     */
    public PlaybackState getPlaybackState() {
        return mState;
    }

    /**
     * Get the state of the Auto animate
     *
     * @return
     */
    public boolean isAutoAnimate() {
        return mVRView.getViewController().isAutoAnimateEnabled();
    }

    /**
     * Is everything intiailized?
     *
     * @return
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Listen to events from the Settings menu.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);

        // onCreateView sets this back to false.
        mIsSensorInteractionEnabled = true;

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright from prepareVideo until onIdle or onDestroy releases it; one
        // release frees it however often prepareVideo acquired it.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VRPlayer");
        mWakeLock.setReferenceCounted(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with the activity's inflater rather than the one passed in.
        final View result = activity.getLayoutInflater().inflate(R.layout.fragment_vrplayer,
                container, false);

        // Built before initCardboard, because the Cardboard renderer's onSurfaceCreated calls
        // mModel.init and getTextureId.
        mModel = new MediaViewController(activity, false, 0.4f);
        mModel.enableAutoAnimation(false);


        mVRView = (MediaView) result.findViewById(R.id.vr_view);

        // A listener given through setMediaAdapter before the view existed is wired to the views
        // here.
        if (mListener != null) {
            mVRView.getRenderer().addOnViewCreatedListener(mListener);
            mVRView.getViewController().setOnViewChangedListener(mListener);
            mModel.setOnViewChangedListener(mListener);
        }

        // The fragment registers itself so that onMediaViewReady creates the 360 surface when the
        // renderer is ready.
        mVRView.getRenderer().addOnViewCreatedListener(this);

        // Listen to events from the Settings menu.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.registerOnSharedPreferenceChangeListener(this);

        mIsSensorInteractionEnabled = false;
        mVRView.getViewController().enableSensors(mIsSensorInteractionEnabled);
        mModel.enableSensors(mIsSensorInteractionEnabled);

        // Both views must be initialised before setMode, which sets their visibility and picks
        // their surfaces.
        initCardboard(result);
        initPlainView(result);

        // mVRImageProvider must be non-null here, because setVrImageProvider calls methods on it.
        setVrImageProvider(mVRImageProvider);
        setMode();

        return result;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player and the wake lock are released here, so a fragment destroyed mid-playback
        // leaves no decoder running and the screen free to dim.
        releasePlayer();
        if (mWakeLock.isHeld())
            mWakeLock.release();
    }

    /**
     * Changes only the 360 controller; mModel keeps its interaction and auto-animation settings.
     */
    protected void onIdle() {
        mVRView.getViewController().enableInteraction(false);
        mVRView.getViewController().enableAutoAnimation(true);

        if (mWakeLock.isHeld())
            mWakeLock.release();
    }

    /**
     * Empty hook for subclasses, run through changeState when the 360 view reports it is ready.
     */
    protected void onInitialized() {
    }

    /**
     * Change in preference update
     *
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skipped while the fragment is detached. Any key turns sensors on for the 360 view only;
        // mModel is not changed here.
        if (isAdded()) {
            // This is set when the settings are changed.
            mIsSensorInteractionEnabled = true;

            if (mVRView != null) {
                mVRView.getViewController().enableSensors(mIsSensorInteractionEnabled);
            }
        }
    }

    /**
     * Pause the video
     */
    public void pauseVideo() {
        // The player is kept, so playVideo can resume it; only the stored URL is cleared.
        changeState(PlaybackState.Pause);
        mURL = null;
    }

    /**
     * Play the video
     */
    public void playVideo() {
        // onPlayVideo calls methods on mPlayer, so prepareVideo must have built a player first.
        changeState(PlaybackState.Playing);
    }


    /**
     * Set whether this VR-capable, for the sake of triggering a seperate rendering mode.
     *
     * @param isCardboardEnabled
     */
    public void setCardboardEnabled(boolean isCardboardEnabled) {
        // Stored and passed to the 360 controller only; mModel is not updated.
        mIsCardboardEnabled = isCardboardEnabled;
        mVRView.getViewController().setCardboardEnabled(isCardboardEnabled);
    }

    /**
     * Enable or disable sensor updates.
     *
     * @param isSensorEnabled
     */
    public void setSensorEnabled(boolean isSensorEnabled) {
        mVRView.getViewController().enableSensors(isSensorEnabled);
        mModel.enableSensors(isSensorEnabled);
    }

    /**
     * Set whether or not this move is upside down and the user is looking from the projection relative to the bottom of the sphere
     *
     * @param isUpsideDown
     */
    public void setIsUpsideDown(boolean isUpsideDown) {
        mVRView.getViewController().setIsUpsideDown(isUpsideDown);
        mModel.setIsUpsideDown(isUpsideDown);
    }

    /**
     * Set the current stream type
     *
     * @param streamType
     */
    public void setStreamType(int streamType) {
        // Both checks let setMode call this before the views and model exist.
        if (mVRView != null)
            mVRView.getViewController().setStreamType(streamType);
        if (mModel != null)
            mModel.setStreamType(streamType);
    }


    /**
     * Move from any state to the Idle state
     */
    public void setIdle() {
        // Has no effect while paused; see changeState.
        changeState(PlaybackState.Idle);
    }

    /**
     * Add the MediaListener adapter
     *
     * @param mediaStateAdapter
     */
    public void setMediaAdapter(MediaAdapter mediaStateAdapter) {
        // Before the view exists the adapter is only stored, and onCreateView wires it later. If
        // the 360 view is already initialised, the adapter is told at once with the renderer's
        // SurfaceTexture.
        if (mVRView != null) {
            mVRView.getRenderer().addOnViewCreatedListener(mediaStateAdapter);
            mVRView.getViewController().setOnViewChangedListener(mediaStateAdapter);
            mModel.setOnViewChangedListener(mediaStateAdapter);
        }

        mListener = mediaStateAdapter;

        if (mIsInitialized)
            if (mListener != null)
                mListener.onMediaViewReady(mVRView.getRenderer().getSurface());

    }

    /**
     * Set the OnVIewChanged listener
     *
     * @param listener
     */
    public void setOnViewChangedListener(MediaViewController.OnViewChangedListener listener) {
        mVRView.getViewController().setOnViewChangedListener(listener);
        mModel.setOnViewChangedListener(listener);
    }

    public MediaView getVRView() {
        return mVRView;
    }



    private void initCardboard(View result) {

        mCardboardView = ((CardboardView) result.findViewById(R.id.cardboard_view));
        // Turns on GL state restore, chromatic-aberration correction, lens-distortion correction
        // and display stabilisation for the stereo view.
        mCardboardView.setRestoreGLStateEnabled(true);
        mCardboardView.setChromaticAberrationCorrectionEnabled(true);
        mCardboardView.setDistortionCorrectionEnabled(true);
        mCardboardView.setElectronicDisplayStabilizationEnabled(true);
        // Returning true consumes every touch on the Cardboard view; each lift is a single tap.
        mCardboardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && mListener != null) mListener.onSingleTap();

                return true;
            }
        });
        // These callbacks run on the CardboardView's GL thread.
        mCardboardView.setRenderer(new CardboardView.StereoRenderer() {
            @Override
            public void onSurfaceCreated(EGLConfig eglConfig) {
                // init must run before getTextureId so the model has a texture for the
                // SurfaceTexture to bind.
                mModel.init();
                mSurfaceTexture = new SurfaceTexture(mModel.getTextureId());
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // Called each time a decoded frame arrives; it also marks the model's
                        // content as ready.
                        mUpdateSurface = true;
                        mModel.setContentReady(true);
                    }
                });
                synchronized (activity) {
                    mUpdateSurface = false;
                }

                mCardboardSurface = new Surface(mSurfaceTexture);
                // setSurface replaces whatever surface was current with the Cardboard one.
                setSurface(mCardboardSurface);
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                // Covers the whole surface; mModel gets the same size for its projection.
                GLES20.glViewport(0, 0, width, height);
                mModel.updateScreenSize(width, height);
                // Resets orientation and stream type on mModel at every resize, overriding values
                // set earlier through setIsUpsideDown or setStreamType.
                mModel.setIsUpsideDown(false);
                mModel.setStreamType(1);
            }

            @Override
            public void onNewFrame(HeadTransform headTransform) {
                if (mLastMillis == 0) {
                    mLastMillis = System.currentTimeMillis();
                }

                // Locks on the activity, as onSurfaceCreated does, while the newest frame is
                // latched and its transform copied to the model.
                synchronized (activity) {
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mTransformationMatrix);
                    mModel.updateTransformationMatrx(mTransformationMatrix);
                    mUpdateSurface = false;
                }

                long now = System.currentTimeMillis();
                // Example: a first frame at 1000 ms and a later frame at 1500 ms give dt = 500,
                // and a frame at 2000 ms gives 1000.
                long dt = now - mLastMillis;

                mModel.update(dt);

            }

            @Override
            public void onFinishFrame(Viewport viewport) {

            }

            @Override
            public void onDrawEye(Eye eye) {
                eye.getEyeView();
                // Draws the scene once per eye, using that eye's view matrix and type.
                mModel.draw(eye.getEyeView(), eye.getType());

            }

            @Override
            public void onRendererShutdown() {

            }
        });


    }

    private void initPlainView(View result) {

        mPlainView = ((TextureView) result.findViewById(R.id.plain_view));

        // Every touch on the plain view is consumed; each lift is a single tap.
        mPlainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && mListener != null) mListener.onSingleTap();
                return true;
            }
        });
        mPlainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Wraps the TextureView's texture in a new Surface and makes it current. The
                // adapter receives the raw SurfaceTexture.
                mPlainSurface = new Surface(surfaceTexture);

                setSurface(mPlainSurface);
                if (mListener != null)
                    mListener.onMediaViewReady(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

                // Releases whichever surface is current, not only mPlainSurface, and detaches it
                // from the player. Returning true lets the TextureView release its own
                // SurfaceTexture.
                if (mSurface != null) {
                    mSurface.release();
                    setSurface(null);
                }


                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

    }

    /**
     * Shows only the view for the current mode and reuses that mode's surface if it already
     * exists; otherwise the view's ready callback selects it later. Example: Cardboard shows only
     * the CardboardView, requests landscape orientation and selects mCardboardSurface. An unknown
     * mode or format throws a RuntimeException.
     */
    private void setMode() {
        // Video modes: 0 = plain view, 1 = VR 360 view, 2 = cardboard view
        if (mPlainView != null)
            mPlainView.setVisibility(mMode.videoMode == VideoMode.Plain ? View.VISIBLE : View.GONE);
        if (mCardboardView != null)
            mCardboardView.setVisibility(VideoMode.Cardboard == mMode.videoMode ? View.VISIBLE : View.GONE);

        if (mVRView != null)
            mVRView.setVisibility(VideoMode.VR360 == mMode.videoMode ? View.VISIBLE : View.GONE);

        switch (mMode.videoMode) {
            case VideoMode.Plain:
                if (mPlainSurface != null)
                    setSurface(mPlainSurface);
                break;
            case VideoMode.VR360:
                if (activity != null)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (mVR360Surface != null)
                    setSurface(mVR360Surface);

                // Each format maps to its own stream-type value, which setStreamType passes to
                // both the 360 controller and mModel.
                switch (mMode.vrFormat) {
                    case VRFormat.Fisheye:
                        setStreamType(1);
                        break;
                    case VRFormat.Equirectangular:
                        setStreamType(13);
                        break;
                    case VRFormat.Stereoscopic:
                        setStreamType(11);
                        break;
                    default:
                        throw new RuntimeException("Unrecognized vrFormat");
                }
                break;
            case VideoMode.Cardboard:
                if (activity != null)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (mCardboardSurface != null)
                    setSurface(mCardboardSurface);
                break;
            default:

                throw new RuntimeException("Unrecognized VideoMode");
        }


    }


    /**
     * Can be called before onCreateView: the null checks skip the views, and onCreateView applies
     * the stored mode again.
     */
    public void setMode(VRPlayerMode mode) {
        mMode = mode;
        setMode();
    }


    /**
     * Sends mSurface to an existing player. onPrepareVideo calls it after initPlayer, so a surface
     * chosen before the player existed still reaches it.
     */
    private void setSurface() {
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }
    private void setSurface(Surface surface) {
        mSurface = surface;
        setSurface();
    }
    /**
     * vrImageProvider must be non-null whenever either view exists. The loading, top and bottom
     * images go to both the 360 controller and the Cardboard model.
     */
    public void setVrImageProvider(VRImageProvider vrImageProvider) {
        mVRImageProvider = vrImageProvider;
        if (mVRView != null) {
            mVRView.getViewController().setLoadingImage(vrImageProvider.loadingImage());
            mVRView.getViewController().setTopImage(vrImageProvider.topImage());
            mVRView.getViewController().setBottomImage(vrImageProvider.bottomImage());
        }
        if (mModel != null) {
            mModel.setLoadingImage(vrImageProvider.loadingImage());
            mModel.setTopImage(vrImageProvider.topImage());
            mModel.setBottomImage(vrImageProvider.bottomImage());
        }
    }

    /**
     * Runs each time the player reaches STATE_READY, including after later buffering, not only
     * after the first prepare.
     */
    private void finishPrepare() {
        if (mListener != null)
            mListener.onPrepareFinished();

    }

    public DemoPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Needs a player; prepareVideo builds one.
     */
    public long getPosition() {
        return mPlayer.getCurrentPosition();
    }

    /**
     * Needs both a player and a listener. The listener is told the requested position right away,
     * without waiting for the seek to finish.
     */
    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
        mListener.onPlaybackPositionChanged(positionMs);
    }

    /**
     * False when there is no player. Otherwise true only when the player is ready and its control
     * reports playing.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlaybackState() == com.google.android.exoplayer.ExoPlayer.STATE_READY
                && mPlayer.getPlayerControl().isPlaying();
    }

    /**
     * Clears the player and its event logger together, so the next initPlayer builds a fresh pair
     * that needs prepare.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mEventLogger.endSession();
            mEventLogger = null;
        }
    }

    /**
     * Called by the 360 renderer. The surface is created and made current whatever the mode is.
     * mIsInitialized is set last, so a later setMediaAdapter notifies its adapter right away.
     */
    @Override
    public void onMediaViewReady(SurfaceTexture surfaceTexture) {
        changeState(PlaybackState.Initialized);
        //this has to be available only in the fragment
        mVR360Surface = new Surface(surfaceTexture);
        setSurface(mVR360Surface);
        mIsInitialized = true;
    }

    /**
     * Without a player this does nothing, but changeState still records Pause.
     */
    protected void onPauseVideo() {
        if (mPlayer != null && mPlayer.getPlayerControl() != null) {
            mPlayer.getPlayerControl().pause();
        }
    }

    /**
     * Turns interaction on and auto-animation off on both controllers, the reverse of what
     * prepareVideo set.
     */
    protected void onPlayVideo() {

        mPlayer.getPlayerControl().start();
        mVRView.getViewController().enableInteraction(true);
        mVRView.getViewController().enableAutoAnimation(false);

        mModel.enableInteraction(true);
        mModel.enableAutoAnimation(false);
    }

    /**
     * initPlayer uses mURL only when no player exists. Example: calling prepareVideo twice without
     * stopVideo keeps the first player, ignores the new URL and skips prepare. In VR360 mode a new
     * surface is made from the renderer's texture on each call. setPlayWhenReady(true) makes
     * playback start as soon as the player is ready, which fires onPlaybackStarted.
     */
    protected void onPrepareVideo() {


        initPlayer();
        switch (mMode.videoMode) {
            case VideoMode.VR360:
                mVR360Surface = new Surface(mVRView.getRenderer().getSurface());
                setSurface(mVR360Surface);
                break;
            default:
                break;
        }

        setSurface();
        mPlayer.setPlayWhenReady(true);
        if (mPlayerNeedsPrepare) {
            mPlayer.prepare();
            mPlayerNeedsPrepare = false;
        }
    }

    protected String mURL;

    /**
     * The wake lock taken here is released in onIdle or onDestroy. Interaction stays off and
     * auto-animation on until onPlayVideo swaps them.
     */
    public void prepareVideo(String url) {

        // Stored before changeState, because initPlayer reads it to build the renderer.
        mURL = url;
        if (mListener != null)
            mListener.onPrepareStarted();

        // The lock is not reference-counted, so repeated acquires need only one release.
        mWakeLock.acquire();

        mVRView.getViewController().enableInteraction(false);
        mVRView.getViewController().enableAutoAnimation(true);

        mModel.enableInteraction(false);
        mModel.enableAutoAnimation(true);

        changeState(PlaybackState.PreparingVideo);
    }

    /**
     * Only stores the listener. Unlike setMediaAdapter, it wires nothing to the views and sends no
     * ready callback.
     */
    public void setMediaStateListener(MediaAdapter listener) {
        mListener = listener;
    }

    public void setOnOffsetChangeListener(MediaViewController.OnViewChangedListener listener) {
        mVRView.getViewController().setOnViewChangedListener(listener);
    }

    public void setScrollingOffsetX(float x) {
        mVRView.getViewController().setCenterX(x);
    }

    /**
     * The Idle step is skipped while paused, but the player is released either way, so the next
     * prepareVideo builds a new player from its URL.
     */
    public void stopVideo() {
        changeState(PlaybackState.Idle);
        mURL = null;
        releasePlayer();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Sensor updates run only between onResume and onPause, which registers at the fastest
        // rate.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(SENSOR_TYPE), SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Skipped while the activity is missing or finishing. The azimuth in degrees goes to
     * updatePitch and the roll to updateRoll.
     */
    protected void onRotationChanged(double azimuth, double pitch, double roll) {
        if (getActivity() != null && !getActivity().isFinishing() && mVRView != null) {
            mVRView.getViewController().updatePitch(azimuth);
            mVRView.getViewController().updateRoll(roll);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Converts the rotation vector into a matrix, then into azimuth, pitch and roll in
        // radians, then into degrees. Example: an azimuth of π/2 becomes 90.
        if (event.sensor.getType() == SENSOR_TYPE) {
            SensorManager.getRotationMatrixFromVector(rotMat, event.values);
            SensorManager.remapCoordinateSystem(rotMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotMat);
            SensorManager.getOrientation(rotMat, vals);
            onRotationChanged(Math.toDegrees(vals[0]), Math.toDegrees(vals[1]), Math.toDegrees(vals[2]));
        }

    }


    /**
     * Does nothing while a player exists. A new player gets the event logger as its state, info
     * and internal-error listener, plus a listener that forwards events to the adapter.
     */
    private void initPlayer() {
        if (mPlayer == null) {

            mPlayer = new DemoPlayer(getRendererBuilder(mURL));

            mPlayerNeedsPrepare = true;

            mEventLogger = new EventLogger();
            mEventLogger.startSession();
            mPlayer.addListener(mEventLogger);
            mPlayer.setInfoListener(mEventLogger);
            mPlayer.setInternalErrorListener(mEventLogger);

            mPlayer.addListener(new DemoPlayer.Listener() {
                @Override
                public void onStateChanged(boolean playWhenReady, int playbackState) {
                    // STATE_READY always reports prepare finished, and reports playback started
                    // only when playWhenReady is also true. STATE_ENDED reports the end.
                    if (playbackState == com.google.android.exoplayer.ExoPlayer.STATE_READY)
                        finishPrepare();
                    if (playbackState == com.google.android.exoplayer.ExoPlayer.STATE_READY && playWhenReady && mListener != null)
                        mListener.onPlaybackStarted();
                    if (playbackState == com.google.android.exoplayer.ExoPlayer.STATE_ENDED && mListener != null)
                        mListener.onEndReached();

                }

                @Override
                public void onError(Exception e) {
                    String errorString = null;
                    if (e instanceof UnsupportedDrmException) {
                        // Special case DRM failures.
                        UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
                        // An unsupported DRM scheme gets its own message; any other DRM failure
                        // gets the generic one.
                        errorString = getString(unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? R.string.error_drm_unsupported_scheme
                                : R.string.error_drm_unknown);
                    } else if (e instanceof ExoPlaybackException
                            && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
                        // Special case for decoder initialization failures.
                        MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                                (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
                        // A null decoder name means no decoder was chosen. The message then says
                        // whether the decoder query failed, a secure decoder was needed, or no
                        // decoder exists for the MIME type. A named decoder means it failed to
                        // start.
                        if (decoderInitializationException.decoderName == null) {
                            if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                                errorString = getString(R.string.error_querying_decoders);
                            } else if (decoderInitializationException.secureDecoderRequired) {
                                errorString = getString(R.string.error_no_secure_decoder,
                                        decoderInitializationException.mimeType);
                            } else {
                                errorString = getString(R.string.error_no_decoder,
                                        decoderInitializationException.mimeType);
                            }
                        } else {
                            errorString = getString(R.string.error_instantiating_decoder,
                                    decoderInitializationException.decoderName);
                        }
                    }
                    if (errorString != null) {
                        Toast.makeText(activity.getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                    }
                    // Every error, with or without a toast, makes the next onPrepareVideo call
                    // prepare again and reaches the adapter. Only DRM and decoder-initialisation
                    // failures produce a message.
                    mPlayerNeedsPrepare = true;
                    if (mListener != null)
                        mListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    // The new size goes to the log, to both controllers and to the adapter, each
                    // when present.
                    Logging.log(Log.DEBUG, "plain", String.format("Video size changed : %d x %d", width, height));
                    if (mVRView != null && mVRView.getViewController() != null)
                        mVRView.getViewController().updateContentSize(width, height);
                    if (mModel != null)
                        mModel.updateContentSize(width, height);
                    if (mListener != null)
                        mListener.onVideoSizeChanged(width, height);
                }
            });
        }
    }

}
