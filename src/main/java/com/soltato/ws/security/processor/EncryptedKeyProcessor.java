/*
 * Unwraps an EncryptedKey with the private key of the certificate its token references, getting
 * that key's password from the callback handler, then decrypts each EncryptedData named in its
 * ReferenceList in place in the shared document. Once every reference is decrypted, the
 * EncryptedKey element is detached and an ENCR result listing the decrypted URIs goes to the front
 * of actions.
 */
package com.soltato.ws.security.processor;

import com.soltato.ws.security.WSDocInfo;
import com.soltato.ws.security.WSPasswordCallback;
import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.util.WSSecurityUtil;
import com.soltato.xml.security.encryption.EncryptedKey;
import com.soltato.xml.security.encryption.XMLCipher;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * xenc:EncryptedKey를 KM 개인키로 풀고 참조 목록의 xenc:EncryptedData를 복호화해 원래 내용으로 되돌린다.
 * 처리한 EncryptedKey는 헤더에서 떼어, 암호화 전에 만든 서명을 그대로 검증할 수 있게 한다.
 */
public class EncryptedKeyProcessor implements Processor {
	/**
	 * Id of the last element handled; each handleToken call overwrites it.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void handleToken(Element elem, Crypto sigCrypto, Crypto encCrypto, CallbackHandler cb, WSDocInfo wsDocInfo,
			Vector actions, WSSConfig config) throws WSSecurityException {
		id = elem.getAttributeNS(null, "Id");
		Document doc = wsDocInfo.getDocument();
		X509Certificate cert = WSSecurityUtil.getTokenCertificate(doc, elem, encCrypto);
		String alias = encCrypto.getAliasForX509Cert(cert);
		// This check sits outside the try, so a certificate with no key entry fails as
		// noDecryptionKey rather than decryptionFailure, and it fails before the callback runs.
		if (alias == null) {
			throw new WSSecurityException(WSSecurityException.FAILED_CHECK, "noDecryptionKey", new Object[] { cert.getSubjectX500Principal() });
		}
		List<String> dataRefUris = new ArrayList<String>();
		try {
			WSPasswordCallback pwcb = new WSPasswordCallback(alias);
			cb.handle(new Callback[] { pwcb });
			XMLCipher cipher = XMLCipher.getInstance();
			cipher.init(XMLCipher.UNWRAP_MODE, encCrypto.getPrivateKey(alias, pwcb.getPassword()));
			EncryptedKey encKey = cipher.loadEncryptedKey(elem);
			Element refs = WSSecurityUtil.getChild(elem, WSSecurityUtil.XENC_NS, "ReferenceList");
			for (Node ref = refs.getFirstChild(); ref != null; ref = ref.getNextSibling()) {
				if (!(ref instanceof Element)) {
					continue;
				}
				String uri = ((Element) ref).getAttributeNS(null, "URI");
				// The URI is a same-document reference such as "#ED-1", and substring(1) drops the
				// '#' so the lookup is for "ED-1".
				Element encData = WSSecurityUtil.findElementById(doc, uri.substring(1));
				String algo = WSSecurityUtil.getChild(encData, WSSecurityUtil.XENC_NS, "EncryptionMethod").getAttributeNS(null, "Algorithm");
				XMLCipher dataCipher = XMLCipher.getInstance();
				// The key is unwrapped again for each reference with that EncryptedData's own
				// algorithm, so the references may use different symmetric algorithms.
				dataCipher.init(XMLCipher.DECRYPT_MODE, cipher.decryptKey(encKey, algo));
				dataCipher.doFinal(doc, encData);
				dataRefUris.add(uri);
			}
		} catch (Exception e) {
			// Any failure in the block, including one from the callback or the key lookup, becomes
			// a single decryptionFailure with the cause attached. Elements decrypted before the
			// failure stay changed in the document.
			throw new WSSecurityException(WSSecurityException.FAILED_CHECK, "decryptionFailure", null, e);
		}
		// This is reached only when every reference decrypted, so on failure the EncryptedKey
		// stays where it was.
		elem.getParentNode().removeChild(elem);
		// Index 0 prepends, so actions lists results newest first.
		actions.add(0, new WSSecurityEngineResult(WSSecurityUtil.ENCR, WSSecurityEngineResult.TAG_DATA_REF_URIS, dataRefUris));
	}
}
