/*
 * Base exception for XML security errors. Each constructor builds the message in one of three
 * ways: from a message ID alone, from the ID followed by its arguments as a comma-separated list,
 * or from the source object's class name; a cause can be attached as well.
 */
package com.soltato.xml.security.exceptions;

import java.text.MessageFormat;

/**
 * XML 보안 처리 중 발생하는 예외의 기본 클래스
 */
public class XMLSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLSecurityException() {
		super("Missing message string");
	}

	public XMLSecurityException(String _msgID) {
		super(_msgID);
	}

	public XMLSecurityException(String _msgID, Object exArgs[]) {
		// When exArgs is null the message is the ID alone. Otherwise placeholders builds "{0},
		// {1}" for two arguments, so ("id", {"a", 5}) gives "id a, 5". An empty array leaves just
		// the ID and a trailing space.
		super(exArgs == null ? _msgID : _msgID + " " + MessageFormat.format(placeholders(exArgs.length), exArgs));
	}

	public XMLSecurityException(String _msgID, Exception _originalException) {
		super(_msgID, _originalException);
	}

	public XMLSecurityException(String _msgID, Object exArgs[], Exception _originalException) {
		this(_msgID, exArgs);
		initCause(_originalException);
	}

	/** 예외를 발생시킨 객체의 클래스 이름을 메시지 앞에 붙인다 */
	public XMLSecurityException(Object source, String message) {
		// source must not be null. A source of class Foo gives "Foo: " followed by the message.
		super(source.getClass().getSimpleName() + ": " + message);
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "" : ", ").append('{').append(i).append('}');
		}
		return sb.toString();
	}
}
