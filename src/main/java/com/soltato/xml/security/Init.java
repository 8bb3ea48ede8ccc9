package com.soltato.xml.security;

import org.apache.xml.security.algorithms.JCEMapper;

/**
 * Santuario 를 한 번 초기화하고, 포크가 더한 HAS-160 다이제스트 URI 를 JCAOS 프로바이더로 등록한다.
 * (SEED, ARIA 암호 URI 는 XMLCipher 가 등록한다)
 */
public class Init {

	private static boolean initialized = false;

	public static synchronized void init() {
		if (initialized)
			return;
		org.apache.xml.security.Init.init();
		JCEMapper.register("http://www.tta.or.kr/2002/11/xmldsig#has160",
				new JCEMapper.Algorithm("", "HAS160", "MessageDigest", 0, 0, "JCAOS"));
		initialized = true;
	}
}
