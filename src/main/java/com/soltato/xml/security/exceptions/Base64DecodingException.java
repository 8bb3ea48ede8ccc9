/*
 * Base64 decoding error that is always built with both a message id and the causing exception.
 */
package com.soltato.xml.security.exceptions;

public class Base64DecodingException extends XMLSecurityException {

	private static final long serialVersionUID = 1L;

	public Base64DecodingException(String _msgID, Exception _originalException) {
		super(_msgID, _originalException);
	}
}
