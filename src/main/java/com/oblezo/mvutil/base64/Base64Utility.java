package com.oblezo.mvutil.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class is used for converting to and from base64, using the
 * Base64DecoderStream and Base64EncoderStream classes.
 */
public abstract class Base64Utility {
  /**
   * Decode a base64-encoded string to a byte array.
   *   
   * @param data The base64-encoded string
   * @return the decoded data
   * @throws IOException
   */
  public static byte[] decode(String data) throws IOException {
    // The string is turned into bytes with the platform default charset, so it should only hold
    // base64 alphabet characters.
    return decode(data.getBytes());
  }
  
  /**
   * Decode a base64-encoded byte array to another byte array.
   *   
   * @param data The base64-encoded data
   * @return the decoded data
   * @throws IOException
   */
  public static byte[] decode(byte[] data) throws IOException {
    ByteArrayInputStream input = new ByteArrayInputStream(data);
    Base64DecoderStream decoder = new Base64DecoderStream(input);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int octet;
    // The decoder returns a negative value once the input is exhausted; every non-negative value
    // is one decoded byte written as is.
    while ((octet = decoder.read()) >= 0) {
      output.write(octet);
    }
    return output.toByteArray();
  }
  
  /**
   * Encode a string to a base64-encoded string.
   * 
   * @param data The data to base64-encode
   * @return the base64-encoded string
   */
  public static String encode(String data) throws IOException {
    return encode(data.getBytes());
  }
  
  /**
   * Encode a byte array to a base64-encoded string.
   * 
   * @param data The data to base64-encode
   * @return the base64-encoded string
   */
  public static String encode(byte[] data) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // -1: no line length limit
    Base64EncoderStream encoder =
        new Base64EncoderStream(output, -1);
    // Flushing the encoder before reading the output pushes out any buffered trailing group, so
    // the result ends with its final characters and padding.
    encoder.write(data, 0, data.length);
    encoder.flush();
    output.flush();
    // The encoded bytes are ASCII, so converting with the default charset leaves them unchanged.
    return new String(output.toByteArray());
  }
}
