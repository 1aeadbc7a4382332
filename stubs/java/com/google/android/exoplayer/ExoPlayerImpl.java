// Stand-in for ExoPlayer r1: the player made by ExoPlayer.Factory. It fetches the HLS playlist over
// HTTP (HttpURLConnection, so the JVM proxy setting applies), takes the duration from a finished
// playlist, reloads a live one every target duration, and moves its position on with
// SystemClock while playing. Nothing is downloaded beyond the playlist and nothing is decoded.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private static final class Playlist {
        URL url;
        long durationMs;
        long targetMs;
        boolean ended;
    }

    private final Handler handler = new Handler();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable reload = this::load;
    private final Runnable end = () -> {
        anchor();
        state = STATE_ENDED;
        notifyState();
    };

    private String url;
    private String userAgent;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    private long positionMs;
    private long anchorRealtime;
    /** Bumped by prepare and release, so answers to older loads are dropped. */
    private int generation;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
        generation++;
        handler.removeCallbacks(reload);
        handler.removeCallbacks(end);
        durationMs = UNKNOWN_TIME;
        positionMs = 0;
        state = STATE_PREPARING;
        notifyState();
        load();
    }

    private void load() {
        final int gen = generation;
        final String target = url;
        Thread loader = new Thread(() -> {
            try {
                Playlist playlist = fetch(target, userAgent);
                handler.post(() -> {
                    if (gen == generation) onLoaded(playlist);
                });
            } catch (IOException | RuntimeException e) {
                handler.post(() -> {
                    if (gen == generation) onFailed(e);
                });
            }
        }, "ExoPlayer:PlaylistLoader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoaded(Playlist playlist) {
        url = playlist.url.toString();
        boolean prepared = state == STATE_PREPARING;
        if (prepared) {
            anchor();
            durationMs = playlist.ended ? playlist.durationMs : UNKNOWN_TIME;
            state = STATE_READY;
        } else if (playlist.ended && durationMs == UNKNOWN_TIME) {
            // A live stream has finished: it ends where playback is now.
            durationMs = getCurrentPosition();
        }
        if (!playlist.ended)
            handler.postDelayed(reload, Math.max(1000, playlist.targetMs));
        schedule();
        if (prepared) notifyState();
    }

    private void onFailed(Exception e) {
        anchor();
        state = STATE_IDLE;
        handler.removeCallbacks(reload);
        handler.removeCallbacks(end);
        ExoPlaybackException error = new ExoPlaybackException(e);
        for (Listener listener : listeners)
            listener.onPlayerError(error);
    }

    /** Reads the playlist at url; a master playlist is followed to its first variant. */
    private static Playlist fetch(String url, String userAgent) throws IOException {
        Playlist playlist = new Playlist();
        playlist.url = new URL(url);
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) playlist.url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlist.url);
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                if (!String.valueOf(in.readLine()).trim().equals("#EXTM3U"))
                    throw new IOException("Not an HLS playlist: " + playlist.url);
                boolean variantNext = false;
                String variant = null;
                for (String line = in.readLine(); line != null && variant == null; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                        playlist.durationMs += (long) (1000 * Double.parseDouble(line.substring(8).split(",")[0]));
                    else if (line.startsWith("#EXT-X-TARGETDURATION:"))
                        playlist.targetMs = 1000 * Long.parseLong(line.substring(22));
                    else if (line.equals("#EXT-X-ENDLIST"))
                        playlist.ended = true;
                    else if (line.startsWith("#EXT-X-STREAM-INF"))
                        variantNext = true;
                    else if (variantNext && !line.isEmpty() && !line.startsWith("#"))
                        variant = line;
                }
                if (variant == null)
                    return playlist;
                playlist.url = new URL(playlist.url, variant);
            } finally {
                connection.disconnect();
            }
        }
    }

    /** Fixes the position reached so far, before anything that changes how it moves. */
    private void anchor() {
        positionMs = getCurrentPosition();
        anchorRealtime = SystemClock.elapsedRealtime();
    }

    /** Arms the end-of-media timer for the current position, duration and play state. */
    private void schedule() {
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME)
            handler.postDelayed(end, Math.max(0, durationMs - getCurrentPosition()));
    }

    private void notifyState() {
        for (Listener listener : listeners)
            listener.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        anchor();
        this.playWhenReady = playWhenReady;
        schedule();
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        anchor();
        this.positionMs = durationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, durationMs);
        boolean restarted = state == STATE_ENDED && this.positionMs < durationMs;
        if (restarted)
            state = STATE_READY;
        schedule();
        if (restarted) notifyState();
    }

    @Override
    public void release() {
        generation++;
        handler.removeCallbacks(reload);
        handler.removeCallbacks(end);
        anchor();
        state = STATE_IDLE;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady)
            position += SystemClock.elapsedRealtime() - anchorRealtime;
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /** Nothing is loaded ahead of the playback position. */
    @Override
    public int getBufferedPercentage() {
        return durationMs <= 0 ? 0 : (int) (getCurrentPosition() * 100 / durationMs);
    }
}
