/*
 * Signs a FATCA document with an enveloping signature from DSXmlFATCAService and checks that it
 * verifies from a string, from bytes and from a file, and that it fails once the balance is
 * edited. It also round-trips the payload through AES, and the AES key through RSA, using files.
 * Setup writes the signing certificate and the encrypted key under target/fatca, clears the key
 * held by nts.DSXmlService, and shares one configured service across the tests. An AfterAll step
 * puts back the ds prefix that the signing changes for the whole JVM.
 */
package com.soltato.xml.security.service;

import static org.junit.jupiter.api.Assertions.*;

import com.soltato.testutil.TestPki;
import com.soltato.xml.security.signature.InvalidSignatureValueException;
import com.soltato.xml.security.utils.ElementProxy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.crypto.Cipher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSXmlFATCAServiceTest {
	static final String XML = "<FATCA_OECD xmlns=\"urn:oecd:ties:fatca:v2\"><MessageSpec><TransmittingCountry>KR</TransmittingCountry>"
			+ "</MessageSpec><AccountBalance currCode=\"USD\">100</AccountBalance></FATCA_OECD>";
	@TempDir
	static Path dir;
	static DSXmlFATCAService fatca;

	@BeforeAll
	static void setUp() throws Exception {
		// fatca.properties 가 가리키는 파일
		TestPki.Id signer = TestPki.issue(TestPki.ca("FATCA CA"), "FI", null, null);
		// This path is relative to the working directory, so the test expects to run from the
		// project root.
		TestPki.write(Path.of("target/fatca"), "signCert.der", signer.der());
		TestPki.write(Path.of("target/fatca"), "signPri.key", signer.encryptedKey(TestPki.PASSWORD));
		// nts.DSXmlService 는 풀린 개인키를 static 으로 두므로 앞선 테스트의 키를 지운다
		new com.soltato.xml.security.service.nts.DSXmlService().clearKey();
		fatca = DSXmlFATCAService.getInstance(DSXmlFATCAService.NTS_XML_FATCA_SERVICE);
		fatca.setXMLConfigPath(Path.of(DSXmlFATCAServiceTest.class.getResource("/fatca/fatca.properties").toURI()).toString());
		fatca.setXMLDocumentPath(TestPki.write(dir, "fatca.xml", XML.getBytes(StandardCharsets.UTF_8)).toString());
	}

	@AfterAll
	static void restorePrefix() throws Exception {
		// envelopingSignature 는 ds 접두어를 전역으로 없앤다
		ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
	}

	@Test
	void envelopingSignatureVerifies() throws Exception {
		String signed = fatca.envelopingSignature("FATCA");
		// The signed document wraps the original root in an Object whose Id is the argument
		// passed, written without a ds prefix.
		assertTrue(signed.contains("<Object Id=\"FATCA\"><FATCA_OECD"), signed);
		fatca.envelopingSignVerify(signed);
		fatca.envelopingSignVerify(signed.getBytes(StandardCharsets.UTF_8));
		DSXmlFATCAService file = DSXmlFATCAService.getInstance(DSXmlFATCAService.NTS_XML_FATCA_SERVICE);
		file.setXMLDocumentPath(TestPki.write(dir, "signed.xml", signed.getBytes(StandardCharsets.UTF_8)).toString());
		file.envelopingSignVerify();

		// Changing the balance from 100 to 900 keeps the structure but breaks the digest, which
		// gives InvalidSignatureValueException.
		String tampered = signed.replace(">100<", ">900<");
		assertThrows(InvalidSignatureValueException.class, () -> fatca.envelopingSignVerify(tampered));
	}

	@Test
	void aesPayloadAndKeyRoundTrip() throws Exception {
		// In encrypt mode no key is passed; the service keeps the AES key it used, and the next
		// call encrypts that key with RSA.
		byte[] data = fatca.fatcaAESEncryption(Cipher.ENCRYPT_MODE, null, XML.getBytes(StandardCharsets.UTF_8));
		byte[] key = fatca.fatcaAESKeyEncryption(Cipher.ENCRYPT_MODE);
		// 256 bytes is the RSA output length for a 2048-bit modulus.
		assertEquals(256, key.length);

		fatca.setEncryptionFilePath(TestPki.write(dir, "key.bin", key).toString());
		// Decrypt mode reads from the encryption file path, so the path must be set before each
		// call. The 48 bytes fit a 32-byte AES key plus a 16-byte IV.
		byte[] keyAndIv = fatca.fatcaAESKeyEncryption(Cipher.DECRYPT_MODE);
		assertEquals(48, keyAndIv.length);
		fatca.setEncryptionFilePath(TestPki.write(dir, "payload.bin", data).toString());
		assertEquals(XML, new String(fatca.fatcaAESEncryption(Cipher.DECRYPT_MODE, keyAndIv, null), StandardCharsets.UTF_8));
	}
}
