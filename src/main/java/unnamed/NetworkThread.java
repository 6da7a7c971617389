package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

// A singleton network thread that sends packets to the server over
// HTTP or a socket and passes received packets to the session.
public final class NetworkThread extends Thread {
    // The field holding the reference to the singleton instance.
    private static NetworkThread instance = null;

    // The object used for thread synchronization.
    private static Integer lock = new Integer(0);

    // The associated application session. This class parses
    // the packets returned by communication with the server,
    // and invokes methods on this.
    private ServerSession session;

    // The timer used for HTTP timeouts.
    private Timer timeoutTimer = null;

    // The last packet to be received. The network thread is a single-thread
    // engine, so only one packet can be processed at a time.
    private Packet currentPacket;

    // Socket objects.
    private StreamConnection sock;
    private OutputStream sockOut;
    private InputStream sockIn;

    // Objects for packet transactions over HTTP.
    private HttpConnection httpCon;
    private InputStream is;
    private OutputStream os;
    private ByteArrayOutputStream buffer;
    private byte[] postArray;

    // Objects for plain HTTP requests.
    private HttpConnection requestCon;
    private InputStream requestIn;
    private OutputStream requestOut;
    private ByteArrayOutputStream requestBuffer;
    private Timer requestTimer = null;
    private ByteArrayInputStream requestBytesIn;

    // The session id sent with HTTP requests.
    public static String httpSessionId = null;

    // Connection mode: HTTP.
    public static final byte CONNECTION_MODE_HTTP = 1;

    // Connection mode: socket.
    public static final byte CONNECTION_MODE_SOCKET = 2;

    // Timeout used for plain HTTP requests.
    private static final int HTTP_TIMEOUT = 30000;

    /**
     * Private so instances come only from getInstance; the thread starts before the constructor
     * returns, so run may see other fields still null.
     */
    private NetworkThread(ServerSession session) {
        // Sets the session to the previously instantiated form.
        this.session = session;

        // Start the thread and return.
        this.start();
    }

    // Determines if the network layer is connected or not.
    public synchronized boolean isConnected() {
        // If the session isn't in socket mode or
        // the socket is null, the connection isn't good.
        return AppState.connectionMode == CONNECTION_MODE_SOCKET && sock != null;
    }

    /**
     * Cancels the transaction timer so a finished request is not later aborted by a stale task.
     */
    private void cancelTimeout() {
        // If the timer isn't null, remove it.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Cancels the plain-request timer so it does not close the streams of a later request.
     */
    private void cancelRequestTimer() {
        // If the timer isn't null, remove it.
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }
    }

    // Closes the HTTP transaction and reports the failure to the session.
    public void handleFailure() {
        // Closing first unblocks any read the sending thread may be stuck in before the session is
        // told of the failure.
        closeHttp();

        if (ServerSession.sessionActive) {
            session.disconnect();
        } else {
            session.showError(PacketField.getText(274));
        }
    }

