// Stand-in for the JCAOS toolkit's ASN.1 object base: a JCAOS-typed view of a BouncyCastle ASN.1 value.
package com.soltato.jcaos.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Object {
	abstract ASN1Primitive toBC();

	public byte[] getDEREncoded() {
		try {
			return toBC().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Wraps a parsed BouncyCastle value in the JCAOS type for it. */
	static ASN1Object of(ASN1Primitive p) {
		if (p instanceof org.bouncycastle.asn1.ASN1Sequence)
			return new DERSequence(elements(((org.bouncycastle.asn1.ASN1Sequence) p).toArray()));
		if (p instanceof org.bouncycastle.asn1.ASN1Set)
			return new DERSet(elements(((org.bouncycastle.asn1.ASN1Set) p).toArray()));
		if (p instanceof org.bouncycastle.asn1.ASN1Integer)
			return new DERInteger(((org.bouncycastle.asn1.ASN1Integer) p).getValue());
		if (p instanceof org.bouncycastle.asn1.ASN1OctetString)
			return new DEROctetString(((org.bouncycastle.asn1.ASN1OctetString) p).getOctets());
		return new ASN1Object() {
			@Override
			ASN1Primitive toBC() {
				return p;
			}
		};
	}

	private static ASN1EncodableVector elements(org.bouncycastle.asn1.ASN1Encodable[] items) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (org.bouncycastle.asn1.ASN1Encodable e : items)
			v.add(of(e.toASN1Primitive()));
		return v;
	}
}
