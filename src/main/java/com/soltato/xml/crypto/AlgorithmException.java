package com.soltato.xml.crypto;

/**
 * 암호 알고리즘을 만들거나 쓸 수 없을 때 발생한다.
 */
public class AlgorithmException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlgorithmException(String message, Throwable cause) {
		super(message, cause);
	}
}
