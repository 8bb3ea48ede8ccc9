// Stand-in for the JCAOS toolkit's DERSequence (DER by BouncyCastle).
package com.soltato.jcaos.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERSequence extends ASN1Sequence {
	public DERSequence(ASN1EncodableVector v) {
		super(v);
	}

	public static DERSequence getInstance(Object obj) {
		if (obj instanceof DERSequence)
			return (DERSequence) obj;
		throw new IllegalArgumentException("not a SEQUENCE: " + obj);
	}

	@Override
	ASN1Primitive toBC() {
		return new org.bouncycastle.asn1.DERSequence(ASN1EncodableVector.toBC(items));
	}
}
