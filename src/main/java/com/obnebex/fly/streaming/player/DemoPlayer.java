package com.obnebex.fly.streaming.player;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer for the player fragments. The renderer builder hands it the media to open;
 * listeners are called on the thread that created the player.
 */
public class DemoPlayer implements ExoPlayer.Listener {

    /**
     * Opens the media for a player: calls {@link #prepare(String, String)} on it.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);
    }

    /**
     * Told each time the media gets ready, with its duration (ExoPlayer.UNKNOWN_TIME when live).
     */
    public interface InfoListener {
        void onMediaReady(long durationMs);
    }

    /**
     * Told the cause of an error before the Listeners get onError.
     */
    public interface InternalErrorListener {
        void onLoadError(Throwable cause);
    }

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance();
        player.addListener(this);
        playerControl = new PlayerControl(player);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void prepare() {
        rendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the renderer builder with the media to open.
     */
    void prepare(String url, String userAgent) {
        player.prepare(url, userAgent);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        player.release();
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_READY && infoListener != null)
            infoListener.onMediaReady(player.getDuration());
        for (Listener listener : listeners)
            listener.onStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (internalErrorListener != null)
            internalErrorListener.onLoadError(e.getCause());
        for (Listener listener : listeners)
            listener.onError(e);
    }
}
