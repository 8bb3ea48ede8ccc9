package com.soltato.xml.security.algorithms;

/**
 * 서명/암호 엔진이 쓸 JCA 프로바이더를 정한다 (null 이면 JDK 기본 순서). Santuario 에도 같은 값을 넘긴다.
 */
public class JCEMapper {

	public static void setProviderId(String providerId) {
		org.apache.xml.security.algorithms.JCEMapper.setProviderId(providerId);
	}

	public static String getProviderId() {
		return org.apache.xml.security.algorithms.JCEMapper.getProviderId();
	}
}
