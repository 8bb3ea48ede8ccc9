/*
 * Transform error that always wraps an underlying exception; Transforms uses it to rethrow library
 * failures with their message.
 */
package com.soltato.xml.security.transforms;

import com.soltato.xml.security.exceptions.XMLSecurityException;

public class TransformationException extends XMLSecurityException {

	private static final long serialVersionUID = 1L;

	public TransformationException(String _msgID, Exception _originalException) {
		super(_msgID, _originalException);
	}
}
