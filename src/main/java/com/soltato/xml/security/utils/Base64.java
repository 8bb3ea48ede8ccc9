/*
 * Base64 helpers built on java.util.Base64. Encoding gives one unbroken line. Decoding strips all
 * whitespace first and turns malformed input into Base64DecodingException.
 */
package com.soltato.xml.security.utils;

import java.math.BigInteger;

import com.soltato.xml.security.exceptions.Base64DecodingException;

/**
 * Base64 인코딩/디코딩 (줄바꿈 없이 인코딩, 디코딩은 공백과 줄바꿈을 무시)
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** 부호 바이트를 뺀 크기 값(ds:CryptoBinary)을 인코딩한다 */
	public static String encode(BigInteger big) {
		byte[] bytes = big.toByteArray();
		// toByteArray puts a zero sign byte in front when the top bit of the magnitude is set. So
		// 255 gives {0x00, 0xFF} and is encoded as the single byte 0xFF. Zero stays {0x00} because
		// of the length check.
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] magnitude = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
			bytes = magnitude;
		}
		return encode(bytes);
	}

	public static byte[] decode(String data) throws Base64DecodingException {
		try {
			return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecodingException("decoding.general", e);
		}
	}

	public static byte[] decode(byte[] data) throws Base64DecodingException {
		// Bytes are read as US-ASCII, so a non-ASCII byte becomes a replacement character and
		// decoding fails.
		return decode(new String(data, java.nio.charset.StandardCharsets.US_ASCII));
	}
}
