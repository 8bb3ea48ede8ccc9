/*
 * One processing result stored as a map: the constructor puts the action code under "action" as an
 * Integer, plus one action-specific entry under the given tag, such as a certificate under
 * "x509-certificate".
 */
package com.soltato.ws.security;

import java.util.HashMap;

/**
 * 보안 헤더 요소 하나를 처리한 결과: "action"과 action별 값("x509-certificate", "timestamp", "data-ref-uris")
 */
public class WSSecurityEngineResult extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public static final String TAG_ACTION = "action";
	public static final String TAG_X509_CERTIFICATE = "x509-certificate";
	public static final String TAG_TIMESTAMP = "timestamp";
	public static final String TAG_DATA_REF_URIS = "data-ref-uris";

	public WSSecurityEngineResult(int action, String tag, Object value) {
		put(TAG_ACTION, Integer.valueOf(action));
		put(tag, value);
	}
}
