// Stand-in for the JCAOS toolkit's TrustRootException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class TrustRootException extends Exception {
	public TrustRootException(String message) {
		super(message);
	}
}
