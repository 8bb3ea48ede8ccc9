// Stand-in for the JCAOS toolkit's Base64 encoder (MIME decoding: line breaks and blanks are skipped).
package com.soltato.jcaos.util.encoders;

import java.nio.charset.StandardCharsets;

public final class Base64 {
	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data, StandardCharsets.US_ASCII));
	}
}
