package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One gateway packet: its type, then its items, each a Byte or a StatusMessage. On the wire: the
 * type, the item count, then each item as a tag (0 for a byte, 1 for a status message) followed by
 * the byte, or by the message's code and text.
 */
public class Packet
{
    public short type;
    Vector items = new Vector();

    public Packet() {
    }

    public Packet(short type) {
        this.type = type;
    }

    public void add(Object item) {
        items.addElement(item);
    }

    public Byte getByte(int index) {
        return (Byte) items.elementAt(index);
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeTo(bytes);
        return bytes.toByteArray();
    }

    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(type);
        data.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Byte) {
                data.writeByte(0);
                data.writeByte(((Byte) item).byteValue());
            } else {
                StatusMessage message = (StatusMessage) item;
                data.writeByte(1);
                data.writeInt(message.code);
                data.writeUTF(message.text);
            }
        }
        data.flush();
    }

    /**
     * Reads exactly one packet, throwing at the end of the stream.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        type = data.readShort();
        for (int count = data.readInt(); count > 0; count--) {
            if (data.readByte() == 0) {
                items.addElement(new Byte(data.readByte()));
            } else {
                items.addElement(new StatusMessage(data.readInt(), data.readUTF()));
            }
        }
    }

    /**
     * Returns every packet of an HTTP reply body, in order.
     */
    public static Packet[] parse(byte[] body) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        Vector packets = new Vector();
        while (in.available() > 0) {
            Packet p = new Packet();
            p.readFrom(in);
            packets.addElement(p);
        }
        Packet[] result = new Packet[packets.size()];
        packets.copyInto(result);
        return result;
    }
}
