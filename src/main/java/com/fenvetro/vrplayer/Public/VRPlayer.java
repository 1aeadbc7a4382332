/*
 * Public player contract: setup calls for adapter, fragment placement, mode, orientation, sensor,
 * interaction, images and URL, plus the MediaPlayerControl methods. Because of those methods, a
 * player can be handed directly to a MediaController. The @IntRange annotations declare duration,
 * position and seek target as non-negative, which Android lint checks at call sites.
 */
package com.fenvetro.vrplayer.Public;

import android.content.Context;
import android.support.annotation.IntRange;
import android.widget.MediaController;

import com.google.android.exoplayer.util.PlayerControl;

public interface VRPlayer extends MediaController.MediaPlayerControl {

    void setMediaAdapter(MediaAdapter mediaStateAdapter);

    void replaceFragment(Context context, int placeholderViewId);

    void stop();

    void prepareWithURL(String path);

    void setupWithMode(VRPlayerMode mode);

    Boolean isModeAvailable(VRPlayerMode mode);

    void setOrientation(int orientation);

    void setSensorEnabled(boolean sensorEnabled);

    void enableInteraction(boolean enable);

    void setVrImageProvider(VRImageProvider vrImageProvider);

    PlayerControl getPlayerControl();

    @Override
    void start();

    @Override
    void pause();

    @Override
    @IntRange(from = 0)
    int getDuration();

    @Override
    @IntRange(from = 0)
    int getCurrentPosition();

    @Override
    void seekTo(@IntRange(from = 0) int position);

    @Override
    boolean isPlaying();

    @Override
    int getBufferPercentage();

    @Override
    boolean canPause();

    @Override
    boolean canSeekBackward();

    @Override
    boolean canSeekForward();

    @Override
    int getAudioSessionId();
}
