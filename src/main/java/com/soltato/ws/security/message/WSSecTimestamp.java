/*
 * Adds a timestamp to an existing security header: build creates the Timestamp with the config's
 * precision and the set lifetime, then prepends it, so the secHeader must have been inserted
 * first.
 */
package com.soltato.ws.security.message;

import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.message.token.Timestamp;
import com.soltato.ws.security.util.WSSecurityUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 보안 헤더 맨 앞에 wsu:Timestamp를 넣는다.
 */
public class WSSecTimestamp {
	private WSSConfig wsConfig = WSSConfig.getNewInstance();
	/**
	 * With the default lifetime of 300 seconds, Expires is Created plus five minutes unless
	 * setTimeToLive changes it.
	 */
	private int timeToLive = 300;

	public void setWsConfig(WSSConfig wsConfig) {
		this.wsConfig = wsConfig;
	}

	/** 만료까지의 초 */
	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public Document build(Document doc, WSSecHeader secHeader) {
		Timestamp timestamp = new Timestamp(wsConfig.isPrecisionInMilliSeconds(), WSSecurityUtil.getDocument(doc), timeToLive);
		Element sec = secHeader.getSecurityHeader();
		sec.insertBefore(timestamp.getElement(), sec.getFirstChild());
		return doc;
	}
}
