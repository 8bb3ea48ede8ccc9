/*
 * Builds one CMS envelope in the class setup and opens it again in each test with the KM
 * certificate, KM key file and password. The envelope holds two tax invoices. The first takes its
 * random value from the encrypted signing key file. The second takes the explicit bytes {1, 2, 3}.
 * The round-trip test matches each document to its random value, so it does not depend on the
 * order the documents come back in.
 */
package com.soltato.xml.security.service;

import static org.junit.jupiter.api.Assertions.*;

import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.testutil.TestPki;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSXmlCMSServiceTest {
	static final byte[] INV1 = "<TaxInvoice><Id>1</Id></TaxInvoice>".getBytes(StandardCharsets.UTF_8);
	static final byte[] INV2 = "<TaxInvoice><Id>2</Id></TaxInvoice>".getBytes(StandardCharsets.UTF_8);
	@TempDir
	static Path dir;
	static TestPki.Id signer;
	static String kmCert, kmKey, signKey;
	/**
	 * Shared by both tests; each test builds its own reader from these bytes with getInstance.
	 */
	static byte[] envelope;

	@BeforeAll
	static void envelope() throws Exception {
		TestPki.Id ca = TestPki.ca("NTS CA"), km = TestPki.issue(ca, "NTS KM", null, null);
		signer = TestPki.issue(ca, "signer", null, null);
		kmCert = TestPki.write(dir, "kmCert.der", km.der()).toString();
		kmKey = TestPki.write(dir, "kmPri.key", km.encryptedKey(TestPki.PASSWORD)).toString();
		signKey = TestPki.write(dir, "signPri.key", signer.encryptedKey(TestPki.PASSWORD)).toString();
		DSXmlCMSService s = DSXmlCMSService.getInstance(DSXmlCMSService.NTS_XML_CMS_SERVICE, "SEED");
		// The round-trip test expects this invoice to come back paired with signer.random, so this
		// overload takes the random value from the signing key file opened with the password.
		s.addTaxInvoiceSet(signKey, TestPki.PASSWORD, INV1);
		s.addTaxInvoiceSet(new byte[] { 1, 2, 3 }, INV2);
		// Encrypts the set for the KM certificate read from the path written above.
		envelope = s.getEncryption(kmCert);
	}

	@Test
	void twoInvoicesRoundTrip() throws Exception {
		DSXmlCMSService r = DSXmlCMSService.getInstance(DSXmlCMSService.NTS_XML_CMS_SERVICE, envelope);
		// getCMSProcess returns the number of documents it recovered, here the two added in setup.
		assertEquals(2, r.getCMSProcess(kmCert, kmKey, TestPki.PASSWORD));
		// Keyed by Arrays.toString of each random value, so each invoice is found by its random
		// value and not by its index.
		Map<String, String> docs = new HashMap<>();
		for (int i = 0; i < 2; i++) // DER SET: 순서는 인코딩 순
			docs.put(Arrays.toString(r.getRValue(i)), new String(r.getXMLDoc(i), StandardCharsets.UTF_8));
		assertEquals(new String(INV1, StandardCharsets.UTF_8), docs.get(Arrays.toString(signer.random)));
		// "[1, 2, 3]" is how Arrays.toString prints the three bytes given to the second
		// addTaxInvoiceSet.
		assertEquals(new String(INV2, StandardCharsets.UTF_8), docs.get("[1, 2, 3]"));
		assertNotNull(r.getDecMsg());
		// With two entries, index 2 is one past the end, and the service rejects it with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> r.getRValue(2));
	}

	@Test
	void wrongKmPassword() {
		DSXmlCMSService r = DSXmlCMSService.getInstance(DSXmlCMSService.NTS_XML_CMS_SERVICE, envelope);
		// The wrong KM password is rejected as ConfirmPasswordException, not as a generic crypto
		// failure.
		assertThrows(ConfirmPasswordException.class, () -> r.getCMSProcess(kmCert, kmKey, "wrong"));
	}
}
