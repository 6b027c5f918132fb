/*
 * Holds a short id and one value tagged with a numeric type code and a payload size in bytes. Each
 * constructor fixes the type and size, and setBytes turns the value into raw bytes of type 1. The
 * as* accessors return the value when the type matches, decode it from raw bytes when the type is
 * 1, and return null otherwise. toBytes writes the payload big-endian through DataOutputStream,
 * and getEncodedSize adds fixed overhead to it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An id with a typed value. Type 1 is raw bytes, 2 byte, 3 int, 4 short, 5 long and 7 string.
 */
public class Attribute {
    /**
     * Type code checked by every accessor and by the switch in toBytes.
     */
    private byte type;
    private short id;
    /**
     * Payload length in bytes: 1, 4, 2 or 8 for the numeric types, and the array length for raw
     * bytes.
     */
    private int size;
    private Object value;

    public Attribute(short id, byte value) {
        this.id = id;
        this.type = 2;
        this.size = 1;
        this.value = new Byte(value);
    }

    public Attribute(short id, int value) {
        this.id = id;
        this.type = 3;
        this.size = 4;
        this.value = new Integer(value);
    }

    public Attribute(short id, short value) {
        this.id = id;
        this.type = 4;
        this.size = 2;
        this.value = new Short(value);
    }

    public Attribute(short id, long value) {
        this.id = id;
        this.type = 5;
        this.size = 8;
        this.value = new Long(value);
    }

    /**
     * Stores the text as raw bytes of type 1, so size counts encoded bytes, not characters; "é"
     * gives a size of 2 under UTF-8.
     */
    public Attribute(short id, String value) {
        this.id = id;
        try {
            // Falls back to the platform encoding if UTF-8 is not available.
            setBytes(value.getBytes("UTF-8"));
            return;
        } catch (Exception e) {
            setBytes(value.getBytes());
        }
    }

    public Attribute(short id, byte[] value) {
        this.id = id;
        setBytes(value);
    }

    public short getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public int getEncodedSize() {
        // Six bytes beyond the payload, so an int gives 10.
        return getSize() + 6;
    }

    /**
     * For raw bytes only the first byte is used, so {5, 9} gives 5.
     */
    public Byte asByte() {
        if (type == 2) {
            return (Byte) value;
        }
        if (type == 1) {
            byte[] bytes = (byte[]) value;
            // Throws on an empty array.
            return new Byte(bytes[0]);
        }
        return null;
    }

    public Integer asInt() {
        if (type == 3) {
            return (Integer) value;
        }
        // Raw bytes {0, 0, 1, 0} give 256, and any bytes after the fourth are ignored.
        if (type == 1) {
            try {
                DataInputStream strm =
                    new DataInputStream(new ByteArrayInputStream((byte[]) value));
                // Reads the first four bytes big-endian. Fewer bytes raise EOFException, which
                // returns null.
                return new Integer(strm.readInt());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public Long asLong() {
        if (type == 5) {
            return (Long) value;
        }
        // Needs at least eight raw bytes, or the read fails and null is returned.
        if (type == 1) {
            try {
                DataInputStream strm =
                    new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Long(strm.readLong());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public Short asShort() {
        if (type == 4) {
            return (Short) value;
        }
        // Needs at least two raw bytes, so {1, 0} gives 256.
        if (type == 1) {
            try {
                DataInputStream strm =
                    new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Short(strm.readShort());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public String asString() {
        if (type == 7) {
            return (String) value;
        }
        // Decodes raw bytes as UTF-8 and uses the platform encoding if that fails.
        if (type == 1) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (Exception e) {
                return new String((byte[]) value);
            }
        }
        return null;
    }

    /**
     * Returns null on an IO error and an empty array for an unknown type.
     */
    public byte[] toBytes() {
        // Presized to the payload size, which is the exact output length for the numeric and raw
        // types.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(buf);
        try {
            switch (type) {
            case 1:
                byte[] b_array = (byte[]) value;
                dos.write(b_array, 0, b_array.length);
                break;
            case 2:
                // The accessor returns the stored boxed value here because the type already
                // matches.
                dos.writeByte(asByte().byteValue());
                break;
            case 3:
                dos.writeInt(asInt().intValue());
                break;
            case 4:
                dos.writeShort(asShort().shortValue());
                break;
            case 5:
                dos.writeLong(asLong().longValue());
                break;
            case 7:
                // Text is encoded as UTF-8 again, so the output length can differ from the
                // character count.
                b_array = asString().getBytes("UTF-8");
                dos.write(b_array, 0, b_array.length);
                break;
            }
        } catch (IOException e) {
            return null;
        }
        return buf.toByteArray();
    }

    public void setBytes(byte[] value) {
        // Resets the type to 1 whatever it was before, so a numeric attribute becomes raw bytes
        // and its accessors then decode from these bytes.
        type = 1;
        // Copies the array so the caller's later changes do not affect the stored value.
        byte[] b = new byte[value.length];
        System.arraycopy(value, 0, b, 0, value.length);
        size = b.length;
        this.value = b;
    }
}
