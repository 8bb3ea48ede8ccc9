/*
 * Thin wrapper over the library KeyInfo that forwards certificate data and lookups, and rethrows
 * lookup failures as this package's KeyResolverException with the same message and cause.
 */
package com.soltato.xml.security.keys;

import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.soltato.xml.security.encryption.EncryptedKey;
import com.soltato.xml.security.keys.content.X509Data;
import com.soltato.xml.security.keys.keyresolver.KeyResolverException;

/**
 * ds:KeyInfo 엘리먼트 (Santuario KeyInfo 를 감싼다)
 */
public class KeyInfo {

	private final org.apache.xml.security.keys.KeyInfo keyInfo;

	public KeyInfo(Document doc) {
		// Builds a new ds:KeyInfo element owned by doc.
		this(new org.apache.xml.security.keys.KeyInfo(doc));
	}

	public KeyInfo(org.apache.xml.security.keys.KeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public void add(X509Data x509Data) {
		keyInfo.add(x509Data);
	}

	public void add(EncryptedKey encryptedKey) {
		// The element is appended straight into the DOM, so the EncryptedKey element moves here
		// from any earlier parent.
		keyInfo.getElement().appendChild(encryptedKey.getElement());
	}

	/**
	 * KeyInfo 의 X509Data 에서 인증서를 찾는다.
	 * @return 인증서, 없으면 null
	 */
	public X509Certificate getX509Certificate() throws KeyResolverException {
		try {
			return keyInfo.getX509Certificate();
		} catch (org.apache.xml.security.keys.keyresolver.KeyResolverException e) {
			throw new KeyResolverException(e.getMessage(), e);
		}
	}

	public Element getElement() {
		return keyInfo.getElement();
	}
}
