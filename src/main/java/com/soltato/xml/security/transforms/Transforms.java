/*
 * Wraps the library Transforms for one document, turning the library's XMLSecurityException into
 * TransformationException with the same message and the original as cause.
 */
package com.soltato.xml.security.transforms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ds:Transforms 엘리먼트 (Santuario Transforms 를 감싼다)
 */
public class Transforms {

	private final org.apache.xml.security.transforms.Transforms transforms;

	public Transforms(Document doc) {
		transforms = new org.apache.xml.security.transforms.Transforms(doc);
	}

	public void addTransform(String transformURI) throws TransformationException {
		try {
			// Each call appends, so the call order is the order in which the transforms are listed
			// and applied.
			transforms.addTransform(transformURI);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new TransformationException(e.getMessage(), e);
		}
	}

	/**
	 * 인자 엘리먼트(예: XPath 변환의 ds:XPath)를 가진 변환을 더한다.
	 */
	public void addTransform(String transformURI, Element contextChild) throws TransformationException {
		try {
			transforms.addTransform(transformURI, contextChild);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new TransformationException(e.getMessage(), e);
		}
	}

	/** 감싼 Santuario Transforms */
	public org.apache.xml.security.transforms.Transforms getTransforms() {
		// This is the wrapped object itself, so any change made through it shows in this wrapper.
		return transforms;
	}
}
