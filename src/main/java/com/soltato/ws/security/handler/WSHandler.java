/*
 * Base of the handler chain: doSenderAction inserts the security header and then runs the
 * configured actions in list order, while doReceiverAction only prepares the config and the Crypto
 * before WSSecurityEngine runs, and checkReceiverResults compares the engine's results with the
 * expected actions. Subclasses decide how settings are read (getOption first, then getProperty on
 * the message context) and how the Crypto is loaded. The Crypto is loaded once per call, and only
 * when the action mask includes signing or encryption.
 */
package com.soltato.ws.security.handler;

import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityEngine;
import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.action.TimestampAction;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.message.WSEncryptBody;
import com.soltato.ws.security.message.WSSecHeader;
import com.soltato.ws.security.message.WSSignEnvelope;
import com.soltato.ws.security.message.token.Timestamp;
import com.soltato.ws.security.util.WSSecurityUtil;

import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * WSS4J 1.5 처리 모델의 핸들러: 송신 측 action(Timestamp, Signature, Encrypt) 수행과 수신 측 결과 검사.
 * 설정값을 읽고 쓰는 방법은 하위 클래스가 정한다.
 */
public abstract class WSHandler {
	private static final int DEFAULT_TIME_TO_LIVE = 300;

	protected WSSecurityEngine secEngine = new WSSecurityEngine();

	public abstract Object getOption(String key);

	public abstract Object getProperty(Object msgContext, String key);

	public abstract void setProperty(Object msgContext, String key, Object value);

	public abstract String getPassword(Object msgContext);

	public abstract void setPassword(Object msgContext, String password);

	/** 서명/암호화/복호화에 쓸 Crypto */
	protected abstract Crypto loadCrypto(RequestData reqData) throws WSSecurityException;

	/**
	 * 보안 헤더를 넣고 actions를 순서대로 수행한다.
	 */
	protected void doSenderAction(int doAction, Document doc, RequestData reqData, Vector actions, boolean isRequest)
			throws WSSecurityException {
		Object mc = reqData.getMsgContext();
		WSSConfig wssConfig = WSSConfig.getNewInstance();
		// Any value other than the exact string "false", including a missing one, keeps
		// millisecond precision.
		wssConfig.setPrecisionInMilliSeconds(!"false".equals(getString("precisionInMilliseconds", mc)));
		reqData.setWssConfig(wssConfig);

		String actor = getString("actor", mc);
		boolean mustUnderstand = !"false".equals(getString("mustUnderstand", mc));
		WSSecHeader secHeader = new WSSecHeader(actor, mustUnderstand);
		// Inserted before any action runs, so the signing and encryption builders find and reuse
		// this same header for the actor.
		secHeader.insertSecurityHeader(doc);
		reqData.setSecHeader(secHeader);

		// doAction is a bit mask; the Crypto loads only when the SIGN or ENCR bits are present, so
		// a timestamp-only run never touches the provider.
		if ((doAction & (WSSecurityUtil.SIGN | WSSecurityUtil.ENCR)) != 0) {
			Crypto crypto = loadCrypto(reqData);
			reqData.setSigCrypto(crypto);
			reqData.setEncCrypto(crypto);
		}
		for (Object action : actions) {
			// Actions run in list order, and signing and encryption each prepend their element to
			// the header, so a later action's element ends up ahead of an earlier one; codes other
			// than TS, SIGN and ENCR are ignored.
			int actionToDo = ((Integer) action).intValue();
			if (actionToDo == WSSecurityUtil.TS) {
				new TimestampAction().execute(this, actionToDo, doc, reqData);
			} else if (actionToDo == WSSecurityUtil.SIGN) {
				// The password from the subclass is used only when no userSignCert is set, to
				// unlock the key held in the Crypto.
				new WSSignEnvelope(actor, mustUnderstand).build(doc, reqData, getPassword(mc));
			} else if (actionToDo == WSSecurityUtil.ENCR) {
				new WSEncryptBody(actor, mustUnderstand).build(doc, reqData);
			}
		}
	}

	/**
	 * 수신 처리 준비: 설정과 서명 검증/복호화용 Crypto
	 */
	protected void doReceiverAction(int doAction, RequestData reqData) throws WSSecurityException {
		reqData.setWssConfig(WSSConfig.getNewInstance());
		if ((doAction & (WSSecurityUtil.SIGN | WSSecurityUtil.ENCR)) != 0) {
			Crypto crypto = loadCrypto(reqData);
			reqData.setSigCrypto(crypto);
			reqData.setDecCrypto(crypto);
		}
	}

	/** 서명 확인을 켠 경우 결과에 wsse11:SignatureConfirmation 처리 결과가 있어야 한다 */
	protected void checkSignatureConfirmation(RequestData reqData, Vector wsResult) throws WSSecurityException {
		if (WSSecurityUtil.fetchActionResult(wsResult, WSSecurityUtil.SC) == null) {
			throw new WSSecurityException(WSSecurityException.INVALID_SECURITY, "noSignatureConfirmation", null);
		}
	}

	/** 처리 결과(헤더 역순)가 설정된 actions와 같은 순서로 빠짐없이 있는지 */
	protected boolean checkReceiverResults(Vector wsResult, Vector actions) {
		// Walks the results and the actions in step, skipping SC entries; for example, results
		// [ENCR, SC, SIGN] match actions [ENCR, SIGN], but an extra, missing or reordered action
		// returns false.
		int ai = 0;
		for (Object o : wsResult) {
			int act = ((Integer) ((WSSecurityEngineResult) o).get(WSSecurityEngineResult.TAG_ACTION)).intValue();
			if (act == WSSecurityUtil.SC) {
				continue;
			}
			if (ai >= actions.size() || ((Integer) actions.get(ai++)).intValue() != act) {
				return false;
			}
		}
		return ai == actions.size();
	}

	/** Created가 지금부터 timeToLive초 안이면 true */
	protected boolean verifyTimestamp(Timestamp timestamp, int timeToLive) {
		// Example: with timeToLive 300 and the current time 12:05:00, a Created of 12:00:00 passes
		// and 11:59:59 fails; Expires is not read.
		Calendar validCreation = Calendar.getInstance();
		validCreation.add(Calendar.SECOND, -timeToLive);
		return !timestamp.getCreated().before(validCreation);
	}

	/** "timeToLive" 설정(초), 없거나 잘못되면 300 */
	public int decodeTimeToLive(RequestData reqData) {
		try {
			// A missing setting gives parseInt(null), which throws NumberFormatException and falls
			// to the default; "0" or "-5" fail the positive check and fall to the default too.
			int ttl = Integer.parseInt(getString("timeToLive", reqData.getMsgContext()));
			if (ttl > 0) {
				return ttl;
			}
		} catch (NumberFormatException e) {
			// 기본값을 쓴다
		}
		return DEFAULT_TIME_TO_LIVE;
	}

	/** 설정값: 옵션에 없으면 메시지 컨텍스트에서 */
	public String getString(String key, Object msgContext) {
		Object value = getOption(key);
		// The value is cast to String, so an option or property that is not a String throws
		// ClassCastException.
		return (String) (value != null ? value : getProperty(msgContext, key));
	}
}
