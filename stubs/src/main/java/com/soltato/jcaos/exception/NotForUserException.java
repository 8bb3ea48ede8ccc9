// Stand-in for the JCAOS toolkit's NotForUserException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class NotForUserException extends Exception {
	public NotForUserException(String message) {
		super(message);
	}
}
