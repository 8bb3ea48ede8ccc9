// Stand-in for the JCAOS toolkit's RevocationCheckException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class RevocationCheckException extends Exception {
	public RevocationCheckException(String message) {
		super(message);
	}
}
