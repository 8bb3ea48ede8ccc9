/*
 * Adds no state or behaviour to XMLSecurityException. Each of its five constructors passes its
 * message ID, argument array and wrapped exception unchanged to the matching superclass
 * constructor, so formatting and cause handling are decided there.
 */
package com.soltato.xml.security.keys.keyresolver;

import com.soltato.xml.security.exceptions.XMLSecurityException;

public class KeyResolverException extends XMLSecurityException {

	private static final long serialVersionUID = 1L;

	public KeyResolverException() {
		super();
	}

	public KeyResolverException(String _msgID) {
		super(_msgID);
	}

	public KeyResolverException(String _msgID, Object exArgs[]) {
		super(_msgID, exArgs);
	}
    public KeyResolverException(String _msgID, Exception _originalException) {
        super(_msgID, _originalException);
    }

    public KeyResolverException(
            String _msgID, Object exArgs[], Exception _originalException
    ) {
        super(_msgID, exArgs, _originalException);
    }
}
