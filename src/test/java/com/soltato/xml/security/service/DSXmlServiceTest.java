/*
 * Signs a tax invoice with DSXmlService under the NTS and KCS profiles. A fresh instance then
 * verifies it and checks the embedded certificate and an ID read by element names. Keys arrive as
 * DER bytes, file paths or PKCS#12, and setPassword opens the encrypted key. The tests also cover
 * KCS options with CRL checks served by a local HTTP server, keys held per instance, the last key
 * winning, VID random values, the non-plugin flow where the caller signs SignedInfo itself, and
 * faults.
 */
package com.soltato.xml.security.service;

import static com.soltato.testutil.TestPki.PASSWORD;
import static com.soltato.xml.security.service.DSXmlService.KCS_XML_SERVICE;
import static com.soltato.xml.security.service.DSXmlService.NTS_XML_SERVICE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.testutil.TestPki;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.service.kcs.DSKCSXmlService;
import com.soltato.xml.security.service.nts.DSNTSXmlService;
import com.soltato.xml.security.signature.InvalidSignatureValueException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSXmlServiceTest {
	static final String IDN = "8001011234567";
	static final TestPki.Id CA = TestPki.ca("Test CA");
	/**
	 * Issued with IDN, which kcsVid expects isValidVID to accept; changing the last digit makes it
	 * fail.
	 */
	static final TestPki.Id USER = TestPki.issue(CA, "signer", null, IDN);
	static final String DOC = "<TaxInvoice><ExchangedDocument><IssueDateTime>20240101</IssueDateTime></ExchangedDocument>"
			+ "<TaxInvoiceDocument><IssueID>1</IssueID></TaxInvoiceDocument><InvoicerParty><ID>1234567890</ID></InvoicerParty></TaxInvoice>";

	/**
	 * Leaves the password unset, so callers must call setPassword, and the faults test relies on
	 * sign failing without it. clearKey first drops any key left over from another test.
	 */
	static DSXmlService signer(String name) throws Exception {
		DSXmlService s = DSXmlService.getInstance(name);
		s.clearKey();
		s.setCertificate(USER.der());
		s.setPrivateKey(USER.encryptedKey(PASSWORD));
		s.setXmlDoc(DOC);
		return s;
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static void verified(String name, String signed) throws Exception {
		DSXmlService v = DSXmlService.getInstance(name);
		v.setXmlDoc(signed);
		v.verify();
		assertArrayEquals(USER.der(), v.getCert().getEncoded());
		// Reads "1234567890" from InvoicerParty/ID in DOC, which shows the signed document still
		// carries the original content.
		assertEquals("1234567890", v.getIDN("InvoicerParty", "ID"));
	}

	@Test
	void ntsSignVerify(@TempDir Path dir) throws Exception {
		DSXmlService s = DSXmlService.getInstance(NTS_XML_SERVICE);
		s.clearKey();
		// These overloads take file paths instead of DER bytes.
		s.setCertificate(TestPki.write(dir, "signCert.der", USER.der()).toString());
		s.setPrivateKey(TestPki.write(dir, "signPri.key", USER.encryptedKey(PASSWORD)).toString());
		s.setPassword(PASSWORD);
		s.setXmlDoc(DOC.getBytes(UTF_8));
		verified(NTS_XML_SERVICE, s.sign());

		// With PKCS#12 the password is given together with the file, so no separate setPassword
		// call is needed.
		com.soltato.xml.security.service.nts.DSXmlService p12 = new com.soltato.xml.security.service.nts.DSXmlService();
		p12.clearKey();
		p12.setCertificateP12(TestPki.write(dir, "user.pfx", USER.p12(PASSWORD)).toString(), PASSWORD);
		p12.setXmlDoc(DOC);
		verified(NTS_XML_SERVICE, p12.sign());
	}

	@Test
	void kcsSignVerify(@TempDir Path dir) throws Exception {
		Properties props = new Properties();
		// The XPath keeps the signature element out of its own digest.
		props.put("XPATH", "not(ancestor-or-self::ds:Signature)");
		props.put("ROOT_NODE", "TaxInvoice");
		props.put("INSERT_NODE", "TaxInvoiceDocument");
		DSXmlService s = new DSKCSXmlService(props);
		s.clearKey();
		s.setCertificate(USER.der());
		s.setPrivateKey(USER.encryptedKey(PASSWORD));
		s.setPassword(PASSWORD);
		s.setXmlDoc(DOC);
		s.setSignatureAlgorithm(DSXMLSignature.RSA_SHA1);
		s.setDigestAlgorithm(DSXMLSignature.HASH_SHA1);
		s.setXMLDeclaration(true);
		String signed = s.sign(0);
		// setXMLDeclaration(true) adds a leading declaration, and the RSA-SHA1 URI in the output
		// shows the algorithm setters took effect.
		assertTrue(signed.startsWith("<?xml") && signed.contains(DSXMLSignature.RSA_SHA1), signed);
		verified(KCS_XML_SERVICE, signed);

		// Port 0 lets the system pick a free port, which is read back to build the CRL URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
		TestPki.Id good = TestPki.issue(CA, "good", url, null), revoked = TestPki.issue(CA, "revoked", url, null);
		// The CRL lists only the revoked certificate, so the good one, which names the same URL,
		// passes.
		byte[] crl = TestPki.crl(CA, revoked.cert);
		http.createContext("/ca.crl", ex -> {
			ex.sendResponseHeaders(200, crl.length);
			ex.getResponseBody().write(crl);
			ex.close();
		});
		http.start();
		try {
			// isValidSignCertification takes the directory holding Certificates.xml, which names
			// the root CA as Base64 DER.
			TestPki.write(dir, "Certificates.xml", ("<Configuration xmlns=\"http://www.soltato.com/NS/#xml-configuration-certificates\"><RootCertificates>"
					+ "<RootCert RCertInfo=\"" + b64(CA.der()) + "\"/></RootCertificates></Configuration>").getBytes(UTF_8));
			s.isValidSignCertification(dir.toString(), b64(good.der()));
			assertThrows(RevokedCertException.class, () -> s.isValidSignCertification(dir.toString(), b64(revoked.der())));
		} finally {
			// The server stops even when an assertion fails, so the port is released.
			http.stop(0);
		}
	}

	@Test
	void eachServiceObjectSignsWithItsOwnKey() throws Exception {
		TestPki.Id other = TestPki.issue(CA, "other", null, IDN);
		// Two profiles times two identities give four rounds, each with new instances. The
		// certificate check shows that each instance signs with its own key and not with one left
		// by the previous round.
		for (String name : new String[] { NTS_XML_SERVICE, KCS_XML_SERVICE })
			for (TestPki.Id id : new TestPki.Id[] { USER, other }) {
				DSXmlService s = DSXmlService.getInstance(name);
				s.setCertificate(id.der());
				s.setPrivateKey(id.encryptedKey(PASSWORD));
				s.setPassword(PASSWORD);
				s.setXmlDoc(DOC);
				DSXmlService v = DSXmlService.getInstance(name);
				v.setXmlDoc(s.sign());
				v.verify();
				assertArrayEquals(id.der(), v.getCert().getEncoded());

				DSXmlService wrong = DSXmlService.getInstance(name);
				wrong.setCertificate(id.der());
				wrong.setPrivateKey(id.encryptedKey(PASSWORD));
				// A wrong password fails in setPassword itself, before any signing.
				assertThrows(ConfirmPasswordException.class, () -> wrong.setPassword("wrong"));
			}
	}

	@Test
	void ntsNewPkcs12OrPrivateKeyReplacesTheSigningKey(@TempDir Path dir) throws Exception {
		TestPki.Id other = TestPki.issue(CA, "other", null, IDN);
		String userPfx = TestPki.write(dir, "user.pfx", USER.p12(PASSWORD)).toString();
		String otherPfx = TestPki.write(dir, "other.pfx", other.p12(PASSWORD)).toString();

		// a second PKCS#12 file
		com.soltato.xml.security.service.nts.DSXmlService s = new com.soltato.xml.security.service.nts.DSXmlService();
		s.setCertificateP12(userPfx, PASSWORD);
		s.setCertificateP12(otherPfx, PASSWORD);
		s.setXmlDoc(DOC);
		signedBy(other, s.sign());

		// a PKCS#12 file after setPassword
		s = new com.soltato.xml.security.service.nts.DSXmlService();
		s.setCertificate(USER.der());
		s.setPrivateKey(USER.encryptedKey(PASSWORD));
		s.setPassword(PASSWORD);
		s.setCertificateP12(otherPfx, PASSWORD);
		s.setXmlDoc(DOC);
		signedBy(other, s.sign());

		// setPrivateKey and setPassword after a PKCS#12 file
		s = new com.soltato.xml.security.service.nts.DSXmlService();
		s.setCertificateP12(userPfx, PASSWORD);
		s.setCertificate(other.der());
		s.setPrivateKey(other.encryptedKey(PASSWORD));
		s.setPassword(PASSWORD);
		s.setXmlDoc(DOC);
		signedBy(other, s.sign());
	}

	static void signedBy(TestPki.Id id, String signed) throws Exception {
		DSXmlService v = DSXmlService.getInstance(NTS_XML_SERVICE);
		v.setXmlDoc(signed);
		v.verify();
		assertArrayEquals(id.der(), v.getCert().getEncoded());
	}

	@Test
	void kcsVid() throws Exception {
		DSXmlService s = signer(KCS_XML_SERVICE);
		s.setPassword(PASSWORD);
		// Encrypts the signer's random value for USER's certificate; decryptRandom with the same
		// encrypted key and password must give back USER.random.
		String encrypted = s.getPrivateRandomValue(X509Certificate.getInstance(USER.der()));
		byte[] km = USER.encryptedKey(PASSWORD);
		assertArrayEquals(USER.random, s.decryptRandom(encrypted, km, PASSWORD));
		assertTrue(s.isValidVID(encrypted, IDN, km, PASSWORD, USER.der()));
		assertFalse(s.isValidVID(encrypted, "8001011234568", km, PASSWORD, USER.der()));
	}

	@Test
	void nonPluginSignature() throws Exception {
		for (String name : new String[] { NTS_XML_SERVICE, KCS_XML_SERVICE }) {
			// NTS is built from a service object and KCS by name, so both constructors are
			// exercised.
			DSXMLNonPluginService np = NTS_XML_SERVICE.equals(name) ? new DSXMLNonPluginService(new DSNTSXmlService()) : new DSXMLNonPluginService(name);
			np.setXmlDoc(DOC.getBytes(UTF_8));
			// getSignedInfo returns the text the caller signs outside the service, here with
			// SHA256withRSA over its UTF-8 bytes.
			String signedInfo = np.getSignedInfo();
			assertEquals(28, np.getDocumentID().length());
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(USER.key);
			sig.update(signedInfo.getBytes(UTF_8));
			// Both the signature value and the certificate are passed as Base64 text.
			np.setSignatureInfo(b64(sig.sign()), b64(USER.der()));
			verified(name, np.getXMLSignDoc());
		}
	}

	@Test
	void faults() throws Exception {
		DSXmlService s = signer(KCS_XML_SERVICE);
		// signer() sets no password, so signing hits a null key and throws NullPointerException.
		assertThrows(NullPointerException.class, s::sign);

		DSXMLNonPluginService np = new DSXMLNonPluginService(KCS_XML_SERVICE);
		np.setXmlDoc(DOC.getBytes(UTF_8));
		// Asking for the document ID before getSignedInfo has run is rejected.
		assertThrows(XMLSecurityException.class, np::getDocumentID);
		assertThrows(XMLSecurityException.class, () -> np.setSignatureInfo(null, USER.der()));

		s.setPassword(PASSWORD);
		DSXmlService v = DSXmlService.getInstance(KCS_XML_SERVICE);
		// Changing the invoicer ID after signing breaks the digest, so verification fails.
		v.setXmlDoc(s.sign().replace("1234567890", "1234567891"));
		assertThrows(InvalidSignatureValueException.class, v::verify);
	}
}
