package org.galletia.util;

import java.security.InvalidParameterException;

/**
 * Convert bytes to unsigned values. Unsigned values don't fit 
 * inside the same sized type.
 *
 * Byte and short unsigned are copied into the next greater type.
 * 
 * The int to long conversion keeps the lower 32 bits as an unsigned value.
 * 
 * Conversion of byte arrays to long is not checked for overflow;
 * values using the highest bit of a long come out negative.
 */
public class Unsigned {

    /**
     * Unsigned Long Value from big endian bytes.
     * No overflow checking is done.
     * 
     * @param data byte[] containing the big endian bytes of an encoded number
     * @param offset number of bytes we need to skip from start to get the first byte to consider
     * @param length number of bytes we need to consider, starting at the first one.
     * @return a long that contains the number or results truncated as necessary
     */
    static public final long toLongBE(byte[] data, int offset, int length) {
        int lastUsedByte = validateParameters(data, offset, length);
        long result =0;
        // Length 0 makes lastUsedByte offset-1, so the loop is skipped and 0 is returned. Example:
        // {0x01,0x02} gives 1*256+2 = 258. Beyond 8 bytes, the earliest bytes overflow out of the
        // long.
        for(;offset<=lastUsedByte;offset++){
            result*=256;
            result+=toInt(data[offset]);        
        }
        return result;
    }
    
     /**
     * Unsigned Int Value up to a maximum of 4 bytes
     * Beware - if the highest bit of the fourth byte is set the result is negative.
     * 
     * @param data byte[] containing the big endian bytes of an encoded number
     * @param offset number of bytes we need to skip from start to get the first byte to consider
     * @param length number of bytes we need to consider, starting at the first one.
     * @return an int that contains the number or results truncated as necessary
     */
    static public final int toIntBE(byte[] data, int offset, int length) {
            if(length>4){
                throw new InvalidParameterException("length longer than 5 is undefined. Consider toLongBE");
            }
            // The cast keeps the low 32 bits. For example, FF FF FF FF is 4294967295 as a long and
            // -1 as an int.
            return (int)toLongBE( data, offset, length);
    } 
       
    /**
     * Unsigned Long Value from little endian bytes.
     * No overflow checking is done.
     * 
     * @param data byte[] containing the little endian bytes of an encoded number
     * @param offset number of bytes we need to skip from start to get the first byte to consider
     * @param length number of bytes we need to consider, starting at the first one.
     * @return an long that contains the number or results truncated as necessary
     */
    static public final long toLongLE(byte[] data, int offset, int length) {
        
            int position = validateParameters(data, offset, length);
            // Starts at the most significant byte, the last in the span, and walks back toward
            // offset. Example: {0x01,0x02} gives 2*256+1 = 513. Length 0 gives 0.
            long result = length == 0 ? 0 : toInt(data[position]);
            while(position>offset){
                position--;
                result*=256;
                result+=toInt(data[position]);
            }
            return result;
         
    }
   
    /**
     * Unsigned Int Value from little endian bytes.
     * Beware - more than 4 bytes are truncated to the lower 32 bits.
     * 
     * @param data byte[] containing the little endian bytes of an encoded number
     * @param offset number of bytes we need to skip from start to get the first byte to consider
     * @param length number of bytes we need to consider, starting at the first one.
     * @return an int that contains the number or results truncated as necessary
     */
    static public final int toIntLE(byte[] data, int offset, int length) {
    	// The cast keeps the low 32 bits of the long result, so only the first four bytes of the
    	// span survive.
    	return (int)toLongLE(data, offset, length);
    }
     

    /** 
     * validate parameters passed to any of the above methods.
     * Data can't be null and must be large enough to hold offset+length bytes.
     * @return index of the last byte to be used
     * @throws InvalidParameterException
     */
    private static int validateParameters(byte[] data, int offset, int length) throws InvalidParameterException{
        // This is the index of the last byte read, not an exclusive end. The span is offset
        // through lastUsedByte inclusive.
        int lastUsedByte = offset + length-1;
        if(data == null){
            throw new InvalidParameterException("data array can not be null");
        }
        if(offset<0||length<0){
            throw new InvalidParameterException("offset or length are negative"
                                                 +"offset: "+offset+", length: "+length );
        }
        // The span must end inside the array. Otherwise the loops would throw
        // ArrayIndexOutOfBoundsException instead.
        if(lastUsedByte>=data.length){
            throw new InvalidParameterException("offest: "+offset+"+ length: "+length
                                                 +">= data array length: "+data.length);
        }
        return lastUsedByte;
    }
    
   /**
   * Convert a byte containing an unsigned integer value
   * into a short containing the unsigned value
   * @param data to convert to unsigned integer
   * @return short integer with unsigned value
   */
  static public final short toShort(byte data) {
     // The mask blocks sign extension. For example, (byte)-1 becomes 255, not -1.
     return (short)(0xff &  data);
    }
    
   /**
   * Convert a short containing 2 bytes of unsigned integer data
   * into an int containing the unsigned value
   * @param data to convert to unsigned integer
   * @return integer with unsigned value
   */
  static public final int toInt(short data) {
      // For example, (short)-1 becomes 65535.
      return 0xffff &  data;
  }
    
   /**
   * Convert a byte containing an unsigned integer value
   * into an int containing the unsigned value
   * @param data to convert to unsigned integer
   * @return integer with unsigned value
   */
  static public final int toInt(byte data) {
     return 0xff & data;
    }

    /**
    * Convert a byte containing an unsigned integer value
    * into a long containing the unsigned value
    *
    * @param data to convert to unsigned integer
    * @return long with unsigned value
    */
   static public final long toLong(byte data) {
    return 0xff &  data;
    }
    
   /**
   * Convert a short containing 2 bytes of unsigned integer data
   * into a long containing the unsigned value
   * @param data to convert to unsigned integer
   * @return long with unsigned value
   */
   static public final long toLong(short data) {
       // The int mask is enough here because the masked value is never negative before widening to
       // long.
       return 0xffff & data;
    }

   /**
   * Convert a int containing unsigned integer data
   * into a long containing the unsigned value
   * 
   * @param data to convert to unsigned integer,poss negative value
   * @return a long with the unsigned int value
   */
  static public final long toLong(int data) {
      // The mask must be a long literal. With an int mask the result would be sign-extended again.
      // For example, -1 gives 4294967295.
      return data & 0xffffffffL;
  }
  
  private Unsigned(){
        //This class is not supposed to be instantiated
    }

}
