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
		byte[] b = big.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] t = new byte[b.length - 1];
			System.arraycopy(b, 1, t, 0, t.length);
			b = t;
		}
		return encode(b);
	}

	public static byte[] decode(String data) throws Base64DecodingException {
		try {
			return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecodingException("decoding.general", e);
		}
	}

	public static byte[] decode(byte[] data) throws Base64DecodingException {
		return decode(new String(data, java.nio.charset.StandardCharsets.US_ASCII));
	}
}
