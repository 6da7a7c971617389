package unnamed;

// The application session: starts a session with the server through the network thread and
// shows on the start screen what the server sends.
public final class ServerSession implements Runnable {
    // Whether the server has answered the session-start packet.
    public static boolean sessionActive = false;

    // The id the server gave this client.
    public static String clientId = null;

    // The socket host and port last connected to.
    public static String host = null;
    public static String port = null;

    // The server URL of the HTTP mode.
    public static String serverUrl = null;

    // Reopens the socket after a read failure instead of disconnecting.
    public boolean autoReconnect = false;

    private HandlerUIIFace ui;

    private NetworkThread net;

    public ServerSession(HandlerUIIFace ui) {
        this.ui = ui;
    }

    // Starts the session: in socket mode connects first, then sends the session-start packet and
    // hands on the reply, if any.
    public void run() {
        // The screen is cleared on every attempt, so only the latest attempt's lines show.
        ui.resetUi();
        net = NetworkThread.getInstance(this);
        if (AppState.connectionMode == NetworkThread.CONNECTION_MODE_SOCKET) {
            try {
                net.connectSocket(host, port);
            } catch (Exception e) {
                showError(e.toString());
                // A failed connect sends no session-start packet and leaves sessionActive as it
                // was.
                return;
            }
        }
        // The session-start packet is type 200 with no fields, and its reply goes through
        // handlePackets like any other.
        handlePackets(net.sendPacket(new Packet((short) 200), 0));
    }

    public void handlePackets(Packet[] packets) {
        // A null array or a null entry is skipped.
        for (int i = 0; packets != null && i < packets.length; i++) {
            Packet p = packets[i];
            if (p == null) {
                continue;
            }
            // A type 0 packet shows only its reason, and one without field 2 shows "null".
            if (p.type == 0) {
                // Field 2 holds the reason of a failure.
                showError(p.getString((short) 2));
                continue;
            }
            if (p.type == 200) {
                // The reply to the session-start packet carries the session id in field 1.
                sessionActive = true;
                // Both ids become null when field 1 is missing or not a string, yet the session
                // still counts as active.
                NetworkThread.httpSessionId = clientId = p.getString((short) 1);
            }
            AppState.show(p.toString());
        }
    }

    /**
     * This needs run() to have set net first. sessionActive is cleared before the new start screen
     * goes up.
     */
    public void disconnect() {
        net.closeSocket();
        sessionActive = false;
        NetworkThread.httpSessionId = null;
        ui.showStartScreen();
    }

    public void reconnect() {
        net.closeSocket();
        // run() goes on the calling thread, which blocks until the new session-start reply
        // arrives.
        run();
    }

    public void showError(String text) {
        AppState.show(text);
    }
}
