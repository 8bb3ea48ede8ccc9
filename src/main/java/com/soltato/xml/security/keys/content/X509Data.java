package com.soltato.xml.security.keys.content;

import org.w3c.dom.Document;

/**
 * ds:X509Data 엘리먼트 (Santuario X509Data: addCertificate, getElement ...)
 */
public class X509Data extends org.apache.xml.security.keys.content.X509Data {

	public X509Data(Document doc) {
		super(doc);
	}
}
