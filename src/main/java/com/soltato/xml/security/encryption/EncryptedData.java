package com.soltato.xml.security.encryption;

import com.soltato.xml.security.keys.KeyInfo;

/**
 * 암호화할 데이터의 xenc:EncryptedData 정보. XMLCipher.doFinal 에서 Element 로 만들어진다.
 */
public class EncryptedData {

	KeyInfo keyInfo;

	EncryptedData() {
	}

	/**
	 * EncryptedData 에 들어갈 ds:KeyInfo 를 설정한다.
	 * @param keyInfo KeyInfo
	 */
	public void setKeyInfo(KeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}
}
