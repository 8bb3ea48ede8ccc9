/*
 * Generates throwaway RSA key material for tests: a self-signed CA, end-entity certificates it
 * signs, CRLs that revoke chosen certificates, and exports of a key as password-encrypted PKCS#8
 * or PKCS#12. Every certificate comes from build, which takes its serial from a shared counter
 * seeded with the current time. An end entity carries 20 random bytes. The same bytes go into the
 * encrypted key as an attribute and into the identity otherName of its certificate, so the key
 * file and the certificate share one value.
 */
package com.soltato.testutil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/** Test keys and certificates (BouncyCastle): CA, end entities with KISA VID, encrypted keys, CRLs. */
public final class TestPki {
	public static final String PASSWORD = "password1!";
	/**
	 * Incremented before each use, so the first serial is the start time in milliseconds plus one.
	 * AtomicLong keeps serials distinct when tests run on several threads.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
	private static final SecureRandom RND = new SecureRandom();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private TestPki() {
	}

	/**
	 * Certificate, private key and random value. random is set only for identities from issue; a
	 * CA from ca holds null.
	 */
	public static final class Id {
		public final X509Certificate cert;
		public final PrivateKey key;
		/** KISA random, 20 bytes */
		public final byte[] random;

		Id(X509Certificate cert, PrivateKey key, byte[] random) {
			this.cert = cert;
			this.key = key;
			this.random = random;
		}

		/**
		 * Encoding failures are rethrown unchecked, so callers need no checked-exception handling.
		 */
		public byte[] der() {
			try {
				return cert.getEncoded();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** PBES2 (AES-256-CBC, PBKDF2-HmacSHA256) encrypted PKCS#8 carrying the random as attribute 1.2.410.200004.10.1.1.3. */
		public byte[] encryptedKey(String pwd) {
			try {
				// The key's PKCS#8 encoding is parsed and rebuilt with the same algorithm and key,
				// plus an attribute set that holds the random as a BIT STRING. The random must be
				// set, which holds only for identities from issue.
				PrivateKeyInfo plain = PrivateKeyInfo.getInstance(key.getEncoded());
				Attribute rnd = new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random)));
				PrivateKeyInfo info = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), new DERSet(rnd));
				// Besides the key, only the password is passed in. Salt and iteration count are
				// left to the builder.
				return new PKCS8EncryptedPrivateKeyInfoBuilder(info).build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC)
						.setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE)).build(pwd.toCharArray())).getEncoded();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** PKCS#12 holding key and certificate under the alias of the subject CN. */
		public byte[] p12(String pwd) {
			try {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// load(null, null) creates an empty in-memory keystore, and this must happen
				// before setKeyEntry.
				ks.load(null, null);
				// getName gives RFC 2253 form such as "CN=user", and the regex keeps the text
				// between CN= and the first comma, giving the alias "user". If the name does not
				// start with CN=, the whole name is kept.
				String alias = cert.getSubjectX500Principal().getName().replaceFirst("^CN=([^,]*).*$", "$1");
				// The same password protects the key entry and, in store, the whole file.
				ks.setKeyEntry(alias, key, pwd.toCharArray(), new X509Certificate[] { cert });
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ks.store(out, pwd.toCharArray());
				return out.toByteArray();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Self-signed RSA-2048 CA. */
	public static Id ca(String cn) {
		KeyPair kp = rsa();
		// The issuer name equals the subject, and the CA signs with its own key. A CA gets no CRL
		// URL, no identity data and no random.
		return build(cn, kp, new X500Name("CN=" + cn), kp.getPrivate(), true, null, null, null);
	}

	/** RSA-2048 end entity signed by the issuer; crlUrl and idn may be null. */
	public static Id issue(Id issuer, String cn, String crlUrl, String idn) {
		// The issuer name is copied from the issuer's certificate so the chain links by name. Each
		// call makes a fresh keypair and a fresh 20-byte random.
		return build(cn, rsa(), issuerName(issuer), issuer.key, false, crlUrl, idn, random());
	}

	/** DER CRL signed by the issuer, listing the revoked certificates. */
	public static byte[] crl(Id issuer, X509Certificate... revoked) {
		try {
			Date now = new Date();
			X509v2CRLBuilder b = new X509v2CRLBuilder(issuerName(issuer), now);
			// thisUpdate is now and nextUpdate is 86400000 ms, that is one day, later.
			b.setNextUpdate(new Date(now.getTime() + 86400000L));
			for (X509Certificate c : revoked)
				b.addCRLEntry(c.getSerialNumber(), now, CRLReason.keyCompromise);
			return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.key)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Path write(Path dir, String name, byte[] data) {
		try {
			// Parent directories are created first, and an existing file is overwritten.
			return Files.write(Files.createDirectories(dir).resolve(name), data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static X500Name issuerName(Id issuer) {
		// Built from the encoded subject rather than a string, so the DN bytes match the issuer
		// certificate exactly.
		return X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
	}

	private static byte[] random() {
		byte[] r = new byte[20];
		RND.nextBytes(r);
		return r;
	}

	private static KeyPair rsa() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			// Each call generates a new 2048-bit pair.
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Id build(String cn, KeyPair kp, X500Name issuer, PrivateKey signer, boolean ca, String crlUrl, String idn, byte[] random) {
		try {
			Date now = new Date();
			// Validity starts one minute before now, so a check made at once already finds the
			// certificate valid. It lasts 365 days from now.
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
					new Date(now.getTime() - 60000L), new Date(now.getTime() + 365L * 86400000L), new X500Name("CN=" + cn), kp.getPublic());
			// Both extensions are critical. A CA gets keyCertSign and cRLSign; an end entity gets
			// digitalSignature, nonRepudiation and keyEncipherment.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
					: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
			if (crlUrl != null) {
				// A single non-critical distribution point whose full name is the URL.
				GeneralNames gn = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
				b.addExtension(Extension.cRLDistributionPoints, false,
						new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(gn), null, null) }));
			}
			// The identity otherName is added only when idn is given. It then needs the random,
			// which issue always supplies.
			if (idn != null)
				b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(vidName(cn, idn, random)));
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
			return new Id(cert, kp.getPrivate(), random);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** otherName id-kisa-identifyData: IdentifyData { realName, SEQUENCE { VID { hashAlg, H(H(HashContent)) } } }. */
	private static GeneralName vidName(String cn, String idn, byte[] random) throws Exception {
		byte[] content = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The VID is SHA-256 applied twice to the DER of SEQUENCE { PrintableString idn, BIT
		// STRING random }. digest resets md, so reusing it for the second round is correct.
		byte[] vid = md.digest(md.digest(content));
		DERSequence vidSeq = new DERSequence(new ASN1Encodable[] {
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(vid) });
		DERSequence identify = new DERSequence(new ASN1Encodable[] {
				new DERUTF8String(cn), new DERSequence(vidSeq) });
		// The identify data follows the type OID inside an explicit [0] tag.
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
				new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERTaggedObject(true, 0, identify) }));
	}
}
