package com.galtenor.kxqp.util;

public class Base64Encoder {

    /**
     * CRLF line break inserted by wrapping mode.
     */
    static final byte[] LINE_SEPARATOR = "\r\n".getBytes();
    /**
     * Size 255 covers every ASCII index used below. Entries left at -1 mark characters outside the
     * Base64 alphabet.
     */
    private static byte[] DECODE_TABLE = new byte[255];
    private static byte[] ENCODE_TABLE = new byte[64];

    static {
        // Fill DECODE_TABLE with -1, as -1 isn't used in BASE64 encoding
        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }

        // In BASE64 all characters A-Z are used..
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        // .. as are characters a-z..
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }

        // ..and numbers 0-9
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        // ..and the character +
        DECODE_TABLE['+'] = 62;

        // ..and the last - the special character / - is used
        DECODE_TABLE['/'] = 63;


        // Fill ENCODE_TABLE according to decode table
        // BASE64 starts with all characters A-Z,
        for (int i = 0; i <= 'Z' - 'A'; i++) {
            ENCODE_TABLE[i] = (byte) ('A' + i);
        }
        // ..continues with characters a-z,
        int translation = 'a' - ('Z' - 'A' + 1);
        // Indices 26 to 51 map to 'a' through 'z'; translation plus i gives 'a' when i is 26.
        for (int i = 'Z' - 'A' + 1; i <= 'z' - 'a' + 26; i++) {
            ENCODE_TABLE[i] = (byte) (translation + i);
        }
        // ..digits 0-9,
        translation = '0' - ('z' - 'a' + 2 + 'Z' - 'A');
        // Indices 52 to 61 map to '0' through '9'; the start value evaluates to 52.
        for (int i = 'z' - 'a' + 2 + 'Z' - 'A'; i <= 'z' - 'a' + 26 + '9' - '0' + 1; i++) {
            ENCODE_TABLE[i] = (byte) (translation + i);
        }
        // ..and the last two characters + and /
        ENCODE_TABLE[62] = (byte) '+';
        ENCODE_TABLE[63] = (byte) '/';
    }

    /**
     * Encodes the byte array without line breaks
     *
     * @param source
     * @return a Base64 byte array
     */
    public static byte[] encode(byte[] source) {
        return encodeChunked(source, false);
    }

    /**
     * Encodes the byte array and, if wrap is set, inserts the line breaks as
     * defined in MIME specification. The standard defines that each line must
     * not contain more than 76 characters.
     *
     * @param source
     * @return a base 64 byte array
     */
    public static byte[] encodeChunked(byte[] source, boolean wrap) {
        // Works in bits. For example, 5 bytes is 40 bits: one whole 24-bit group with 16 bits left
        // over, which gives 8 output characters including one '='.
        final int sourceLength = source.length * 8;
        final int len3 = sourceLength % 24;
        final int len4 = sourceLength / 24;
        int encodedLength = 0;
        if (len3 != 0) {
            encodedLength = (len4 + 1) * 4;
        } else {
            encodedLength = len4 * 4;
        }
        int newLineRuns = 0;
        if (wrap) {
            // One separator is counted per started 76-character line, including a final one after
            // the last line. For example, 80 characters means 2 runs and 4 extra bytes.
            newLineRuns = (LINE_SEPARATOR.length == 0) ? 0 : (int) Math.ceil(encodedLength / 76f);
            encodedLength += newLineRuns * LINE_SEPARATOR.length;
        }

        byte[] encoded = new byte[encodedLength];
        int newLineRun = 1;
        int newLineStep = 76;
        int wholeRun = len4;
        int targetIndex = 0;
        for (int i = 0; i < wholeRun; i++) {
            int cursor = 3 * i;
            byte first = source[cursor++];
            byte second = source[cursor++];
            byte third = source[cursor];
            byte lowBryte = (byte) (second & 0x0F);
            byte highBryte = (byte) (first & 0x03);
            // shift right without carrying the sign bit
            if ((first & ~0x7F) == 0) {
                first = (byte) (first >> 2);
            } else {
                first = (byte) (first >> 2 ^ 0xc0);
            }
            if ((second & ~0x7F) == 0) {
                second = (byte) (second >> 4);
            } else {
                second = (byte) (second >> 4 ^ 0xf0);
            }
            byte thirdHigh;
            if ((third & ~0x7F) == 0) {
                thirdHigh = (byte) (third >> 6);
            } else {
                thirdHigh = (byte) (third >> 6 ^ 0xfc);
            }
            // write values
            encoded[targetIndex++] = ENCODE_TABLE[first];
            encoded[targetIndex++] = ENCODE_TABLE[second | highBryte << 4];
            encoded[targetIndex++] = ENCODE_TABLE[thirdHigh | lowBryte << 2];
            encoded[targetIndex++] = ENCODE_TABLE[third & 0x3F];

            // insert line break after 76 chars
            if (wrap && targetIndex == newLineStep) {
                System.arraycopy(LINE_SEPARATOR, 0, encoded, targetIndex, LINE_SEPARATOR.length);
                targetIndex += LINE_SEPARATOR.length;
                newLineStep = 76 * (newLineRun + 1);
                newLineStep += LINE_SEPARATOR.length * newLineRun;
                newLineRun += 1;
            }

        }
        int cursor = wholeRun * 3;
        if (len3 == 8) {
            byte b1 = source[cursor];
            byte low = (byte) (b1 & 0x03);
            if ((b1 & ~0x7F) == 0) {
                b1 = (byte) (b1 >> 2);
            } else {
                b1 = (byte) (b1 >> 2 ^ 0xc0);
            }
            encoded[targetIndex++] = ENCODE_TABLE[b1];
            encoded[targetIndex++] = ENCODE_TABLE[low << 4];
            encoded[targetIndex++] = (byte) '=';  // padding
            encoded[targetIndex++] = (byte) '=';  // padding
        } else if (len3 == 16) {
            byte b1 = source[cursor];
            byte b2 = source[cursor + 1];
            byte low2 = (byte) (b2 & 0x0F);
            byte low1 = (byte) (b1 & 0x03);
            if ((b1 & ~0x7F) == 0) {
                b1 = (byte) (b1 >> 2);
            } else {
                b1 = (byte) (b1 >> 2 ^ 0xc0);
            }

            if ((b2 & ~0x7F) == 0) {
                b2 = (byte) (b2 >> 4);
            } else {
                b2 = (byte) (b2 >> 4 ^ 0xf0);
            }
            // write values
            encoded[targetIndex++] = ENCODE_TABLE[b1];
            encoded[targetIndex++] = ENCODE_TABLE[low1 << 4 | b2];
            encoded[targetIndex++] = ENCODE_TABLE[low2 << 0x2];
            encoded[targetIndex++] = (byte) '=';  // padding
        }
        // insert line break at the end
        if (wrap && newLineRun - 1 < newLineRuns) {
            System.arraycopy(LINE_SEPARATOR, 0, encoded, encoded.length - LINE_SEPARATOR.length, LINE_SEPARATOR.length);
        }
        return encoded;
    }



}
