/*
 * Converts a string of hexadecimal digit pairs into bytes, taking the first digit of each pair as
 * the high nibble.
 */
package com.sun.smartcard.util;

public class HexString {

    private static byte hexCharToByte(char ch) {
        int value = Character.digit(ch, 16);
        if (value == -1) throw new IllegalArgumentException();
        return (byte) value;
    }

    public static byte[] hexToBytes(String hex_data) {
        int len = hex_data.length();
        if ((len % 2) != 0) throw new IllegalArgumentException();
        byte[] result = new byte[len/2];
        // For example, "A5" gives (10 << 4) | 5 = 0xA5. An odd length or a non-hex digit throws
        // IllegalArgumentException, and an empty string gives an empty array.
        for (int i=0, j=0; i<len; i+=2, j++)
            result[j] = (byte) ((hexCharToByte(hex_data.charAt(i)) << 4) |
                    hexCharToByte(hex_data.charAt(i + 1)));
        return result;
    }

}
