package com.soltato.ws.security.processor;

import com.soltato.ws.security.WSDocInfo;
import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.xml.security.exceptions.XMLSecurityException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.Element;

/**
 * This is the interface to process a WS-Security xml stream
 */
public interface Processor {
	
	/**
	 * Get the id.
	 * 
	 * @return the id.
	 */
	public String getId();
	
	/**
	 * Process an element of the SOAP Security header.
	 * 
	 * @param elem
	 *            the element to process
	 * @param sigCrypto
	 *            a crypto implementation to verify signatures
	 * @param encCrypto
	 *            a crypto implementation to decrypt data
	 * @param cb
	 *            a CallbackHandler implementation to obtain passwords
	 * @param wsDocInfo
	 *            the WSDocInfo object
	 * @param actions
	 *            the vector of actions
	 * @param config
	 *            the WSSConfig object
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchProviderException 
	 * @throws XMLSecurityException 
	 * @throws WSSecurityException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void handleToken(
		Element elem,
		Crypto sigCrypto,
		Crypto encCrypto,
		CallbackHandler cb,
		WSDocInfo wsDocInfo,
		Vector actions,
		WSSConfig config
	) throws WSSecurityException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException;
}
