/*
 * Shared constants and helpers for the WS-Security service tests. CA, SIGNER and KM are created
 * once, when the class loads, and every props result carries SIGNER as the signer plus the
 * identity passed in as KM. out and in create services and set their Content-Type before use.
 * children, assertChildren and referenceUris look only at element children, so whitespace text
 * nodes never shift the indexes that the tests use.
 */
package com.soltato.ws.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltato.testutil.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Keys, properties, SOAP messages and DOM helpers shared by the WS-Security service tests. */
final class WssFixture {
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
	/**
	 * Placed in every envelope's Body so the encryption test can check that this text is gone.
	 */
	static final String PAYLOAD = "tax invoice 2024-001";

	static final TestPki.Id CA = TestPki.ca("WSS Test CA");
	/**
	 * SIGNER and KM are two different identities issued by the same CA.
	 */
	static final TestPki.Id SIGNER = TestPki.issue(CA, "wss-signer", null, null);
	static final TestPki.Id KM = TestPki.issue(CA, "wss-km", null, null);

	private WssFixture() {
	}

	/** Properties of a profile with actions, the signer's certificate and key and the given KM certificate and key. */
	static WSSecProperties props(String type, String actions, TestPki.Id km) throws Exception {
		WSSecProperties p = WSSecProperties.getInstance(type);
		p.setActions(actions);
		p.setValidateCheck("NONE");
		p.setSignCertification(b64(SIGNER.der()));
		// Keys are given as base64 of the password-encrypted key, together with its password.
		p.setSignPrikey(b64(SIGNER.encryptedKey(TestPki.PASSWORD)), TestPki.PASSWORD);
		// The km parameter chooses which identity acts as KM; the tests shown all pass KM.
		p.setKMCertification(b64(km.der()));
		p.setKMPrikey(b64(km.encryptedKey(TestPki.PASSWORD)), TestPki.PASSWORD);
		return p;
	}

	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static String envelope(String soapNs, String header) {
		// header is inserted raw inside Header; with "" the Header element is left empty.
		return "<soapenv:Envelope xmlns:soapenv=\"" + soapNs + "\"><soapenv:Header>" + header + "</soapenv:Header><soapenv:Body>"
				+ "<m:order xmlns:m=\"urn:test\"><m:item>" + PAYLOAD + "</m:item></m:order></soapenv:Body></soapenv:Envelope>";
	}

	static String contentType(String soapNs) {
		// SOAP 1.2 uses application/soap+xml; any other namespace gets text/xml.
		return SOAP12.equals(soapNs) ? "application/soap+xml" : "text/xml";
	}

	/** A SOAP 1.1 message with an octet attachment "att-1". */
	static SOAPMessage withAttachment(byte[] attachment) throws Exception {
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", contentType(SOAP11));
		SOAPMessage m = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(headers,
				new ByteArrayInputStream(envelope(SOAP11, "").getBytes("UTF-8")));
		AttachmentPart part = m.createAttachmentPart();
		// The Content-ID is given in angle brackets, while references to the attachment use
		// cid:att-1.
		part.setContentId("<att-1>");
		part.setRawContentBytes(attachment, 0, attachment.length, "application/octet-stream");
		m.addAttachmentPart(part);
		// saveChanges refreshes the message's MIME headers after the attachment is added, before
		// the message is signed.
		m.saveChanges();
		return m;
	}

	static WSSecOutService out(String type, WSSecProperties p, String soapNs) {
		WSSecOutService service = WSSecOutService.getInstance(type, p);
		service.setSOAPMimeHeader("Content-Type", contentType(soapNs));
		return service;
	}

	static WSSecInService in(String type, WSSecProperties p, SOAPMessage signed) {
		WSSecInService service = WSSecInService.getInstance(type, p);
		// The signed message's Content-Type is copied because it may have become multipart; the
		// header is assumed to be present.
		service.setSOAPMimeHeader("Content-Type", signed.getMimeHeaders().getHeader("Content-Type")[0]);
		return service;
	}

	static byte[] bytes(SOAPMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}

	static Element security(Document doc) {
		// Returns the first wsse:Security element in the document, or null when there is none.
		return (Element) doc.getElementsByTagNameNS(WSSE, "Security").item(0);
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		// Only Element nodes are kept, so text and comment nodes never count toward positions.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Asserts the element children's local names and returns them. */
	static List<Element> assertChildren(Element parent, String... localNames) {
		List<Element> list = children(parent);
		List<String> names = new ArrayList<String>();
		for (Element e : list) {
			names.add(e.getLocalName());
		}
		// Checks local names only, namespaces are ignored, but the order and the count must match
		// exactly.
		assertEquals(List.of(localNames), names);
		return list;
	}

	/** The URIs of the signature's references. */
	static List<String> referenceUris(Element signature) {
		List<String> uris = new ArrayList<String>();
		// The first element child of Signature is taken to be SignedInfo; CanonicalizationMethod
		// and SignatureMethod are skipped, and the references keep their document order.
		for (Element ref : children(children(signature).get(0))) {
			if ("Reference".equals(ref.getLocalName())) {
				uris.add(ref.getAttribute("URI"));
			}
		}
		return uris;
	}
}
