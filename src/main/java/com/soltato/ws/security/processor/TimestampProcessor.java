/*
 * Wraps a wsu:Timestamp element in a Timestamp token and puts a TS result at the front of actions.
 */
package com.soltato.ws.security.processor;

import com.soltato.ws.security.WSDocInfo;
import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.message.token.Timestamp;
import com.soltato.ws.security.util.WSSecurityUtil;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.Element;

/**
 * wsu:Timestamp를 읽어 결과("timestamp")로 돌려준다. 유효 시간 검사는 핸들러가 한다.
 */
public class TimestampProcessor implements Processor {
	private String id;

	public String getId() {
		return id;
	}

	public void handleToken(Element elem, Crypto sigCrypto, Crypto encCrypto, CallbackHandler cb, WSDocInfo wsDocInfo,
			Vector actions, WSSConfig config) throws WSSecurityException {
		// The Id is read in the wsu namespace, unlike the unqualified Id the signature and
		// encrypted-key processors read, so an element with only an unqualified Id gives an empty
		// id.
		id = elem.getAttributeNS(WSSecurityUtil.WSU_NS, "Id");
		actions.add(0, new WSSecurityEngineResult(WSSecurityUtil.TS, WSSecurityEngineResult.TAG_TIMESTAMP, new Timestamp(elem)));
	}
}
