/*
 * Supplies baseline callbacks that drive a VRPlayer. An error or the end of media stops the
 * player, a ready media view disables the sensor, and the start of playback enables interaction.
 * Every other callback does nothing.
 */
package com.fenvetro.vrplayer.Public;

import android.graphics.SurfaceTexture;

public class DefaultMediaAdapter implements MediaAdapter {

    private final VRPlayer vrPlayer;

    /**
     * Protected, so only this package or a subclass can create it. It keeps the player it steers
     * for its whole life.
     */
    protected DefaultMediaAdapter(VRPlayer vrPlayer) {
        this.vrPlayer = vrPlayer;
    }

    @Override
    public void onError(int what) {
        vrPlayer.stop();
    }

    @Override
    public void onEndReached() {
        vrPlayer.stop();
    }

    @Override
    public void onMediaViewReady(SurfaceTexture texture) {
        vrPlayer.setSensorEnabled(false);
    }

    @Override
    public void onOffsetChange(float offset) {

    }

    @Override
    public void onPlaybackPositionChanged(long position) {

    }

    @Override
    public void onPlaybackStarted() {
        vrPlayer.enableInteraction(true);
    }

    @Override
    public void onPrepareFinished() {

    }

    @Override
    public void onPrepareStarted() {

    }

    @Override
    public void onSingleTap() {

    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }
};
