/*
 * Converts between hexadecimal text, ints and byte arrays.
 */
package com.lordetor.rmcontrol.tools;

import java.util.Locale;

public class ByteUtils {

    /**
     * "6E" -> 110
     */
    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * "6E0100" -> {0x6E, 0x01, 0x00}
     */
    public static byte[] hexStr2Bytes(String hex) {
        // An odd-length string loses its last digit, so "6E0" gives {0x6E}; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * {0x6E, 0x01} -> "6E01" (upper case)
     */
    public static String bytes2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops a negative byte from printing sign-extended: (byte) 0xDD is
            // -35 and prints as "DD".
            sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
