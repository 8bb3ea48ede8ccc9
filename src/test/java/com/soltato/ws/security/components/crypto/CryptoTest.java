/*
 * Tests the JCAOSCrypto and LUNACrypto key stores against keys made by TestPki. A one-time setup
 * starts a local HTTP server that serves the root's CRL, issues user and revoked under one root
 * and stranger under another, and builds a CRL that lists revoked. Helpers write either a
 * certificates XML file into the temp directory, with the key password sealed by AES, or a PKCS#12
 * token file whose path goes into a system property. Tests pass these through property maps and
 * check alias lookups, key recovery, path validation, use from a second thread, and that the
 * keystore password stays out of the debug log.
 */
package com.soltato.ws.security.components.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chrysalisits.crypto.LunaTokenManager;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.exception.TrustRootException;
import com.soltato.testutil.TestPki;
import com.soltato.testutil.TestPki.Id;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.key.IndividualKeyPair;
import com.soltato.xml.security.service.DSLog;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {
	/**
	 * Property key naming the certificates XML file that both crypto classes are given.
	 */
	private static final String CERTIFICATES = "com.soltato.ws.security.crypto.certificates";

	@TempDir
	static Path dir;
	static HttpServer http;
	static byte[] crl;
	static Id root, user, revoked, stranger;

	@BeforeAll
	static void pki() throws Exception {
		// Port 0 lets the system pick a free port. The real port is read back after start to build
		// the CRL URL.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/root.crl", ex -> {
			// crl is read when a request arrives, so it can be assigned after the URL has gone
			// into the certificates.
			ex.sendResponseHeaders(200, crl.length);
			ex.getResponseBody().write(crl);
			ex.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/root.crl";
		root = TestPki.ca("Test Root");
		user = TestPki.issue(root, "user", url, null);
		revoked = TestPki.issue(root, "revoked", url, null);
		// stranger chains to a second root that the configuration never lists as trusted.
		stranger = TestPki.issue(TestPki.ca("Other Root"), "stranger", url, null);
		// Only revoked is listed, so user passes the revocation check.
		crl = TestPki.crl(root, revoked.cert);
		// LUNACrypto reads the debug setting once, when it is loaded
		DSLog.setLogMode("DEBUG");
		// Class.forName initialises the class now, while the mode is DEBUG; the mode then goes
		// back to FATAL for the other tests.
		Class.forName(LUNACrypto.class.getName());
		DSLog.setLogMode("FATAL");
	}

	@AfterAll
	static void stop() {
		http.stop(0);
	}

	@Test
	void jcaosFromCertificatesXml() throws Exception {
		Crypto crypto = new JCAOSCrypto(props(certificatesXml()), getClass().getClassLoader());
		// The alias "signer" comes from the XML entry, not from the certificate's CN.
		assertEquals(user.cert, crypto.getCertificates("signer")[0]);
		assertSameKey(user.key, crypto.getPrivateKey("signer", null));
		assertEquals("signer", crypto.getAliasForX509Cert(user.cert));
		// Lookup by issuer DN string and serial number. The issuer string is root's subject as
		// read from its certificate.
		assertEquals("signer", crypto.getAliasForX509Cert(root.cert.getSubjectX500Principal().getName(), user.cert.getSerialNumber()));
	}

	@Test
	void jcaosFromMap() throws Exception {
		// km supplies the encryption pair, with no CRL URL and no identity data.
		Id km = TestPki.issue(root, "km", null, null);
		Map<String, Object> map = new HashMap<>();
		map.put("signCert", user.cert);
		map.put("signPriKey", user.encryptedKey(TestPki.PASSWORD));
		map.put("signPriKeyPwd", TestPki.PASSWORD);
		map.put("KmCert", km.cert);
		map.put("KmPriKey", km.encryptedKey(TestPki.PASSWORD));
		map.put("KmPriKeyPwd", TestPki.PASSWORD);
		Crypto crypto = new JCAOSCrypto(map, getClass().getClassLoader());
		// Keys from a map are served under the fixed aliases forSigning and forEncryption.
		assertSameKey(user.key, crypto.getPrivateKey("forSigning", null));
		assertSameKey(km.key, crypto.getPrivateKey("forEncryption", null));
		assertEquals(km.cert, crypto.getCertificates("forEncryption")[0]);
	}

	@Test
	void lunaOnToken() throws Exception {
		Crypto crypto = new LUNACrypto(lunaProps(), getClass().getClassLoader());
		assertEquals(user.cert, crypto.getCertificates("signer")[0]);
		assertSameKey(user.key, crypto.getPrivateKey("signer", null));
	}

	@Test
	void lunaOnAnotherThread() throws Exception {
		Map<String, Object> map = lunaProps();
		// The first construction runs on the test thread. The second runs on a fresh thread and
		// must still recover the same key.
		new LUNACrypto(map, getClass().getClassLoader());
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			assertSameKey(user.key, other.submit(() -> new LUNACrypto(map, getClass().getClassLoader()).getPrivateKey("signer", null)).get());
		} finally {
			other.shutdown();
		}
	}

	@Test
	void noKeystorePasswordInTheLog() throws Exception {
		Map<String, Object> map = lunaProps();
		Map<String, Object> jcaos = props(certificatesXml());
		// Gives the JCAOS construction a password too, so both classes are checked for logging it.
		jcaos.put("keystorePassword", TestPki.PASSWORD);
		// Debug output goes to a file under target. The old file is deleted so only this test's
		// output is read.
		DSLog.setLogMode("DEBUG", Files.createDirectories(Paths.get("target", "luna-log-test")).toString());
		Path log = Paths.get(DSLog.getFileLogName());
		Files.deleteIfExists(log);
		try {
			new LUNACrypto(map, getClass().getClassLoader());
			new JCAOSCrypto(jcaos, getClass().getClassLoader());
		} finally {
			// Reset in finally so a failing constructor does not leave debug logging on for later
			// tests.
			DSLog.setLogMode("FATAL");
		}
		String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		// The key name appears in the log, so the map was logged, but the password value does not.
		assertTrue(text.contains("map key:keystorePassword"));
		assertFalse(text.contains(TestPki.PASSWORD));
	}

	@Test
	void validateCertPath() throws Exception {
		Map<String, Object> map = props(certificatesXml());
		map.put("confFilePath", dir.resolve("crl").toFile().getAbsolutePath());
		Crypto crypto = new JCAOSCrypto(map, getClass().getClassLoader());
		// user chains to the trusted root and is absent from the CRL served over HTTP.
		assertTrue(crypto.validateCertPath(new X509Certificate[] { user.cert }));
		// Failures come as WSSecurityException, and the cause gives the reason: an untrusted root
		// for stranger, revocation for revoked.
		assertInstanceOf(TrustRootException.class,
				assertThrows(WSSecurityException.class, () -> crypto.validateCertPath(new X509Certificate[] { stranger.cert })).getCause());
		assertInstanceOf(RevokedCertException.class,
				assertThrows(WSSecurityException.class, () -> crypto.validateCertPath(new X509Certificate[] { revoked.cert })).getCause());
	}

	@Test
	void missingCertificatesFile() {
		// none.xml is never written, and the constructor lets FileNotFoundException through
		// unwrapped.
		assertThrows(FileNotFoundException.class, () -> new JCAOSCrypto(props(dir.resolve("none.xml")), getClass().getClassLoader()));
	}

	/** the token holds user's key under "user"; alias "signer" names it */
	private static Map<String, Object> lunaProps() throws Exception {
		// The token holds user's key under the alias "user", taken from its CN. The system
		// property points the token manager at this file.
		Path p12 = TestPki.write(dir, "token.p12", user.p12(TestPki.PASSWORD));
		System.setProperty(LunaTokenManager.TOKEN_FILE_PROPERTY, p12.toString());
		Path xml = TestPki.write(dir, "luna.xml", configuration(
				"<Certificate Alias=\"signer\" CertificateInfo=\"user\" PrivateKeyInfo=\"user\"/>", "").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> map = props(xml);
		// The keystore password opens the PKCS#12 token, which was stored with the same password.
		map.put("keystorePassword", TestPki.PASSWORD);
		return map;
	}

	private static Map<String, Object> props(Path certificates) {
		Map<String, Object> map = new HashMap<>();
		map.put(CERTIFICATES, certificates.toString());
		return map;
	}

	/** alias "signer": user's certificate and encrypted key files, password sealed as IndividualKeyPair opens it; root trusted */
	private static Path certificatesXml() throws Exception {
		Path cert = TestPki.write(dir, "user.der", user.der());
		Path key = TestPki.write(dir, "user.key", user.encryptedKey(TestPki.PASSWORD));
		String entry = "<Certificate Alias=\"signer\" CertificateInfo=\"" + cert + "\" PrivateKeyInfo=\"" + key
				+ "\" PrivateKeyPassword=\"" + seal(TestPki.PASSWORD) + "\"/>";
		// The root is embedded inline as Base64 DER instead of a file path.
		String rootCert = "<RootCert RCertInfo=\"" + Base64.getEncoder().encodeToString(root.der()) + "\"/>";
		return TestPki.write(dir, "certs.xml", configuration(entry, rootCert).getBytes(StandardCharsets.UTF_8));
	}

	private static String configuration(String certificates, String roots) {
		return "<Configuration xmlns=\"http://www.soltato.com/NS/#xml-configuration-certificates\"><Certificates>" + certificates
				+ "</Certificates><RootCertificates>" + roots + "</RootCertificates></Configuration>";
	}

	/** Base64(IV || AES/CBC(password)), key SHA-256 of the seed the configuration reader passes */
	private static String seal(String password) throws Exception {
		// The AES key is the SHA-256 of IndividualKeyPair's class name, 32 bytes long, so AES-256
		// is used.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(IndividualKeyPair.class.getName().getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is 16 zero bytes, and out leaves its first 16 bytes zero to hold it. A 10-byte
		// password pads to 16 bytes of ciphertext, so out is 32 bytes.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[16 + sealed.length];
		System.arraycopy(sealed, 0, out, 16, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	private static void assertSameKey(PrivateKey expected, PrivateKey actual) {
		// Compares private exponents, so a key decoded through another path still matches. Both
		// keys must be RSA or the cast fails.
		assertEquals(((RSAPrivateKey) expected).getPrivateExponent(), ((RSAPrivateKey) actual).getPrivateExponent());
	}
}
