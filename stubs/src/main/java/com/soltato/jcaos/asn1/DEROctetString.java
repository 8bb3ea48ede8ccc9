// Stand-in for the JCAOS toolkit's DEROctetString.
package com.soltato.jcaos.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class DEROctetString extends ASN1Object {
	private final byte[] octets;

	public DEROctetString(byte[] octets) {
		this.octets = octets.clone();
	}

	public static DEROctetString getInstance(Object obj) {
		if (obj instanceof DEROctetString)
			return (DEROctetString) obj;
		throw new IllegalArgumentException("not an OCTET STRING: " + obj);
	}

	public byte[] getOctets() {
		return octets.clone();
	}

	@Override
	ASN1Primitive toBC() {
		return new org.bouncycastle.asn1.DEROctetString(octets);
	}
}
