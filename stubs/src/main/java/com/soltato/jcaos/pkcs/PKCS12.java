// Stand-in for the JCAOS toolkit's PKCS12: opens a PFX (JDK PKCS12 key store) into certificates and private keys.
package com.soltato.jcaos.pkcs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import com.soltato.jcaos.x509.X509Certificate;

public class PKCS12 {
	private final char[] password;
	private final ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
	private final ArrayList<PKCS8PrivateKeyInfo> priKeys = new ArrayList<PKCS8PrivateKeyInfo>();

	public PKCS12(String password) {
		this.password = password.toCharArray();
	}

	/** Each key entry gives its key and its own certificate at the same index; other certificates follow. */
	public void importPFX(byte[] pfx) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(pfx), password);
		ArrayList<Certificate> others = new ArrayList<Certificate>();
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				priKeys.add(new PKCS8PrivateKeyInfo(PrivateKeyInfo.getInstance(ks.getKey(alias, password).getEncoded())));
				certs.add(X509Certificate.getInstance(ks.getCertificate(alias).getEncoded()));
			} else if (ks.getCertificate(alias) != null)
				others.add(ks.getCertificate(alias));
		}
		for (Certificate c : others)
			certs.add(X509Certificate.getInstance(c.getEncoded()));
	}

	public ArrayList<X509Certificate> getCerts() {
		return certs;
	}

	public ArrayList<PKCS8PrivateKeyInfo> getPriKeys() {
		return priKeys;
	}
}
