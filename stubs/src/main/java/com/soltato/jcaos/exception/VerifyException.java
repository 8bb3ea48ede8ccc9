// Stand-in for the JCAOS toolkit's VerifyException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class VerifyException extends Exception {
	public VerifyException(String message) {
		super(message);
	}
}
