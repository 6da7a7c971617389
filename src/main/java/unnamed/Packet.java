package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// A packet of the server protocol: a type, a request id and its fields. On the wire: the type,
// the request id and the field count (shorts), then each field as its id (short), its kind (byte:
// 0 int, 1 string, 2 data) and its value (int, UTF string, or length and bytes).
public final class Packet {
    // The packet type; -1 until one is given or read.
    public short type = -1;

    // The request id, which a reply carries back.
    public short requestId = 0;

    // The fields, in the order they were added.
    private Vector fields = new Vector();

    /**
     * A type of -1 means "not yet known", so read() takes the type from the stream.
     */
    public Packet() {
    }

    public Packet(short type) {
        this.type = type;
    }

    public void add(PacketField f) {
        fields.addElement(f);
    }

    // The first field with the id, or null.
    public PacketField getField(short id) {
        // When ids repeat, the first field added wins.
        for (int i = 0; i < fields.size(); i++) {
            PacketField f = (PacketField) fields.elementAt(i);
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    // The string value of the field, or null.
    public String getString(short id) {
        PacketField f = getField(id);
        return (f != null && f.value instanceof String) ? (String) f.value : null;
    }

    // The int value of the field, or null.
    public Integer getInteger(short id) {
        PacketField f = getField(id);
        return (f != null && f.value instanceof Integer) ? (Integer) f.value : null;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every packet has a 6-byte header. new Packet((short) 301) with no fields gives 01 2D 00
        // 00 00 00.
        out.writeShort(type);
        out.writeShort(requestId);
        // The count is read back unsigned, so up to 65535 fields survive a round trip.
        out.writeShort(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            PacketField f = (PacketField) fields.elementAt(i);
            out.writeShort(f.id);
            if (f.value instanceof Integer) {
                out.writeByte(0);
                out.writeInt(((Integer) f.value).intValue());
            } else if (f.value instanceof String) {
                out.writeByte(1);
                // writeUTF throws UTFDataFormatException when the encoded string is longer than
                // 65535 bytes.
                out.writeUTF((String) f.value);
            } else {
                out.writeByte(2);
                // Data is written as its length, then the raw bytes. {1,2,3} becomes 00 00 00 03
                // 01 02 03.
                out.writeInt(((byte[]) f.value).length);
                out.write((byte[]) f.value);
            }
        }
        return bytes.toByteArray();
    }

    // Blocks until one whole packet is read; a type given before the read is kept. Throws at the
    // end of the stream.
    public void read(InputStream is) throws IOException {
        // DataInputStream does no buffering of its own, so only this packet's bytes are taken. The
        // stream stays at the start of the next packet, which parse() and a socket loop rely on.
        DataInputStream in = new DataInputStream(is);
        short t = in.readShort();
        // The type on the wire is always consumed, but it only replaces -1.
        if (type == -1) {
            type = t;
        }
        requestId = in.readShort();
        // Any kind byte other than 0 or 1 is read as data.
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            short id = in.readShort();
            byte kind = in.readByte();
            if (kind == 0) {
                add(new PacketField(id, in.readInt()));
            } else if (kind == 1) {
                add(new PacketField(id, in.readUTF()));
            } else {
                // The length is taken as sent, and a negative one throws
                // NegativeArraySizeException.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                add(new PacketField(id, data));
            }
        }
    }

    // Every packet in the bytes, none for an empty body.
    public static Packet[] parse(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        Vector packets = new Vector();
        // available() on a byte array gives the bytes left, so the loop stops exactly at the end.
        // A cut-off last packet throws EOFException instead of being dropped.
        while (in.available() > 0) {
            Packet p = new Packet();
            p.read(in);
            packets.addElement(p);
        }
        Packet[] ret = new Packet[packets.size()];
        packets.copyInto(ret);
        return ret;
    }

    // The type and the fields, as the start screen shows them.
    public String toString() {
        // Data shows as its length only, as in "300 1=-7 2=text 3=3 bytes".
        StringBuffer sb = new StringBuffer("" + type);
        for (int i = 0; i < fields.size(); i++) {
            PacketField f = (PacketField) fields.elementAt(i);
            sb.append(" " + f.id + "="
                    + ((f.value instanceof byte[]) ? ((byte[]) f.value).length + " bytes" : f.value));
        }
        return sb.toString();
    }
}
