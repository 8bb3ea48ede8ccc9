// Stand-in for the JCAOS toolkit's JCA provider "JCAOS": each service is BouncyCastle's under the JCAOS name.
package com.soltato;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class JCAOSProvider extends Provider {
	private static final Provider BC = new BouncyCastleProvider();

	private JCAOSProvider() {
		super("JCAOS", "1.0", "JCAOS stand-in (SEED, ARIA, DESede, AES, RSA by BouncyCastle)");
	}

	public static void installProvider() {
		installProvider(false);
	}

	/** Registers the "JCAOS" provider once; with debug on, says which provider serves it. */
	public static synchronized void installProvider(boolean debug) {
		if (Security.getProvider("JCAOS") != null)
			return;
		Security.addProvider(new JCAOSProvider());
		if (debug)
			System.out.println("[JCAOS] provider installed, services by " + BC.getInfo());
	}

	/** KCDSA and HAS-160 have no served implementation: no service, so NoSuchAlgorithmException. */
	@Override
	public Service getService(String type, String algorithm) {
		String alg = algorithm.replaceAll("(?i)PKCSV1_5Padding", "PKCS1Padding");
		if (alg.toUpperCase().matches(".*(KCDSA|HAS-?160).*"))
			return null;
		final Service bc = BC.getService(type, alg);
		if (bc == null)
			return null;
		return new Service(this, type, algorithm, bc.getClassName(), null, null) {
			@Override
			public Object newInstance(Object param) throws java.security.NoSuchAlgorithmException {
				return bc.newInstance(param);
			}

			@Override
			public boolean supportsParameter(Object param) {
				return bc.supportsParameter(param);
			}
		};
	}
}
