// Stand-in for the JCAOS toolkit's ObtainCertPathException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class ObtainCertPathException extends Exception {
	public ObtainCertPathException(String message) {
		super(message);
	}
}
