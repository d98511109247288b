/*
 * Static helpers that convert text or bytes to and from standard Base64, using one shared JDK
 * encoder and decoder.
 */
package com.elbenia.sflowtrend.support;

import java.nio.charset.Charset;
import java.util.Base64;

public class Base64Codec {

    private static Base64.Decoder DECODER = Base64.getDecoder();
    private static Base64.Encoder ENCODER = Base64.getEncoder();

    public static String encodeBase64(String s, Charset charset) {
        return new String(ENCODER.encode(s.getBytes(charset)));
    }

    /**
     * Invalid Base64 input makes the JDK decoder throw IllegalArgumentException.
     */
    public static String decodeBase64(String s, Charset charset) {
        return new String(DECODER.decode(s), charset);
    }

    public static String encodeToBase64String(byte[] bytes) {
        return ENCODER.encodeToString(bytes);
    }

    public static byte[] decodeToBytes(String s) {
        return DECODER.decode(s);
    }


}