    /**
     * The mode is checked once, so a thread started outside socket mode exits at once and never
     * receives.
     */
    public void run() {
        // Only the socket mode uses this receive loop.
        if (AppState.connectionMode != CONNECTION_MODE_SOCKET) {
            return;
        }

        // Loop forever.
        while (true) {
            if (sockIn != null) {
                // Receive data and decode it into a new packet.
                currentPacket = new Packet();
                try {
                    // Blocks until a whole packet arrives; a read failure ends here with a null
                    // packet, and in an active session with a disconnect or reconnect.
                    currentPacket.read(sockIn);
                } catch (Exception ex) {
                    if (!ServerSession.sessionActive) {
                        // Without an active session the failed packet is dropped silently so it is
                        // not handed on, and the socket is closed so the loop waits for a new one.
                        currentPacket = null;
                        closeSocket();
                    } else {
                        // The failed packet is dropped here too.
                        currentPacket = null;

                        // Without automatic reconnection, log the failure and disconnect.
                        if (!session.autoReconnect) {
                            AppState.logError(ServerSession.clientId
                                    + ":D11:" + "RDF:"
                                    + ex.toString());

                            // Abort connection.
                            session.disconnect();
                            // Cleared after disconnect so later log lines no longer carry the old
                            // client id.
                            ServerSession.clientId = null;
                        } else {
                            // Recreate socket connection.
                            session.reconnect();
                        }
                    }
                }

                // If the received packet is non-null, pass it to the session.
                if (currentPacket != null) {
                    try {
                        // Packets go to the session one at a time on this thread, so a slow
                        // handler delays the next read.
                        session.handlePackets(new Packet[]{currentPacket});
                    } catch (Exception ex) {
                        AppState.logError(ServerSession.clientId
                                + ":D9:" + "PR:" + currentPacket.type + ":EX:"
                                + ex.toString());
                        session.showError(PacketField.getText(319)
                                + ex.toString());
                        // A handler failure clears the client id but the loop keeps reading from
                        // the same socket.
                        ServerSession.clientId = null;
                    }
                }
            } else {
                // Sleep -- the network layer isn't connected.
                synchronized (this) {
                    try {
                        // Polls once a second until connectSocket sets the input stream;
                        // connectSocket also calls notify, which can end the wait early.
                        this.wait(1000L);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Each stream is closed in its own try so one failure does not stop the rest; all three fields
     * end null, which makes isConnected false.
     */
    public void closeSocket() {
        try {
            if (sockIn != null) {
                sockIn.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (sockOut != null) {
                sockOut.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (sock != null) {
                sock.close();
            }
        } catch (Exception ex) {
        }

        sockIn = null;
        sockOut = null;
        sock = null;
    }

    /**
     * Closes the packet-transaction HTTP objects; it also runs from the timeout task, so it may
     * race a request still using them.
     */
    private void closeHttp() {
        try {
            if (httpCon != null) {
                httpCon.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (buffer != null) {
                buffer.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception ex) {
        }

        httpCon = null;
        is = null;
        buffer = null;
        os = null;
    }

    /**
     * Closes the plain-request HTTP objects; the close-streams timer calls this to cut off a
     * request that has run too long.
     */
    public void closeStreams() {
        try {
            if (requestCon != null) {
                requestCon.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (requestIn != null) {
                requestIn.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (requestBuffer != null) {
                requestBuffer.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (requestBytesIn != null) {
                requestBytesIn.close();
            }
        } catch (Exception ex) {
        }

        try {
            if (requestOut != null) {
                requestOut.close();
            }
        } catch (Exception ex) {
        }

        requestCon = null;
        requestIn = null;
        requestBuffer = null;
        requestBytesIn = null;
        requestOut = null;
    }

    // Splits text into tag tokens ("<...>") and the text between them.
    public static Vector splitTags(String s) {
        // Holds text not yet emitted, including an open "<" waiting for its ">".
        String pending = "";
        Vector tokens = new Vector();
        while (s != null) {
            s = s.trim();
            if (s.length() == 0) {
                break;
            }
            // Example: "a<b>c" gives "a", then "<b>", and "c" is left for the pending step below.
            do {
                int open = s.indexOf("<");
                if (open != -1) {
                    String token = pending + s.substring(0, open);
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    pending = "<";
                    s = s.substring(open + 1);
                }
                int close = s.indexOf(">");
                if (close != -1) {
                    String token = pending + s.substring(0, close + 1);
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    pending = "";
                    s = s.substring(close + 1);
                }
            } while (s.indexOf("<") != -1 || s.indexOf(">") != -1);
            // Trailing text after the last tag, or a "<" that never closed, joins whatever is
            // still pending.
            pending = pending + s;
            break;
        }
        if (pending.length() > 0) {
            tokens.addElement(pending);
        }
        return tokens;
    }

    /**
     * Handles a packet in one of four ways: https fetch of type 922, plain page fetch of types
     * 1001 and 1003, an HTTP packet exchange, or a socket write. A socket write returns null, and
     * the session gets replies through run.
     */
    public synchronized Packet[] sendPacket(Packet p, int wifi) {
        // This branch does not depend on the connection mode or the wifi argument, but it reads
        // field 2 without a null check.
        if (p != null
                && p.type == 922
                && p.getString((short) 2).startsWith("https")) {
            byte[] rd = null;

            Packet reply = new Packet((short) 923);
            rd = httpRequest(p.getString(
                    (short) 2), p.getString((short) 3));
            // The reply keeps the request id so the caller can match it to the request.
            reply.requestId = p.requestId;
            if (rd != null) {
                // Packet parameter -- status code (int) [1]
                reply.add(new PacketField((short) 1, HttpConnection.HTTP_OK));

                // Packet parameter -- data (data) [2]
                reply.add(new PacketField((short) 2, rd));
            } else {
                // Packet parameter -- status code (int) [1]
                reply.add(new PacketField((short) 1,
                        HttpConnection.HTTP_NOT_FOUND));
            }
            return new Packet[]{reply};

        } else if ((p != null) && ((p.type == 1001 || p.type == 1003))) {
            // Type 1003 asks for the alternate reply type; a failed fetch or parse gives an array
            // holding one null.
            return new Packet[]{buildPacket(p.requestId, p.getString((short) 1),
                        p.type == 1003)};
        }
                
        // If the network connection type is HTTP...
        else if (p != null
                && (AppState.connectionMode == CONNECTION_MODE_HTTP
                && p.type == 922
                && wifi == 2)) {
            // Reset all objects. Since only one packet can be dealt with at
            // a time, we don't have to worry about synchronization here.
            buffer = null;
            httpCon = null;
            is = null;
            os = null;

            // Initialize required objects.
            short requestId = p.requestId;
            String url = p.getString((short) 2);
            int code = HttpConnection.HTTP_OK;
            byte[] rd;

            try {
                scheduleTimeout();

                int redirectTries = -1;

                // Max. number of redirect tries.
                int maxRedirects = 1;

                // redirectTries starts at -1, so the loop allows the first request plus one
                // redirect.
                while (++redirectTries <= maxRedirects) {
                    httpCon = (HttpConnection) Connector.open(NetUtil.resolveUrl(url, true),
                            Connector.READ_WRITE);

                    // Send the session id if there is one.
                    if (httpSessionId != null) {
                        httpCon.setRequestProperty("sid", httpSessionId);
                    }

                    NetUtil.applyHeaders(httpCon);

                    // A field 3 value turns the request into a POST carrying that text as its
                    // body.
                    if (p.getString((short) 3) != null) {
                        httpCon.setRequestProperty("Content-Type",
                                "image/gif");
                        httpCon.setRequestMethod(HttpConnection.POST);
                        postArray = p.getString((short) 3).getBytes();
                        httpCon.setRequestProperty("Content-Length", Integer.toString(postArray.length));
                        os = httpCon.openOutputStream();
                        os.write(postArray);
                    }

                    is = httpCon.openInputStream();

                    // Any code other than OK or a redirect also leaves the loop with the current
                    // connection.
                    if (httpCon.getResponseCode() == HttpConnection.HTTP_OK) {
                        break;
                    } else if (httpCon.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP
                            || httpCon.getResponseCode() == HttpConnection.HTTP_MOVED_PERM) {
                        // Get the URL to redirect to
                        url = httpCon.getHeaderField("Location");
                        // The old connection is closed before the loop opens the Location address.
                        is.close();

                        httpCon.close();
                    } else {
                        break;
                    }
                }

                // After the loop the last connection is read whatever its status, and code stays
                // 200 in the reply.
                String conlen = httpCon.getHeaderField("Content-Length");

                // If the Content-Length is missing or "0", read until the
                // end of the stream; otherwise read exactly that many bytes.
                if (conlen == null || conlen.equals("0")) {
                    buffer = new ByteArrayOutputStream();
                    int rs;
                    while ((rs = is.read()) != -1) {
                        buffer.write(rs);
                    }
                    rd = buffer.toByteArray();
                } else {
                    // A non-numeric header throws here and lands in the generic catch with message
                    // text 272.
                    int contentLength = Integer.parseInt(conlen);

                    rd = readBody(is, contentLength);
                }

                // Build response packet to send on from 923 packet.
                Packet p2 = new Packet((short) 923);
                p2.requestId = p.requestId;

                if (rd != null) {
                    // Packet parameter -- status code (int) [1]
                    p2.add(new PacketField((short) 1, code));

                    // Packet parameter -- data (data) [2]
                    p2.add(new PacketField((short) 2, rd));

                    // Packet parameter [5], copied from the request
                    if (p.getField((short) 5) != null) {
                        p2.add(new PacketField((short) 5,
                                p.getString((short) 5)));
                    }

                    // Packet parameter [6], copied from the request
                    p2.add(new PacketField((short) 6,
                            p.getInteger((short) 6).intValue()));
                } else {
                    // Packet parameter -- status code (int) [1]
                    p2.add(new PacketField((short) 1, HttpConnection.HTTP_NOT_FOUND));
                }

                return new Packet[]{p2};
            } catch (ConnectionNotFoundException e) {
                // Type 0 replies carry a failure reason in field 2 and keep the request id.
                Packet p2 = new Packet((short) 0);
                p2.requestId = requestId;

                // Packet parameter -- reason (string) [2]
                p2.add(new PacketField((short) 2,
                        PacketField.getText(272)));

                return new Packet[]{p2};
            } catch (SecurityException e) {
                Packet p2 = new Packet((short) 0);
                p2.requestId = requestId;

                // Packet parameter -- reason (string) [2]
                p2.add(new PacketField((short) 2,
                        PacketField.getText(376)
                        + " :" + e.getMessage()));

                return new Packet[]{p2};
            } catch (Exception e) {
                Packet p2 = new Packet((short) 0);
                p2.requestId = requestId;

                // Packet parameter -- reason (string) [2]
                p2.add(new PacketField((short) 2,
                        PacketField.getText(272)
                        + " :" + e.getMessage()));

                return new Packet[]{p2};
            } finally {
                // Runs on every path, return included, so the connection is closed and the timeout
                // cancelled after each transaction.
                closeHttp();

                cancelTimeout();
            }
        } else {
            // If the transaction is HTTP based...
            if (AppState.connectionMode == CONNECTION_MODE_HTTP) {
                buffer = null;
                httpCon = null;
                is = null;
                os = null;
                // -1 marks a failure reply for a null packet, which here means a GET poll.
                short requestId = (p != null) ? p.requestId : -1;
                byte[] rd = null;

                try {
                    scheduleTimeout();

                    // These types go to the bare server URL; every other packet appends the
                    // session id to it.
                    if (p != null && (p.type == 200 || p.type == 100
                            || p.type == 2 || p.type == 904)) {
                        // For packets of type 200, clear the session ID.
                        if (p.type == 200) {
                            httpSessionId = null;
                        }

                        httpCon = (HttpConnection) Connector.open(NetUtil.resolveUrl(ServerSession.serverUrl,
                                true), Connector.READ_WRITE);
                    } else {
                        // Otherwise append the session ID to the server URL.
                        httpCon =
                                (HttpConnection) Connector.open(
                                NetUtil.resolveUrl(ServerSession.serverUrl
                                + httpSessionId, true),
                                Connector.READ_WRITE);
                    }

                    NetUtil.applyHeaders(httpCon);

                    if (p != null) {
                        httpCon.setRequestProperty("Content-Type",
                                "image/gif");
                        httpCon.setRequestMethod(HttpConnection.POST);
                        postArray = p.toBytes();
                        httpCon.setRequestProperty("Content-Length",
                                Integer.toString(postArray.length));
                        os = httpCon.openOutputStream();
                        os.write(postArray);
                    } else {
                        httpCon.setRequestMethod(HttpConnection.GET);
                        // A poll still opens and flushes an output stream before the response is
                        // read.
                        os = httpCon.openOutputStream();
                        os.flush();
                    }

                    // A non-OK status throws, whether or not a packet was sent.
                    if (httpCon.getResponseCode() != HttpConnection.HTTP_OK) {
                        throw new Exception("Response Code: "
                                + httpCon.getResponseCode());
                    }
                    is = httpCon.openInputStream();
                    String conlen = httpCon.getHeaderField("Content-Length");

                    // If the Content-Length is missing or "0", read until the
                    // end of the stream; otherwise read exactly that many bytes.
                    if (conlen == null || conlen.equals("0")) {
                        buffer = new ByteArrayOutputStream();
                        int rs;
                        while ((rs = is.read()) != -1) {
                            buffer.write(rs);
                        }
                        return Packet.parse(buffer.toByteArray());
                    } else {
                        int contentLength = Integer.parseInt(conlen);
                        rd = readBody(is, contentLength);

                        // The body may hold several packets, so all of them are parsed and
                        // returned together.
                        return Packet.parse(rd);
                    }

                } catch (ConnectionNotFoundException e) {
                    Packet p2 = new Packet((short) 0);
                    p2.requestId = requestId;

                    // Packet parameter -- reason (string) [2]
                    p2.add(new PacketField((short) 2,
                            PacketField.getText(272)));

                    return new Packet[]{p2};
                } catch (SecurityException e) {
                    Packet p2 = new Packet((short) 0);
                    p2.requestId = requestId;

                    // Packet parameter -- reason (string) [2]
                    p2.add(new PacketField((short) 2,
                            PacketField.getText(376)
                            + " :" + e.getMessage()));

                    return new Packet[]{p2};
                } catch (Exception e) {

                    e.printStackTrace();

                    Packet p2 = new Packet((short) 0);
                    p2.requestId = requestId;

                    // Packet parameter -- reason (string) [2]
                    p2.add(new PacketField((short) 2,
                            PacketField.getText(272)
                            + " :" + e.getMessage()));

                    return new Packet[]{p2};
                } finally {

                    closeHttp();

                    cancelTimeout();

                }
            } else {
                // If the  transaction is socket based...
                if (AppState.connectionMode == CONNECTION_MODE_SOCKET) {
                    try {
                        // Throws if the socket is not connected or p is null; the catch turns that
                        // into a type 0 reply without a request id.
                        byte data[] = p.toBytes();
                        sockOut.write(data);
                        sockOut.flush();

                        return null;
                    } catch (Exception e) {
                        Packet p2 = new Packet((short) 0);

                        // Packet parameter -- reason (string) [2]
                        p2.add(new PacketField((short) 2,
                                PacketField.getText(272)));

                        return new Packet[]{p2};
                    }
                }
            }
        }

        return null;

    }

    /**
     * Fetches the URL and decodes the body as one packet; any fetch or decode failure gives null.
     */
    private synchronized Packet buildPacket(short requestId, String url,
            boolean alternate) {
        Packet p2 = new Packet((alternate) ? (short) 1004 : (short) 1002);
        byte rd[] = null;

        if ((rd = httpRequest(url, null)) != null) {
            // Decode raw data into a packet.
            try {
                p2.read(new ByteArrayInputStream(rd));
            } catch (Exception ex) {
                return null;
            }
            p2.requestId = requestId;
            return p2;
        } else {
            return null;
        }
    }

    /**
     * On success both stream fields are set before notify, so a waiting run loop finds sockIn
     * ready.
     */
    public synchronized void connectSocket(String host, String portStr) {
        try {
            // Set the socket variable to be a connection using the default
            // read/write type.
            sock = (StreamConnection) Connector.open(
                    NetUtil.resolveUrl("socket://" + host + ":" + portStr, true),
                    Connector.READ_WRITE, false);

            // Get the socket's output stream.
            sockOut = sock.openOutputStream();

            // Get the socket's input stream.
            sockIn = sock.openInputStream();

            // Store the host and port strings to the appropriate class
            // properties.
            ServerSession.host = host;
            ServerSession.port = portStr;

            // Create a notification to let the run loop know that the socket
            // is now connected.
            notify();
        } catch (Exception e) {
            // The failure is rethrown as a checked exception without a throws clause.
            throw rethrowUnchecked(new Exception(e.toString()));
        }
    }

    // Sets the single NetworkThread instance to null. This function is
    // synchronized in order to reduce the possibility of synchronization
    // issues.
    public static void resetInstance() {
        // Only clears the reference; the old thread keeps running its loop.
        synchronized (lock) {
            instance = null;
        }
    }

    /**
     * Lazily creates the single instance under the lock, so two callers cannot start two threads;
     * later calls ignore session.
     */
    public static NetworkThread getInstance(ServerSession session) {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkThread(session);
            }
        }
        // Read outside the lock, so a concurrent reset can make this return null.
        return instance;
    }

    /**
     * The abort deadline is 30 seconds with an active session and 120 seconds before one exists.
     */
    private void scheduleTimeout() {
        // If a timer is already active, cancel it.
        cancelTimeout();

        // Create and schedule the timer.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerActionTask(this,
                TimerActionTask.ACTION_ABORT_TRANSACTION),
                (ServerSession.sessionActive) ? 30000 : 120000);
    }

    /**
     * Returns the body bytes, or null on any failure or non-OK status; a 30 second timer closes
     * the streams if the request stalls.
     */
    private synchronized byte[] httpRequest(String url, String body) {
        url = PacketField.prepareUrl(url);

        requestBuffer = null;
        requestBytesIn = null;
        requestCon = null;
        requestOut = null;
        requestIn = null;

        try {
            cancelRequestTimer();
            requestTimer = new Timer();
            requestTimer.schedule(new TimerActionTask(this,
                    TimerActionTask.ACTION_CLOSE_STREAMS),
                    HTTP_TIMEOUT);
            requestCon = (HttpConnection) Connector.open(NetUtil.resolveUrl(url,
                    true), Connector.READ_WRITE);

            // Sends the client version.
            requestCon.setRequestProperty(PacketField.getText(193),
                    AppState.version);

            // If a session is active, send the session ID.
            if (ServerSession.sessionActive) {
                // With an active session this sends the id even when it is null.
                requestCon.setRequestProperty("sid", httpSessionId);
            }

            NetUtil.applyHeaders(requestCon);

            // Pass along screen size, version, language and time.
            requestCon.setRequestProperty("sw", "" + AppState.screenWidth);
            requestCon.setRequestProperty("sh", "" + AppState.screenHeight);
            requestCon.setRequestProperty("ver", "" + AppState.version);
            requestCon.setRequestProperty("lang", "" + AppState.settings.getString(
                    (short) 6));
            requestCon.setRequestProperty("epoch", "" + System.currentTimeMillis());
            if (AppState.userAgent != null) {
                requestCon.setRequestProperty("User-Agent",
                        AppState.userAgent);
            }

            if (body != null) {
                requestCon.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                requestCon.setRequestMethod(HttpConnection.POST);
                byte[] bodyBytes = body.getBytes();
                requestCon.setRequestProperty("Content-Length",
                        Integer.toString(bodyBytes.length));
                requestOut = requestCon.openOutputStream();
                requestOut.write(bodyBytes);
            } else {
                requestCon.setRequestMethod(HttpConnection.GET);
                requestOut = requestCon.openOutputStream();
                requestOut.flush();
            }

            if (requestCon.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }

            requestIn = requestCon.openInputStream();

            String conlen = requestCon.getHeaderField("Content-Length");
            int contentLength = 0;

            try {
                if (conlen != null) {
                    contentLength = Integer.parseInt(conlen);
                }
            } catch (Exception e) {
                // A bad header falls back to reading until the stream ends.
                contentLength = 0;
            }

            // If the Content-Length is missing or not positive, read until
            // the end of the stream; otherwise read exactly that many bytes.
            if (contentLength <= 0) {
                requestBuffer = new ByteArrayOutputStream();
                int rs;
                while ((rs = requestIn.read()) != -1) {
                    requestBuffer.write(rs);
                }
                return requestBuffer.toByteArray();
            } else {
                byte rd[] = readBody(requestIn, contentLength);

                requestBytesIn = new ByteArrayInputStream(
                        rd, 0, rd.length);

                return rd;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs before the return value leaves, so the caller gets only the byte array, never
            // an open stream.
            closeStreams();

            cancelRequestTimer();
        }
    }

    // Reads exactly length bytes from the stream, growing the buffer only
    // as data actually arrives.
    private static byte[] readBody(InputStream in, int length) throws IOException {
        // A negative length would otherwise make the loop skip and return an empty body as if it
        // were valid.
        if (length < 0) {
            throw new IOException("Content-Length: " + length);
        }
        // Caps the first buffer at 4096 bytes, so a large claimed length costs memory only as
        // bytes arrive; 10000 bytes is read in chunks of 4096, 4096 and 1808.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream that ends before length bytes is an error, not a short body.
            if (n == -1) {
                throw new IOException("Unexpected end of stream");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
