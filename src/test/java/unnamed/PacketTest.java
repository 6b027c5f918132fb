/*
 * Round-trips packets through their byte form: a request carrying a byte, a string with a
 * non-ASCII letter, an int, a short, a long and a byte array is written into one buffer together
 * with a second, empty packet. Both are parsed back and checked field by field. The file also
 * checks that adding an existing id replaces that field, and that a truncated stream raises
 * EOFException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class PacketTest {

    /**
     * Uses ids 1, 2, 5, 6, 7 and 8 only, so id 9 is absent and its getString below must give null.
     */
    private static Packet request() {
        Packet p = new Packet((short) 500);
        p.setId((short) 7);
        p.addAttribute(new Attribute((short) 1, (byte) 2));
        p.addAttribute(new Attribute((short) 2, "s\u00e9nder"));
        p.addAttribute(new Attribute((short) 5, 123456));
        p.addAttribute(new Attribute((short) 6, (short) -3));
        p.addAttribute(new Attribute((short) 7, 1234567890123L));
        p.addAttribute(new Attribute((short) 8, new byte[] {9, 8, 7}));
        return p;
    }

    @Test
    public void packetsInOneBufferReadBackWhole() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        request().writeTo(buf);
        // Written directly after the first packet, so parse must find the first packet's end from
        // its own bytes.
        buf.write(new Packet((short) 2).toBytes());
        Packet[] read = Packet.parse(buf.toByteArray());
        assertEquals(2, read.length);
        Packet p = read[0];
        assertEquals(500, p.getType());
        assertEquals(7, p.getId());
        assertEquals(2, p.getByte((short) 1).byteValue());
        assertEquals("s\u00e9nder", p.getString((short) 2));
        assertEquals(123456, p.getInteger((short) 5).intValue());
        assertEquals(-3, p.getShort((short) 6).shortValue());
        assertEquals(1234567890123L, p.getLong((short) 7).longValue());
        assertEquals(3, p.getBytes((short) 8).length);
        assertNull(p.getString((short) 9));
        assertEquals(2, read[1].type);
        assertEquals(0, read[1].getFieldCount());
        // An empty buffer gives zero packets, not an error.
        assertEquals(0, Packet.parse(new byte[0]).length);
    }

    @Test
    public void aFieldAddedAgainReplacesTheOldOne() {
        Packet p = request();
        // Id 2 is already present, so the field count stays at 6.
        p.addAttribute(new Attribute((short) 2, "other"));
        assertEquals(6, p.getFieldCount());
        assertEquals("other", p.getString((short) 2));
    }

    @Test(expected = EOFException.class)
    public void aCutPacketIsAnError() throws Exception {
        byte[] whole = request().toBytes();
        // Dropping just the last byte ends the stream inside the packet.
        byte[] cut = new byte[whole.length - 1];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        new Packet().readFrom(new ByteArrayInputStream(cut));
    }
}
