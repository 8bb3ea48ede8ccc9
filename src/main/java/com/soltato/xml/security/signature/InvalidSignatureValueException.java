/*
 * An XMLSignatureException subtype that carries only a message id, with no cause.
 */
package com.soltato.xml.security.signature;

public class InvalidSignatureValueException extends XMLSignatureException {

	private static final long serialVersionUID = 1L;

	public InvalidSignatureValueException(String _msgID) {
		super(_msgID);
	}
}
