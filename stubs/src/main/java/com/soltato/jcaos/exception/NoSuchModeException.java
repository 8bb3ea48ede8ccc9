// Stand-in for the JCAOS toolkit's NoSuchModeException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class NoSuchModeException extends Exception {
	public NoSuchModeException(String message) {
		super(message);
	}
}
