/*
 * Gathers the constants and DOM helpers shared by the WS-Security handlers: turning the action
 * string into bit flags, locating the Security header and elements by Id, assigning wsu:Id values,
 * parsing the part list for signing or encryption, and writing and reading SecurityTokenReference
 * elements for X.509 certificates. Loading the class runs Santuario initialization, so XML
 * security types such as X509Data are usable by every helper. createTokenReference writes either
 * an IssuerSerial or a BinarySecurityToken with a Reference, and getTokenCertificate reads those
 * same two forms back, the IssuerSerial one through a Crypto alias lookup. attachmentResolver lets
 * signature references point at SOAP attachments.
 */
package com.soltato.ws.security.util;

import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS-Security 처리에 쓰이는 상수와 DOM 도우미 (WSS4J 1.5 WSSecurityUtil/WSConstants)
 */
public class WSSecurityUtil {
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	public static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	public static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
	public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
	public static final String X509_V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
	public static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	/** action 비트 값 (WSS4J 1.5: UsernameToken 0x1, Signature 0x2, Encrypt 0x4, ..., Timestamp 0x20, SignatureConfirmation 0x80) */
	public static final int SIGN = 0x2, ENCR = 0x4, TS = 0x20, SC = 0x80;

	static {
		// Runs when the class loads, so even the first helper call finds the library ready; Init
		// ignores repeated calls.
		com.soltato.xml.security.Init.init();
	}

	/**
	 * An optional {Element} or {Content} modifier, then {namespace}, then the name, with
	 * surrounding spaces trimmed; the lazy namespace group stops at the first closing brace. "
	 * {Element}{urn:a}Body " gives Element, urn:a, Body.
	 */
	private static final Pattern PART = Pattern.compile("\\s*(?:\\{(Element|Content)\\})?\\{(.*?)\\}(.+?)\\s*");

	/**
	 * 공백으로 구분된 action 문자열을 action 값 목록으로 바꾸고 비트 합을 돌려준다. "NoSecurity"이면 0.
	 */
	public static int decodeAction(String action, Vector actions) throws WSSecurityException {
		int doAction = 0;
		// A blank action string gives a single empty token, which returns 0.
		for (String name : action.trim().split("\\s+")) {
			int act;
			if (name.isEmpty() || name.equals("NoSecurity")) {
				return 0;
			} else if (name.equals("Timestamp")) {
				act = TS;
			} else if (name.equals("Signature")) {
				act = SIGN;
			} else if (name.equals("Encrypt")) {
				act = ENCR;
			} else {
				// Only Timestamp, Signature and Encrypt are accepted; any other name fails with
				// unknownAction.
				throw new WSSecurityException(WSSecurityException.FAILURE, "unknownAction", new Object[] { name });
			}
			// "Timestamp Signature" adds 0x20 and then 0x2 to actions and returns 0x22. A repeated
			// name is added to actions twice, but the bit sum does not change.
			doAction |= act;
			actions.add(act);
		}
		return doAction;
	}

	/** 처리 결과 중 주어진 action의 첫 결과 */
	public static WSSecurityEngineResult fetchActionResult(Vector wsResult, int action) {
		for (Object o : wsResult) {
			WSSecurityEngineResult result = (WSSecurityEngineResult) o;
			// Each result must hold an Integer under TAG_ACTION; the first match in list order is
			// returned.
			if (((Integer) result.get(WSSecurityEngineResult.TAG_ACTION)).intValue() == action) {
				return result;
			}
		}
		return null;
	}

	/** SAAJ SOAPPart 대신 실제 DOM 문서 (SAAJ 1.4 이후 SOAPPart는 감싼 문서이다) */
	public static Document getDocument(Document doc) {
		// Going through the root element reaches the document that actually owns the elements, not
		// a wrapper.
		return doc.getDocumentElement().getOwnerDocument();
	}

