// Stand-in for the JCAOS toolkit's BuildCertPathException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class BuildCertPathException extends Exception {
	public BuildCertPathException(String message) {
		super(message);
	}
}
