/*
 * Converts between byte arrays and hex text, two characters per byte with the high nibble first.
 * Encoding writes upper case, while decoding also accepts lower-case digits.
 */
package com.melnelor.utils;

public class HexCodec {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex without separators; null for null.
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F drops the sign bits that >> copies from a negative byte. For example,
            // 0xAB is -85, -85 >> 4 is -6, and masking gives 10, which is 'A'.
            hex[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            hex[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * The bytes of a hex string; null for null, an odd length or a non-hex character.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || (hex.length() % 2) != 0) {
            return null;
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit gives -1 for a character that is not a hex digit, and the check
            // below turns that into null.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // The cast keeps the low 8 bits, so "FF" gives 255, which is stored as the byte -1.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
