// Stand-in for the JCAOS toolkit's UseOrderException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class UseOrderException extends Exception {
	public UseOrderException(String message) {
		super(message);
	}
}
