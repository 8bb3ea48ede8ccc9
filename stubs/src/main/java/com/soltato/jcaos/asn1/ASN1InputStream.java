// Stand-in for the JCAOS toolkit's ASN1InputStream: BouncyCastle parses, the result comes back in JCAOS types.
package com.soltato.jcaos.asn1;

import java.io.IOException;

public class ASN1InputStream {
	private final org.bouncycastle.asn1.ASN1InputStream in;

	public ASN1InputStream(byte[] data) {
		in = new org.bouncycastle.asn1.ASN1InputStream(data);
	}

	/** The next value, or null at the end. */
	public ASN1Object readObject() throws IOException {
		org.bouncycastle.asn1.ASN1Primitive p = in.readObject();
		return p == null ? null : ASN1Object.of(p);
	}
}
