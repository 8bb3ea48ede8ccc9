/*
 * Encryption error that carries a message id and optionally the causing exception; because it
 * extends XMLSecurityException, catching that type covers it too.
 */
package com.soltato.xml.security.encryption;

import com.soltato.xml.security.exceptions.XMLSecurityException;

public class XMLEncryptionException extends XMLSecurityException {

	private static final long serialVersionUID = 1L;

	public XMLEncryptionException(String _msgID) {
		super(_msgID);
	}

	public XMLEncryptionException(String _msgID, Exception _originalException) {
		super(_msgID, _originalException);
	}
}
