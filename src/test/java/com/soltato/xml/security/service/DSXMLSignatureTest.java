package com.soltato.xml.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.testutil.TestPki;
import com.soltato.xml.security.signature.InvalidSignatureValueException;
import com.soltato.xml.security.signature.XMLSignatureException;

class DSXMLSignatureTest {
	static final TestPki.Id ID = TestPki.issue(TestPki.ca("Test CA"), "signer", null, null);
	static final String XML = "<TaxInvoice><ExchangedDocument><IssueDateTime>20240101</IssueDateTime></ExchangedDocument>"
			+ "<TaxInvoiceDocument Id=\"doc\"><IssueID>A-1</IssueID></TaxInvoiceDocument><Total>100</Total></TaxInvoice>";
	static final String NTS_XPATH = "not(self::*[name()='TaxInvoice'] | ancestor-or-self::*[name()='ExchangedDocument'] | ancestor-or-self::ds:Signature)";

	static X509Certificate cert() throws Exception {
		return X509Certificate.getInstance(ID.der());
	}

	static PKCS8PrivateKeyInfo key() throws Exception {
		return new PKCS8(TestPki.PASSWORD).decrypt(ID.encryptedKey(TestPki.PASSWORD));
	}

	/** signs XML with the profile, then verifies it through a new instance and returns the verified document */
	static String signAndVerify(String profile, String canon, String uri, String refCanon, String xpath) throws Exception {
		DSXMLSignature s = DSXMLSignature.getInstance(profile, XML, canon);
		s.addReference(uri, refCanon, xpath);
		s.setSigner(cert(), key());
		String signed = s.sign();
		assertTrue(signed.contains("SignatureValue"));

		DSXMLSignature v = DSXMLSignature.getInstance(profile, signed);
		v.verify();
		assertEquals(ID.cert, v.getCert());
		String doc = v.getVerifyDoc();
		assertFalse(doc.contains("Signature"));
		return doc;
	}

	@Test
	void ntsSignsWithXPathAtLocationAndVerifies() throws Exception {
		DSXMLSignature s = DSXMLSignature.getInstance(DSXMLSignature.NTS_XML_SIGNATURE, XML);
		s.setSignatureLocation("TaxInvoice", "TaxInvoiceDocument");
		s.addReference("", DSXMLSignature.CANON_C14N_NOC, NTS_XPATH);
		s.setSigner(cert(), key());
		String signed = s.sign();
		assertTrue(signed.indexOf("Signature") < signed.indexOf("TaxInvoiceDocument"));
		assertTrue(signed.contains("REC-xpath-19991116"));

		DSXMLSignature v = DSXMLSignature.getInstance(DSXMLSignature.NTS_XML_SIGNATURE, signed);
		v.verify();
		assertEquals(ID.cert, v.getCert());
		assertTrue(v.getVerifyDoc().contains("<IssueID>A-1</IssueID>"));
		assertFalse(v.getVerifyDoc().contains("Signature"));
	}

	@Test
	void kcsSignsWholeDocumentWithC14nAndVerifies() throws Exception {
		String doc = signAndVerify(DSXMLSignature.KCS_XML_SIGNATURE, DSXMLSignature.CANON_EXC_C14N_NOC, "", DSXMLSignature.CANON_C14N_COM, "");
		assertTrue(doc.contains("<Total>100</Total>"));
	}

	@Test
	void magicSignsIdReferenceAndVerifies() throws Exception {
		String doc = signAndVerify(DSXMLSignature.MAGIC_XML_SIGNATURE, DSXMLSignature.CANON_C14N_NOC, "#doc", DSXMLSignature.CANON_EXC_C14N_NOC, "");
		assertTrue(doc.contains("<IssueID>A-1</IssueID>"));
	}

	@Test
	void faultPaths() throws Exception {
		for (String profile : new String[] { DSXMLSignature.NTS_XML_SIGNATURE, DSXMLSignature.MAGIC_XML_SIGNATURE }) {
			DSXMLSignature s = DSXMLSignature.getInstance(profile, XML);
			s.addReference("", DSXMLSignature.CANON_NONE, profile.equals(DSXMLSignature.NTS_XML_SIGNATURE) ? NTS_XPATH : "");
			s.setSigner(cert(), key());
			String changed = s.sign().replace(">100<", ">900<");
			assertThrows(InvalidSignatureValueException.class, () -> DSXMLSignature.getInstance(profile, changed).verify());

			assertThrows(XMLSignatureException.class, () -> DSXMLSignature.getInstance(profile, XML).verify());

			DSXMLSignature n = DSXMLSignature.getInstance(profile, XML);
			assertThrows(IllegalArgumentException.class, () -> n.setSigner(null, key()));
			assertThrows(IllegalArgumentException.class, () -> n.setSigner(cert(), null));
		}
	}
}
