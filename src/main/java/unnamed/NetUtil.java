package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

// Helpers for every connection that the network thread opens.
public final class NetUtil {
    // One per MIDlet; the helpers themselves need no state.
    public NetUtil(HandlerUIIFace ui) {
    }

    // The address to open; this host takes addresses as they are, with no connection suffix.
    public static String resolveUrl(String url, boolean direct) {
        // The direct flag is ignored, so both kinds of connection open the same address.
        return url;
    }

    // Sets the headers sent on every connection: the device's profile and configuration.
    public static void applyHeaders(HttpConnection con) throws IOException {
        // This is a fixed value, the same on every connection.
        con.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
    }
}
