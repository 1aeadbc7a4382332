/*
 * Implements the media state, media view and view-change callbacks as no-ops, so a subclass
 * overrides only the ones it needs. The only callback with behaviour is onError, which turns some
 * of the ERROR_ codes below into long toasts.
 */
package com.obnebex.fly.streaming.adapters;

import android.graphics.SurfaceTexture;

import com.obnebex.common.utils.notification.NotificationUtils;
import com.obnebex.fly.R;
import com.obnebex.fly.streaming.listeners.MediaStateListener;
import com.obnebex.fly.streaming.views.video.MediaView;
import com.obnebex.fly.streaming.views.video.MediaViewController;

public class MediaAdapter implements MediaStateListener, MediaView.MediaViewListener,
    MediaViewController.OnViewChangedListener {
  /**
   * Error types
   */
  public static final int ERROR_NO_DATA = -1;
  public static final int ERROR_HW_ACCELERATION = -2;
  public static final int ERROR_DECODING = -3;
  public static final int ERROR_PREPARE = -4;
  public static int ERROR_NOT_SUPPORTED = -5;

  /**
   * Taps, offset, perspective, readiness, prepare and playback callbacks are deliberately empty
   * here.
   */
  @Override
  public void onSingleTap() {
  }

  @Override
  public void onDoubleTap() {
  }

  @Override
  public void onOffsetChange(float normalizedOffset) {
  }

  @Override
  public void onError(int type) {
    // Only the hardware-acceleration and no-data codes show a toast. The decoding code and any
    // other value, including -4 and -5, show nothing.
    if (type == ERROR_HW_ACCELERATION) {
      NotificationUtils.showLongToast(R.string.notification_stream_error_acceleration);
    }
    else if (type == ERROR_DECODING) {
    }
    else if (type == ERROR_NO_DATA) {
      NotificationUtils.showLongToast(R.string.notification_stream_error_drop);
    }
  }

  @Override
  public void onPerspectiveChanged(MediaView.Perspective perspective) {
  }

  @Override
  public void onMediaViewReady(SurfaceTexture surface) {
  }

  @Override
  public void onPrepareStarted() {
  }

  @Override
  public void onPrepareFinished() {
  }

  @Override
  public void onPlaybackStarted() {
  }

  @Override
  public void onPlaybackPositionChanged(int seconds) {
  }

  public void onEndReached() {
  }
}
