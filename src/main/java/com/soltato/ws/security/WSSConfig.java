/*
 * Holds per-message WS-Security settings and maps each security header child to the processor that
 * handles it. WSSecurityEngine calls getProcessor for every child element in header order, and
 * each call returns a new processor object, so no processor state carries from one element to the
 * next. The millisecond flag is read when timestamps are built.
 */
package com.soltato.ws.security;

import com.soltato.ws.security.processor.EncryptedKeyProcessor;
import com.soltato.ws.security.processor.Processor;
import com.soltato.ws.security.processor.SignatureProcessor;
import com.soltato.ws.security.processor.TimestampProcessor;
import com.soltato.ws.security.util.WSSecurityUtil;

/**
 * WS-Security 처리 설정 (WSS4J 1.5 WSSConfig): Timestamp 정밀도, 헤더 요소별 처리기
 */
public class WSSConfig {
	private boolean precisionInMilliSeconds = true;

	public static WSSConfig getNewInstance() {
		return new WSSConfig();
	}

	/** 이 포크는 wsse11:SignatureConfirmation을 보내지도 읽지도 않는다 */
	public boolean isEnableSignatureConfirmation() {
		return false;
	}

	public boolean isPrecisionInMilliSeconds() {
		return precisionInMilliSeconds;
	}

	public void setPrecisionInMilliSeconds(boolean precisionInMilliSeconds) {
		this.precisionInMilliSeconds = precisionInMilliSeconds;
	}

	/** 보안 헤더 요소(이름공간, 이름)를 처리할 Processor, 모르는 요소면 null */
	public Processor getProcessor(String ns, String localName) {
		if (WSSecurityUtil.WSU_NS.equals(ns) && "Timestamp".equals(localName)) {
			return new TimestampProcessor();
		} else if (WSSecurityUtil.DS_NS.equals(ns) && "Signature".equals(localName)) {
			return new SignatureProcessor();
		} else if (WSSecurityUtil.XENC_NS.equals(ns) && "EncryptedKey".equals(localName)) {
			return new EncryptedKeyProcessor();
		}
		// Unknown elements yield null, which the engine treats as a skip rather than an error.
		return null;
	}
}
