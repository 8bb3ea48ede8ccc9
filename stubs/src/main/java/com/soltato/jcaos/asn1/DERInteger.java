// Stand-in for the JCAOS toolkit's DERInteger.
package com.soltato.jcaos.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERInteger extends ASN1Object {
	private final BigInteger value;

	public DERInteger(int value) {
		this(BigInteger.valueOf(value));
	}

	DERInteger(BigInteger value) {
		this.value = value;
	}

	public static DERInteger getInstance(Object obj) {
		if (obj instanceof DERInteger)
			return (DERInteger) obj;
		throw new IllegalArgumentException("not an INTEGER: " + obj);
	}

	public BigInteger getValue() {
		return value;
	}

	@Override
	ASN1Primitive toBC() {
		return new ASN1Integer(value);
	}
}
