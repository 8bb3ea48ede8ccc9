/*
 * Static helper that decrypts the password stored in the certificate configuration: the Base64
 * text is decoded, its first 16 bytes become the CBC IV, and the rest is ciphertext under an AES
 * key hashed from the seed.
 */
package com.soltato.ws.security.components.crypto.key;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 인증서 설정 XML에 암호화되어 보관된 개인키 비밀번호를 푼다.
 * 형식: Base64(IV 16 bytes || AES/CBC/PKCS5Padding 암호문), 키는 SHA-256(seed).
 */
public class IndividualKeyPair {

	public static String decrypt(String data, String seed) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] in = Base64.getDecoder().decode(data.trim());
		// SHA-256 yields 32 bytes, so the key is AES-256 whatever the seed's length.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
		// Input shorter than 16 bytes fails at the IV step, before any decryption is attempted.
		return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}
}
