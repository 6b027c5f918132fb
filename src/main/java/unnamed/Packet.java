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
 * A protocol packet, also the record format of the settings, theme and locale data: the byte 2,
 * short type, short id and int payload length, then the fields, each a short id, an int length and
 * the value (big-endian, strings UTF-8). Fields carry no type tag; a getter reads the value as it
 * asks and returns null when the field is absent.
 */
public class Packet {
    public short type;
    private short id;
    private Vector fields = new Vector();

    public Packet() {
    }

    public Packet(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** Adds a field; one with the same id is replaced. */
    public void addAttribute(Attribute field) {
        for (int i = 0; i < fields.size(); i++) {
            if (((Attribute) fields.elementAt(i)).getId() == field.getId()) {
                fields.setElementAt(field, i);
                return;
            }
        }
        fields.addElement(field);
    }

    public Attribute getAttribute(short fieldId) {
        for (int i = 0; i < fields.size(); i++) {
            Attribute field = (Attribute) fields.elementAt(i);
            if (field.getId() == fieldId) {
                return field;
            }
        }
        return null;
    }

    public String getString(short fieldId) {
        Attribute field = getAttribute(fieldId);
        return field == null ? null : field.asString();
    }

    public Byte getByte(short fieldId) {
        Attribute field = getAttribute(fieldId);
        return field == null ? null : field.asByte();
    }

    public Short getShort(short fieldId) {
        Attribute field = getAttribute(fieldId);
        return field == null ? null : field.asShort();
    }

    public Integer getInteger(short fieldId) {
        Attribute field = getAttribute(fieldId);
        return field == null ? null : field.asInt();
    }

    public Long getLong(short fieldId) {
        Attribute field = getAttribute(fieldId);
        return field == null ? null : field.asLong();
    }

    public byte[] getBytes(short fieldId) {
        Attribute field = getAttribute(fieldId);
        return field == null ? null : field.toBytes();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            writeTo(buf);
        } catch (IOException e) {
            return null;
        }
        return buf.toByteArray();
    }

    public void writeTo(OutputStream out) throws IOException {
        int length = 0;
        for (int i = 0; i < fields.size(); i++) {
            length += ((Attribute) fields.elementAt(i)).getEncodedSize();
        }
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(2);
        dos.writeShort(type);
        dos.writeShort(id);
        dos.writeInt(length);
        for (int i = 0; i < fields.size(); i++) {
            Attribute field = (Attribute) fields.elementAt(i);
            byte[] value = field.toBytes();
            dos.writeShort(field.getId());
            dos.writeInt(value.length);
            dos.write(value);
        }
        dos.flush();
    }

    /** Reads exactly one packet; throws EOFException when the stream ends first. */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        if (dis.readByte() != 2) {
            throw new IOException("bad packet");
        }
        type = dis.readShort();
        id = dis.readShort();
        int length = dis.readInt();
        fields.removeAllElements();
        while (length > 0) {
            short fieldId = dis.readShort();
            byte[] value = new byte[dis.readInt()];
            dis.readFully(value);
            addAttribute(new Attribute(fieldId, value));
            length -= value.length + 6;
        }
    }

    /** The packets in a buffer, none for an empty one. */
    public static Packet[] parse(byte[] data) throws IOException {
        Vector packets = new Vector();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        while (in.available() > 0) {
            Packet packet = new Packet();
            packet.readFrom(in);
            packets.addElement(packet);
        }
        Packet[] result = new Packet[packets.size()];
        packets.copyInto(result);
        return result;
    }
}
