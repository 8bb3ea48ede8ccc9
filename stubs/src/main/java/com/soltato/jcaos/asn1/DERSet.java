// Stand-in for the JCAOS toolkit's DERSet (DER by BouncyCastle). Its short names: static a(Object) = getInstance,
// a(int) = getObjectAt, b() = size.
package com.soltato.jcaos.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;

public class DERSet extends ASN1Object {
	private final List<ASN1Object> items;

	public DERSet(ASN1EncodableVector v) {
		items = new ArrayList<ASN1Object>(v.items);
	}

	public static DERSet a(Object obj) {
		if (obj instanceof DERSet)
			return (DERSet) obj;
		throw new IllegalArgumentException("not a SET: " + obj);
	}

	public ASN1Object a(int index) {
		return items.get(index);
	}

	public int b() {
		return items.size();
	}

	@Override
	ASN1Primitive toBC() {
		return new org.bouncycastle.asn1.DERSet(ASN1EncodableVector.toBC(items));
	}
}
