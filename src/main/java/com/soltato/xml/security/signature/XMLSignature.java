package com.soltato.xml.security.signature;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.soltato.xml.security.keys.KeyInfo;
import com.soltato.xml.security.transforms.Transforms;

/**
 * ds:Signature 를 만들고 검증한다. 정규화, 변환, 다이제스트, 서명값은 Santuario XMLSignature 가 처리한다.<br>
 * serviceType 은 호출한 서비스 프로파일이다 (WSSecServiceType: 1 KCS/MAGIC, 2 NTS). 두 프로파일의 처리는 같다.
 */
public class XMLSignature {

	/**
	 * Every call delegates to this Santuario signature. A library XMLSecurityException is rethrown
	 * as this package's XMLSignatureException, keeping the same message and the original as cause.
	 */
	private final org.apache.xml.security.signature.XMLSignature sig;

	/**
	 * 서명할 Signature 를 만든다. 엘리먼트는 getElement() 로 문서에 넣는다.
	 * @param c14nURI SignedInfo 정규화 방식, 빈 값이면 C14N(주석 제외)
	 */
	public XMLSignature(Document doc, String baseURI, String sigAlgoURI, String c14nURI, int serviceType)
			throws XMLSignatureException {
		// Both null and "" choose inclusive C14N without comments, so a blank configuration value
		// can be passed through unchanged.
		if (c14nURI == null || c14nURI.equals(""))
			c14nURI = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
		try {
			sig = new org.apache.xml.security.signature.XMLSignature(doc, baseURI, sigAlgoURI, c14nURI);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	/** 문서에 있는 Signature 엘리먼트를 읽는다 (검증용) */
	public XMLSignature(Element element, String baseURI, int serviceType) throws XMLSignatureException {
		try {
			sig = new org.apache.xml.security.signature.XMLSignature(element, baseURI);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	public Element getElement() {
		return sig.getElement();
	}

	/** Reference 를 더한다 (uri: "" 문서 전체, "#id" 해당 Id 엘리먼트) */
	public void addDocument(String uri, Transforms transforms, String digestURI) throws XMLSignatureException {
		try {
			sig.addDocument(uri, transforms == null ? null : transforms.getTransforms(), digestURI);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	/** KeyInfo 에 X509Data(인증서)를 더한다 */
	public void addKeyInfo(X509Certificate cert) throws XMLSignatureException {
		try {
			sig.addKeyInfo(cert);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	/** 참조 URI 를 풀 리졸버를 더한다 (SOAP 첨부의 cid: 참조) */
	public void addResourceResolver(ResourceResolverSpi resolver) {
		sig.addResourceResolver(resolver);
	}

	/** KeyInfo 에 KeyValue(RSAKeyValue)를 더한다 */
	public void addKeyInfoRSA(PublicKey publicKey) {
		sig.addKeyInfo(publicKey);
	}

	public void appendObject(ObjectContainer object) throws XMLSignatureException {
		try {
			sig.appendObject(object);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	/** @return KeyInfo, 서명에 KeyInfo 가 없으면 null */
	public KeyInfo getKeyInfo() {
		org.apache.xml.security.keys.KeyInfo ki = sig.getKeyInfo();
		return ki == null ? null : new KeyInfo(ki);
	}

	/**
	 * 다이제스트를 계산하고 SignedInfo 에 서명한다.
	 * 개인키가 null 이면 다이제스트만 채우고 SignatureValue 는 비워 둔다 (서명값을 밖에서 만드는 경우).
	 */
	public void sign(PrivateKey privateKey) throws XMLSignatureException {
		// Id attributes must be DOM IDs before digesting, or Santuario cannot resolve "#id"
		// Reference URIs. Each call walks the whole document from its root element.
		registerIds(sig.getDocument().getDocumentElement());
		try {
			// With no key, only the DigestValues are filled in and SignatureValue stays empty for
			// an outside signer.
			if (privateKey == null)
				sig.getSignedInfo().generateDigestValues();
			else
				sig.sign(privateKey);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	/**
	 * 인증서의 공개키로 서명값과 모든 Reference 의 다이제스트를 검증한다.
	 * @return 모두 맞으면 true
	 */
	public boolean checkSignatureValue(X509Certificate cert) throws XMLSignatureException {
		// Registration is repeated before verifying so that "#id" References in the document being
		// checked can be resolved.
		registerIds(sig.getDocument().getDocumentElement());
		try {
			return sig.checkSignatureValue(cert);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSignatureException(e.getMessage(), e);
		}
	}

	/** Id/ID/id 속성을 DOM ID 로 등록해 "#id" Reference 를 찾을 수 있게 한다 */
	private static void registerIds(Element el) {
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Nodes from a DOM built without namespaces have no local name, so the qualified name
			// is used. A prefixed attribute such as wsu:Id then keeps its prefix and does not
			// match.
			String name = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
			// The comparison is case-sensitive, and only these three spellings become IDs.
			if (name.equals("Id") || name.equals("ID") || name.equals("id"))
				el.setIdAttributeNode(attr, true);
		}
		// The recursion goes one level deeper for each level of element nesting.
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				registerIds((Element) n);
		}
	}
}
