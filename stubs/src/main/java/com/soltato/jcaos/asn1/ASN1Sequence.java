// Stand-in for the JCAOS toolkit's ASN1Sequence.
package com.soltato.jcaos.asn1;

import java.util.ArrayList;
import java.util.List;

public abstract class ASN1Sequence extends ASN1Object {
	final List<ASN1Object> items;

	ASN1Sequence(ASN1EncodableVector v) {
		items = new ArrayList<ASN1Object>(v.items);
	}

	public ASN1Object getObjectAt(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}
}
