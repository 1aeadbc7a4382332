/*
 * Holds one process-wide Socket.IO connection and fans its named events out to replaceable
 * listener slots. initSocket builds the socket with the current user's token, registers a handler
 * for each event, then connects; each delegating handler logs the event and forwards it to
 * whichever listener is stored in the matching static slot at that moment, so screens can swap
 * listeners with the setters at any time. joinRoom, leaveRoom and doClap emit only while the
 * client reports a live connection. All state is static, so every caller shares the same socket
 * and listener set.
 */
package com.fenvetro.livit.LivitPlatform;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/*
    Livit socket methods with a set of delegate listeners
    - emitting methods check 'isConnected' before socket usage
*/

public class LivitSocket {

    // sockets components  ******************************************************************/
    private static Socket socket;
    /**
     * Written false on disconnect and set from the "init" event payload; isConnected asks the
     * socket itself instead of reading this field.
     */
    private static Boolean connected;

    // event listeners  ********************************************************************/
    private static Emitter.Listener listenerCommentNew;
    /**
     * Each slot holds at most one delegate; a setter replaces the previous one, and a null slot
     * means the event is logged and then dropped.
     */
    private static Emitter.Listener listenerPresenceNew;
    private static Emitter.Listener listenerPresenceDelete;
    private static Emitter.Listener listenerCounterUpdate;
    private static Emitter.Listener listenerGroupChatEventNew;

    private static Emitter.Listener listenerClapsTotal;
    private static Emitter.Listener listenerClapsCount;
    private static Emitter.Listener listenerStreamUpdate;
    private static Emitter.Listener listenerStreamNew;
    private static Emitter.Listener listenerStreamDelete;
    private static Emitter.Listener listenerGlobalStreamDelete;
    private static Emitter.Listener listenerGlobalStreamNew;
    private static Emitter.Listener listenerHoRequest;
    private static Emitter.Listener listenerStreamUpdateOrientation;

