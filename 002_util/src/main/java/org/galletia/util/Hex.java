package org.galletia.util;

import java.io.UnsupportedEncodingException;

/**
 * Conversion from and to Hex String Representation
 *
 * fromHexString returns -1 if the String can't be transformed.
 * -1 is indistinguishable from 0xFFFFFFFF but more than 0xFFFFFFFF gives an error - negative numbers are possible.
 */
public class Hex {
    /** 
     * The hex numbers for use in conversions. 
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    
    /**
     * Transforms a single byte into a String containing two characters representing the hexadecimal value.
     * @param x - the value to be converted
     * @return - a String of length 2.
     */
    public static String toHexString(byte x) {
        char[] c = new char[2];
        // x is sign-extended to int, and the mask keeps only bits 4-7, so the index stays 0..15.
        // For example, (byte)0xA7 = -89 gives "A7".
        c[0] = HEX_DIGITS[(x & 0xf0) >>> 4];
        c[1] = HEX_DIGITS[x & 0xf];
        return new String(c);
    }

    /**
    * Transforms the byte X into a String with it's hex representation
    * @param x - the bytes to be converted
    * @return - a String with the hex values
    */

    public static String toHexString(byte[] x){
        char[] c = new char[2*x.length];
        for (int i=0; i<x.length; i++) {       
            c[2*i] = HEX_DIGITS[(x[i] & 0xf0) >>> 4];
            c[2*i+1] = HEX_DIGITS[x[i] & 0xf];
        }
      return new String(c);
     }

    /**
    * Transforms the byte X into a String with it's hex representation
    * @param x - the bytes to be converted
    * @param offset - offset within x
    * @param length - length of x to be converted.
    * @return - a String with the hex values
    */
    public static String toHexString(byte[] x, int offset, int length){
        // An out-of-range span returns this message text in place of hex, with no exception.
        if(offset+length > x.length){
            return "toHexString invalid length or offset";
        }
        char[] c = new char[2*length];
        for (int i=0; i<length; i++) {       
            c[2*i] = HEX_DIGITS[(x[i+offset] & 0xf0) >>> 4];
            c[2*i+1] = HEX_DIGITS[x[i+offset] & 0xf];
        }
      return new String(c);
     }
    

     /**
     * Transforms the byte X into a String with it's hex representation
     * @param x - the bytes to be converted
     * @param offset - offset within x
     * @param length - length of x to be converted.
     * @param spaceSymbol - required word boundary .
     * @param wordLength - length of word between word boundaries
     * @return - a String with the hex values
     */
    public static String toHexString(byte[] x, int offset, int length, String spaceSymbol, int wordLength) {
        if (offset + length > x.length) {
            return "toHexString invalid length or offset";
        }
        // A null separator means no separators at all. A wordLength below 1 means no word
        // boundaries.
        if (spaceSymbol == null) {
            spaceSymbol = "";
            wordLength = Integer.MAX_VALUE;
        }
        if (wordLength < 1) {
            wordLength = Integer.MAX_VALUE;
        }

        int capacity = length * (2 + spaceSymbol.length());
        StringBuilder sb = new StringBuilder(capacity);
        for (int i = 0; i < length; i++) {
            // Example: 4 bytes AA BB CC DD with wordLength 2 and " " gives "AA BB  CC DD ".
            if (i % wordLength == 0 && i != 0) {
                sb.append(spaceSymbol);
            }
            sb.append(HEX_DIGITS[(x[i + offset] & 0xf0) >>> 4]).
                    append(HEX_DIGITS[x[i + offset] & 0xf]).append(spaceSymbol);
        }
        return sb.toString();
    }
     
    /**
     * Returns an integer which is the value of this string
     * @param s String to be evaluated
     * @return value or -1 for error
     */
    public static int fromHexString(String s){
        // At most 8 digits, so the result fits in 32 bits. "FFFFFFFF" returns -1, the same value
        // as an error.
        if( s == null || s.length()< 1 || s.length() > 8 ){
            return -1;
        }
        byte[] bb;
        try {
            // Non-ASCII chars encode as '?', which fromHexASCII rejects, so they yield -1.
            bb = s.toUpperCase().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException ex) {
            bb = s.getBytes();
        }
         int length = bb.length;
         int newByte,result=0,i;
         for(i=0; i<length;i++){
           newByte = fromHexASCII(bb[i]);
           if(newByte < 0){ return -1;}
           // Each digit shifts in 4 bits. For example, "1aF" gives 0x1AF = 431.
           result = result << 4 | newByte;
         }
        return result;
    }

   public static int fromHexASCII(int digit){
    if (digit > 0x2f && digit < 0x3a ) { //0 to 9
       return digit - 0x30;
    } else { 
      // 'A' is 0x41, and 0x41 - 0x37 = 10. Likewise 'a' is 0x61, and 0x61 - 0x57 = 10.
      if (digit > 0x40 && digit < 0x47 ) { // A to F
        return digit - 0x37;
      }else{
        if (digit > 0x60 && digit < 0x67 ) { // a to f
        return digit - 0x57;
        }
      }
    }
    return -1;
  }

    private Hex() {
    }

    
}
