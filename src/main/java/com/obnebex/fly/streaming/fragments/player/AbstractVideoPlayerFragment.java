package com.obnebex.fly.streaming.fragments.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnebex.fly.R;
import com.obnebex.fly.streaming.adapters.MediaAdapter;
import com.obnebex.fly.streaming.fragments.RotationAwareFragment;
import com.obnebex.fly.streaming.views.video.MediaView;
import com.obnebex.fly.streaming.views.video.MediaViewController;

/**
 * Base fragment that renders images and video in a media view.
 */
public abstract class AbstractVideoPlayerFragment<T> extends RotationAwareFragment implements
    SharedPreferences.OnSharedPreferenceChangeListener, MediaView.MediaViewListener {

  /**
   * Stored by changeState after the matching handler has run.
   */
  public enum PlaybackState {
    Initialized,
    Idle,
    Pause,
    PreparingVideo,
    PreparingImage,
    Playing,
    ShowingImage
  }

  /**
   * Current playback state.
   */
  protected PlaybackState mState;

  /**
   * Is the player initialized.
   */
  protected boolean mIsInitialized;
  /**
   * URL to the video source.
   */
  protected String mURL;
  /**
   * Indicates that the player is used in editor.
   */
  protected boolean mIsEditor;
  /**
   * Current image to render.
   */
  protected Bitmap mCurrentImage;
  /**
   * Loading image while the video is loading.
   */
  protected Bitmap mLoadingImage;
  /**
   * Idle image to render when not in use.
   */
  protected Bitmap mIdleImage;
  /**
   * Image to render when in HDMI mode.
   */
  protected Bitmap mHDMIImage;
  /**
   * Image to be shown by the player.
   */
  protected Bitmap mImageSource;

  /**
   * Root view of the fragment.
   */
  protected MediaView mRootView;
  /**
   * Used to change the player visibility.
   */
  private boolean mIsVisible = true;
  /**
   * Indicates if sensors are enabled.
   */
  protected boolean mIsSensorInteractionEnabled;
  /**
   * Indicates if shadow is enabled.
   */
  private boolean mIsShadowEnabled = true;
  /**
   * Interface to the fragment.
   */
  protected MediaAdapter mListener;
  /**
   * Used to keep the screen awake
   */
  protected PowerManager.WakeLock mWakeLock;
  /**
   * Indicates if cardboard is enabled.
   */
  private boolean mIsCardboardEnabled;

  /**
   * Changes the state of the player and executes instructions.
   *
   * @param state New state
   */
  protected synchronized void changeState(PlaybackState state) {
    // Execute for state
    switch (state) {
      // Handlers run before mState is updated, so they see the previous state. onInitialized
      // relies on this.
      case ShowingImage:
        onShowImage();
        break;
      case Initialized:
        onInitialized();
        break;
      case Idle:
        // An Idle request while paused is dropped entirely: onIdle does not run and mState stays
        // Pause.
        if (mState != PlaybackState.Pause) {
          onIdle();
        }
        else {
          return;
        }
        break;
      case Pause:
        onPauseVideo();
        break;
      case PreparingVideo:
        onPrepareVideo();
        break;
      case PreparingImage:
        onPrepareImage();
        break;
      case Playing:
        onPlayVideo();
        break;
    }
    // Reached only after the handler returns, so an exception in a handler leaves mState
    // unchanged.
    mState = state;
  }

  /**
   * Dumps the 360 degree view.
   */
  public void dump() {
    mRootView.getRenderer().dump360Degrees();
  }

  /**
   * Toggles auto-animate mode.
   *
   * @param flag Indicates if player should be in auto animate mode.
   */
  public void enableAutoAnimation(boolean flag) {
    mRootView.getViewController().enableAutoAnimation(flag);
  }

  /**
   * @return Returns the horizontal center of the player.
   */
  public float getCenterX() {
    return mRootView.getViewController().getCenterX();
  }

  /**
   * Sets the horizontal center of the player.
   *
   * @param centerX Horizontal center
   */
  public void setCenterX(float centerX) {
    mRootView.getViewController().setCenterX(centerX);
  }

  /**
   * @return Returns the curent playback state of the player.
   */
  public PlaybackState getPlaybackState() {
    return mState;
  }

  /**
   * @return Indicates if player is in auto-animate mode.
   */
  public boolean isAutoAnimate() {
    return mRootView.getViewController().isAutoAnimateEnabled();
  }

  /**
   * @return Indicates if the player is initialized.
   */
  public boolean isInitialized() {
    return mIsInitialized;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Copies the reference as it stands now. Later changes to mIdleImage do not reach
    // mCurrentImage.
    mCurrentImage = mIdleImage;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    preferences.registerOnSharedPreferenceChangeListener(this);

    // onCreateView overwrites this with false.
    mIsSensorInteractionEnabled = true;

    PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
    // Created unheld. prepareVideo acquires it, and onIdle or onDestroy releases it only when
    // held. Not reference counted, so one release undoes any number of prepareVideo calls.
    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
    mWakeLock.setReferenceCounted(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    MediaView.Perspective perspective =
        (MediaView.Perspective) getArguments().getSerializable("type");

    View rootView =
        getActivity().getLayoutInflater().inflate(R.layout.fragment_liveview, container, false);
    mRootView = (MediaView) rootView.findViewById(R.id.flLiveView);
    // Applies a visibility that was set before the view existed.
    mRootView.getViewController().setVisible(mIsVisible);
    // An adapter set before the view existed is attached here. setMediaAdapter attaches it
    // directly once the view exists.
    if (mListener != null) {
      mRootView.getRenderer().addOnViewCreatedListener(mListener);
      mRootView.getViewController().setOnViewChangedListener(mListener);
    }
    mRootView.getRenderer().addOnViewCreatedListener(this);

    // Sensors stay disabled until a preference changes
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    preferences.registerOnSharedPreferenceChangeListener(this);
    mIsSensorInteractionEnabled = false;
    mRootView.getViewController().enableSensors(mIsSensorInteractionEnabled);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mWakeLock.isHeld()) {
      mWakeLock.release();
    }
  }

  protected void onIdle() {
    mRootView.getViewController().renderImage(mCurrentImage);
    mRootView.getViewController().enableInteraction(false);
    mRootView.getViewController().enableAutoAnimation(true);
    // Releasing an unheld wake lock throws, hence the check.
    if (mWakeLock.isHeld()) {
      mWakeLock.release();
    }
  }

  protected void onInitialized() {
    // mState still holds the previous state here, so an image being shown or loading is not
    // replaced by mCurrentImage.
    if (mState != PlaybackState.ShowingImage && mState != PlaybackState.PreparingImage) {
      mRootView.getViewController().renderImage(mCurrentImage);
    }
  }

  @Override
  public void onMediaViewReady(SurfaceTexture surface) {
    // Check if player is ready to go
    changeState(PlaybackState.Initialized);
  }

  private void onPrepareImage() {
    mRootView.getViewController().renderImage(mLoadingImage);
    mRootView.getViewController().enableInteraction(false);
    mRootView.getViewController().enableAutoAnimation(true);
  }

  @Override
  protected void onRotationChanged(double azimuth, double pitch, double roll) {
    // Rotation updates can arrive before the view exists or after the activity is finishing. They
    // are dropped then.
    if (getActivity() == null || getActivity().isFinishing() || mRootView == null) {
      return;
    }
    mRootView.getViewController().updatePitch(azimuth);
    mRootView.getViewController().updateRoll(roll);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Ignored while detached. Otherwise a change to any key, whatever its value, enables sensors.
    if (!this.isAdded()) {
      return;
    }

    mIsSensorInteractionEnabled = true;
    if (mRootView != null) {
      mRootView.getViewController().enableSensors(mIsSensorInteractionEnabled);
    }
  }

  protected void onShowImage() {
    // mImageSource must be non-null, since synchronizing on null throws NullPointerException.
    synchronized (mImageSource) {
      mRootView.getViewController().renderImage(mImageSource);
      mRootView.getViewController().enableInteraction(true);
      mRootView.getViewController().enableAutoAnimation(false);
    }
  }

  public abstract T getPlayer();

  public abstract int getPosition();

  public MediaView getRootView() {
    return mRootView;
  }

  /**
   * @return Indicates if the player is playing.
   */
  public abstract boolean isPlaying();

  protected abstract void onPauseVideo();

  protected abstract void onPlayVideo();

  protected abstract void onPrepareVideo();

  /**
   * Pauses the video if possible
   */
  public void pauseVideo() {
    changeState(PlaybackState.Pause);
    // Cleared after pausing, so resuming through prepareVideo needs the URL again.
    this.mURL = null;
  }

  /**
   * Plays the video if possible.
   */
  public void playVideo() {
    changeState(PlaybackState.Playing);
  }

  /**
   * Prepares the player to load the source.
   *
   * @param url Url loaded by the player
   */
  public void prepareVideo(String url) {
    this.mURL = url;
    if (mListener != null) {
      mListener.onPrepareStarted();
    }
    // Held until onIdle or onDestroy releases it.
    mWakeLock.acquire();

    // Render loading image
    mRootView.getViewController().renderImage(mLoadingImage);
    mRootView.getViewController().enableInteraction(false);
    mRootView.getViewController().enableAutoAnimation(true);

    changeState(PlaybackState.PreparingVideo);
  }

  /**
   * Used to change the screen mode
   */
  public void setCardboardEnabled(boolean flag) {
    mIsCardboardEnabled = flag;
    mRootView.getViewController().setCardboardEnabled(flag);
  }

  /**
   * Toggles grid mode.
   *
   * @param flag Indicates if player should use grid mode.
   */
  public void setGridEnabled(boolean flag) {
    mRootView.getViewController().setGridEnabled(flag);
  }

  /**
   * Toggles sensor mode.
   *
   * @param flag Indicates if player should use sensors.
   */
  public void setSensorEnabled(boolean flag) {
    mRootView.getViewController().enableSensors(flag);
  }

  /**
   * Toggles rotation mode.
   *
   * @param flag Indicates if player should rotate the video.
   */
  public void setIsUpsideDown(boolean flag) {
    mRootView.getViewController().setIsUpsideDown(flag);
  }

  /**
   * Sets the live view stream type.
   *
   * @param streamType Type of stream
   */
  public void setStreamType(int streamType) {
    mRootView.getViewController().setStreamType(streamType);
  }

  /**
   * Stops the player.
   */
  public void setIdle() {
    changeState(PlaybackState.Idle);
    if (mImageSource != null) {
      // Cleared after the Idle handler, which renders mCurrentImage, not mImageSource.
      mImageSource = null;
    }
  }

  /**
   * Sets media listener
   *
   * @param mediaStateAdapter Interface to the player fragment.
   */
  public void setMediaAdapter(MediaAdapter mediaStateAdapter) {
    // Before the view exists the adapter is only stored, and onCreateView attaches it.
    if (mRootView != null) {
      mRootView.getRenderer().addOnViewCreatedListener(mediaStateAdapter);
      mRootView.getViewController().setOnViewChangedListener(mediaStateAdapter);
    }
    mListener = mediaStateAdapter;

    // An adapter set after the surface is ready gets onMediaViewReady at once, so it does not miss
    // readiness.
    if (mIsInitialized) {
      mListener.onMediaViewReady(mRootView.getRenderer().getSurface());
    }
  }

  /**
   * Sets the view change listener
   */
  public void setOnViewChangedListener(MediaViewController.OnViewChangedListener listener) {
    mRootView.getViewController().setOnViewChangedListener(listener);
  }

  /**
   * Toggles visibility of the liveview.
   *
   * @param visible Flag
   */
  public void setVisible(boolean visible) {
    mIsVisible = visible;
    if (mRootView != null) {
      mRootView.getViewController().setVisible(visible);
    }
  }

  /**
   * Sets an image to be shown.
   *
   * @param loadedImage Loaded bitmap
   */
  public void showImage(Bitmap loadedImage) {
    mImageSource = loadedImage;
    changeState(PlaybackState.ShowingImage);
  }

  public void showIndicator(boolean visible) {
    mRootView.getViewController().showIndicator(visible);
  }

  /**
   * Stops the player.
   */
  public void stopVideo() {
    // Like setIdle, the Idle change is ignored while paused, but the URL is cleared either way.
    changeState(PlaybackState.Idle);
    this.mURL = null;
  }
}
