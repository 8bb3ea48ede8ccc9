// Stand-in for the SafeNet Luna HSM token manager: the "token" is the PKCS#12 file named by the system property
// luna.token.p12, opened with the Login password. Getting the manager installs the LunaJCAProvider provider.
package com.chrysalisits.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

public final class LunaTokenManager {
	public static final String TOKEN_FILE_PROPERTY = "luna.token.p12";
	private static final LunaTokenManager INSTANCE = new LunaTokenManager();

	private KeyStore token;
	private char[] pin;

	private LunaTokenManager() {
	}

	public static LunaTokenManager getInstance() {
		synchronized (LunaTokenManager.class) {
			if (Security.getProvider(LunaJCAProvider.NAME) == null)
				Security.addProvider(new LunaJCAProvider());
		}
		return INSTANCE;
	}

	/** Opens the token with its password; a wrong password fails here. */
	public synchronized void Login(String password) throws IOException, GeneralSecurityException {
		String file = System.getProperty(TOKEN_FILE_PROPERTY);
		if (file == null)
			throw new IOException("No token: system property " + TOKEN_FILE_PROPERTY + " is not set");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password.toCharArray());
		}
		token = ks;
		pin = password.toCharArray();
	}

	synchronized KeyStore token() throws IOException {
		if (token == null)
			throw new IOException("Not logged in to the token");
		return token;
	}

	synchronized char[] pin() {
		return pin;
	}
}
