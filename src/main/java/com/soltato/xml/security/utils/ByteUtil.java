package com.soltato.xml.security.utils;

import java.util.Arrays;

public class ByteUtil {

	/** 두 바이트 배열의 내용이 같은지 비교한다 */
	public static boolean isEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
