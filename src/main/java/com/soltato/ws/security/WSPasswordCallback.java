/*
 * Round-trip holder for a password lookup: the caller fixes the alias at construction, a
 * CallbackHandler fills in setPassword, and getPassword returns null until that happens.
 */
package com.soltato.ws.security;

import javax.security.auth.callback.Callback;

/**
 * 키 별칭(identifier)에 대한 암호를 CallbackHandler에게 묻는 콜백
 */
public class WSPasswordCallback implements Callback {
	private final String identifier;
	private String password;

	public WSPasswordCallback(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
