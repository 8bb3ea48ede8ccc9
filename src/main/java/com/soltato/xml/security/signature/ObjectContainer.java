package com.soltato.xml.security.signature;

import org.w3c.dom.Document;

/**
 * ds:Object 엘리먼트 (enveloping 서명의 대상 데이터를 담는다)
 */
public class ObjectContainer extends org.apache.xml.security.signature.ObjectContainer {

	public ObjectContainer(Document doc) {
		super(doc);
	}
}
