/*
 * Converts bytes to and from lowercase hexadecimal text, two digits per byte.
 */
package com.elbenia.sflowtrend.support;

public final class HexCodec {

    public static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            // The mask keeps just the high nibble even though a negative byte is sign-extended:
            // (byte)0xA5 gives 'a' here and '5' on the next line.
            buffer.append(Character.forDigit((b >>> 4) & 0xF, 16));
            buffer.append(Character.forDigit(b & 0xF, 16));
        }

        return buffer.toString();
    }

    public static byte[] fromHex(String text) {
        // A trailing odd character is ignored, because only length / 2 bytes are built.
        byte[] bytes = new byte[text.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Character.digit(text.charAt(2 * i), 16);
            bytes[i] <<= 4;
            bytes[i] |= (byte) Character.digit(text.charAt((2 * i) + 1), 16);
        }

        return bytes;
    }
}
