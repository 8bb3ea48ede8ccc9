// Stand-in for the JCAOS toolkit's PEM decoder: the Base64 body between the -----BEGIN/END----- lines, as DER.
package com.soltato.jcaos.util.encoders;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class PEM {
	private PEM() {
	}

	/** PEM in, DER out; input that is not PEM is taken as DER already. */
	public static byte[] decode(byte[] pem) throws IOException {
		String text = new String(pem, StandardCharsets.US_ASCII);
		int begin = text.indexOf("-----BEGIN");
		if (begin < 0)
			return pem;
		int body = text.indexOf('\n', text.indexOf("-----", begin + 10));
		int end = text.indexOf("-----END", body);
		if (body < 0 || end < 0)
			throw new IOException("malformed PEM");
		try {
			return Base64.decode(text.substring(body + 1, end));
		} catch (IllegalArgumentException e) {
			throw new IOException("malformed PEM: " + e.getMessage());
		}
	}
}
