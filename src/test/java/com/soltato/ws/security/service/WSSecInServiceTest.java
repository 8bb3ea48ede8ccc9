/*
 * Round-trip tests for the inbound WS-Security service. Each test signs a message with one
 * profile's outbound service and verifies it with the matching inbound service. assertPlain then
 * checks that the Security header is gone and the body is the original payload. PROFILES repeats
 * tests over the NTS, KCS and MAGIC profiles. Other tests cover SOAP 1.2, map settings,
 * attachments read from streams, and unprefixed or default-namespace envelopes. Failure tests
 * cover a changed body or attachment, an expired timestamp, a missing Security header and a wrong
 * decryption key.
 */
package com.soltato.ws.security.service;

import static com.soltato.ws.security.service.WssFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltato.testutil.TestPki;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.JCAOSCrypto;
import com.sun.xml.messaging.saaj.packaging.mime.util.BASE64DecoderStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class WSSecInServiceTest {
	/** settings, sender and receiver of each profile */
	private static final String[][] PROFILES = {
			{ WSSecProperties.NTS_SEC_PROPERTIES, WSSecOutService.NTS_SEC_OUT_SERVICE, WSSecInService.NTS_SEC_IN_SERVICE },
			{ WSSecProperties.KCS_SEC_PROPERTIES, WSSecOutService.KCS_SEC_OUT_SERVICE, WSSecInService.KCS_SEC_IN_SERVICE },
			{ WSSecProperties.MAGIC_SEC_PROPERTIES, WSSecOutService.MAGIC_SEC_OUT_SERVICE, WSSecInService.MAGIC_SEC_IN_SERVICE } };

	private static void assertPlain(SOAPMessage m) throws Exception {
		// After verification the Security header must be gone and the body's whole text must equal
		// PAYLOAD.
		assertNull(security(m.getSOAPPart()));
		assertEquals(PAYLOAD, m.getSOAPBody().getTextContent());
	}

	@Test
	void ntsRoundTripWithEncryption() throws Exception {
		// Actions are a space-separated list. With Encrypt the body must be decrypted before
		// assertPlain can see PAYLOAD.
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature Encrypt", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));
		// Verification starts from the serialized text, not the signed object.
		String text = new String(bytes(signed), "UTF-8");

		assertPlain(in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(text));
	}

	@Test
	void ntsUnprefixedEnvelopeRoundTrips() throws Exception {
		// an envelope written as <Envelope xmlns="...">
		SOAPMessage plain = MessageFactory.newInstance().createMessage();
		SOAPEnvelope env = plain.getSOAPPart().getEnvelope();
		// The soapenv prefix declaration is dropped, and the envelope, header and body move to the
		// default namespace.
		env.removeNamespaceDeclaration(env.getPrefix());
		env.setPrefix("");
		env.getHeader().setPrefix("");
		env.getBody().setPrefix("");
		env.addNamespaceDeclaration("", SOAP11);
		// Only the payload keeps a prefix (m), so the SOAP elements alone are unprefixed.
		env.getBody().addChildElement("order", "m", "urn:test").addChildElement("item", "m").addTextNode(PAYLOAD);
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(plain);
		// Asserts that signing leaves the envelope without a prefix.
		assertEquals(null, signed.getSOAPPart().getEnvelope().getPrefix());
		// saveChanges updates the message's MIME headers and parts after the DOM changes made by
		// signing.
		signed.saveChanges();
		assertPlain(in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(signed));
	}

	@Test
	void messageWithoutHeaderRoundTripsOrIsRefusedUnsigned() throws Exception {
		// With no Header element, signing has to create one to hold the Security header.
		String noHeader = envelope(SOAP11, "").replace("<soapenv:Header></soapenv:Header>", "");
		for (String[] s : PROFILES) {
			WSSecProperties p = props(s[0], "Timestamp Signature", KM);
			SOAPMessage signed = out(s[1], p, SOAP11).signSOAPMessage(noHeader);
			assertPlain(in(s[2], p, signed).verifySignSOAPMessage(bytes(signed)));

			// A fresh inbound service given the unsigned text must reject it, because it has no
			// Security header.
			WSSecInService in = WSSecInService.getInstance(s[2], p);
			// The message arrives as bare text, so its Content-Type is supplied separately.
			in.setSOAPMimeHeader("Content-Type", contentType(SOAP11));
			assertThrows(WSSecurityException.class, () -> in.verifySignSOAPMessage(noHeader));
		}
	}

	@Test
	void kcsRoundTripSoap12WithMapSettings() throws Exception {
		WSSecProperties p = props(WSSecProperties.KCS_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.KCS_SEC_OUT_SERVICE, p, SOAP12).signSOAPMessage(envelope(SOAP12, ""));

		// Settings come as a plain map of actions, provider and crypto class instead of a
		// WSSecProperties object.
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("action", "Timestamp Signature");
		conf.put("provider", WSSecProperties.PROVIDER_JCAOS);
		conf.put("com.soltato.ws.security.crypto.provider", JCAOSCrypto.class.getName());
		WSSecInService in = WSSecInService.getInstance(WSSecInService.KCS_SEC_IN_SERVICE, conf);
		in.setSOAPMimeHeader("Content-Type", contentType(SOAP12));
		assertPlain(in.verifySignSOAPMessage(bytes(signed)));
	}

	@Test
	void magicRoundTripWithAttachment() throws Exception {
		WSSecProperties p = props(WSSecProperties.MAGIC_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.MAGIC_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(withAttachment(new byte[] { 7, 8, 9 }));
		// The message is reparsed from its bytes with the signed message's MIME headers, as a
		// receiver would get it.
		SOAPMessage received = MessageFactory.newInstance().createMessage(signed.getMimeHeaders(), new ByteArrayInputStream(bytes(signed)));

		SOAPMessage verified = in(WSSecInService.MAGIC_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(received);
		assertPlain(verified);
		Iterator<AttachmentPart> it = verified.getAttachments();
		// The attachment bytes come through verification unchanged.
		assertArrayEquals(new byte[] { 7, 8, 9 }, it.next().getRawContentBytes());
	}

	@Test
	void verifiesAStreamedAttachmentWhole() throws Exception {
		// 200 repeated lines of text, so the attachment spans many bytes rather than a few.
		byte[] data = (PAYLOAD + " attached\n").repeat(200).getBytes("UTF-8");
		for (String[] s : PROFILES) {
			WSSecProperties p = props(s[0], "Timestamp Signature", KM);
			SOAPMessage signed = out(s[1], p, SOAP11).signSOAPMessage(withAttachment(data));

			// the attachment read from a channel, whose stream reports no bytes available ahead
			Object[] contents = { new StreamSource(channel(data)), new BASE64DecoderStream(channel(Base64.getMimeEncoder().encode(data))) };
			// Two content forms are tried: a StreamSource over the raw bytes, and a
			// BASE64DecoderStream over MIME Base64 text. Both are read through a channel.
			for (Object content : contents) {
				SOAPMessage received = MessageFactory.newInstance().createMessage(signed.getMimeHeaders(), new ByteArrayInputStream(bytes(signed)));
				// The parsed content is replaced with the stream, so verification has to read the
				// attachment from it. The digest matches only if the whole stream is read.
				received.getAttachments().next().setContent(content, "application/octet-stream");
				assertPlain(in(s[2], p, signed).verifySignSOAPMessage(received));
			}
		}
	}

	private static InputStream channel(byte[] data) {
		// Passing the bytes through a channel and back hides the ByteArrayInputStream, so
		// available() no longer reports the bytes left.
		return Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(data)));
	}

	@Test
	void roundTripWithADefaultNamespaceOnTheEnvelope() throws Exception {
		// xmlns="urn:test" is declared on the envelope, so order and item inherit their namespace
		// from an ancestor outside the Body.
		String msg = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\" xmlns=\"urn:test\"><soapenv:Header/><soapenv:Body>"
				+ "<order><item>" + PAYLOAD + "</item></order></soapenv:Body></soapenv:Envelope>";
		for (String[] s : PROFILES) {
			WSSecProperties p = props(s[0], "Timestamp Signature", KM);
			SOAPMessage signed = out(s[1], p, SOAP11).signSOAPMessage(msg);

			SOAPMessage verified = in(s[2], p, signed).verifySignSOAPMessage(bytes(signed));
			assertPlain(verified);
			// Finding item in urn:test shows the inherited namespace survived signing and
			// verification.
			assertEquals(PAYLOAD, verified.getSOAPBody().getElementsByTagNameNS("urn:test", "item").item(0).getTextContent());
		}
	}

	@Test
	void magicVerifyLeavesTheDefaultMessageFactory() throws Exception {
		WSSecProperties p = props(WSSecProperties.MAGIC_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.MAGIC_SEC_OUT_SERVICE, p, SOAP12).signSOAPMessage(envelope(SOAP12, ""));
		// With the property cleared, MessageFactory.newInstance uses the JVM's default factory.
		System.clearProperty("javax.xml.soap.MessageFactory");
		assertPlain(in(WSSecInService.MAGIC_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(bytes(signed)));

		// the JVM-wide default factory, which other threads use meanwhile, still reads SOAP 1.1
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", contentType(SOAP11));
		// After a SOAP 1.2 verification, the default factory must still parse a SOAP 1.1 message.
		SOAPMessage m = MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(envelope(SOAP11, "").getBytes("UTF-8")));
		assertEquals(PAYLOAD, m.getSOAPBody().getTextContent());
	}

	@Test
	void changedBodyOrAttachmentFails() throws Exception {
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));
		// Appending "0" to the payload in the serialized text breaks the body digest.
		String changed = new String(bytes(signed), "UTF-8").replace(PAYLOAD, PAYLOAD + "0");
		assertThrows(WSSecurityException.class, () -> in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(changed));

		WSSecProperties k = props(WSSecProperties.KCS_SEC_PROPERTIES, "Signature", KM);
		// Signature alone, with a text attachment that is covered by the signature.
		SOAPMessage withAtt = out(WSSecOutService.KCS_SEC_OUT_SERVICE, k, SOAP11).signSOAPMessage(withAttachment("attached-A".getBytes("UTF-8")));
		// The attachment text is changed from A to B in the serialized output, leaving the
		// envelope untouched.
		byte[] changedAtt = new String(bytes(withAtt), "UTF-8").replace("attached-A", "attached-B").getBytes("UTF-8");
		assertThrows(WSSecurityException.class, () -> in(WSSecInService.KCS_SEC_IN_SERVICE, k, withAtt).verifySignSOAPMessage(changedAtt));
	}

	@Test
	void expiredTimestampFails() throws Exception {
		String oldTimestamp = "<wsse:Security xmlns:wsse=\"" + WSSE + "\"><wsu:Timestamp xmlns:wsu=\"" + WSU + "\">"
				+ "<wsu:Created>2020-01-01T00:00:00Z</wsu:Created><wsu:Expires>2020-01-01T00:05:00Z</wsu:Expires></wsu:Timestamp></wsse:Security>";
		// The supplied header already holds a Timestamp whose Expires has passed, and the outbound
		// actions are Signature alone.
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Signature", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, oldTimestamp));

		// The inbound side now expects a Timestamp, so it checks the old Expires and reports
		// MESSAGE_EXPIRED.
		p.setActions("Timestamp Signature");
		WSSecurityException e = assertThrows(WSSecurityException.class,
				() -> in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(bytes(signed)));
		assertEquals(WSSecurityException.MESSAGE_EXPIRED, e.getErrorCode());
	}

	@Test
	void noSecurityHeaderOrWrongKmKeyFails() throws Exception {
		WSSecProperties p = props(WSSecProperties.MAGIC_SEC_PROPERTIES, "Timestamp Signature Encrypt", KM);
		WSSecInService in = WSSecInService.getInstance(WSSecInService.MAGIC_SEC_IN_SERVICE, p);
		in.setSOAPMimeHeader("Content-Type", contentType(SOAP11));
		// An unsigned envelope is refused when Timestamp, Signature and Encrypt are expected.
		assertThrows(WSSecurityException.class, () -> in.verifySignSOAPMessage(envelope(SOAP11, "")));

		SOAPMessage signed = out(WSSecOutService.MAGIC_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));
		WSSecProperties other = props(WSSecProperties.MAGIC_SEC_PROPERTIES, "Timestamp Signature Encrypt", KM);
		// other differs only in its KM private key, which comes from a newly issued pair, so the
		// message encrypted for the first settings cannot be processed.
		other.setKMPrikey(b64(TestPki.issue(CA, "other-km", null, null).encryptedKey(TestPki.PASSWORD)), TestPki.PASSWORD);
		assertThrows(WSSecurityException.class, () -> in(WSSecInService.MAGIC_SEC_IN_SERVICE, other, signed).verifySignSOAPMessage(bytes(signed)));
	}
}
