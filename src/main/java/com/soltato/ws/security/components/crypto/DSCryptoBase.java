/*
 * Provides the certificate handling shared by the crypto implementations: building an X.509
 * certificate factory from the configured provider, converting between PkiPath bytes and
 * certificate arrays, and finding aliases. Alias lookups never read a key store. They scan the
 * calling thread's cryptoConf map, so a thread must store its alias-to-configuration map there
 * before calling getCertificates or any getAliasForX509Cert variant; otherwise those return null
 * or an empty result. Each lookup variant wraps its criterion in a Match and hands it to aliases,
 * which tests every entry's certificate, while firstAlias keeps only the first hit. Parse and
 * encode failures surface as WSSecurityException.
 */
package com.soltato.ws.security.components.crypto;

import com.soltato.ws.security.WSSecurityException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * <br>DSCryptoBase : JCAOSCrypto, LUNACrypto 의 공통 부모 (WSS4J 1.5 AbstractCrypto 대응)
 * <pre>
 - 인증서 팩토리, 인증서 목록(PkiPath) 변환, 별칭(alias) 검색
 - 별칭은 쓰레드별 인증서 설정(cryptoConf: alias -> CryptoXMLConfigureData)에서 찾는다
 </pre>
 */
public abstract class DSCryptoBase implements Crypto {

	/**
	 * Supplies the provider name and the default alias; while it is null both getters return null
	 * and the JDK default certificate factory is used.
	 */
	protected Properties properties = null;

	/** Luna 토큰의 키 저장소: LUNACrypto 는 한 번만 적재하므로 인스턴스 사이에 공유한다 */
	protected static KeyStore keystore = null;

	/** 쓰레드별 alias -> CryptoXMLConfigureData */
	protected static ThreadLocal<Map<String, CryptoXMLConfigureData>> cryptoConf = new ThreadLocal<Map<String, CryptoXMLConfigureData>>();

	/**
	 * Certificate predicate consumed by aliases; test may throw any exception, which aliases turns
	 * into a noCertsFound failure unless it is already a WSSecurityException.
	 */
	private interface Match {
		boolean test(X509Certificate cert) throws Exception;
	}

	protected String getCryptoProvider() {
		return properties == null ? null : properties.getProperty("com.soltato.ws.security.crypto.merlin.cert.provider");
	}

	public String getDefaultX509Alias() {
		return properties == null ? null : properties.getProperty("com.soltato.ws.security.crypto.merlin.keystore.alias");
	}

