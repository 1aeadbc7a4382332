/*
 * Plays HLS video through an ExoPlayer-based DemoPlayer inside the base media-view fragment.
 * prepareVideo changes the state, which runs onPrepareVideo; that creates or reuses the player,
 * points it at a Surface over the renderer's texture and prepares it. Player callbacks report
 * readiness, start and end to the MediaAdapter, and errors become toasts. stopVideo and onDestroy
 * release the player together with its logger and surface, so a later prepare builds a new player.
 */
package com.obnebex.fly.streaming.fragments.player;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.util.Util;
import com.obnebex.common.logging.LoggingService;
import com.obnebex.fly.R;
import com.obnebex.fly.streaming.adapters.MediaAdapter;
import com.obnebex.fly.streaming.player.DemoPlayer;
import com.obnebex.fly.streaming.player.EventLogger;
import com.obnebex.fly.streaming.player.HlsRendererBuilder;
import com.obnebex.fly.streaming.views.video.MediaView;
import com.obnebex.fly.streaming.views.video.MediaViewController;

/**
 * Used to control a video player.
 *
 */
public class ExoVideoPlayerFragment extends AbstractVideoPlayerFragment<DemoPlayer> implements
    MediaView.MediaViewListener, DemoPlayer.Listener {

  private static final LoggingService LOGGER = LoggingService.getLogger("V360MediaFragment");

  /**
   * Creates a new Fragment instance.
   *
   * @param type Stream type
   * @return Fragment
   */
  public static ExoVideoPlayerFragment newInstance(MediaView.Perspective type) {
    // The perspective is stored under "type", which the base onCreateView reads back from the
    // arguments.
    ExoVideoPlayerFragment fragment = new ExoVideoPlayerFragment();
    Bundle args = new Bundle();
    args.putSerializable("type", type);
    fragment.setArguments(args);
    return fragment;
  }

  private long mPlayerPosition;

  private EventLogger mEventLogger;

  private DemoPlayer mPlayer;

  /**
   * The surface the player draws to. It is released when another replaces it, and with the player.
   */
  private Surface mSurface;

  /**
   * True for a new player or after an error, so the next onPrepareVideo calls prepare exactly
   * once.
   */
  private boolean mPlayerNeedsPrepare;

  MediaController mMediaController;

  /**
   * After a video has been prepared we call this method.
   */
  private void finishPrepare() {
    if (mListener != null) {
      mListener.onPrepareFinished();
    }
  }

  @Override
  public DemoPlayer getPlayer() {
    return mPlayer;
  }

  @Override
  public int getPosition() {
    return (int) mPlayer.getCurrentPosition();
  }

  @Override
  public boolean isPlaying() {
    // Playing means READY with playWhenReady set, which the player control reports.
    return mPlayer.getPlayerControl().isPlaying()
        && mPlayer.getPlaybackState() == ExoPlayer.STATE_READY;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releasePlayer();
  }

  private void releasePlayer() {
    if (mPlayer != null) {
      // After this, the field is cleared so onPrepareVideo builds a fresh player with the current
      // URL next time.
      mPlayer.release();
      mPlayer = null;
      // mEventLogger and mSurface are non-null whenever mPlayer is, because onPrepareVideo
      // creates them together.
      mEventLogger.endSession();
      mEventLogger = null;
      mSurface.release();
      mSurface = null;
    }
  }

  @Override
  public void onMediaViewReady(SurfaceTexture surface) {
    // Set even without a player, so setMediaAdapter can replay readiness to a listener attached
    // later.
    mIsInitialized = true;
    if (mPlayer != null) {
      // The player is switched to the new surface before the old one is released, so it is never
      // left drawing to a released surface.
      Surface surf = new Surface(surface);
      mPlayer.setSurface(surf);
      mSurface.release();
      mSurface = surf;
    }
  }

  @Override
  protected void onPauseVideo() {
    mPlayer.getPlayerControl().pause();
  }

  @Override
  protected void onPlayVideo() {
    // After starting the player, the view switches from the loading image to video with touch
    // interaction on and auto-animation off.
    mPlayer.getPlayerControl().start();

    mRootView.getViewController().enableInteraction(true);
    mRootView.getViewController().enableAutoAnimation(false);
    mRootView.getViewController().renderVideo();
  }

  @Override
  protected void onPrepareVideo() {

    // An existing player is reused with the renderer builder it was created with, so the URL is
    // read only when a player is created here.
    if (mPlayer == null) {
      mPlayer = new DemoPlayer(getRendererBuilder(mURL));
      mPlayer.addListener(this);
      mPlayerNeedsPrepare = true;
      mEventLogger = new EventLogger();
      mEventLogger.startSession();
      mPlayer.addListener(mEventLogger);
      mPlayer.setInfoListener(mEventLogger);
      mPlayer.setInternalErrorListener(mEventLogger);

    }
    // Each prepare wraps the renderer's current texture in a new Surface and releases the previous
    // one only after the player uses the new one.
    Surface surface = new Surface(mRootView.getRenderer().getSurface());
    mPlayer.setSurface(surface);
    if (mSurface != null) {
      mSurface.release();
    }
    mSurface = surface;
    // With playWhenReady set, playback begins on reaching READY, which onStateChanged reports as
    // onPlaybackStarted.
    mPlayer.setPlayWhenReady(true);

    if (mPlayerNeedsPrepare) {
      mPlayer.prepare();
      mPlayerNeedsPrepare = false;
    }
  }
  @Override
  public void prepareVideo(String url) {
    // Unlike the base prepareVideo, this leaves interaction and auto-animation unchanged before
    // moving to PreparingVideo.
    mURL = url;
    if (mListener != null) {
      mListener.onPrepareStarted();
    }

    // Keep the screen awake
    mWakeLock.acquire();

    // Render loading image
    mRootView.getViewController().renderImage(mLoadingImage);
    changeState(PlaybackState.PreparingVideo);
  }

  public void setMediaStateListener(MediaAdapter listener) {
    // Only the field is set; unlike setMediaAdapter, nothing is registered with the root view's
    // renderer or controller.
    this.mListener = listener;
  }

  /**
   * Sets the listener for view changes.
   *
   * @param listener Listener
   */
  public void setOnOffsetChangeListener(MediaViewController.OnViewChangedListener listener) {
    mRootView.getViewController().setOnViewChangedListener(listener);
  }

  /**
   * Triggers a rotation of the image.
   *
   * @param offset Offset value
   */
  public void setScrollingOffsetX(float offset) {
    mRootView.getViewController().setCenterX(offset);
  }

  /**
   * Stops the player.
   */
  @Override
  public void stopVideo() {
    // If the state is Pause, the base change to Idle returns early, but the player is still
    // released here.
    super.stopVideo();
    releasePlayer();
  }

  private DemoPlayer.RendererBuilder getRendererBuilder(String url) {
    // The user agent and the HLS builder are combined with the URL when onPrepareVideo creates a
    // player.
    String userAgent = Util.getUserAgent(getActivity().getApplicationContext(), "ExoPlayerDemo");
    return new HlsRendererBuilder(getActivity(), userAgent, url);
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // This fires on every callback with STATE_READY, not only the first, so the prepare-finished
    // and started callbacks can repeat.
    if (playbackState == ExoPlayer.STATE_READY) {
      finishPrepare();

      // Only send callback if video is started
      if (playWhenReady) {
        mListener.onPlaybackStarted();
      }
    }
    if (playbackState == ExoPlayer.STATE_ENDED) {
      mListener.onEndReached();
    }
  }

  @Override
  public void onError(Exception e) {
    String errorString = null;
    if (e instanceof UnsupportedDrmException) {
      UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
      // Below SDK 18 DRM is reported as unsupported; otherwise an unsupported scheme gets its own
      // message and any other reason is unknown.
      errorString = getString(Util.SDK_INT < 18 ? R.string.error_drm_not_supported
          : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
              ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown);
    }
    else if (e instanceof ExoPlaybackException
        && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
      MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
          (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
      // A null decoder name means none was instantiated. The cause is a failed decoder query, a
      // missing secure decoder, or no decoder for the MIME type.
      if (decoderInitializationException.decoderName == null) {
        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
          errorString = getString(R.string.error_querying_decoders);
        }
        else if (decoderInitializationException.secureDecoderRequired) {
          errorString =
              getString(R.string.error_no_secure_decoder,
                  decoderInitializationException.mimeType);
        }
        else {
          errorString =
              getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
        }
      }
      else {
        errorString =
            getString(R.string.error_instantiating_decoder,
                decoderInitializationException.decoderName);
      }
    }
    // Other exception types fall through with no message, so no toast is shown for them.
    if (errorString != null) {
      Toast.makeText(getActivity().getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
    }
    // Any error, toasted or not, makes the next onPrepareVideo call prepare again.
    mPlayerNeedsPrepare = true;
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {
    // Only width and height reach the view; the rotation and pixel aspect ratio are not passed on.
    mRootView.getViewController().updateContentSize(width, height);
  }
}
