/*
 * Builds the encrypted form of a message in one pass: it picks the recipient certificate,
 * generates one content key for the chosen symmetric algorithm, wraps that key with RSA 1.5 into
 * an EncryptedKey, then encrypts each listed part with the same key and records a DataReference
 * for each. The EncryptedKey is placed at the head of the security header only after all parts are
 * done.
 */
package com.soltato.ws.security.message;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.util.WSSecurityUtil;
import com.soltato.xml.security.encryption.XMLCipher;
import com.soltato.xml.security.keys.KeyInfo;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.algorithms.JCEMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 메시지를 암호화한다: "encryptionParts"(기본은 Body 내용)를 새 대칭키("encryptionSymAlgorithm")로
 * xenc:EncryptedData로 바꾸고, 그 키를 KM 인증서의 공개키로 감싼 xenc:EncryptedKey(RSA 1.5, 데이터 참조 목록 포함)를
 * 보안 헤더 맨 앞에 넣는다.
 */
public class WSEncryptBody {
	private final String actor;
	private final boolean mustUnderstand;

	public WSEncryptBody(String actor, boolean mustUnderstand) {
		this.actor = actor;
		this.mustUnderstand = mustUnderstand;
	}

	/**
	 * KM 인증서는 RequestData에 있으면 그것, 없으면 암호화 Crypto에서 "encryptionUser" 별칭으로 찾는다.
	 */
	public Document build(Document doc, RequestData reqData) throws WSSecurityException {
		Document document = WSSecurityUtil.getDocument(doc);
		// Reuses the actor's existing header if the handler already inserted one.
		Element secHeader = new WSSecHeader(actor, mustUnderstand).insertSecurityHeader(document);
		Map mc = (Map) reqData.getMsgContext();

		X509Certificate cert = reqData.getUserKmCert();
		if (cert == null) {
			X509Certificate[] certs = reqData.getEncCrypto().getCertificates((String) mc.get("encryptionUser"));
			if (certs == null || certs.length == 0) {
				throw new WSSecurityException(WSSecurityException.FAILURE, "noEncryptionCert", new Object[] { mc.get("encryptionUser") });
			}
			// Only the first certificate for the alias is used.
			cert = certs[0];
		}
		String symAlgo = (String) mc.get("encryptionSymAlgorithm");
		String parts = (String) mc.get("encryptionParts");
		String keyIdentifier = (String) mc.get("encryptionKeyIdentifier");
		try {
			// XMLCipher가 SEED, ARIA URI를 JCEMapper에 등록한 뒤 키를 만든다
			XMLCipher keyCipher = XMLCipher.getInstance(WSSecurityUtil.XENC_NS + "rsa-1_5", null);
			keyCipher.init(XMLCipher.WRAP_MODE, cert.getPublicKey());
			// Both the key algorithm name and the bit length come from the symAlgo URI.
			KeyGenerator keyGen = KeyGenerator.getInstance(JCEMapper.getJCEKeyAlgorithmFromURI(symAlgo));
			keyGen.init(JCEMapper.getKeyLengthFromURI(symAlgo));
			SecretKey key = keyGen.generateKey();
			Element encKey = keyCipher.encryptKey(document, key).getElement();
			encKey.setAttributeNS(null, "Id", WSSecurityUtil.newId("EncKeyId"));
			KeyInfo keyInfo = new KeyInfo(document);
			keyInfo.getElement().appendChild(WSSecurityUtil.createTokenReference(document, secHeader, cert,
					keyIdentifier != null ? keyIdentifier : "IssuerSerial"));
			// KeyInfo goes before CipherData to keep the EncryptedKey's children in the order that
			// XML Encryption prescribes.
			encKey.insertBefore(keyInfo.getElement(), WSSecurityUtil.getChild(encKey, WSSecurityUtil.XENC_NS, "CipherData"));
			Element refs = (Element) encKey.appendChild(document.createElementNS(WSSecurityUtil.XENC_NS, "xenc:ReferenceList"));

			// Parts default to the content of the SOAP 1.2 Body; each split entry is [mode,
			// namespace, local name], so {Content}{ns}Body gives Content, ns and Body.
			for (String[] part : WSSecurityUtil.splitParts(parts != null ? parts : "{Content}{" + WSSecurityUtil.SOAP12_NS + "}Body")) {
				Element target = WSSecurityUtil.findPart(document, part[1], part[2]);
				if (target == null) {
					throw new WSSecurityException(WSSecurityException.FAILURE, "noEncPart", new Object[] { part[2] });
				}
				// Content mode replaces only the target's children; any other mode replaces the
				// target element itself.
				boolean content = part[0].equals("Content");
				// Parent and next sibling are saved before doFinal because, in element mode, the
				// target is replaced and can no longer locate the new EncryptedData node.
				Node parent = target.getParentNode();
				Node next = target.getNextSibling();
				XMLCipher dataCipher = XMLCipher.getInstance(symAlgo, null);
				dataCipher.init(XMLCipher.ENCRYPT_MODE, key);
				dataCipher.doFinal(document, target, content);
				// doFinal이 넣은 xenc:EncryptedData
				Element encData = (Element) (content ? target.getLastChild() : next == null ? parent.getLastChild() : next.getPreviousSibling());
				// Each part gets a fresh Id, which the key's ReferenceList then points to.
				String id = WSSecurityUtil.newId("EncDataId");
				encData.setAttributeNS(null, "Id", id);
				Element ref = (Element) refs.appendChild(document.createElementNS(WSSecurityUtil.XENC_NS, "xenc:DataReference"));
				ref.setAttributeNS(null, "URI", "#" + id);
			}
			// Inserted last, so a part that fails leaves no EncryptedKey in the header, though
			// parts encrypted before it stay encrypted in the document.
			secHeader.insertBefore(encKey, secHeader.getFirstChild());
		} catch (WSSecurityException e) {
			// Rethrown unchanged so that part lookup errors keep their FAILURE code instead of
			// becoming FAILED_ENCRYPTION.
			throw e;
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.FAILED_ENCRYPTION, "encryptionFailure", null, e);
		}
		return doc;
	}
}
