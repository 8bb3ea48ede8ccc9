// Stand-in for the SafeNet Luna JCA provider: the "Luna" key store on the token stand-in, and X.509 certificates.
package com.chrysalisits.crypto;

import java.security.Provider;

public final class LunaJCAProvider extends Provider {
	public static final String NAME = "LunaJCAProvider";

	public LunaJCAProvider() {
		super(NAME, "1.0", "Luna HSM stand-in (PKCS#12 token)");
		put("KeyStore.Luna", LunaKeyStore.class.getName());
		put("CertificateFactory.X.509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
	}
}
