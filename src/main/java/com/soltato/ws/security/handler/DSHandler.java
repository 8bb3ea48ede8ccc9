/*
 * Supplies WSHandler's Crypto by reflection: the class named in the provider setting is loaded and
 * built with the message context map and this handler's class loader.
 */
package com.soltato.ws.security.handler;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * 이 라이브러리의 핸들러: Crypto를 설정 "com.soltato.ws.security.crypto.provider"의 클래스로
 * (Map, ClassLoader) 생성자를 불러 만든다. 설정 Map이 그 Crypto의 속성이 된다.
 */
public abstract class DSHandler extends WSHandler {

	protected Crypto loadCrypto(RequestData reqData) throws WSSecurityException {
		String className = getString("com.soltato.ws.security.crypto.provider", reqData.getMsgContext());
		try {
			return (Crypto) Class.forName(className).getConstructor(Map.class, ClassLoader.class)
					.newInstance(reqData.getMsgContext(), getClass().getClassLoader());
		} catch (Exception e) {
			// Unwraps constructor failures so that the thrown exception's cause is the provider's
			// own error, not the reflection wrapper.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			throw new WSSecurityException(WSSecurityException.FAILURE, "cannotLoadCrypto", new Object[] { className }, cause);
		}
	}
}
