/*
 * Signs and verifies small tax-invoice XML documents with the NTS, KCS and MAGIC profiles of
 * DSXMLSignature. Signing runs getInstance with the document, optionally with a canonicalization,
 * then addReference, setSigner and sign. Verification parses the signed text into a new instance
 * and calls verify, then reads getCert and getVerifyDoc. The tests cover XPath filtering,
 * signature placement, Id references, references without transforms, documents that carry two
 * signatures, hash choice that follows the certificate's signature algorithm, and tampered,
 * unsigned or incomplete input.
 */
package com.soltato.xml.security.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.testutil.TestPki;
import com.soltato.xml.security.signature.InvalidSignatureValueException;
import com.soltato.xml.security.signature.XMLSignatureException;

class DSXMLSignatureTest {
	/**
	 * One identity from a test CA, shared by all tests as the default signer.
	 */
	static final TestPki.Id ID = TestPki.issue(TestPki.ca("Test CA"), "signer", null, null);
	static final String XML = "<TaxInvoice><ExchangedDocument><IssueDateTime>20240101</IssueDateTime></ExchangedDocument>"
			+ "<TaxInvoiceDocument Id=\"doc\"><IssueID>A-1</IssueID></TaxInvoiceDocument><Total>100</Total></TaxInvoice>";
	/**
	 * The filter drops the root TaxInvoice element node, the whole ExchangedDocument subtree and
	 * any ds:Signature subtree; for example IssueDateTime is excluded while IssueID and Total are
	 * signed.
	 */
	static final String NTS_XPATH = "not(self::*[name()='TaxInvoice'] | ancestor-or-self::*[name()='ExchangedDocument'] | ancestor-or-self::ds:Signature)";

	static X509Certificate cert() throws Exception {
		return X509Certificate.getInstance(ID.der());
	}

	static PKCS8PrivateKeyInfo key() throws Exception {
		// Decrypts the PKCS#8 encrypted private key with the test password.
		return new PKCS8(TestPki.PASSWORD).decrypt(ID.encryptedKey(TestPki.PASSWORD));
	}

	/** signs XML with the profile, then verifies it through a new instance and returns the verified document */
	static String signAndVerify(String profile, String canon, String uri, String refCanon, String xpath) throws Exception {
		DSXMLSignature s = DSXMLSignature.getInstance(profile, XML, canon);
		s.addReference(uri, refCanon, xpath);
		s.setSigner(cert(), key());
		String signed = s.sign();
		assertTrue(signed.contains("SignatureValue"));

		// Verification uses a new instance built from the signed text only, so nothing from the
		// signing instance carries over.
		DSXMLSignature v = DSXMLSignature.getInstance(profile, signed);
		v.verify();
		assertEquals(ID.cert, v.getCert());
		String doc = v.getVerifyDoc();
		// The verified document returned has the signature removed.
		assertFalse(doc.contains("Signature"));
		return doc;
	}

	@Test
	void ntsSignsWithXPathAtLocationAndVerifies() throws Exception {
		DSXMLSignature s = DSXMLSignature.getInstance(DSXMLSignature.NTS_XML_SIGNATURE, XML);
		// The signature goes inside TaxInvoice, ahead of TaxInvoiceDocument, as the indexOf check
		// below confirms.
		s.setSignatureLocation("TaxInvoice", "TaxInvoiceDocument");
		s.addReference("", DSXMLSignature.CANON_C14N_NOC, NTS_XPATH);
		s.setSigner(cert(), key());
		String signed = s.sign();
		assertTrue(signed.indexOf("Signature") < signed.indexOf("TaxInvoiceDocument"));
		// The XPath 1.0 recommendation's identifier shows that the XPath filter transform was
		// written.
		assertTrue(signed.contains("REC-xpath-19991116"));

		DSXMLSignature v = DSXMLSignature.getInstance(DSXMLSignature.NTS_XML_SIGNATURE, signed);
		v.verify();
		assertEquals(ID.cert, v.getCert());
		assertTrue(v.getVerifyDoc().contains("<IssueID>A-1</IssueID>"));
		assertFalse(v.getVerifyDoc().contains("Signature"));
	}

	@Test
	void kcsSignsWholeDocumentWithC14nAndVerifies() throws Exception {
		// Exclusive canonicalization without comments for SignedInfo, and C14N with comments for
		// the whole-document reference.
		String doc = signAndVerify(DSXMLSignature.KCS_XML_SIGNATURE, DSXMLSignature.CANON_EXC_C14N_NOC, "", DSXMLSignature.CANON_C14N_COM, "");
		assertTrue(doc.contains("<Total>100</Total>"));
	}

	@Test
	void magicSignsIdReferenceAndVerifies() throws Exception {
		// "#doc" selects the element whose Id attribute is "doc", which is TaxInvoiceDocument.
		String doc = signAndVerify(DSXMLSignature.MAGIC_XML_SIGNATURE, DSXMLSignature.CANON_C14N_NOC, "#doc", DSXMLSignature.CANON_EXC_C14N_NOC, "");
		assertTrue(doc.contains("<IssueID>A-1</IssueID>"));
	}

