// Stand-in for the JCAOS toolkit's ValidateCertPathException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class ValidateCertPathException extends Exception {
	public ValidateCertPathException(String message) {
		super(message);
	}
}
