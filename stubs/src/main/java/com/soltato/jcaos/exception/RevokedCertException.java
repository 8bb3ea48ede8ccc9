// Stand-in for the JCAOS toolkit's RevokedCertException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class RevokedCertException extends Exception {
	public RevokedCertException(String message) {
		super(message);
	}
}
