// Stand-in for the JCAOS toolkit's ASN1EncodableVector: an ordered list of ASN.1 values.
package com.soltato.jcaos.asn1;

import java.util.ArrayList;
import java.util.List;

public class ASN1EncodableVector {
	final List<ASN1Object> items = new ArrayList<ASN1Object>();

	public void add(ASN1Object obj) {
		items.add(obj);
	}

	public int size() {
		return items.size();
	}

	static org.bouncycastle.asn1.ASN1EncodableVector toBC(List<ASN1Object> items) {
		org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
		for (ASN1Object o : items)
			v.add(o.toBC());
		return v;
	}
}
