// Stand-in for the JCAOS toolkit's IdentifyException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class IdentifyException extends Exception {
	public IdentifyException(String message) {
		super(message);
	}
}
