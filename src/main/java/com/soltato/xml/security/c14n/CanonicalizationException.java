/*
 * Canonicalization error carried as a message id only, with no cause, under XMLSecurityException.
 */
package com.soltato.xml.security.c14n;

import com.soltato.xml.security.exceptions.XMLSecurityException;

public class CanonicalizationException extends XMLSecurityException {

	private static final long serialVersionUID = 1L;

	public CanonicalizationException(String _msgID) {
		super(_msgID);
	}
}
