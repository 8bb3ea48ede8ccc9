package com.soltato.xml.security.utils;

import com.soltato.xml.security.exceptions.XMLSecurityException;

public class ElementProxy {

	private ElementProxy() {
	}

	/**
	 * 이후 만드는 엘리먼트에서 namespace 에 쓸 접두어를 정한다 ("" 이면 기본 namespace 로 쓴다).
	 */
	public static void setDefaultPrefix(String namespace, String prefix) throws XMLSecurityException {
		// Santuario 의 첫 초기화가 기본 접두어(ds 등)로 되돌리지 않도록 먼저 초기화한다
		com.soltato.xml.security.Init.init();
		try {
			org.apache.xml.security.utils.ElementProxy.setDefaultPrefix(namespace, prefix);
		} catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
			throw new XMLSecurityException(e.getMessage(), e);
		}
	}
}
