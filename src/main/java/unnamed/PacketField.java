package unnamed;

// One field of a packet: its id and its value, an Integer, a String or a byte array.
public final class PacketField {
    // The field id.
    public short id;

    // The field value.
    public Object value;

    public PacketField(short id, int value) {
        this.id = id;
        // Boxing the int lets Packet tell the three kinds apart by instanceof.
        this.value = new Integer(value);
    }

    public PacketField(short id, String value) {
        this.id = id;
        this.value = value;
    }

    public PacketField(short id, byte[] value) {
        this.id = id;
        this.value = value;
    }

    // Makes a URL fit for Connector.open: no blanks around it, and spaces escaped.
    public static String prepareUrl(String url) {
        // Only surrounding blanks are cut and only spaces are escaped. "a b" becomes "a%20b",
        // while '%' and other characters pass through unchanged.
        url = url.trim();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ' ') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Stands for the program's own string table, which the project does not hold: the text is a
    // placeholder made from the id alone, fit to be used as an HTTP header name.
    public static String getText(int id) {
        return "Text-" + id;
    }
}
