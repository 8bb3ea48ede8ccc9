/*
 * Checked exception that carries a numeric error code along with its message; the message text is
 * built from the code's description, an optional message id and optional arguments. Handlers and
 * message builders pick a code constant and an id string when they throw it.
 */
package com.soltato.ws.security;

import java.rmi.RemoteException;
import java.util.Arrays;

/**
 * WS-Security 처리 중 발생하는 예외 (오류 코드와 메시지 키를 가진다)
 */
public class WSSecurityException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public static final int FAILURE = 0;
	public static final int UNSUPPORTED_SECURITY_TOKEN = 1;
	public static final int UNSUPPORTED_ALGORITHM = 2;
	public static final int INVALID_SECURITY = 3;
	public static final int INVALID_SECURITY_TOKEN = 4;
	public static final int FAILED_AUTHENTICATION = 5;
	public static final int FAILED_CHECK = 6;
	public static final int SECURITY_TOKEN_UNAVAILABLE = 7;
	public static final int MESSAGE_EXPIRED = 8;
	public static final int FAILED_ENCRYPTION = 9;
	public static final int FAILED_SIGNATURE = 10;
	public static final int FAILED_CERT_VERIFY = 11;

	/**
	 * Indexed by error code, so the entries must stay in the same order as the constants 0 to 11.
	 */
	private static final String[] DESCRIPTIONS = {
		"General security error", "An unsupported token was provided",
		"An unsupported signature or encryption algorithm was used", "An error was discovered processing the <wsse:Security> header",
		"An invalid security token was provided", "The security token could not be authenticated or authorized",
		"The signature or decryption was invalid", "Referenced security token could not be retrieved",
		"The message has expired", "Encryption failed", "Signature creation failed", "Certificate verification failed"
	};

	private int errorCode;

	/**
	 * Uses the message as given and records the code as FAILURE.
	 */
	public WSSecurityException(String message) {
		super(message);
		this.errorCode = FAILURE;
	}

	public WSSecurityException(int errorCode) {
		this(errorCode, null, null);
	}

	public WSSecurityException(int errorCode, String msgId, Object[] args) {
		super(describe(errorCode, msgId, args));
		this.errorCode = errorCode;
	}

	public WSSecurityException(int errorCode, String msgId, Object[] args, Throwable cause) {
		super(describe(errorCode, msgId, args), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	private static String describe(int errorCode, String msgId, Object[] args) {
		// A code outside 0..11 falls back to "Error <code>"; for example, code 3 with id
		// "noSignatureConfirmation" and null args gives "An error was discovered processing the
		// <wsse:Security> header (noSignatureConfirmation)".
		String text = errorCode >= 0 && errorCode < DESCRIPTIONS.length ? DESCRIPTIONS[errorCode] : "Error " + errorCode;
		if (msgId != null) {
			text += " (" + msgId + ")";
		}
		// An empty array adds nothing; a single argument x appends ": [x]".
		if (args != null && args.length > 0) {
			text += ": " + Arrays.toString(args);
		}
		return text;
	}
}
