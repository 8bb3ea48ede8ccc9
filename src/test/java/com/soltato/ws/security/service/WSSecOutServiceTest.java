/*
 * Tests the outbound WS-Security services of the NTS, CBP, KCS and MAGIC profiles by securing SOAP
 * 1.1 and 1.2 messages and inspecting the resulting DOM. Most tests build properties with
 * WssFixture.props, get a service from WssFixture.out (which also sets a Content-Type matching the
 * SOAP namespace), call signSOAPMessage or handleMessage, then walk the wsse:Security header with
 * assertChildren and referenceUris. The assertTokenSignatureTimestamp helper checks the token,
 * signature and timestamp layout the signing tests share and returns those three elements so a
 * test can go on to check which parts were referenced. The failure cases expect
 * WSSecurityException, NullPointerException or a null result.
 */
package com.soltato.ws.security.service;

import static com.soltato.ws.security.service.WssFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltato.testutil.TestPki;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.JCAOSCrypto;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WSSecOutServiceTest {
	/**
	 * ValueType URI of the X.509 token profile that the BinarySecurityToken must carry.
	 */
	private static final String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

	/** BinarySecurityToken with the signer's certificate, Signature referring to it, Timestamp of 300 s. */
	private static List<Element> assertTokenSignatureTimestamp(Element security) {
		// The exact order is enforced: token first, Signature second, Timestamp last, and any
		// extra header child fails the assertion, so the indexes 0, 1 and 2 used below are fixed.
		List<Element> h = assertChildren(security, "BinarySecurityToken", "Signature", "Timestamp");
		assertEquals(X509V3, h.get(0).getAttribute("ValueType"));
		// The MIME decoder ignores line breaks inside the base64 text, so a wrapped certificate
		// still compares equal to the signer's DER bytes.
		assertArrayEquals(SIGNER.der(), Base64.getMimeDecoder().decode(h.get(0).getTextContent()));
		List<Element> sig = assertChildren(h.get(1), "SignedInfo", "SignatureValue", "KeyInfo");
		// KeyInfo is the third element child (index 2) of Signature.
		Element str = assertChildren(sig.get(2), "SecurityTokenReference").get(0);
		// The reference must be "#" plus the token's wsu:Id, so the signature points at the
		// certificate embedded in the header.
		assertEquals("#" + h.get(0).getAttributeNS(WSU, "Id"), assertChildren(str, "Reference").get(0).getAttribute("URI"));
		List<Element> ts = assertChildren(h.get(2), "Created", "Expires");
		// Created and Expires are parsed as ISO-8601 instants and must be exactly 300 seconds
		// apart.
		assertEquals(Duration.ofSeconds(300), Duration.between(Instant.parse(ts.get(0).getTextContent()), Instant.parse(ts.get(1).getTextContent())));
		return h;
	}

	@Test
	void ntsSignsTheWholeEnvelope() throws Exception {
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature", KM);
		// The empty string yields an envelope with an empty Header, so Security is the header's
		// only child.
		SOAPMessage m = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));

		Element security = security(m.getSOAPPart());
		// SOAP 1.1 writes mustUnderstand as "1"; compare the SOAP 1.2 case, which expects "true".
		assertEquals("1", security.getAttributeNS(SOAP11, "mustUnderstand"));
		Element signature = assertTokenSignatureTimestamp(security).get(1);
		// A single reference with URI "" covers the whole document that contains the signature.
		assertEquals(List.of(""), referenceUris(signature));
		// The first child of Signature is SignedInfo, and its third element child is the first
		// Reference, after CanonicalizationMethod and SignatureMethod.
		Element ref = children(children(signature).get(0)).get(2);
		// Because the whole envelope is signed, the enveloped-signature transform must come first
		// to drop the Signature itself from the digest, followed by exclusive canonicalization.
		List<Element> transforms = assertChildren(assertChildren(ref, "Transforms", "DigestMethod", "DigestValue").get(0), "Transform", "Transform");
		assertEquals("http://www.w3.org/2000/09/xmldsig#enveloped-signature", transforms.get(0).getAttribute("Algorithm"));
		assertEquals("http://www.w3.org/2001/10/xml-exc-c14n#", transforms.get(1).getAttribute("Algorithm"));
	}

	@Test
	void ntsMapFormSigns() throws Exception {
		// The map form passes the certificate object and the password-encrypted key bytes
		// directly, not the base64 text that props uses.
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("action", "Timestamp Signature");
		conf.put("provider", WSSecProperties.PROVIDER_JCAOS);
		conf.put("com.soltato.ws.security.crypto.provider", JCAOSCrypto.class.getName());
		// The {Element}{namespace}localName form selects only the SOAP 1.1 Body as the signed
		// part.
		conf.put("signatureParts", "{Element}{" + SOAP11 + "}Body");
		conf.put("signCert", SIGNER.cert);
		conf.put("signPriKey", SIGNER.encryptedKey(TestPki.PASSWORD));
		conf.put("signPriKeyPwd", TestPki.PASSWORD);
		conf.put("serviceType", WSSecServiceType.SERVICE_NTS);
		// The nts-package service is constructed directly from the map instead of through
		// WSSecOutService.getInstance.
		com.soltato.ws.security.service.nts.WSSecOutService service = new com.soltato.ws.security.service.nts.WSSecOutService(conf);
		service.setSOAPMimeHeader("Content-Type", contentType(SOAP11));
		SOAPMessage m = service.signSOAPMessage(envelope(SOAP11, ""));

		Element signature = assertTokenSignatureTimestamp(security(m.getSOAPPart())).get(1);
		// Unlike the properties-based NTS test, which signs the whole envelope, only the Body is
		// referenced here, through its wsu:Id.
		assertEquals(List.of("#" + m.getSOAPBody().getAttributeNS(WSU, "Id")), referenceUris(signature));
	}

	@Test
	void ntsOrMagicAttachmentWithoutContentIdCannotBeReferenced() throws Exception {
		for (String type : new String[] { WSSecProperties.NTS_SEC_PROPERTIES, WSSecProperties.MAGIC_SEC_PROPERTIES }) {
			WSSecProperties p = props(type, "Signature", KM);
			SOAPMessage m = withAttachment(new byte[] { 1, 2, 3 });
			// Without a Content-ID the attachment has no cid: URI to reference, so signing must
			// fail for both profiles.
			m.getAttachments().next().removeMimeHeader("Content-ID");
			String service = type.equals(WSSecProperties.NTS_SEC_PROPERTIES) ? WSSecOutService.NTS_SEC_OUT_SERVICE : WSSecOutService.MAGIC_SEC_OUT_SERVICE;
			assertThrows(WSSecurityException.class, () -> out(service, p, SOAP11).signSOAPMessage(m));
		}
	}

	@Test
	void kcsCbpSignsBodyAndTimestampOfSoap12() throws Exception {
		WSSecProperties p = props(WSSecProperties.CBP_SEC_PROPERTIES, "Timestamp Signature", KM);
		// The message is passed as UTF-8 bytes rather than a String, and it uses the SOAP 1.2
		// namespace.
		SOAPMessage m = out(WSSecOutService.CBP_SEC_OUT_SERVICE, p, SOAP12).signSOAPMessage(envelope(SOAP12, "").getBytes("UTF-8"));

		Element security = security(m.getSOAPPart());
		assertEquals("true", security.getAttributeNS(SOAP12, "mustUnderstand"));
		List<Element> h = assertTokenSignatureTimestamp(security);
		Element body = m.getSOAPBody();
		// Both the Body and the Timestamp are signed, in that order.
		assertEquals(List.of("#" + body.getAttributeNS(WSU, "Id"), "#" + h.get(2).getAttributeNS(WSU, "Id")), referenceUris(h.get(1)));
	}

	@Test
	void kcsAttachmentTheCheckCannotReadFailsSigning() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
		// Hand-built multipart/related message whose "kcs" boundary matches the Content-Type set
		// below; the second part is a 1x1 PNG sent in base64 with Content-ID att-1.
		String mime = "--kcs\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + envelope(SOAP11, "")
				+ "\r\n--kcs\r\nContent-Type: image/png\r\nContent-ID: <att-1>\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ b64(png.toByteArray()) + "\r\n--kcs--\r\n";
		// getInstance is called directly because the Content-Type must be multipart with this
		// boundary, not the plain type that out sets.
		WSSecOutService out = WSSecOutService.getInstance(WSSecOutService.KCS_SEC_OUT_SERVICE, props(WSSecProperties.KCS_SEC_PROPERTIES, "Signature", KM));
		out.setSOAPMimeHeader("Content-Type", "multipart/related; type=\"text/xml\"; boundary=kcs");
		// the image part's content is an image object, which the attachment check does not read
		assertThrows(WSSecurityException.class, () -> out.signSOAPMessage(mime));
	}

	@Test
	void kcsSignsSoap11AndSoap12Concurrently() throws Exception {
		// Four threads, one per service instance, so the SOAP 1.1 and 1.2 signings overlap in
		// time.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<?>> runs = new ArrayList<Future<?>>();
			for (String ns : List.of(SOAP11, SOAP12, SOAP11, SOAP12)) {
				// Each task gets its own service and properties; the check is that signing at the
				// same time never swaps a message's SOAP version.
				WSSecOutService out = out(WSSecOutService.KCS_SEC_OUT_SERVICE, props(WSSecProperties.KCS_SEC_PROPERTIES, "Timestamp", KM), ns);
				runs.add(pool.submit(() -> {
					for (int i = 0; i < 200; i++) {
						// 200 rounds per task make interleaving between the threads likely.
						assertEquals(ns, out.signSOAPMessage(envelope(ns, "")).getSOAPPart().getEnvelope().getNamespaceURI());
					}
					return null;
				}));
			}
			for (Future<?> run : runs) {
				// get rethrows an assertion failure from a worker, wrapped in ExecutionException,
				// so the test fails.
				run.get();
			}
		} finally {
			// The pool is shut down even when a task fails.
			pool.shutdown();
		}
	}

	@Test
	void magicHandlesADocument() throws Exception {
		WSSecProperties p = props(WSSecProperties.MAGIC_SEC_PROPERTIES, "Timestamp Signature", KM);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed, otherwise the getElementsByTagNameNS lookups on the
		// result find nothing.
		dbf.setNamespaceAware(true);
		Document in = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(envelope(SOAP11, "").getBytes("UTF-8")));
		Document signed = WSSecOutService.getInstance(WSSecOutService.MAGIC_SEC_OUT_SERVICE, p).handleMessage(in);

		// handleMessage signs the properties' default part, the Body
		Element body = (Element) signed.getElementsByTagNameNS(SOAP11, "Body").item(0);
		assertEquals(List.of("#" + body.getAttributeNS(WSU, "Id")), referenceUris(assertTokenSignatureTimestamp(security(signed)).get(1)));
	}

	@Test
	void attachmentGetsAReference() throws Exception {
		WSSecProperties p = props(WSSecProperties.KCS_SEC_PROPERTIES, "Signature", KM);
		// "Signature" without Timestamp, so the header below has only the token and the Signature.
		SOAPMessage m = out(WSSecOutService.KCS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(withAttachment(new byte[] { 1, 2, 3 }));

		Element signature = assertChildren(security(m.getSOAPPart()), "BinarySecurityToken", "Signature").get(1);
		// The attachment is referenced as cid:att-1 (the angle brackets of its Content-ID are
		// dropped) and comes before the Body reference.
		assertEquals(List.of("cid:att-1", "#" + m.getSOAPBody().getAttributeNS(WSU, "Id")), referenceUris(signature));
	}

	@Test
	void encryptReplacesTheBodyContent() throws Exception {
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature Encrypt", KM);
		SOAPMessage m = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));

		// The Body keeps a single EncryptedData child, and Type Content means only the Body's
		// content was replaced.
		Element encData = assertChildren(m.getSOAPBody(), "EncryptedData").get(0);
		assertEquals(XENC + "Content", encData.getAttribute("Type"));
		// The content is encrypted with the SEED-CBC algorithm URI.
		assertEquals("http://www.tta.or.kr/2001/04/xmlenc#seed-cbc", assertChildren(encData, "EncryptionMethod", "CipherData").get(0).getAttribute("Algorithm"));
		// EncryptedKey is placed ahead of the token, Signature and Timestamp.
		List<Element> h = assertChildren(security(m.getSOAPPart()), "EncryptedKey", "BinarySecurityToken", "Signature", "Timestamp");
		List<Element> encKey = assertChildren(h.get(0), "EncryptionMethod", "KeyInfo", "CipherData", "ReferenceList");
		// The session key is wrapped with RSA PKCS#1 v1.5 for the KM certificate set by props.
		assertEquals(XENC + "rsa-1_5", encKey.get(0).getAttribute("Algorithm"));
		Element str = assertChildren(encKey.get(1), "SecurityTokenReference").get(0);
		Element issuerSerial = assertChildren(assertChildren(str, "X509Data").get(0), "X509IssuerSerial").get(0);
		// The recipient key is identified by issuer and serial, and the serial must be the KM
		// certificate's.
		assertEquals(KM.cert.getSerialNumber().toString(), assertChildren(issuerSerial, "X509IssuerName", "X509SerialNumber").get(1).getTextContent());
		// DataReference uses the plain Id attribute of EncryptedData, not a wsu:Id.
		assertEquals("#" + encData.getAttribute("Id"), assertChildren(encKey.get(3), "DataReference").get(0).getAttribute("URI"));
		// The plaintext payload must not appear anywhere in the serialized message.
		assertFalse(new String(bytes(m), "UTF-8").contains(PAYLOAD));
	}

	@Test
	void noActionOrNoCertificateOrKey() throws Exception {
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, null, KM);
		// A null action list throws NullPointerException instead of a WSSecurityException.
		assertThrows(NullPointerException.class, () -> out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, "")));
		p.setActions("NoSecurity");
		assertNull(out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, "")));

		// Fresh properties carry no signing certificate, so signing must fail.
		WSSecProperties noCert = WSSecProperties.getInstance(WSSecProperties.KCS_SEC_PROPERTIES);
		assertThrows(WSSecurityException.class, () -> out(WSSecOutService.KCS_SEC_OUT_SERVICE, noCert, SOAP11).signSOAPMessage(envelope(SOAP11, "")));

		WSSecProperties noKey = WSSecProperties.getInstance(WSSecProperties.MAGIC_SEC_PROPERTIES);
		// A certificate without a private key is not enough either.
		noKey.setSignCertification(b64(SIGNER.der()));
		assertThrows(WSSecurityException.class, () -> out(WSSecOutService.MAGIC_SEC_OUT_SERVICE, noKey, SOAP11).signSOAPMessage(envelope(SOAP11, "")));
	}
}
