/*
 * Verifies a ds:Signature against the certificate that its token reference resolves to through
 * sigCrypto, resolving references to attachments from the message's attachments. On success it
 * puts a SIGN result holding that certificate at the front of actions.
 */
package com.soltato.ws.security.processor;

import com.soltato.ws.security.WSDocInfo;
import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.util.WSSecurityUtil;

import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import com.soltato.xml.security.signature.XMLSignature;
import com.soltato.xml.security.signature.XMLSignatureException;

import org.w3c.dom.Element;

/**
 * ds:Signature를 KeyInfo의 토큰 참조가 가리키는 인증서로 검증하고 결과("x509-certificate")를 돌려준다.
 * wsu:Id 참조와 SOAP 첨부(cid:) 참조를 푼다.
 */
public class SignatureProcessor implements Processor {
	private String id;

	public String getId() {
		return id;
	}

	public void handleToken(Element elem, Crypto sigCrypto, Crypto encCrypto, CallbackHandler cb, WSDocInfo wsDocInfo,
			Vector actions, WSSConfig config) throws WSSecurityException {
		id = elem.getAttributeNS(null, "Id");
		X509Certificate cert = WSSecurityUtil.getTokenCertificate(wsDocInfo.getDocument(), elem, sigCrypto);
		try {
			XMLSignature sig = new XMLSignature(elem, null, 0);
			// The resolver is added before the check, because references are dereferenced while
			// the signature value is checked.
			sig.addResourceResolver(WSSecurityUtil.attachmentResolver(wsDocInfo.getAttachments()));
			if (!sig.checkSignatureValue(cert)) {
				// A value mismatch fails with no message id, while processing errors caught below
				// become invalidSignature with their cause.
				throw new WSSecurityException(WSSecurityException.FAILED_CHECK);
			}
		} catch (XMLSignatureException e) {
			throw new WSSecurityException(WSSecurityException.FAILED_CHECK, "invalidSignature", null, e);
		}
		// Prepending keeps actions ordered newest first.
		actions.add(0, new WSSecurityEngineResult(WSSecurityUtil.SIGN, WSSecurityEngineResult.TAG_X509_CERTIFICATE, cert));
	}
}
