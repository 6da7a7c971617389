package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// The start screen, with its Connect and Exit commands, and the state that the network layer
// reads.
public final class AppState extends Form implements CommandListener {
    // The connection mode: NetworkThread.CONNECTION_MODE_HTTP or CONNECTION_MODE_SOCKET.
    public static int connectionMode = NetworkThread.CONNECTION_MODE_HTTP;

    // The MIDlet's version.
    public static String version = null;

    // The size of the screen.
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    // The application settings; field 6 is the language.
    public static Packet settings = new Packet();

    // The User-Agent of plain requests; null leaves the default.
    public static String userAgent = null;

    // The MIDlet's one session.
    public static ServerSession session = null;

    // The start screen on display.
    static AppState current = null;

    final Command connect = new Command("Connect", Command.OK, 1);
    final Command exit = new Command("Exit", Command.EXIT, 2);

    private HandlerUIIFace ui;

    static {
        // Field 6 is filled once, when the class loads, from the device locale, before any start
        // screen exists.
        settings.add(new PacketField((short) 6, System.getProperty("microedition.locale")));
    }

    public AppState(HandlerUIIFace ui) {
        super("Program");
        this.ui = ui;
        addCommand(connect);
        addCommand(exit);
        setCommandListener(this);
        // Each new start screen writes the screen size over what the one before it left.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Only the newest start screen gets what show() and resetScreen() write, and the tests
        // wait for this field to change.
        current = this;
    }

    /**
     * Commands are matched by identity, so only this screen's own Connect and Exit objects count.
     * Each Connect starts one more thread on the shared session, and nothing stops two threads
     * running at once.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            ui.exitApp();
        } else if (c == connect) {
            // The session runs on its own thread, so the screen is not held up.
            new Thread(session).start();
        }
    }

    // Shows a line on the start screen.
    public static void show(String line) {
        // Before the first start screen exists, lines are dropped.
        if (current != null) {
            current.append(line + "\n");
        }
    }

    public static void logError(String s) {
        // Goes to standard error only and never reaches the start screen.
        System.err.println(s);
    }

    // Clears what the start screen shows.
    public static void resetScreen() {
        if (current != null) {
            current.deleteAll();
        }
    }
}
