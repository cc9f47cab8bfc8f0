package org.galletia.util;

import java.io.UnsupportedEncodingException;

/**
 * The Class AsciiStrings.
 * This is a convenience class to allow the use/recasting between bytes and Strings using the ISO-8859-1 ASCII MAP.
 *
 * The use of a specific named charset instead of the Platform Default is generally recommended.
 *
 * Note that ISO-8859-1, although the name suggests it's ASCII, is an 8-bits extension and therefore has 256 valid characters. It should be used only
 * to tag a buffer of bytes as a string without any particular regard to the actual unicode value allowing us to go between bytes and strings without the need for casting.
 *
 * The methods assume the operation of getBytes(String) will not throw UnsupportedEncodingException exception
 * as ISO-8859-1 is a valid name for all implementation of the JVM
 */
public class AsciiStrings {

    /**
     * To ascii bytes.
     *
     * @param s the String with as many characters as the byte array has items.
     * @return the byte[] with all ISO-8859-1 equivalent bytes
     */
    public static byte[] toAsciiBytes(String s) {
        try {
            // Each char up to U+00FF becomes the byte of the same value, one byte per char. Chars
            // above U+00FF become '?', so only bytes-to-String-to-bytes round trips are lossless.
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            // ISO-8859-1 is a charset every JVM must support, so this branch is not expected. It
            // is rethrown unchecked so callers need no throws clause.
            throw new UnsupportedOperationException("ISO-8859-1 is not a valid charset of this JVM");
        }
    }

    /**
     * To ascii byte.
     *
     * @param s the String with at least 1 character. Only the first character is used.
     * @return the Ascii converted byte
     */
    public static byte toAsciiByte(String s) {
        try {
            // An empty string makes substring throw StringIndexOutOfBoundsException. Characters
            // after the first are ignored.
            return s.substring(0,1).getBytes("ISO-8859-1")[0];
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new UnsupportedOperationException("ISO-8859-1 is not a valid charset of this JVM");
        }
    }

    /**
     * From ascii.
     *
     * @param blob the blob
     * @return the string
     */
    public static String fromAsciiBytes(byte[] blob) {
        try {
            return new String(blob,"ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new UnsupportedOperationException("ISO-8859-1 is not a valid charset of this JVM");
        }
    }

    /**
     * From ascii.
     *
     * @param aByte the a byte
     * @return the string
     */
    public static String fromAsciiByte(byte aByte) {
        try {
            return new String(new byte[] {aByte},"ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new UnsupportedOperationException("ISO-8859-1 is not a valid charset of this JVM");
        }
    }


    private AsciiStrings() {

    }

}
