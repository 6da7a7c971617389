// A stand-in for the program's server, which can't be had here: it plays that server on this
// machine, for running the MIDlet and for the tests. It is not the real server.
//
// java -cp target/classes stubs/StandInServer.java HTTP_PORT SOCKET_PORT HTTPS_PORT FOLDER
//
// - HTTP, path /s/: the server URL. It reads the packets of the request body (through the
//   project's own Packet class), answers a session-start packet (type 200) with a type 200 reply
//   that carries a new session id in field 1, and sends every other packet back as it came.
//   /s/ID goes to session ID; an unknown ID gets 404. An empty body (a poll) gets an empty answer.
// - The same over a plain TCP socket, one session per connection.
// - HTTP and HTTPS, any other path: the files of FOLDER, 404 for a missing one; /redirect/NAME
//   answers 302 with a Location to /NAME. GET and POST alike. The HTTPS key pair is made by
//   keytool at start, in target/stand-in.p12 (store password "changeit").
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import unnamed.Packet;
import unnamed.PacketField;

public final class StandInServer implements HttpHandler {
    // The key store of the HTTPS port, and its password.
    public static final String KEY_STORE = "target/stand-in.p12";
    public static final String PASSWORD = "changeit";

    // The ids of the sessions started over HTTP.
    private static Hashtable sessions = new Hashtable();

    private static int lastSession = 0;

    // The folder whose files are served.
    private File folder;

    private StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int[] ports = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args[3]);
        System.out.println("stand-in server: http " + ports[0] + ", socket " + ports[1]
                + ", https " + ports[2]);
    }

    // Starts the three ports on 127.0.0.1 (0 takes a free one) and returns the ports taken.
    public static int[] start(int httpPort, int socketPort, int httpsPort, String folder)
            throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", new StandInServer(new File(folder)));
        http.start();

        File store = new File(KEY_STORE);
        store.getParentFile().mkdirs();
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", KEY_STORE, "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "365")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new StandInServer(new File(folder)));
        https.start();

        final ServerSocket sockets = new ServerSocket(socketPort, 50, local);
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        serve(sockets.accept());
                    }
                } catch (IOException e) {
                }
            }
        }.start();
        return new int[]{http.getAddress().getPort(), sockets.getLocalPort(),
                https.getAddress().getPort()};
    }

    // Answers the packets of one socket connection until it ends.
    private static void serve(final Socket s) {
        new Thread() {
            public void run() {
                try {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    while (true) {
                        Packet p = new Packet();
                        p.read(in);
                        out.write(answer(p).toBytes());
                        out.flush();
                    }
                } catch (IOException e) {
                }
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }.start();
    }

    // A session-start packet gets a new session id; every other packet comes back as it was.
    private static synchronized Packet answer(Packet p) {
        if (p.type != 200) {
            return p;
        }
        String id = "S" + (++lastSession);
        sessions.put(id, id);
        Packet reply = new Packet((short) 200);
        reply.requestId = p.requestId;
        reply.add(new PacketField((short) 1, id));
        return reply;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 200;
        File file = new File(folder, path);
        if (path.startsWith("/s/")) {
            String id = path.substring(3);
            if (id.length() > 0 && !sessions.containsKey(id)) {
                status = 404;
            } else {
                Packet[] packets = Packet.parse(body);
                for (int i = 0; i < packets.length; i++) {
                    reply.write(answer(packets[i]).toBytes());
                }
            }
        } else if (path.startsWith("/redirect/")) {
            status = 302;
            ex.getResponseHeaders().set("Location", ((ex instanceof HttpsExchange) ? "https" : "http")
                    + "://" + ex.getRequestHeaders().getFirst("Host") + path.substring(9));
        } else if (file.isFile()) {
            reply.write(Files.readAllBytes(file.toPath()));
        } else {
            status = 404;
        }
        ex.sendResponseHeaders(status, (reply.size() == 0) ? -1 : reply.size());
        reply.writeTo(ex.getResponseBody());
        ex.close();
    }
}
