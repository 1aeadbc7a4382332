/*
 * Stand-in for libstreaming's RTSP client: it opens no connection (no RTSP, no RTP); starting
 * and stopping the stream starts and stops its session, which reports to its own callback.
 */
package net.majorkernelpanic.streaming.rtsp;

import android.util.Log;

import net.majorkernelpanic.streaming.Session;

public class RtspClient {

    public static final int ERROR_CONNECTION_FAILED = 1;
    public static final int ERROR_WRONG_CREDENTIALS = 3;

    public interface Callback {
        void onRtspUpdate(int message, Exception exception);
    }

    private Session session;
    private Callback callback;
    private String host;
    private int port;
    private String path;
    private boolean streaming;

    public void setSession(Session session) {
        this.session = session;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCredentials(String username, String password) {
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setStreamPath(String path) {
        this.path = path;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStream() {
        Log.i("RtspClient", "publish rtsp://" + host + ":" + port + path + " (no connection is made)");
        streaming = session.start();
    }

    public void stopStream() {
        streaming = false;
        session.stop();
    }

    public void release() {
        stopStream();
    }
}
