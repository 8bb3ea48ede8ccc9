// Stand-in for the JCAOS toolkit's AlgorithmException (the maker's crypto toolkit is not available).
package com.soltato.jcaos.exception;

public class AlgorithmException extends Exception {
	public AlgorithmException(String message) {
		super(message);
	}
}
