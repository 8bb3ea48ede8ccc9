/*
 * Processes an incoming message's wsse:Security header: it finds the header for the given actor,
 * snapshots its child elements, then hands each one in order to the processor that WSSConfig
 * picks. All processors share one WSDocInfo (document plus request attachments) and one results
 * Vector that they append to, so later elements can see earlier results.
 */
package com.soltato.ws.security;

import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.processor.Processor;
import com.soltato.ws.security.util.WSSecurityUtil;
import com.soltato.xml.security.exceptions.XMLSecurityException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 수신한 SOAP 메시지의 wsse:Security 헤더를 요소 순서대로 처리한다 (WSS4J 1.5 WSSecurityEngine).
 */
public class WSSecurityEngine {
	private WSSConfig wssConfig = WSSConfig.getNewInstance();

	public void setWssConfig(WSSConfig wssConfig) {
		this.wssConfig = wssConfig;
	}

	/**
	 * actor의 보안 헤더를 처리하고 처리 결과(WSSecurityEngineResult, 헤더 역순)를 돌려준다.
	 * 보안 헤더가 없으면 null.
	 */
	public Vector processSecurityHeader(Document doc, String actor, CallbackHandler cb, Crypto sigCrypto, Crypto decCrypto,
			RequestData reqData) throws WSSecurityException, XMLSecurityException, InvalidKeySpecException,
			NoSuchProviderException, NoSuchAlgorithmException {
		Document document = WSSecurityUtil.getDocument(doc);
		Element secHeader = WSSecurityUtil.getSecurityHeader(document, actor);
		if (secHeader == null) {
			// Returning null rather than an empty Vector lets callers tell apart "no header for
			// this actor" and "header with nothing recognised".
			return null;
		}
		// 처리기가 헤더를 바꿀 수 있으므로 요소 목록을 먼저 만든다
		List<Element> elements = new ArrayList<Element>();
		for (Node n = secHeader.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				elements.add((Element) n);
			}
		}
		// reqData must not be null here, because its attachments are read unconditionally.
		WSDocInfo wsDocInfo = new WSDocInfo(document, reqData.getAttachments());
		Vector results = new Vector();
		for (Element elem : elements) {
			Processor p = wssConfig.getProcessor(elem.getNamespaceURI(), elem.getLocalName());
			if (p != null) {
				p.handleToken(elem, sigCrypto, decCrypto, cb, wsDocInfo, results, wssConfig);
			}
		}
		return results;
	}
}
