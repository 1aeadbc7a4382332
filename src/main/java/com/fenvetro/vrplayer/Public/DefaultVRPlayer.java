/*
 * Implements the player API around one VRPlayerFragment that lives as long as the player. Setup
 * calls (adapter, mode, orientation, sensor, image provider and URL) are passed to the fragment,
 * and replaceFragment places it in an Activity's layout. Playback calls go to the fragment or to
 * its player's control. The query and seek methods first check that the fragment has a player with
 * a control; without one they return 0 or false, or do nothing.
 */
package com.fenvetro.vrplayer.Public;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.annotation.IntRange;
import android.util.Log;

import com.google.android.exoplayer.util.PlayerControl;
import com.fenvetro.vrplayer.streaming.fragments.VRPlayerFragment;
import com.fenvetro.vrplayer.utils.Logging;

class DefaultVRPlayer implements VRPlayer {

    /**
     * Created with the player, so calls made before replaceFragment configure the same instance
     * that is later shown.
     */
    private final VRPlayerFragment vrPlayerFragment = new VRPlayerFragment();

    /**
     * Needs an Activity as context. Any other context fails the cast, so only an error is logged
     * and the fragment is not placed.
     */
    @Override
    public void replaceFragment(Context context, int placeholderViewId) {
        try {
            FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(placeholderViewId, vrPlayerFragment);
            // No commit is made while the Activity is finishing. commitAllowingStateLoss lets the
            // transaction commit after state has been saved instead of throwing.
            if (!((Activity) context).isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        } catch (ClassCastException e) {
            Logging.log(Log.ERROR, "DefaultVRPlayer", "Can't get fragment manager");
        }
    }

    @Override
    public void setMediaAdapter(MediaAdapter mediaStateAdapter) {
        vrPlayerFragment.setMediaAdapter(mediaStateAdapter);
    }

    /**
     * Stops only when the fragment reports that it is playing; otherwise the call does nothing.
     */
    @Override
    public void stop() {
        if (vrPlayerFragment.isPlaying()){
            vrPlayerFragment.stopVideo();
        }
    }

    @Override
    public void prepareWithURL(String videoURL) {
        // A null or empty URL returns early, so the fragment is never asked to prepare it.
        if (videoURL == null || videoURL.isEmpty()) return;
        vrPlayerFragment.prepareVideo(videoURL);
    }

    @Override
    public void setupWithMode(VRPlayerMode mode) {
        vrPlayerFragment.setMode(mode);
    }

    /**
     * Every mode, including null, is reported as available.
     */
    @Override
    public Boolean isModeAvailable(VRPlayerMode mode) {
        return true;
    }

    @Override
    public void setOrientation(int orientation) {
        // Only ROTATE_180 changes anything, by setting the fragment upside down. Other codes,
        // NORMAL included, make no call, so an earlier upside-down setting stays.
        switch (orientation) {
            case Orientation.ROTATE_180:
                vrPlayerFragment.setIsUpsideDown(true);
            default:
                break;
        }
    }

    @Override
    public void setSensorEnabled(boolean sensorEnabled) {
        vrPlayerFragment.setSensorEnabled(sensorEnabled);
    }

    /**
     * DefaultMediaAdapter calls this with true once playback starts. The flag goes through the
     * fragment's view to its view controller.
     */
    @Override
    public void enableInteraction(boolean enable) {
        vrPlayerFragment.getVRView().getViewController().enableInteraction(enable);
    }

    @Override
    public void setVrImageProvider(VRImageProvider vrImageProvider) {
        vrPlayerFragment.setVrImageProvider(vrImageProvider);
    }

    @Override
    public PlayerControl getPlayerControl() {
        return vrPlayerFragment.getPlayer().getPlayerControl();
    }

    @Override
    public void start() {
        vrPlayerFragment.playVideo();
    }

    @Override
    public void pause() {
        vrPlayerFragment.pauseVideo();
    }

    /**
     * Returns 0 when the fragment has no player or the player has no control. Each method below
     * uses the same guard.
     */
    @Override
    public int getDuration() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(@IntRange(from = 0) int position) {
        // Without a player or control, the seek is dropped and no error is raised.
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            vrPlayerFragment.getPlayer().getPlayerControl().seekTo(position);
        }
    }

    @Override
    public boolean isPlaying() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().isPlaying();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().getBufferPercentage();
        }
        return 0;
    }

    @Override
    public boolean canPause() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().canPause();
        }
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().canSeekBackward();
        }
        return false;
    }

    @Override
    public boolean canSeekForward() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().canSeekForward();
        }
        return false;
    }

    @Override
    public int getAudioSessionId() {
        if (vrPlayerFragment.getPlayer() != null && vrPlayerFragment.getPlayer().getPlayerControl() != null) {
            return vrPlayerFragment.getPlayer().getPlayerControl().getAudioSessionId();
        }
        return 0;
    }
}
