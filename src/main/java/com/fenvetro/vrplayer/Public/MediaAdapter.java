/*
 * Gathers the media-state, media-view and view-change listener callbacks into one interface. A
 * single object, such as DefaultMediaAdapter, can then be given to VRPlayer.setMediaAdapter and
 * receive all of them. Most methods re-declare inherited ones.
 */
package com.fenvetro.vrplayer.Public;

import android.graphics.SurfaceTexture;

import com.fenvetro.vrplayer.streaming.listeners.MediaStateListener;
import com.obnebex.fly.streaming.views.video.MediaView;
import com.obnebex.fly.streaming.views.video.MediaViewController;

public interface MediaAdapter extends MediaStateListener, MediaView.MediaViewListener, MediaViewController.OnViewChangedListener {

    @Override
    void onDoubleTap();

    void onEndReached();

    @Override
    void onError(int what);

    @Override
    void onMediaViewReady(SurfaceTexture texture);

    @Override
    void onOffsetChange(float offset);

    @Override
    void onPlaybackPositionChanged(long position);

    @Override
    void onPlaybackStarted();

    @Override
    void onPrepareFinished();

    @Override
    void onPrepareStarted();

    @Override
    void onSingleTap();

    void onVideoSizeChanged(int width, int height);
}
