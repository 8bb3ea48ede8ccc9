/*
 * Wraps a JCA AES cipher whose name may carry a key size, checked at init, so
 * AES256/CBC/PKCS5Padding rejects a 128-bit key. Callers go through getInstance, then init, then
 * doFinal.
 */
package com.soltato.xml.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 블록 암호 (e.g. "AES256/CBC/PKCS5Padding": 키 길이는 이름의 숫자, 없으면 주어진 키대로)
 */
public class XMLAESCipher {

	public static final int ENCRYPT = Cipher.ENCRYPT_MODE;
	public static final int DECRYPT = Cipher.DECRYPT_MODE;

	private final Cipher cipher;
	private final int keyBits;

	private XMLAESCipher(Cipher cipher, int keyBits) {
		this.cipher = cipher;
		this.keyBits = keyBits;
	}

	/**
	 * @param algorithm AES[키 비트]/모드/패딩
	 */
	public static XMLAESCipher getInstance(String algorithm) throws AlgorithmException {
		String name = algorithm.split("/")[0];
		try {
			if (!name.startsWith("AES"))
				throw new IllegalArgumentException("not AES");
			// AES256/CBC/PKCS5Padding gives bits 256 and the JCA name AES/CBC/PKCS5Padding; a
			// plain AES name gives 0, which disables the length check.
			int bits = name.length() > 3 ? Integer.parseInt(name.substring(3)) : 0;
			return new XMLAESCipher(Cipher.getInstance("AES" + algorithm.substring(name.length())), bits);
		} catch (Exception e) {
			throw new AlgorithmException("Unsupported algorithm: " + algorithm, e);
		}
	}

	/**
	 * @param mode ENCRYPT 또는 DECRYPT
	 * @param key AES 키
	 * @param iv IV
	 */
	public void init(int mode, byte[] key, byte[] iv) throws AlgorithmException {
		try {
			// A 16-byte key gives 128 bits, which fails here when keyBits is 256.
			if (keyBits != 0 && key.length * 8 != keyBits)
				throw new IllegalArgumentException("key length " + key.length * 8 + " bits");
			// An IV is always passed, so only modes that accept an IV, such as CBC, can be
			// initialized.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		} catch (Exception e) {
			throw new AlgorithmException("AES init failed: " + e.getMessage(), e);
		}
	}

	public byte[] doFinal(byte[] data) throws AlgorithmException {
		try {
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new AlgorithmException("AES " + e.getMessage(), e);
		}
	}
}
