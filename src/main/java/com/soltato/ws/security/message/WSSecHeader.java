/*
 * Finds or creates the wsse:Security block for one actor; insertSecurityHeader returns the
 * existing block on later calls, so the handler and each message builder can call it on their own.
 * The SOAP version comes from the envelope's namespace and decides the attribute names and values.
 */
package com.soltato.ws.security.message;

import com.soltato.ws.security.util.WSSecurityUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP 헤더의 wsse:Security 블록 (actor/role, mustUnderstand)
 */
public class WSSecHeader {
	private final String actor;
	private final boolean mustUnderstand;
	/**
	 * Null until insertSecurityHeader runs, so WSSecTimestamp needs that call to have happened
	 * first.
	 */
	private Element securityHeader;

	public WSSecHeader(String actor, boolean mustUnderstand) {
		this.actor = actor;
		this.mustUnderstand = mustUnderstand;
	}

	/**
	 * actor의 보안 헤더를 찾고, 없으면 SOAP 헤더(없으면 그것도) 맨 앞에 만들어 넣는다.
	 */
	public Element insertSecurityHeader(Document doc) {
		Document document = WSSecurityUtil.getDocument(doc);
		securityHeader = WSSecurityUtil.getSecurityHeader(document, actor);
		if (securityHeader != null) {
			return securityHeader;
		}
		Element env = document.getDocumentElement();
		String soapNs = env.getNamespaceURI();
		boolean soap12 = WSSecurityUtil.SOAP12_NS.equals(soapNs);
		Element header = WSSecurityUtil.getChild(env, soapNs, "Header");
		if (header == null) {
			// Reuses the envelope's prefix so the new Header shares the SOAP namespace
			// declaration.
			header = document.createElementNS(soapNs, env.getPrefix() + ":Header");
			env.insertBefore(header, env.getFirstChild());
		}
		securityHeader = WSSecurityUtil.createElement(document, WSSecurityUtil.WSSE_NS, "wsse:Security");
		if (mustUnderstand) {
			// SOAP 1.2 gets "true" and any other envelope gets "1", matching each version's
			// boolean form.
			securityHeader.setAttributeNS(soapNs, env.getPrefix() + ":mustUnderstand", soap12 ? "true" : "1");
		}
		if (actor != null && !actor.isEmpty()) {
			securityHeader.setAttributeNS(soapNs, env.getPrefix() + (soap12 ? ":role" : ":actor"), actor);
		}
		header.insertBefore(securityHeader, header.getFirstChild());
		return securityHeader;
	}

	public Element getSecurityHeader() {
		return securityHeader;
	}

	/**
	 * 처리가 끝난 actor의 보안 헤더를 메시지에서 뗀다. 서비스 유형과 관계없이 wsse:Security 블록만 지운다.
	 */
	public void removeSecurityHeader(Document doc, int serviceType) {
		Element sec = WSSecurityUtil.getSecurityHeader(WSSecurityUtil.getDocument(doc), actor);
		if (sec != null) {
			sec.getParentNode().removeChild(sec);
		}
	}
}
