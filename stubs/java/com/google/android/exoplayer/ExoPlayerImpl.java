// Stand-in for ExoPlayer r1: the player made by ExoPlayer.Factory. It fetches the HLS playlist over
// HTTP (HttpURLConnection, so the JVM proxy setting applies) and reloads a live one every target
// duration. The media it may play is what the playlists have listed: its position moves on with
// SystemClock while playing, it stalls (BUFFERING) at the end of that media while the playlist is
// live, and ends there once the playlist is finished. Segments are neither fetched nor decoded.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private static final class Playlist {
        URL url;
        long mediaSequence;
        final List<Long> segmentsMs = new ArrayList<>();
        long targetMs;
        boolean ended;
    }

    /**
     * Playback state lives on the Looper of the thread that made the player, unlike ExoPlayer r1,
     * which runs playback on an internal thread of its own.
     */
    private final Handler handler = new Handler();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private String url;
    private String userAgent;
    /** Kept for the video; no frame is decoded to it. */
    private Surface surface;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    private long positionMs;
    private long anchorRealtime;
    /** Media time listed by the playlists so far, and the last segment counted in it. */
    private long bufferedMs;
    private long lastSequence;
    private boolean ended;
    /** Bumped by prepare and release, so answers to older loads are dropped. */
    private int generation;

    private final Runnable reload = this::load;
    private final Runnable bufferEnd = () -> {
        anchor();
        state = ended ? STATE_ENDED : STATE_BUFFERING;
        notifyState();
    };

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void prepare(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
        generation++;
        handler.removeCallbacks(reload);
        handler.removeCallbacks(bufferEnd);
        durationMs = UNKNOWN_TIME;
        positionMs = 0;
        bufferedMs = 0;
        lastSequence = -1;
        ended = false;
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
        for (int i = 0; i < playlist.segmentsMs.size(); i++) {
            if (playlist.mediaSequence + i > lastSequence) {
                bufferedMs += playlist.segmentsMs.get(i);
                lastSequence = playlist.mediaSequence + i;
            }
        }
        ended = playlist.ended;
        if (ended)
            durationMs = bufferedMs;
        else
            handler.postDelayed(reload, Math.max(1000, playlist.targetMs));

        int newState = state;
        if (state == STATE_PREPARING || state == STATE_BUFFERING) {
            if (bufferedMs > positionMs)
                newState = STATE_READY;
            else if (ended)
                newState = STATE_ENDED;
        }
        boolean changed = newState != state;
        if (changed) {
            anchor();
            state = newState;
        }
        schedule();
        if (changed) notifyState();
    }

    private void onFailed(Exception e) {
        anchor();
        state = STATE_IDLE;
        handler.removeCallbacks(reload);
        handler.removeCallbacks(bufferEnd);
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
                        playlist.segmentsMs.add((long) (1000 * Double.parseDouble(line.substring(8).split(",")[0])));
                    else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
                        playlist.mediaSequence = Long.parseLong(line.substring(22));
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

    /** Arms the timer for reaching the end of the media listed so far. */
    private void schedule() {
        handler.removeCallbacks(bufferEnd);
        if (state == STATE_READY && playWhenReady)
            handler.postDelayed(bufferEnd, Math.max(0, bufferedMs - getCurrentPosition()));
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
        this.positionMs = Math.max(0, Math.min(positionMs, bufferedMs));
        boolean restarted = state == STATE_ENDED && this.positionMs < bufferedMs;
        if (restarted)
            state = STATE_READY;
        schedule();
        if (restarted) notifyState();
    }

    @Override
    public void release() {
        generation++;
        handler.removeCallbacks(reload);
        handler.removeCallbacks(bufferEnd);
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
        return Math.min(position, bufferedMs);
    }

    @Override
    public int getBufferedPercentage() {
        // This gives 0 while a playlist is live (duration UNKNOWN_TIME) and 100 once it has ended,
        // since durationMs is then set to bufferedMs. A zero duration gives 0 here, where
        // ExoPlayer r1 gives 100.
        return durationMs <= 0 ? 0 : (int) (bufferedMs * 100 / durationMs);
    }
}
