/*
 * Builds and parses the server's framed packets and holds shared session state in static fields. A
 * buildRequest method puts a fixed header with two hex-encoded lengths in front of the body, and
 * sendRaw writes the result to the socket stream held by ConnectionThread. Incoming packets are read
 * with extractField. HttpFetcher reads sessionId and writes statusMessage.
 */
package com.quavovia.Roshan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *
 * This class contains all relevant protocol utilities to build all the requests
 * and functions to parse the responses
 */
public final class ProtocolUtil {
    public static int sequence = 0;
    public static String lastMessage = "";
    public static boolean connected = false;
    public static String token = "";
    public static String sessionId = "a"; // Sent as the "sid" request header
    public static String statusMessage = "";
    public static String encodedValue = "687474703A2F2F7777772E6D696733332E636F6D";

    /**
     * This function parses mig protocol tags.
     *
     * @param data Packet sent by server.
     * @param fieldType Type of the field to extract.
     * @return result Value stored in tags.
     */
    public static String extractField(String data, int fieldType) {
        // A field is the marker NUL, fieldType, NUL, NUL, then a two-char big-endian length, then
        // the body. With the marker at index 10 and chars 0x01 and 0x02 at 14 and 15, the length
        // is 258 and the body runs from index 16 to 273. A missing marker returns an empty string,
        // and a truncated packet throws inside the try, which also returns an empty string.
        try {
            String result;
            // find the field marker
            int pos = data.indexOf(
                    new StringBuffer()
                    .append((char) 0)
                    .append((char) fieldType)
                    .append((char) 0)
                    .append((char) 0).toString());
            if (pos < 0) {
                return "";
            }
            // get the length of the field body
            int length = (data.charAt(pos+4) << 8) + data.charAt(pos+5);
            if (length < 0) {
                return "";
            }
            // get the field body
            result = data.substring(pos + 6, pos + 6 + length);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * This function helps to set length value to hex value
     *
     * @param paramInt
     * @return s
     */
    private static String toPaddedHex(int paramInt) {
        // Integer.toHexString gives lowercase digits with no leading zeros, so 22 becomes "16" and
        // is padded to "0016"; values above 0xFFFF keep all their digits and get no padding.
        String s = Integer.toHexString(paramInt);
        if (s.length() != 4) {
            int tmp = 4 - s.length();
            for(int i = 0; i < tmp; i++) {
                s = "0" + s;
            }
        }
        return s;
    }

    /**
     * This function converts a hex string to the characters it encodes
     *
     * @param hexValue
     * @return the decoded characters
     *
     */
    public static String hexToString(String hexValue) {
        String s = "";
        // Takes two hex digits for each char, so an odd-length input throws on the last substring.
        for (int i = 0; i < hexValue.length(); i += 2) {
            String a = hexValue.substring(i, i + 2);
            s += (char)Integer.parseInt(a, 16);
        }
        return s;
    }

    /**
     * This function sends raw packets to server
     *
     * @param packet
     */
    public static void sendRaw(String packet) {
        // An IOException is printed and swallowed, so callers get no sign of a failed write;
        // getBytes uses the platform default encoding.
        try {
            ConnectionThread.outputStream.write(packet.getBytes());
            ConnectionThread.outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This function builds the message for mig protocol
     *
     * @param packet Message to send to server
     * @return packet
     */
    public static String buildRequest21(String packet) {
        // After the fixed prefix come the total length (body plus 6) and the body length, each as
        // four hex digits after "0000". For a 10-char body the lengths are "0010" and "000a", and
        // hexToString turns the hex into 15 header chars placed before the body.
        return hexToString("0202c34e21" +
                           "0000" + toPaddedHex(packet.length() + 6) +
                           "0001" + "0000" + toPaddedHex(packet.length())
                           ) + packet;
    }

    /**
     * This function builds the message for mig chat protocol
     *
     * @param Requestpacket
     * @return packet
     */
    public static String buildRequest22(String Requestpacket) {
        // Same framing as buildRequest21; only the fifth header byte differs.
        return hexToString("0202c34e22" +
                           "0000" + toPaddedHex(Requestpacket.length() + 6) +
                           "0001" + "0000" + toPaddedHex(Requestpacket.length())
                           ) + Requestpacket;
    }

    /**
     * This function builds the message for mig chat protocol
     *
     * @param Requestpacket
     * @return packet
     */
    public static String buildRequest23(String Requestpacket) {
        return hexToString("0202c34e"+"23"+
                          "0000"+toPaddedHex(Requestpacket.length()+6)+
                          "0001"+"0000"+toPaddedHex(Requestpacket.length())
                           ) + Requestpacket;
    }

    /**
     * This function return the url encoded string
     *
     * @param data
     * @return String
     */
    public static String urlEncode(String data) {
        final StringBuffer sb = new StringBuffer();
        byte[] utf8;
        try {
            utf8 = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException unex) {
            // uh oh, no UTF-8, use the platform defaults
            utf8 = data.getBytes();
        }

        // Letters, digits and . - * _ pass through unchanged; every other UTF-8 byte becomes %xx
        // in lowercase hex, so a space gives "%20" and the two bytes of é give "%c3%a9".
        for (int i = 0; i < utf8.length; i++) {
            // show this digit without encoding it
            int c = utf8[i];

            if (((c >= '0') && (c <= '9'))
                    || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))
                    || (c == '.') || (c == '-') || (c == '*') || (c == '_')) {
                sb.append((char) c);
            } else {
                // put % in the output and represent the integer as a two digit
                // hexadecimal value
                c = c & 0x000000ff;
                // Java bytes are signed, so 0xC3 arrives as -61 and the mask turns it into 195;
                // the zero pad only matters below 0x10, so a newline becomes "%0a".
                sb.append("%").append(c < 0x10 ? "0" : "").append(Integer.toHexString(c));
            }
        }
        return sb.toString();
    }

}
