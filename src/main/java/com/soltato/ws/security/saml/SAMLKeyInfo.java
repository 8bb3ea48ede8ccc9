/*
 * Pairs a SAML assertion with the key material found for it, held as certificates, a raw secret,
 * or a public key.
 */
package com.soltato.ws.security.saml;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.opensaml.SAMLAssertion;

public class SAMLKeyInfo {
	private X509Certificate[] certs;
	private byte[] secret;
	private PublicKey publicKey;
	
	SAMLAssertion assertion;

	/**
	 * Each constructor sets only one of the three key fields and leaves the other two null, so
	 * callers must check which getter returns non-null.
	 */
	public SAMLKeyInfo(SAMLAssertion assertions, X509Certificate[] certs) {
		this.certs = certs;
		this.assertion = assertions;
	}

	public SAMLKeyInfo(SAMLAssertion assertions, byte[] secret) {
		this.secret = secret;
		this.assertion = assertions;
	}

	public SAMLKeyInfo(SAMLAssertion assertions, PublicKey publicKey) {
		this.publicKey = publicKey;
		this.assertion = assertions;
	}

	public X509Certificate[] getCerts() {
		return certs;
	}

	public byte[] getSecret() {
		return secret;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public SAMLAssertion getAssertion() {
		return assertion;
	}
}
