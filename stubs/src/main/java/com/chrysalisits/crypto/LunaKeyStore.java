// Stand-in for the Luna "Luna" KeyStore: serves, read only, the entries of the logged-in token (LunaTokenManager).
package com.chrysalisits.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class LunaKeyStore extends KeyStoreSpi {
	private KeyStore token;

	/** Key passwords do not apply on the token: its keys are opened with the Login password. */
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return token.getKey(alias, LunaTokenManager.getInstance().pin());
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> token.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> token.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> token.getCreationDate(alias));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("The token stand-in is read only");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("The token stand-in is read only");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("The token stand-in is read only");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("The token stand-in is read only");
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(() -> token.aliases());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> token.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(() -> token.size());
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> token.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> token.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> token.getCertificateAlias(cert));
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("The token stand-in is read only");
	}

	/** The stream and password are not used: the store is the logged-in token. */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		token = LunaTokenManager.getInstance().token();
	}

	private interface Call<T> {
		T run() throws KeyStoreException;
	}

	private static <T> T call(Call<T> c) {
		try {
			return c.run();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
