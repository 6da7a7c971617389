/*
 * Runs the program end to end: the setup starts the server from stubs on free ports, writes a JAD
 * whose ports point at it and boots main.Main headless, and each test then presses the start
 * screen's commands and checks the static state that the session and network thread share. Since
 * that state outlives each test and the MIDlet's own threads change it, resetSession restores it
 * before every test, and helpers poll for up to 100 × 50 ms = 5 s instead of asserting at once.
 * Replies are compared through Packet.toString, so "923 1=200 2=5 bytes" is type 923 with an int
 * field 1 and a 5-byte field 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.Main;
import stubs.StandInServer;

// The jobs of the program, run as the MIDlet joins them: MicroEmulator opens main.Main, and the
// session and network thread talk to the stand-in server of stubs/.
public class ProgramTest {
    /**
     * In the order start returns them: ports[0] HTTP, ports[1] socket, ports[2] HTTPS.
     */
    private static int[] ports;
    private static String jad;
    /**
     * Ends in a slash, so "s/" and file names can be appended directly.
     */
    private static String base;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        File folder = Files.createTempDirectory("files").toFile();
        Files.write(new File(folder, "hello.txt").toPath(), "hello".getBytes());
        // The page file holds one encoded packet of type 55; the page tests expect the reply types
        // 1002 and 1004 rather than 55.
        Packet page = new Packet((short) 55);
        page.add(new PacketField((short) 1, "page"));
        Files.write(new File(folder, "page.bin").toPath(), page.toBytes());
        // Zero for every port lets the system pick free ones, so the real ports must be read from
        // the returned array.
        ports = StandInServer.start(0, 0, 0, folder.getPath());
        // The HTTPS key pair is generated fresh on each start, so the JVM must trust that store
        // for the HTTPS fetches to pass the certificate check.
        System.setProperty("javax.net.ssl.trustStore", StandInServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.PASSWORD);
        base = "http://127.0.0.1:" + ports[0] + "/";
        File file = File.createTempFile("program", ".jad");
        // String.replace changes every occurrence, so any "8080" or "8081" in Program.jad becomes
        // the HTTP or socket port taken.
        Files.write(file.toPath(), new String(Files.readAllBytes(new File("Program.jad").toPath()))
                .replace("8080", "" + ports[0]).replace("8081", "" + ports[1]).getBytes());
        jad = file.getPath();
        startMidlet();
    }

    private static void startMidlet() throws Exception {
        // Cleared first so the loop below sees the screen set by the new MIDlet's AppState
        // constructor, not a leftover one.
        AppState.current = null;
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad, "main.Main"});
        // Waits at most 5 s and does not fail by itself; if no screen appears, later tests fail on
        // a null AppState.current.
        for (int i = 0; i < 100 && AppState.current == null; i++) {
            Thread.sleep(50);
        }
    }

    @Before
    public void resetSession() {
        ServerSession.sessionActive = false;
        ServerSession.clientId = null;
        NetworkThread.httpSessionId = null;
        // Without this, getInstance would hand back the network thread and socket left over from
        // the previous test.
        NetworkThread.resetInstance();
        AppState.connectionMode = NetworkThread.CONNECTION_MODE_HTTP;
        AppState.session.autoReconnect = false;
        ServerSession.serverUrl = base + "s/";
        ServerSession.port = "" + ports[1];
    }

    private static void connect() {
        // Calls the listener directly, as if Connect were pressed; the session starts on a new
        // thread, so this returns before any packet is sent.
        AppState.current.commandAction(AppState.current.connect, AppState.current);
    }

    private static String screen() {
        String text = "";
        for (int i = 0; i < AppState.current.size(); i++) {
            // Form.append(String) adds a StringItem, so every line written by AppState.show can be
            // cast this way.
            text += ((StringItem) AppState.current.get(i)).getText();
        }
        return text;
    }

    private static void waitForScreen(String text) throws Exception {
        for (int i = 0; i < 100 && screen().indexOf(text) == -1; i++) {
            Thread.sleep(50);
        }
        // The screen text is the failure message, so a failed wait shows what was displayed
        // instead.
        assertTrue(screen(), screen().indexOf(text) != -1);
    }

    private static void waitForSession(boolean active) throws Exception {
        for (int i = 0; i < 100 && ServerSession.sessionActive != active; i++) {
            Thread.sleep(50);
        }
        assertEquals(active, ServerSession.sessionActive);
    }

    private static NetworkThread startHttpSession() throws Exception {
        connect();
        waitForSession(true);
        // Returns the same network thread the session used, because resetInstance already ran
        // before connect.
        return NetworkThread.getInstance(AppState.session);
    }

    private static Packet fetch(String url, int wifi) {
        Packet p = new Packet((short) 922);
        p.requestId = 9;
        p.add(new PacketField((short) 2, url));
        p.add(new PacketField((short) 5, "five"));
        p.add(new PacketField((short) 6, 6));
        // Takes the first reply only, so a test using this needs at least one reply in the
        // returned array.
        return NetworkThread.getInstance(AppState.session).sendPacket(p, wifi)[0];
    }

    private static Packet[] fetchPage(int type, String url) {
        Packet p = new Packet((short) type);
        p.requestId = 7;
        p.add(new PacketField((short) 1, url));
        return NetworkThread.getInstance(AppState.session).sendPacket(p, 0);
    }

    private static int closedPort() throws Exception {
        // Binding port zero and then closing the socket leaves a port that nothing listens on, so
        // connecting to it is refused.
        ServerSocket server = new ServerSocket(0);
        server.close();
        return server.getLocalPort();
    }

    // A server on a free port that answers one request with the response, then holds the
    // connection open for the time given.
    private static int rawServer(final String response, final long hold) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    String request = "";
                    // Reads one byte at a time up to the blank line that ends the headers; any
                    // request body is left unread.
                    while (!request.endsWith("\r\n\r\n")) {
                        request += (char) in.read();
                    }
                    s.getOutputStream().write(response.getBytes());
                    // The hold keeps the connection open, so a client waiting for more data stays
                    // blocked for that long.
                    Thread.sleep(hold);
                    s.close();
                } catch (Exception e) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    @Test
    public void startShowsTheStartScreen() {
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        assertSame(AppState.current, Display.getDisplay(main).getCurrent());
        assertEquals("1.0.0", AppState.version);
    }

    @Test
    public void sessionStartsOverHttp() throws Exception {
        startHttpSession();
        // The server names sessions "S" plus a counter, for example "S1" for its first one.
        assertTrue(NetworkThread.httpSessionId.startsWith("S"));
        assertEquals(NetworkThread.httpSessionId, ServerSession.clientId);
        // The session-start reply reaches the screen through handlePackets as its toString, for
        // example "200 1=S1".
        waitForScreen("200 1=" + NetworkThread.httpSessionId);

        // Cleared first, so the assertion below can only pass if the new attempt against the
        // closed port did not start a session.
        ServerSession.sessionActive = false;
        ServerSession.serverUrl = "http://127.0.0.1:" + closedPort() + "/";
        connect();
        // PacketField.getText(272) is "Text-272", the text this failure is expected to show.
        waitForScreen(PacketField.getText(272));
        assertTrue(!ServerSession.sessionActive);
    }

    @Test
    public void sessionStartsOverSocket() throws Exception {
        AppState.connectionMode = NetworkThread.CONNECTION_MODE_SOCKET;
        connect();
        waitForSession(true);
        waitForScreen("200 1=" + ServerSession.clientId);
        ServerSession.sessionActive = false;
        NetworkThread.getInstance(AppState.session).closeSocket();

        NetworkThread.resetInstance();
        ServerSession.port = "" + closedPort();
        connect();
        // The connect failure's toString contains its exception class name, which ends in
        // "Exception".
        waitForScreen("Exception");
        assertTrue(!ServerSession.sessionActive);
    }

    @Test
    public void activeHttpSessionExchangesPackets() throws Exception {
        NetworkThread net = startHttpSession();
        Packet p = new Packet((short) 5);
        p.requestId = 3;
        p.add(new PacketField((short) 1, "x"));
        // The server sends back any packet other than type 200 unchanged, so the reply must match
        // the sent packet, request id 3 included.
        Packet[] reply = net.sendPacket(p, 0);
        assertEquals(1, reply.length);
        assertEquals("5 1=x", reply[0].toString());
        assertEquals(3, reply[0].requestId);
        // A null packet acts as a poll; the server answers an empty body with an empty one, which
        // parses to no packets.
        assertEquals(0, net.sendPacket(null, 0).length);
    }

    @Test
    public void socketReadFailureReconnectsOrDisconnects() throws Exception {
        AppState.connectionMode = NetworkThread.CONNECTION_MODE_SOCKET;
        AppState.session.autoReconnect = true;
        connect();
        waitForSession(true);
        String first = ServerSession.clientId;
        NetworkThread net = NetworkThread.getInstance(AppState.session);
        // Closing the socket under the reading thread makes its read fail; with autoReconnect set,
        // the session starts again, and the server gives it the next id.
        net.closeSocket();
        for (int i = 0; i < 100 && first.equals(ServerSession.clientId); i++) {
            Thread.sleep(50);
        }
        assertTrue(!first.equals(ServerSession.clientId));
        assertTrue(ServerSession.sessionActive);

        AppState.session.autoReconnect = false;
        AppState screen = AppState.current;
        net.closeSocket();
        waitForSession(false);
        // Leaves time for the fresh start screen to be put on the display before it is compared.
        Thread.sleep(200);
        assertNull(ServerSession.clientId);
        assertNotSame(screen, AppState.current);
        assertEquals("", screen());

        // A server that closes the socket before the session starts: the failed read closes it.
        final ServerSocket server = new ServerSocket(0);
        Thread closer = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    // Reads only the first byte of the session-start packet, then closes, so the
                    // client's read for the reply fails.
                    s.getInputStream().read();
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        closer.start();
        NetworkThread.resetInstance();
        ServerSession.port = "" + server.getLocalPort();
        connect();
        // Bounds the wait to 5 s in case the client never connects.
        closer.join(5000);
        net = NetworkThread.getInstance(AppState.session);
        for (int i = 0; i < 100 && net.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!net.isConnected());
    }

    @Test
    public void fetchesUrls() throws Exception {
        Packet https = fetch("https://127.0.0.1:" + ports[2] + "/hello.txt", 0);
        assertEquals("923 1=200 2=5 bytes", https.toString());
        assertEquals(9, https.requestId);

        startHttpSession();
        // The redirect path answers 302 with a Location pointing at /hello.txt, so a 200 reply
        // with the 5 bytes of "hello" shows that the redirect was followed.
        Packet http = fetch(base + "redirect/hello.txt", 2);
        assertEquals("923 1=200 2=5 bytes 5=five 6=6", http.toString());
        assertEquals("hello", new String((byte[]) http.getField((short) 2).value));
    }

    @Test
    public void fetchesPagePackets() throws Exception {
        Packet page = fetchPage(1001, base + "page.bin")[0];
        assertEquals("1002 1=page", page.toString());
        assertEquals(7, page.requestId);
        // Page type 1001 is expected to come back as 1002, and 1003 as 1004.
        assertEquals(1004, fetchPage(1003, base + "page.bin")[0].type);
    }

    @Test
    public void timerActionsAbortAndCloseStreams() throws Exception {
        NetworkThread net = startHttpSession();
        AppState screen = AppState.current;
        new TimerActionTask(net, TimerActionTask.ACTION_ABORT_TRANSACTION).run();
        assertTrue(!ServerSession.sessionActive);
        assertNull(NetworkThread.httpSessionId);
        assertNotSame(screen, AppState.current);
        // A second abort, with no session left, is expected to show "Text-274".
        new TimerActionTask(net, TimerActionTask.ACTION_ABORT_TRANSACTION).run();
        waitForScreen(PacketField.getText(274));

        final String stalled = "http://127.0.0.1:"
                + rawServer("", 20000) + "/";
        // A one-element holder lets the request thread hand its result back to the test thread.
        final Packet[][] reply = new Packet[1][];
        Thread request = new Thread() {
            public void run() {
                reply[0] = fetchPage(1001, stalled);
            }
        };
        request.start();
        // Fires after 1 s, well within the 4 s join, so the request only ends in time if closing
        // the streams unblocks it.
        new Timer().schedule(new TimerActionTask(net, TimerActionTask.ACTION_CLOSE_STREAMS), 1000);
        request.join(4000);
        assertEquals(1, reply[0].length);
        // A failed page fetch gives an array holding one null rather than an empty array.
        assertNull(reply[0][0]);
    }

    @Test
    public void splitsTags() {
        // Splits at tags: the text before a tag, the tag with its brackets, then the text after
        // it.
        Vector tokens = NetworkThread.splitTags("a<b>c");
        assertEquals(3, tokens.size());
        assertEquals("a", tokens.elementAt(0));
        assertEquals("<b>", tokens.elementAt(1));
        assertEquals("c", tokens.elementAt(2));
    }

    @Test
    public void resetUiClearsTheStartScreen() {
        AppState.show("line");
        ((Main) MIDletBridge.getCurrentMIDlet()).resetUi();
        assertEquals(0, AppState.current.size());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        AppState.current.commandAction(AppState.current.exit, AppState.current);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == main; i++) {
            Thread.sleep(50);
        }
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
        // The session is cleared and a new MIDlet booted, because JUnit runs tests in no fixed
        // order and the others need a running start screen.
        AppState.session = null;
        startMidlet();
    }

    @Test
    public void packetsReadBackAsWritten() throws Exception {
        Packet p = new Packet((short) 300);
        p.requestId = 4;
        p.add(new PacketField((short) 1, -7));
        p.add(new PacketField((short) 2, "text"));
        p.add(new PacketField((short) 3, new byte[]{1, 2, 3}));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(p.toBytes());
        // A packet with no fields encodes to 6 bytes: type, request id and a field count of zero.
        body.write(new Packet((short) 301).toBytes());
        Packet[] packets = Packet.parse(body.toByteArray());
        assertEquals(2, packets.length);
        assertEquals("300 1=-7 2=text 3=3 bytes", packets[0].toString());
        assertEquals(4, packets[0].requestId);
        assertEquals(-7, packets[0].getInteger((short) 1).intValue());
        assertNull(packets[0].getInteger((short) 2));
        assertEquals(301, packets[1].type);
        assertEquals(0, Packet.parse(new byte[0]).length);

        try {
            // Three bytes hold the 2-byte type but not the 2-byte request id, so the second
            // readShort throws EOFException.
            new Packet().read(new ByteArrayInputStream(new byte[3]));
            assertTrue(false);
        } catch (EOFException e) {
        }
    }

    @Test
    public void nonOkStatusGivesTypeZeroWithReason() throws Exception {
        NetworkThread net = startHttpSession();
        Packet p = new Packet((short) 5);
        p.requestId = 8;

        // An id the server never gave makes /s/unknown answer 404.
        NetworkThread.httpSessionId = "unknown";
        Packet failed = net.sendPacket(p, 0)[0];
        assertEquals(0, failed.type);
        assertEquals(8, failed.requestId);
        // The failure comes back as type 0, with the request id kept and the reason text in field
        // 2.
        assertEquals(PacketField.getText(272) + " :Response Code: 404", failed.getString((short) 2));
    }

    @Test
    public void missingFilesGive404OrNull() throws Exception {
        // A missing file over HTTPS gives a reply carrying status 404 in field 1, but a missing
        // page gives one null.
        assertEquals("923 1=404", fetch("https://127.0.0.1:" + ports[2] + "/none", 0).toString());
        Packet[] page = fetchPage(1001, base + "none");
        assertEquals(1, page.length);
        assertNull(page[0]);
    }

    @Test
    public void bodyLengthRules() throws Exception {
        NetworkThread net = startHttpSession();
        ServerSession.serverUrl = "http://127.0.0.1:"
                + rawServer("HTTP/1.1 200 OK\r\nContent-Length: -5\r\n\r\n", 0) + "/";
        Packet p = new Packet((short) 200);
        assertTrue(net.sendPacket(p, 0)[0].getString((short) 2).endsWith("Content-Length: -5"));

        ServerSession.serverUrl = "http://127.0.0.1:"
                + rawServer("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc", 0) + "/";
        assertTrue(net.sendPacket(p, 0)[0].getString((short) 2).endsWith("end of stream"));
    }
}
