/*
 * Adapts a VRPlayer to Android's MediaPlayerControl so a standard MediaController can drive it.
 * Each method forwards unchanged to the wrapped player. The 0 or false values that DefaultVRPlayer
 * returns when it has no player therefore reach the controller as they are.
 */
package com.fenvetro.vrplayer.Public;

import android.widget.MediaController.MediaPlayerControl;

public class DefaultVRPlayerControl implements MediaPlayerControl {

    private final VRPlayer vrPlayer;

    /**
     * Keeps the given player for the object's whole life; every call below goes to it.
     */
    public DefaultVRPlayerControl(VRPlayer vrPlayer) {
        this.vrPlayer = vrPlayer;
    }

    @Override
    public boolean canPause() {
        return vrPlayer.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return vrPlayer.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return vrPlayer.canSeekForward();
    }

    @Override
    public int getBufferPercentage() {
        return vrPlayer.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return vrPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return vrPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return vrPlayer.isPlaying();
    }

    @Override
    public void pause() {
        vrPlayer.pause();
    }

    @Override
    public void seekTo(int position) {
        vrPlayer.seekTo(position);
    }

    @Override
    public void start() {
        vrPlayer.start();
    }

    @Override
    public int getAudioSessionId() {
        return vrPlayer.getAudioSessionId();
    }
};
