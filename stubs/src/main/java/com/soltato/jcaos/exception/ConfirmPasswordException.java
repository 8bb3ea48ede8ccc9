// Stand-in for the JCAOS toolkit's ConfirmPasswordException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class ConfirmPasswordException extends Exception {
	public ConfirmPasswordException(String message) {
		super(message);
	}
}