    // initSocket =====================================================================================================
    public static void initSocket(String socketIp) {
        // Any exception while building or connecting the socket is caught below and only logged,
        // so callers get no signal that setup failed.
        try {
            IO.Options op = new IO.Options();
            // The session token travels as a query parameter; reading it needs a current user, and
            // if that lookup throws, setup stops here and is logged.
            op.query = "token=" + LivitUser.CurrentUser().token;
            // Restricts the client to HTTP long-polling, without a WebSocket upgrade.
            op.transports = new String[]{"polling"};
            // Reconnection attempts start after 1000 ms.
            op.reconnectionDelay=1000;

            // The previous socket is disconnected before being replaced; its handlers still point
            // at the same static slots, so leaving it open would deliver events twice.
            if (socket != null) socket.disconnect();
            socket = IO.socket(socketIp, op );
            // Handlers are all registered before connect() is called, so no event arriving right
            // after the handshake is missed.
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    // Every handler logs only the first argument of the event, or "no resp" when
                    // the event carries none.
                    Crashlytics.log(Log.DEBUG, "Socket.EVENT_CONNECT", response.length > 0 ? "resp:" + response[0] : "no resp");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.EVENT_DISCONNECT", response.length > 0 ? "resp:" + response[0] : "no resp");
                    connected = false;
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.EVENT_CONNECT_ERROR", response.length > 0 ? "resp:" + response[0] : "no resp");
                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.EVENT_ERROR", response.length > 0 ? "resp:" + response[0] : "no resp");
                }
            }).on("init", new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.init", response.length > 0 ? "resp:" + response[0] : "no resp");
                    // The payload is read as a JSONObject with a boolean "connected" key; a
                    // missing or non-boolean key throws inside the inner try and is only logged,
                    // leaving the flag unchanged.
                    if (response != null) {
                        JSONObject responseJSON = (JSONObject) response[0];
                        try {
                            connected = responseJSON.getBoolean("connected");
                        } catch (Exception ex) {
                            Crashlytics.log(Log.ERROR, "connected", ex.getMessage());
                        }
                    }
                }
            }).on("comment.new", new Emitter.Listener() {     // delegate to set listener
                @Override
                public void call(Object... response) {
                    // Delegating handlers read the slot when the event arrives, not when
                    // initSocket ran, so a listener set later still receives subsequent events
                    // without reconnecting.
                    Crashlytics.log(Log.DEBUG, "Socket.comment.new", response.length > 0 ? "resp:" + response[0] : "no resp");
                    // The whole argument array is passed through unchanged, so the delegate sees
                    // exactly what the server sent.
                    if (listenerCommentNew != null)
                        listenerCommentNew.call(response);
                }
            }).on("presence.new", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.presence.new", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerPresenceNew != null)
                        listenerPresenceNew.call(response);
                }
            }).on("presence.delete", new Emitter.Listener() { // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.presence.delete", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerPresenceDelete != null)
                        listenerPresenceDelete.call(response);
                }
            }).on("counter.update", new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.counter.update", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerCounterUpdate != null)
                        listenerCounterUpdate.call(response);
                }
            }).on("group.chat.event.new", new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.group.chat.event.new", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerGroupChatEventNew != null)
                        listenerGroupChatEventNew.call(response);
                }
            }).on("message", new Emitter.Listener() {
                @Override
                public void call(Object... response) {
                    // This event is only logged and has no delegate slot.
                    Crashlytics.log(Log.DEBUG, "Socket.EVENT_MESSAGE", response.length > 0 ? "resp:" + response[0] : "no resp");
                    Log.d("socketio", "socket event message" + response);
                }
            }).on("claps.total", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.claps.total", response.length > 0 ? "resp:" + response[0] : "no resp");
                    // Delegates run on the socket client's event thread, so any UI work they do
                    // has to be handed to the main thread by the listener itself.
                    if (listenerClapsTotal != null)
                        listenerClapsTotal.call(response);
                }
            }).on("claps.count", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.claps.count", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerClapsCount != null)
                        listenerClapsCount.call(response);
                }
            }).on("stream.update", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.stream.update", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerStreamUpdate != null)
                        listenerStreamUpdate.call(response);
                }
            }).on("stream.new", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.stream.new", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerStreamNew != null)
                        listenerStreamNew.call(response);
                }
            }).on("stream.delete", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.stream.delete", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerStreamDelete != null)
                        listenerStreamDelete.call(response);
                }
            }).on("global.stream.delete", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.global.stream.delete", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerGlobalStreamDelete != null)
                        listenerGlobalStreamDelete.call(response);
                }
            }).on("global.stream.new", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.global.stream.new", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerGlobalStreamNew != null)
                        listenerGlobalStreamNew.call(response);
                }
            }).on("ho.request", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.ho.request", response.length > 0 ? "resp:" + response[0] : "no resp");
                    // Same pattern as the other slots: log, then forward only when a listener is
                    // set.
                    if (listenerHoRequest != null)
                        listenerHoRequest.call(response);
                }

            }).on("stream.updateorientation", new Emitter.Listener() {   // delegate to set listener
                @Override
                public void call(Object... response) {
                    Crashlytics.log(Log.DEBUG, "Socket.stream.updateorientation", response.length > 0 ? "resp:" + response[0] : "no resp");
                    if (listenerStreamUpdateOrientation != null)
                        listenerStreamUpdateOrientation.call(response);
                }
            });

            // connect() starts the connection asynchronously and returns the same socket;
            // isConnected may still report false right after this returns.
            socket = socket.connect();
        } catch (Exception ex) {
            // Only the exception message is logged; the socket field may still hold the old, now
            // disconnected instance if the failure happened before reassignment.
            Crashlytics.log(Log.ERROR, "socket", ex.getMessage());
        }
    }

    // isConnected
    public static Boolean isConnected() {
        // Reports false before initSocket has ever run.
        if (socket == null) return false;
        // Reflects the client's live state, so it turns true only after the handshake finishes and
        // false again after a drop.
        return socket.connected();
    }

    // joinRoom
    public static void joinRoom(String streamID, Ack resp) {
        try {
            // When not connected, nothing is sent and the Ack is never invoked, so callers must
            // not wait on it indefinitely.
            if (isConnected())
                socket.emit("joinroom", streamID, resp);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "joinroom", ex.getMessage());
        }
    }

    // leaveRoom
    public static void leaveRoom(String streamID, Ack resp) {
        try {
            // Same rule as joinRoom: while disconnected the emit is skipped and the Ack never
            // fires.
            if (isConnected())
                socket.emit("leaveroom", streamID, resp);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "leaveroom", ex.getMessage());
        }
    }

    // doClap
    public static void doClap(Ack resp) {
        try {
            // Sends only the Ack and no room or stream argument; skipped silently while
            // disconnected.
            if (isConnected())
                socket.emit("do.clap", resp);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "do.clap", ex.getMessage());
        }
    }

    // Set socket event listeners - delegates

    public static void setListenerCommentNew(Emitter.Listener resp) {
        // Callable before or after initSocket; passing null stops forwarding of "comment.new"
        // events.
        listenerCommentNew = resp;
    }

    public static void setListenerPresenceNew(Emitter.Listener resp) {
        listenerPresenceNew = resp;
    }

    public static void setListenerPresenceDelete(Emitter.Listener resp) {
        listenerPresenceDelete = resp;
    }

    public static void setListenerCounterUpdate(Emitter.Listener resp) {
        listenerCounterUpdate = resp;
    }

    public static void setListenerGroupChatEventNew(Emitter.Listener resp) {
        listenerGroupChatEventNew = resp;
    }

    /**
     * Unlike the setters above, these assign through the class name because the parameter has the
     * same name as the field it replaces.
     */
    public static void setListenerClapsTotal(Emitter.Listener listenerClapsTotal) {
        LivitSocket.listenerClapsTotal = listenerClapsTotal;
    }

    public static void setListenerClapsCount(Emitter.Listener listenerClapsCount) {
        LivitSocket.listenerClapsCount = listenerClapsCount;
    }

    public static void setListenerStreamUpdate(Emitter.Listener listenerStreamUpdate) {
        LivitSocket.listenerStreamUpdate = listenerStreamUpdate;
    }

    public static void setListenerStreamNew(Emitter.Listener listenerStreamNew) {
        LivitSocket.listenerStreamNew = listenerStreamNew;
    }

    public static void setListenerStreamDelete(Emitter.Listener listenerStreamDelete) {
        LivitSocket.listenerStreamDelete = listenerStreamDelete;
    }

    public static void setListenerGlobalStreamDelete(Emitter.Listener listenerGlobalStreamDelete) {
        LivitSocket.listenerGlobalStreamDelete = listenerGlobalStreamDelete;
    }

    public static void setListenerGlobalStreamNew(Emitter.Listener listenerGlobalStreamNew) {
        LivitSocket.listenerGlobalStreamNew = listenerGlobalStreamNew;
    }

    public static void setListenerHoRequest(Emitter.Listener listenerHoRequest) {
        LivitSocket.listenerHoRequest = listenerHoRequest;
    }

    /**
     * Replaces the single orientation-update delegate; only the most recent listener set receives
     * the event.
     */
    public static void setListenerStreamUpdateOrientation(Emitter.Listener listenerStreamUpdateOrientation) {
        LivitSocket.listenerStreamUpdateOrientation = listenerStreamUpdateOrientation;
    }
}
