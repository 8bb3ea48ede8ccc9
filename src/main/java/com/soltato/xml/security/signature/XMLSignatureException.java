/*
 * Signature error that carries a message id and optionally the causing exception; catching
 * XMLSecurityException also covers it.
 */
package com.soltato.xml.security.signature;

import com.soltato.xml.security.exceptions.XMLSecurityException;

public class XMLSignatureException extends XMLSecurityException {

	private static final long serialVersionUID = 1L;

	public XMLSignatureException(String _msgID) {
		super(_msgID);
	}

	public XMLSignatureException(String _msgID, Exception _originalException) {
		super(_msgID, _originalException);
	}
}
