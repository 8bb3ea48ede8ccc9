// Stand-in for the JCAOS toolkit's ParsingException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class ParsingException extends Exception {
	public ParsingException(String message) {
		super(message);
	}
}