	@Test
	void ntsReferenceWithoutTransformVerifies() throws Exception {
		DSXMLSignature s = DSXMLSignature.getInstance(DSXMLSignature.NTS_XML_SIGNATURE, XML);
		// With CANON_NONE the reference gets no Transforms element at all.
		s.addReference("#doc", DSXMLSignature.CANON_NONE);
		s.setSigner(cert(), key());
		String signed = s.sign();
		assertFalse(signed.contains("Transforms"), signed);

		DSXMLSignature v = DSXMLSignature.getInstance(DSXMLSignature.NTS_XML_SIGNATURE, signed);
		v.verify();
		assertEquals(ID.cert, v.getCert());
	}

	@Test
	void everySignatureOfTheDocumentIsVerified() throws Exception {
		TestPki.Id second = TestPki.issue(TestPki.ca("Second CA"), "second", null, null);
		String xml = "<Root><A Id=\"a\">1</A><B Id=\"b\">2</B></Root>";
		for (String profile : new String[] { DSXMLSignature.NTS_XML_SIGNATURE, DSXMLSignature.MAGIC_XML_SIGNATURE }) {
			DSXMLSignature s = DSXMLSignature.getInstance(profile, xml);
			s.addReference("#a", DSXMLSignature.CANON_C14N_NOC);
			s.setSigner(cert(), key());
			// The signed output is parsed again so that a second signer adds a signature over B
			// next to the first one.
			s = DSXMLSignature.getInstance(profile, s.sign());
			s.addReference("#b", DSXMLSignature.CANON_C14N_NOC);
			s.setSigner(X509Certificate.getInstance(second.der()), new PKCS8(TestPki.PASSWORD).decrypt(second.encryptedKey(TestPki.PASSWORD)));
			String signed = s.sign();

			DSXMLSignature v = DSXMLSignature.getInstance(profile, signed);
			v.verify();
			// In this two-signature document getCert yields the second signer's certificate.
			assertEquals(second.cert, v.getCert());
			assertTrue(v.getVerifyDoc().contains("<A Id=\"a\">1</A><B Id=\"b\">2</B>"));
			assertFalse(v.getVerifyDoc().contains("Signature"));

			// only the first signature covers A
			String changed = signed.replace(">1</A>", ">9</A>");
			assertThrows(InvalidSignatureValueException.class, () -> DSXMLSignature.getInstance(profile, changed).verify());
		}
	}

	@Test
	void rsaCertificateSignedWithSha384OrSha512SignsWithThatHash() throws Exception {
		// Each row holds the JCA algorithm, the expected SignatureMethod fragment and the expected
		// DigestMethod fragment; the SHA-512 digest URI lives in the xmlenc namespace while the
		// SHA-384 one is in xmldsig-more.
		for (String[] alg : new String[][] { { "SHA384withRSA", "xmldsig-more#rsa-sha384", "xmldsig-more#sha384" },
				{ "SHA512withRSA", "xmldsig-more#rsa-sha512", "xmlenc#sha512" } }) {
			Date now = new Date();
			X500Name name = new X500Name("CN=signer " + alg[0]);
			// Self-signed certificate over ID's public key, signed with the row's algorithm and
			// valid from one minute ago for one day (86400000 ms).
			byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L),
					name, ID.cert.getPublicKey()).build(new JcaContentSignerBuilder(alg[0]).build(ID.key)).getEncoded();
			for (String profile : new String[] { DSXMLSignature.NTS_XML_SIGNATURE, DSXMLSignature.MAGIC_XML_SIGNATURE }) {
				DSXMLSignature s = DSXMLSignature.getInstance(profile, XML);
				s.addReference("", DSXMLSignature.CANON_C14N_NOC, NTS_XPATH);
				// ID's private key still matches this certificate, since the certificate carries
				// ID's public key.
				s.setSigner(X509Certificate.getInstance(der), key());
				String signed = s.sign();
				assertTrue(signed.contains(alg[1]) && signed.contains(alg[2]) && !signed.contains("rsa-sha1"), signed);

				DSXMLSignature v = DSXMLSignature.getInstance(profile, signed);
				v.verify();
				// The certificate is compared by its DER encoding because it is not ID.cert.
				assertArrayEquals(der, v.getCert().getEncoded());
			}
		}
	}

	@Test
	void faultPaths() throws Exception {
		for (String profile : new String[] { DSXMLSignature.NTS_XML_SIGNATURE, DSXMLSignature.MAGIC_XML_SIGNATURE }) {
			DSXMLSignature s = DSXMLSignature.getInstance(profile, XML);
			// NTS signs through the XPath filter, while MAGIC signs the whole document with no
			// XPath.
			s.addReference("", DSXMLSignature.CANON_NONE, profile.equals(DSXMLSignature.NTS_XML_SIGNATURE) ? NTS_XPATH : "");
			s.setSigner(cert(), key());
			// Changing Total from 100 to 900 alters signed content.
			String changed = s.sign().replace(">100<", ">900<");
			assertThrows(InvalidSignatureValueException.class, () -> DSXMLSignature.getInstance(profile, changed).verify());

			// A document with no signature fails with XMLSignatureException, not an invalid-value
			// error.
			assertThrows(XMLSignatureException.class, () -> DSXMLSignature.getInstance(profile, XML).verify());

			DSXMLSignature n = DSXMLSignature.getInstance(profile, XML);
			// setSigner rejects a null certificate or a null key with IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> n.setSigner(null, key()));
			assertThrows(IllegalArgumentException.class, () -> n.setSigner(cert(), null));
		}
	}
}