	/** provider 가 X.509 를 제공하면 그 provider 의, 아니면 기본 인증서 팩토리 */
	public CertificateFactory getCertificateFactory() throws WSSecurityException {
		String provider = getCryptoProvider();
		// An unknown provider name yields null here, so it falls back to the default factory
		// instead of failing.
		Provider p = provider == null ? null : Security.getProvider(provider);
		try {
			// The named provider is used only if it actually offers an X.509 CertificateFactory
			// service; otherwise the JDK default factory is used.
			if (p != null && p.getService("CertificateFactory", "X.509") != null)
				return CertificateFactory.getInstance("X.509", p);
			return CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "unsupportedCertType", null, e);
		}
	}

	public X509Certificate loadCertificate(InputStream in) throws WSSecurityException {
		try {
			// A parse failure or a non-X.509 result from the factory is reported as parseError.
			return (X509Certificate) getCertificateFactory().generateCertificate(in);
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "parseError", null, e);
		}
	}

	public X509Certificate[] getX509Certificates(byte[] data, boolean reverse) throws WSSecurityException {
		try {
			// The bytes must be a PkiPath encoding; reverse flips the order in which the factory
			// returns the certificates.
			List<? extends Certificate> list = getCertificateFactory().generateCertPath(new ByteArrayInputStream(data), "PkiPath").getCertificates();
			X509Certificate[] certs = new X509Certificate[list.size()];
			for (int i = 0; i < certs.length; i++)
				certs[reverse ? certs.length - 1 - i : i] = (X509Certificate) list.get(i);
			return certs;
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "parseError", null, e);
		}
	}

	public byte[] getCertificateData(boolean reverse, X509Certificate[] certs) throws WSSecurityException {
		// Copies into a new list, so reversing does not reorder the caller's array; a bare
		// Arrays.asList view would write through to it.
		List<X509Certificate> list = new ArrayList<X509Certificate>(Arrays.asList(certs));
		if (reverse)
			Collections.reverse(list);
		try {
			return getCertificateFactory().generateCertPath(list).getEncoded("PkiPath");
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "encodeError", null, e);
		}
	}

	public X509Certificate[] getCertificates(String certAlias) throws WSSecurityException {
		Map<String, CryptoXMLConfigureData> conf = cryptoConf.get();
		// Returns null, not an empty array, when the thread has no map, the alias is absent or its
		// entry has no certificate; only that single certificate is returned, never a chain.
		CryptoXMLConfigureData data = conf == null ? null : conf.get(certAlias);
		if (data == null || data.getX509Certificate() == null)
			return null;
		return new X509Certificate[] { data.getX509Certificate() };
	}

	public String getAliasForX509Cert(final Certificate cert) throws WSSecurityException {
		return firstAlias(new Match() {
			public boolean test(X509Certificate c) {
				// Relies on Certificate.equals, which compares encoded forms.
				return c.equals(cert);
			}
		});
	}

	/** 발급자 DN 으로 찾는다 */
	public String getAliasForX509Cert(String dn) throws WSSecurityException {
		// A null serial makes the match ignore serial numbers, so the first certificate issued by
		// that DN wins.
		return getAliasForX509Cert(dn, null);
	}

	public String getAliasForX509Cert(String issuer, final BigInteger serialNumber) throws WSSecurityException {
		// Parsing the DN first means a malformed string throws IllegalArgumentException before any
		// lookup; X500Principal equality compares canonical forms, so case or spacing differences
		// in the DN still match.
		final X500Principal name = new X500Principal(issuer);
		return firstAlias(new Match() {
			public boolean test(X509Certificate c) {
				return name.equals(c.getIssuerX500Principal()) && (serialNumber == null || serialNumber.equals(c.getSerialNumber()));
			}
		});
	}

	/** Subject Key Identifier 로 찾는다 */
	public String getAliasForX509Cert(final byte[] data) throws WSSecurityException {
		return firstAlias(new Match() {
			public boolean test(X509Certificate c) throws Exception {
				// A WSSecurityException from getSKIBytesFromCert passes through aliases unchanged.
				return Arrays.equals(data, getSKIBytesFromCert(c));
			}
		});
	}

	/** SHA-1 thumbprint 로 찾는다 */
	public String getAliasForX509CertThumb(final byte[] data) throws WSSecurityException {
		return firstAlias(new Match() {
			public boolean test(X509Certificate c) throws Exception {
				// The data must be the raw 20-byte SHA-1 digest of the certificate's DER encoding.
				return Arrays.equals(data, MessageDigest.getInstance("SHA-1").digest(c.getEncoded()));
			}
		});
	}

	/** 확장이 없으면 공개키의 SHA-1 (RFC 3280 4.2.1.2 (1)) */
	public byte[] getSKIBytesFromCert(X509Certificate cert) throws WSSecurityException {
		try {
			// The extension value arrives as an OCTET STRING wrapping the encoded identifier,
			// hence the two-level unwrap below.
			byte[] ext = cert.getExtensionValue("2.5.29.14");
			if (ext == null)
				return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert.getPublicKey()).getKeyIdentifier();
			return SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier();
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.UNSUPPORTED_SECURITY_TOKEN, "noSKIHandling", new Object[] { e.getMessage() }, e);
		}
	}

	public String[] getAliasesForDN(String subjectDN) throws WSSecurityException {
		final X500Principal name = new X500Principal(subjectDN);
		// Collects every alias whose subject matches; the result is an empty array when nothing
		// matches or the thread has no map.
		List<String> found = aliases(new Match() {
			public boolean test(X509Certificate c) {
				return name.equals(c.getSubjectX500Principal());
			}
		});
		return found.toArray(new String[found.size()]);
	}

	private String firstAlias(Match match) throws WSSecurityException {
		List<String> found = aliases(match);
		// The first match in the map's iteration order, or null when nothing matches.
		return found.isEmpty() ? null : found.get(0);
	}

	private List<String> aliases(Match match) throws WSSecurityException {
		List<String> found = new ArrayList<String>();
		Map<String, CryptoXMLConfigureData> conf = cryptoConf.get();
		// A thread without a map yields an empty list, not an error.
		if (conf == null)
			return found;
		try {
			for (Map.Entry<String, CryptoXMLConfigureData> e : conf.entrySet()) {
				X509Certificate c = e.getValue().getX509Certificate();
				// Entries without a certificate are skipped rather than passed to the predicate.
				if (c != null && match.test(c))
					found.add(e.getKey());
			}
		} catch (WSSecurityException e) {
			// An already typed exception keeps its own error code.
			throw e;
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.FAILURE, "noCertsFound", null, e);
		}
		return found;
	}
}
