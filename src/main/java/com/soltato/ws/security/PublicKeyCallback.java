/*
 * Carries a public key to a CallbackHandler and brings back its verdict: the handler reads
 * getPublicKey and calls setVerified, and the caller then reads isVerified, which stays false
 * until set.
 */
package com.soltato.ws.security;

import java.security.PublicKey;

import javax.security.auth.callback.Callback;

/**
 * 서명에 담긴 공개키를 신뢰하는지 CallbackHandler에게 묻는 콜백
 */
public class PublicKeyCallback implements Callback {
	private final PublicKey publicKey;
	private boolean verified;

	public PublicKeyCallback(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isVerified() {
		return verified;
	}
}
