/*
 * Encrypts XML with DSXmlEncryption and wraps the session key with RSA for a KM certificate, then
 * decrypts with the matching private key and compares the text. The enc helper builds an
 * encryptor: the symmetric algorithm is optional and the key wrap is always RSA 1.5. The dec
 * helper sets the certificate, the PKCS#8 key, an optional shared IV and the show-IV flag. The
 * attr and cipherValue helpers pull values out of the output with regular expressions rather than
 * a parser. The tests cover each profile and cipher, encrypting one element's content, a shared
 * IV, the KCS3G form, OAEP key wrap, refusing a DOCTYPE, and failure paths.
 */
package com.soltato.xml.security.service;

import static com.soltato.xml.security.service.DSXmlEncryption.*;
import static org.junit.jupiter.api.Assertions.*;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.testutil.TestPki;
import com.soltato.xml.security.encryption.XMLEncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DSXmlEncryptionTest {
	static final TestPki.Id CA = TestPki.ca("Enc CA"), KM = TestPki.issue(CA, "km", null, null);
	static final String XML = "<Doc><Head>h</Head><Body a=\"1\">secret &amp; text<!--c--><Item>1</Item></Body></Doc>";
	/**
	 * Sixteen ASCII bytes make one 128-bit cipher block, the IV length these block ciphers expect.
	 */
	static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	static DSXmlEncryption enc(String profile, String xml, String alg) throws Exception {
		DSXmlEncryption e = DSXmlEncryption.getInstance(profile, xml.getBytes(StandardCharsets.UTF_8));
		// When alg is null, no cipher is set; the faults test expects the NTS profile to throw
		// NullPointerException in that case.
		if (alg != null)
			e.setCryptoMethod(alg);
		e.setPublicKeyWrap(ENCRYPT_RSA_1_5, X509Certificate.getInstance(KM.der()));
		return e;
	}

	static String dec(String profile, byte[] enc, String alg, TestPki.Id id, byte[] iv, boolean showIV) throws Exception {
		DSXmlEncryption d = DSXmlEncryption.getInstance(profile, enc);
		d.setCryptoMethod(alg);
		d.setPrivateKeyWrap(X509Certificate.getInstance(id.der()), PKCS8PrivateKeyInfo.getInstance(id.key.getEncoded()));
		// When iv is null, no shared IV is set, and the decryptor takes the IV from the front of
		// the CipherValue.
		d.setIvParameter(iv);
		d.setDecryptionShowIVParam(showIV);
		return new String(d.dataDecryption(), StandardCharsets.UTF_8);
	}

	static String attr(String xml, String name) {
		// The pattern is not anchored at a word start and returns the first match, so "Type" would
		// also match the end of a longer attribute name that appears earlier.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static byte[] cipherValue(String xml) {
		// Only the CipherValue that directly closes EncryptedData matches. That is the encrypted
		// content, not the wrapped key, whose CipherValue sits inside the EncryptedKey element.
		Matcher m = Pattern.compile("CipherValue>([^<]*)</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>").matcher(xml);
		assertTrue(m.find());
		// The MIME decoder skips the line breaks that may appear in the Base64 text.
		return Base64.getMimeDecoder().decode(m.group(1));
	}

	@ParameterizedTest
	@ValueSource(strings = { "NTSXmlEncryption", "KCSXmlEncryption", "MAGICXmlEncryption" })
	void roundTripPerProfile(String profile) throws Exception {
		// An XML declaration is added before encrypting, and the expected plain text at the end
		// lacks it, so decryption gives back the document without the declaration.
		byte[] enc = enc(profile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML, ENCRYPT_SEED_CBC).dataEncryption();
		String s = new String(enc, StandardCharsets.UTF_8);
		assertTrue(s.startsWith("<xenc:EncryptedData"));
		assertFalse(s.contains("secret"));
		assertEquals(ElementType, attr(s, "Type"));
		assertEquals(XML, dec(profile, enc, ENCRYPT_SEED_CBC, KM, null, false));
	}

	@ParameterizedTest
	@ValueSource(strings = { ENCRYPT_ARIA_CBC, ENCRYPT_3DES_CBC, ENCRYPT_AES256_CBC })
	void eachSymmetricAlgorithm(String alg) throws Exception {
		String s = new String(enc(MAGIC_XML_ENCRYPT, XML, alg).dataEncryption(), StandardCharsets.UTF_8);
		assertEquals(alg, attr(s, "Algorithm"));
		assertEquals(XML, dec(MAGIC_XML_ENCRYPT, s.getBytes(StandardCharsets.UTF_8), alg, KM, null, false));
	}

	@ParameterizedTest
	@ValueSource(strings = { "KCSXmlEncryption", "MAGICXmlEncryption" })
	void contentOfOneElement(String profile) throws Exception {
		// 자식들이 위에서 선언된 접두어를 쓴다
		String xml = "<kcs:Decl xmlns:kcs=\"urn:kcs\"><kcs:Head>h</kcs:Head><kcs:Goods a=\"1\">secret &amp; text<!--c-->"
				+ "<kcs:Item>a</kcs:Item><kcs:Item>b</kcs:Item></kcs:Goods></kcs:Decl>";
		// Only the content of kcs:Goods is encrypted, so the Type attribute becomes ContentType
		// and the element's own start tag stays in clear.
		byte[] enc = enc(profile, xml, ENCRYPT_ARIA_CBC).dataEncryption("kcs:Goods");
		String s = new String(enc, StandardCharsets.UTF_8);
		assertTrue(s.startsWith("<kcs:Decl xmlns:kcs=\"urn:kcs\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.w3.org/2001/04/xmlenc# "));
		assertTrue(s.contains("<kcs:Head>h</kcs:Head><kcs:Goods a=\"1\"><xenc:EncryptedData"));
		assertEquals(ContentType, attr(s, "Type"));
		String plain = dec(profile, enc, ENCRYPT_ARIA_CBC, KM, null, false);
		// The expected plain text is the input with the root start tag rewritten to carry the xsi
		// declarations the encryptor added; the schemaLocation value is read back from the output.
		assertEquals(xml.replace("<kcs:Decl xmlns:kcs=\"urn:kcs\">", "<kcs:Decl xmlns:kcs=\"urn:kcs\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
				+ attr(s, "xsi:schemaLocation") + "\">"), plain);
	}

	@Test
	void givenIvIsSharedNotSent() throws Exception {
		DSXmlEncryption e = enc(KCS_XML_ENCRYPT, XML, ENCRYPT_SEED_CBC);
		e.setIvParameter(IV);
		byte[] enc = e.dataEncryption();
		// CipherValue 는 암호문뿐이다 (IV 블록 없음)
		assertEquals((XML.length() / 16 + 1) * 16, cipherValue(new String(enc, StandardCharsets.UTF_8)).length);
		assertEquals(XML, dec(KCS_XML_ENCRYPT, enc, ENCRYPT_SEED_CBC, KM, IV, false));
		// IV 를 앞에 둔 (보이는) 표준 형식은 IV 를 설정했어도 setDecryptionShowIVParam(true) 로 읽는다
		byte[] std = enc(KCS_XML_ENCRYPT, XML, ENCRYPT_SEED_CBC).dataEncryption();
		// Without a shared IV, the 16-byte IV is sent in front of the ciphertext: (5 + 2) * 16 =
		// 112 bytes.
		assertEquals((XML.length() / 16 + 2) * 16, cipherValue(new String(std, StandardCharsets.UTF_8)).length);
		assertEquals(XML, dec(KCS_XML_ENCRYPT, std, ENCRYPT_SEED_CBC, KM, IV, true));
	}

	@Test
	void kcs3gForm() throws Exception {
		DSXmlEncryption e = enc(KCS_XML_ENCRYPT, XML, ENCRYPT_SEED_CBC);
		// The KCS3G form uses a different Algorithm URI, leaves out Type and uses a different
		// schemaLocation. The decryptor is still given ENCRYPT_SEED_CBC.
		e.setCryptoKCS3G(true);
		String s = new String(e.dataEncryption(), StandardCharsets.UTF_8);
		assertEquals(ENCRYPT_SEED_CBC_KCS3G, attr(s, "Algorithm"));
		assertNull(attr(s, "Type"));
		assertTrue(attr(s, "xsi:schemaLocation").startsWith("http://www.w3.org/2001/03/xml.xsd "));
		assertEquals(XML, dec(KCS_XML_ENCRYPT, s.getBytes(StandardCharsets.UTF_8), ENCRYPT_SEED_CBC, KM, null, false));
	}

	@Test
	void oaepKeyWrapChosenIsUsed() throws Exception {
		DSXmlEncryption e = DSXmlEncryption.getInstance(MAGIC_XML_ENCRYPT, XML.getBytes(StandardCharsets.UTF_8));
		e.setCryptoMethod(ENCRYPT_SEED_CBC);
		e.setPublicKeyWrap(ENCRYPT_RSA_OAEP_MGFP1, X509Certificate.getInstance(KM.der()));
		String s = new String(e.dataEncryption(), StandardCharsets.UTF_8);
		assertTrue(s.contains("Algorithm=\"" + ENCRYPT_RSA_OAEP_MGFP1 + "\""), s);
		// Checks that the RSA 1.5 URI appears nowhere, so the chosen OAEP wrap is not mixed with
		// the default.
		assertFalse(s.contains(ENCRYPT_RSA_1_5));
		assertEquals(XML, dec(MAGIC_XML_ENCRYPT, s.getBytes(StandardCharsets.UTF_8), ENCRYPT_SEED_CBC, KM, null, false));
	}

	@Test
	void decryptedDocumentWithDoctypeIsRefused() throws Exception {
		// Encryption accepts a DOCTYPE with an internal entity; only the decrypting side refuses
		// the recovered document.
		byte[] enc = enc(MAGIC_XML_ENCRYPT, "<!DOCTYPE Doc [<!ENTITY e \"text\">]><Doc>&e;</Doc>", ENCRYPT_SEED_CBC).dataEncryption();
		assertThrows(XMLEncryptionException.class, () -> dec(MAGIC_XML_ENCRYPT, enc, ENCRYPT_SEED_CBC, KM, null, false));
	}

	@Test
	void faults() throws Exception {
		byte[] enc = enc(MAGIC_XML_ENCRYPT, XML, ENCRYPT_SEED_CBC).dataEncryption();
		TestPki.Id other = TestPki.issue(CA, "other", null, null);
		// A key from the same CA that does not match the KM certificate fails to unwrap the key,
		// which gives XMLEncryptionException.
		assertThrows(XMLEncryptionException.class, () -> dec(MAGIC_XML_ENCRYPT, enc, ENCRYPT_SEED_CBC, other, null, false));
		// An unknown algorithm URI passes setCryptoMethod and fails only when dataEncryption runs.
		assertThrows(NoSuchAlgorithmException.class, () -> enc(MAGIC_XML_ENCRYPT, XML, "http://example.org/xmlenc#none-cbc").dataEncryption());
		assertThrows(NullPointerException.class, () -> enc(NTS_XML_ENCRYPT, XML, null).dataEncryption());
		// Empty input is rejected already in getInstance.
		assertThrows(IllegalArgumentException.class, () -> DSXmlEncryption.getInstance(KCS_XML_ENCRYPT, new byte[0]));
	}
}