	/** 자식 요소 중 이름이 맞는 첫 요소 */
	public static Element getChild(Node parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Matches by namespace and local name, so the prefix is ignored, and only direct
			// children are searched; a child with no namespace never matches.
			if (n instanceof Element && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** actor(SOAP 1.2 role)가 맞는 wsse:Security 헤더, 없으면 null */
	public static Element getSecurityHeader(Document doc, String actor) {
		Element env = doc.getDocumentElement();
		// Header is looked up in the envelope's own namespace, so SOAP 1.1 and 1.2 envelopes both
		// work.
		Element header = getChild(env, env.getNamespaceURI(), "Header");
		if (header == null) {
			return null;
		}
		// Only the SOAP 1.2 namespace uses role; every other envelope is read as SOAP 1.1 with
		// actor.
		String actorName = SOAP12_NS.equals(env.getNamespaceURI()) ? "role" : "actor";
		for (Node n = header.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Security".equals(n.getLocalName()) && WSSE_NS.equals(n.getNamespaceURI())) {
				// A missing attribute reads as an empty string.
				String headerActor = ((Element) n).getAttributeNS(env.getNamespaceURI(), actorName);
				// A null or empty actor selects only a header without an actor; otherwise the
				// values must be equal. The first matching header in document order wins.
				if (actor == null || actor.isEmpty() ? headerActor.isEmpty() : actor.equals(headerActor)) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	/** wsu:Id 또는 Id 속성이 id인 요소를 찾아 서명 참조가 풀리도록 ID 속성으로 등록한다 */
	public static Element findElementById(Node start, String id) {
		// Depth-first, document-order search below start; start itself is never checked.
		for (Node n = start.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				// On each element, wsu:Id is checked before an unqualified Id.
				if (id.equals(e.getAttributeNS(WSU_NS, "Id"))) {
					// Marking the attribute as an ID lets getElementById, and so signature
					// references, find the element.
					e.setIdAttributeNS(WSU_NS, "Id", true);
					return e;
				}
				if (id.equals(e.getAttributeNS(null, "Id"))) {
					e.setIdAttributeNS(null, "Id", true);
					return e;
				}
				Element found = findElementById(e, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** 문서 안에서 겹치지 않는 Id 값 */
	public static String newId(String prefix) {
		// A random UUID keeps ids unique without scanning the document; prefix CertId gives
		// CertId- followed by the UUID.
		return prefix + "-" + UUID.randomUUID();
	}

	/** 요소의 wsu:Id (없으면 만들어 붙인다) */
	public static String getWsuId(Element e, String prefix) {
		String id = e.getAttributeNS(WSU_NS, "Id");
		// An absent wsu:Id reads as empty. The new id also gets a wsu prefix declaration on the
		// element itself, so it serializes correctly wherever the element sits.
		if (id.isEmpty()) {
			id = newId(prefix);
			e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", WSU_NS);
			e.setAttributeNS(WSU_NS, "wsu:Id", id);
		}
		// Registered as an ID even when the id already existed, so later lookups by ID succeed.
		e.setIdAttributeNS(WSU_NS, "Id", true);
		return id;
	}

	/**
	 * 서명/암호화 대상 요소. SOAP Body는 메시지의 SOAP 버전과 관계없이 봉투의 Body이다.
	 */
	public static Element findPart(Document doc, String ns, String localName) {
		Element env = doc.getDocumentElement();
		// A Body in either SOAP namespace resolves to the envelope's own Body, so a SOAP 1.1 part
		// name still works in a SOAP 1.2 message and vice versa.
		if ("Body".equals(localName) && (SOAP12_NS.equals(ns) || "http://schemas.xmlsoap.org/soap/envelope/".equals(ns))) {
			return getChild(env, env.getNamespaceURI(), "Body");
		}
		// Otherwise the first element with that name anywhere in the document, or null when there
		// is none.
		return (Element) doc.getElementsByTagNameNS(ns, localName).item(0);
	}

	/** 이름공간 선언을 가진 요소를 만든다 */
	public static Element createElement(Document doc, String ns, String qName) {
		Element e = doc.createElementNS(ns, qName);
		// qName must carry a prefix, since the text before its colon becomes the declared prefix.
		e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + qName.substring(0, qName.indexOf(':')), ns);
		return e;
	}

	/**
	 * "{Element|Content}{namespace}name;..." 형태의 서명/암호화 대상을 {modifier, namespace, name} 목록으로 나눈다.
	 */
	public static List<String[]> splitParts(String parts) throws WSSecurityException {
		List<String[]> list = new ArrayList<String[]>();
		// Parts are separated by semicolons, and each piece must match PART entirely or
		// invalidParts reports that piece.
		for (String part : parts.split(";")) {
			Matcher m = PART.matcher(part);
			if (!m.matches()) {
				throw new WSSecurityException(WSSecurityException.FAILURE, "invalidParts", new Object[] { part });
			}
			// A missing modifier defaults to Content: "{urn:x}Body" gives Content, urn:x, Body,
			// and "{Element}{urn:x}A;{urn:y}B" gives two entries.
			list.add(new String[] { m.group(1) == null ? "Content" : m.group(1), m.group(2), m.group(3) });
		}
		return list;
	}

	/**
	 * 인증서를 가리키는 wsse:SecurityTokenReference를 만든다. "IssuerSerial"이면 발급자와 일련번호,
	 * 그 밖에는(DirectReference) 보안 헤더 맨 앞에 넣은 wsse:BinarySecurityToken 참조.
	 */
	public static Element createTokenReference(Document doc, Element secHeader, X509Certificate cert, String keyIdentifier)
			throws WSSecurityException {
		Element str = createElement(doc, WSSE_NS, "wsse:SecurityTokenReference");
		// IssuerSerial carries only the issuer DN and serial number, and nothing is added to the
		// security header.
		if ("IssuerSerial".equals(keyIdentifier)) {
			X509Data data = new X509Data(doc);
			data.addIssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber());
			str.appendChild(data.getElement());
			return str;
		}
		// A null keyIdentifier is handled as DirectReference.
		if (keyIdentifier != null && !keyIdentifier.equals("DirectReference")) {
			throw new WSSecurityException(WSSecurityException.UNSUPPORTED_SECURITY_TOKEN, "unsupportedKeyId", new Object[] { keyIdentifier });
		}
		Element bst = createElement(doc, WSSE_NS, "wsse:BinarySecurityToken");
		bst.setAttributeNS(null, "EncodingType", BASE64_BINARY);
		bst.setAttributeNS(null, "ValueType", X509_V3);
		try {
			bst.appendChild(doc.createTextNode(Base64.getEncoder().encodeToString(cert.getEncoded())));
		} catch (CertificateEncodingException e) {
			throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "encodeError", null, e);
		}
		// The token goes first in the header, so it precedes the signature or key that refers to
		// it.
		secHeader.insertBefore(bst, secHeader.getFirstChild());
		Element ref = doc.createElementNS(WSSE_NS, "wsse:Reference");
		// getWsuId gives the token a new CertId id and registers it as an ID; the reference URI is
		// that id preceded by #.
		ref.setAttributeNS(null, "URI", "#" + getWsuId(bst, "CertId"));
		ref.setAttributeNS(null, "ValueType", X509_V3);
		str.appendChild(ref);
		return str;
	}

	/**
	 * 요소(ds:Signature, xenc:EncryptedKey)의 ds:KeyInfo/wsse:SecurityTokenReference가 가리키는 인증서:
	 * wsse:Reference면 문서의 wsse:BinarySecurityToken, ds:X509IssuerSerial이면 crypto에 있는 인증서.
	 */
	public static X509Certificate getTokenCertificate(Document doc, Element elem, Crypto crypto) throws WSSecurityException {
		Element keyInfo = getChild(elem, DS_NS, "KeyInfo");
		Element str = keyInfo == null ? null : getChild(keyInfo, WSSE_NS, "SecurityTokenReference");
		Element ref = str == null ? null : getChild(str, WSSE_NS, "Reference");
		Element data = str == null ? null : getChild(str, DS_NS, "X509Data");
		if (ref != null) {
			// The first character of the URI, expected to be #, is dropped and the rest is
			// searched as a wsu:Id or Id.
			Element bst = findElementById(doc, ref.getAttributeNS(null, "URI").substring(1));
			if (bst != null) {
				// The MIME decoder tolerates line breaks and whitespace inside the base64 text.
				return crypto.loadCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(bst.getTextContent())));
			}
		} else if (data != null) {
			try {
				// Only the first IssuerSerial inside X509Data is used.
				XMLX509IssuerSerial issuerSerial = new X509Data(data, null).itemIssuerSerial(0);
				String alias = crypto.getAliasForX509Cert(issuerSerial.getIssuerName(), issuerSerial.getSerialNumber());
				// The certificate comes from the crypto configuration, through the alias that
				// matches the issuer and serial.
				X509Certificate[] certs = alias == null ? null : crypto.getCertificates(alias);
				if (certs != null && certs.length > 0) {
					return certs[0];
				}
			} catch (XMLSecurityException e) {
				throw new WSSecurityException(WSSecurityException.INVALID_SECURITY_TOKEN, "invalidTokenReference", null, e);
			}
		}
		// Reached when neither reference form is present, or when the referenced token or a
		// matching alias cannot be found.
		throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE);
	}

	/** "cid:" 참조를 SOAP 첨부(목록의 "URI", "VALUE")의 내용으로 푸는 Santuario 리졸버 */
	public static ResourceResolverSpi attachmentResolver(final List attachments) {
		return new ResourceResolverSpi() {
			public boolean engineCanResolveURI(ResourceResolverContext context) {
				// Claims only cid: URIs, so other references go to the other resolvers.
				return context.uriToResolve != null && context.uriToResolve.startsWith("cid:");
			}

			public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
				// Strips the four-character cid: prefix; the rest must exactly equal an
				// attachment's URI entry.
				String cid = context.uriToResolve.substring(4);
				for (int i = 0; attachments != null && i < attachments.size(); i++) {
					// Each attachment is a Map holding its content id under URI and a DataHandler
					// under VALUE.
					Map attachment = (Map) attachments.get(i);
					if (cid.equals(attachment.get("URI"))) {
						try (InputStream in = ((DataHandler) attachment.get("VALUE")).getInputStream()) {
							// The whole attachment is read into memory as the signature input.
							return new XMLSignatureInput(in.readAllBytes());
						} catch (IOException e) {
							throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
						}
					}
				}
				// Reached when no attachment matches or the list is null.
				throw new ResourceResolverException("generic.EmptyMessage", new Object[] { "no attachment " + cid },
						context.uriToResolve, context.baseUri);
			}
		};
	}
}
