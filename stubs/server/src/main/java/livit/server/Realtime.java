// Stand-in for the Livit server: the socket.io endpoint (Engine.IO v3, polling) the app's LivitSocket connects to.
package livit.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.UUID;

final class Realtime {

    private final SocketIOServer io;

    Realtime(String host, int port, Livit app) {
        Configuration c = new Configuration();
        c.setHostname(host);
        c.setPort(port);
        // The client's long poll gives up after 10 s: ping within that time.
        c.setPingInterval(5000);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        c.setSocketConfig(sc);
        c.setAuthorizationListener(d -> app.userOfToken(d.getSingleUrlParam("token")) != null);
        io = new SocketIOServer(c);
        io.addConnectListener(cl -> {
            if (app.connected(cl.getSessionId(), cl.getHandshakeData().getSingleUrlParam("token")) == null) cl.disconnect();
            else cl.sendEvent("init", Livit.m("connected", true));
        });
        io.addDisconnectListener(cl -> app.disconnected(cl.getSessionId()));
        io.addEventListener("joinroom", String.class, (cl, room, ack) -> {
            cl.joinRoom(room);
            app.joined(cl.getSessionId(), room);
            ack.sendAckData(Livit.m("room", room, "joined", true));
        });
        io.addEventListener("leaveroom", String.class, (cl, room, ack) -> {
            cl.leaveRoom(room);
            app.left(cl.getSessionId(), room);
            ack.sendAckData(Livit.m("room", room, "left", true));
        });
        io.addEventListener("do.clap", Object.class, (cl, data, ack) -> {
            Integer total = app.clap(cl.getSessionId());
            ack.sendAckData(Livit.m("claps", total));
        });
    }

    void start() { io.start(); }

    void toRoom(String room, String event, Object data) { io.getRoomOperations(room).sendEvent(event, data); }

    void toSession(UUID sid, String event, Object data) {
        SocketIOClient c = io.getClient(sid);
        if (c != null) c.sendEvent(event, data);
    }
}
