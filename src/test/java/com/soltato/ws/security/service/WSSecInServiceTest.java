package com.soltato.ws.security.service;

import static com.soltato.ws.security.service.WssFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltato.testutil.TestPki;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.JCAOSCrypto;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class WSSecInServiceTest {

	private static void assertPlain(SOAPMessage m) throws Exception {
		assertNull(security(m.getSOAPPart()));
		assertEquals(PAYLOAD, m.getSOAPBody().getTextContent());
	}

	@Test
	void ntsRoundTripWithEncryption() throws Exception {
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature Encrypt", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));
		String text = new String(bytes(signed), "UTF-8");

		assertPlain(in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(text));
	}

	@Test
	void ntsUnprefixedOrHeaderlessEnvelope() throws Exception {
		// an envelope written as <Envelope xmlns="..."> carrying a fresh timestamp
		SOAPMessage plain = MessageFactory.newInstance().createMessage();
		SOAPEnvelope env = plain.getSOAPPart().getEnvelope();
		env.removeNamespaceDeclaration(env.getPrefix());
		env.setPrefix("");
		env.getHeader().setPrefix("");
		env.getBody().setPrefix("");
		env.addNamespaceDeclaration("", SOAP11);
		SOAPElement ts = env.getHeader().addChildElement("Security", "wsse", WSSE).addChildElement("Timestamp", "wsu", WSU);
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		ts.addChildElement("Created", "wsu").addTextNode(now.toString());
		ts.addChildElement("Expires", "wsu").addTextNode(now.plusSeconds(300).toString());
		env.getBody().addChildElement("order", "m", "urn:test").addChildElement("item", "m").addTextNode(PAYLOAD);
		plain.saveChanges();
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp", KM);
		assertPlain(in(WSSecInService.NTS_SEC_IN_SERVICE, p, plain).verifySignSOAPMessage(plain));

		String noHeader = envelope(SOAP11, "").replace("<soapenv:Header></soapenv:Header>", "");
		WSSecInService in = WSSecInService.getInstance(WSSecInService.NTS_SEC_IN_SERVICE, p);
		in.setSOAPMimeHeader("Content-Type", contentType(SOAP11));
		assertThrows(WSSecurityException.class, () -> in.verifySignSOAPMessage(noHeader));
	}

	@Test
	void ntsRoundTripWithADefaultNamespaceOnTheEnvelope() throws Exception {
		String env = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\" xmlns=\"urn:test\"><soapenv:Header/><soapenv:Body><order><item>" + PAYLOAD
				+ "</item></order></soapenv:Body></soapenv:Envelope>";
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(env);

		SOAPMessage verified = in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(bytes(signed));
		assertPlain(verified);
		assertEquals("urn:test", ((Element) verified.getSOAPBody().getFirstChild()).getNamespaceURI());
	}

	@Test
	void kcsRoundTripSoap12WithMapSettings() throws Exception {
		WSSecProperties p = props(WSSecProperties.KCS_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.KCS_SEC_OUT_SERVICE, p, SOAP12).signSOAPMessage(envelope(SOAP12, ""));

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
		SOAPMessage received = MessageFactory.newInstance().createMessage(signed.getMimeHeaders(), new ByteArrayInputStream(bytes(signed)));

		SOAPMessage verified = in(WSSecInService.MAGIC_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(received);
		assertPlain(verified);
		Iterator<AttachmentPart> it = verified.getAttachments();
		assertArrayEquals(new byte[] { 7, 8, 9 }, it.next().getRawContentBytes());
	}

	@Test
	void changedBodyOrAttachmentFails() throws Exception {
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Timestamp Signature", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));
		String changed = new String(bytes(signed), "UTF-8").replace(PAYLOAD, PAYLOAD + "0");
		assertThrows(WSSecurityException.class, () -> in(WSSecInService.NTS_SEC_IN_SERVICE, p, signed).verifySignSOAPMessage(changed));

		WSSecProperties k = props(WSSecProperties.KCS_SEC_PROPERTIES, "Signature", KM);
		SOAPMessage withAtt = out(WSSecOutService.KCS_SEC_OUT_SERVICE, k, SOAP11).signSOAPMessage(withAttachment("attached-A".getBytes("UTF-8")));
		byte[] changedAtt = new String(bytes(withAtt), "UTF-8").replace("attached-A", "attached-B").getBytes("UTF-8");
		assertThrows(WSSecurityException.class, () -> in(WSSecInService.KCS_SEC_IN_SERVICE, k, withAtt).verifySignSOAPMessage(changedAtt));
	}

	@Test
	void expiredTimestampFails() throws Exception {
		String oldTimestamp = "<wsse:Security xmlns:wsse=\"" + WSSE + "\"><wsu:Timestamp xmlns:wsu=\"" + WSU + "\">"
				+ "<wsu:Created>2020-01-01T00:00:00Z</wsu:Created><wsu:Expires>2020-01-01T00:05:00Z</wsu:Expires></wsu:Timestamp></wsse:Security>";
		WSSecProperties p = props(WSSecProperties.NTS_SEC_PROPERTIES, "Signature", KM);
		SOAPMessage signed = out(WSSecOutService.NTS_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, oldTimestamp));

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
		assertThrows(WSSecurityException.class, () -> in.verifySignSOAPMessage(envelope(SOAP11, "")));

		SOAPMessage signed = out(WSSecOutService.MAGIC_SEC_OUT_SERVICE, p, SOAP11).signSOAPMessage(envelope(SOAP11, ""));
		WSSecProperties other = props(WSSecProperties.MAGIC_SEC_PROPERTIES, "Timestamp Signature Encrypt", KM);
		other.setKMPrikey(b64(TestPki.issue(CA, "other-km", null, null).encryptedKey(TestPki.PASSWORD)), TestPki.PASSWORD);
		assertThrows(WSSecurityException.class, () -> in(WSSecInService.MAGIC_SEC_IN_SERVICE, other, signed).verifySignSOAPMessage(bytes(signed)));
	}
}
