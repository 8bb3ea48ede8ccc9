/*
 * Signs a message in three stages: resolve the signing certificate and private key, build a
 * ds:Signature at the head of the security header with a token reference in its KeyInfo, then add
 * one reference per signature part and sign. The signature uses exclusive canonicalization and the
 * request's algorithms, falling back to RSA-SHA1 and SHA-1, and attachments are resolved through a
 * resolver built from the request's attachment list.
 */
package com.soltato.ws.security.message;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.CryptoXMLConfigureData;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.util.WSSecurityUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.signature.XMLSignature;
import com.soltato.xml.security.transforms.Transforms;

import static org.apache.xml.security.signature.XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
import static org.apache.xml.security.transforms.Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS;
import static org.apache.xml.security.transforms.Transforms.TRANSFORM_ENVELOPED_SIGNATURE;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP 메시지에 서명한다: 보안 헤더에 인증서 토큰(wsse:BinarySecurityToken 또는 발급자/일련번호 참조)과
 * ds:Signature를 넣는다. 서명 대상("signatureParts")은 wsu:Id로 참조하는 요소, "All"(봉투 전체, enveloped-signature),
 * "SigAttachment"(첨부마다 cid: 참조)이다.
 */
public class WSSignEnvelope {
	protected String actor;
	/**
	 * Defaults to true when the no-argument constructor is used.
	 */
	protected boolean mustUnderstand = true;

	public WSSignEnvelope() {
	}

	public WSSignEnvelope(String actor, boolean mustUnderstand) {
		this.actor = actor;
		this.mustUnderstand = mustUnderstand;
	}

	/**
	 * 서명 인증서와 개인키는 RequestData에 인증서가 있으면 그것과 암호화된 개인키("signPriKeyPwd"로 푼다),
	 * 없으면 서명 Crypto에서 사용자 별칭으로 찾는다.
	 */
	public Document build(Document doc, RequestData reqData, String password) throws WSSecurityException {
		Document document = WSSecurityUtil.getDocument(doc);
		Element secHeader = new WSSecHeader(actor, mustUnderstand).insertSecurityHeader(document);
		Map mc = (Map) reqData.getMsgContext();

		X509Certificate cert = reqData.getUserSignCert();
		PrivateKey key;
		try {
			if (cert != null) {
				CryptoXMLConfigureData data = new CryptoXMLConfigureData();
				// The encrypted PKCS#8 key is unlocked with the "signPriKeyPwd" setting, not with
				// the password argument.
				data.setPrivateKey(reqData.getUserSignPrikey(), (String) mc.get("signPriKeyPwd"));
				key = data.getPrikey();
			} else {
				X509Certificate[] certs = reqData.getSigCrypto().getCertificates(reqData.getUsername());
				// A missing certificate is left null here and reported by the check below.
				cert = certs == null || certs.length == 0 ? null : certs[0];
				key = reqData.getSigCrypto().getPrivateKey(reqData.getUsername(), password);
			}
		} catch (Exception e) {
			throw new WSSecurityException(WSSecurityException.FAILURE, "noSigningKey", new Object[] { reqData.getUsername() }, e);
		}
		// Lookup exceptions and missing results both end up as FAILURE with id "noSigningKey";
		// only the exception case keeps a cause.
		if (cert == null || key == null) {
			throw new WSSecurityException(WSSecurityException.FAILURE, "noSigningKey", new Object[] { reqData.getUsername() });
		}

		String sigAlgo = reqData.getSigAlgorithm() != null ? reqData.getSigAlgorithm() : ALGO_ID_SIGNATURE_RSA_SHA1;
		String digestAlgo = reqData.getSigDigestAlgorithm() != null ? reqData.getSigDigestAlgorithm()
				: MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
		String parts = (String) mc.get("signatureParts");
		try {
			XMLSignature sig = new XMLSignature(document, null, sigAlgo, TRANSFORM_C14N_EXCL_OMIT_COMMENTS, reqData.getServiceType());
			// Prepending puts the Signature ahead of anything already in the header, such as a
			// Timestamp added earlier.
			secHeader.insertBefore(sig.getElement(), secHeader.getFirstChild());
			sig.getKeyInfo().getElement().appendChild(WSSecurityUtil.createTokenReference(document, secHeader, cert,
					(String) mc.get("signatureKeyIdentifier")));
			// Lets the "cid:" references added below be resolved against the request attachments.
			sig.addResourceResolver(WSSecurityUtil.attachmentResolver(reqData.getAttachments()));
			for (String[] part : WSSecurityUtil.splitParts(parts != null ? parts : "{Element}{" + WSSecurityUtil.SOAP12_NS + "}Body")) {
				// SigAttachment adds one cid reference per attachment, taken from its "URI" entry
				// and with no transforms; with no attachments it adds none.
				if (part[2].equals("SigAttachment")) {
					List attachments = reqData.getAttachments();
					for (int i = 0; attachments != null && i < attachments.size(); i++) {
						sig.addDocument("cid:" + ((Map) attachments.get(i)).get("URI"), null, digestAlgo);
					}
					continue;
				}
				Transforms transforms = new Transforms(document);
				// "All" signs the whole document through an empty URI; the enveloped-signature
				// transform keeps the Signature itself out of the digest.
				if (part[2].equals("All")) {
					transforms.addTransform(TRANSFORM_ENVELOPED_SIGNATURE);
					transforms.addTransform(TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
					sig.addDocument("", transforms, digestAlgo);
					continue;
				}
				Element target = WSSecurityUtil.findPart(document, part[1], part[2]);
				if (target == null) {
					throw new WSSecurityException(WSSecurityException.FAILURE, "noSignPart", new Object[] { part[2] });
				}
				transforms.addTransform(TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
				// The reference points at the target's wsu:Id, so a verifier resolves it by Id.
				sig.addDocument("#" + WSSecurityUtil.getWsuId(target, "id"), transforms, digestAlgo);
			}
			sig.sign(key);
		} catch (XMLSecurityException e) {
			// Only XMLSecurityException maps to FAILED_SIGNATURE; the part lookup error above
			// keeps its FAILURE code.
			throw new WSSecurityException(WSSecurityException.FAILED_SIGNATURE, "signatureFailure", null, e);
		}
		return doc;
	}
}
