// Stand-in for the JCAOS toolkit's CTLException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class CTLException extends Exception {
	public CTLException(String message) {
		super(message);
	}
}
