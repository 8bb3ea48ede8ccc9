/*
 * Exception for failures while loading Crypto material; errorCode and msgId only shape the
 * message, for example "Error 2 (msg)", and are not kept as fields.
 */
package com.soltato.ws.security.components.crypto;

import java.util.Arrays;

/**
 * Crypto(키 저장소, 인증서 설정) 적재 중 발생하는 예외
 */
public class CredentialException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialException(int errorCode, String msgId, Throwable cause) {
		this(errorCode, msgId, null, cause);
	}

	public CredentialException(int errorCode, String msgId, Object[] args, Throwable cause) {
		super("Error " + errorCode + " (" + msgId + ")" + (args == null ? "" : ": " + Arrays.toString(args)), cause);
	}
}
