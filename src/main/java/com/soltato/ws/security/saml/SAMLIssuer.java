/*
 * Declares a SAML assertion issuer: it creates assertions, exposes the issuer's crypto, key name
 * and key password, and accepts user crypto, name and document.
 */
package com.soltato.ws.security.saml;

import com.soltato.ws.security.components.crypto.Crypto;

import org.opensaml.SAMLAssertion;
import org.w3c.dom.Document;

public interface SAMLIssuer {
	public SAMLAssertion newAssertion();
	
	public void setUserCrypto(Crypto crypto);

	public void setUsername(String userName);
	
	public Crypto getIssuerCrypto();

	public String getIssuerKeyName();

	public String getIssuerKeyPassword();

	public boolean isSenderVouches();

	public void setInstanceDoc(Document doc);
}
