package com.soltato.xml.security.encryption;

import com.soltato.xml.security.keys.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * xenc:EncryptedKey Element (EncryptionMethod, KeyInfo, CipherData/CipherValue)
 */
public class EncryptedKey {

	private final Element element;

	EncryptedKey(Element element) {
		this.element = element;
	}

	/**
	 * 암호화된 키의 ds:KeyInfo 를 EncryptionMethod 다음에 넣는다. (있던 KeyInfo 는 바뀐다)
	 * @param keyInfo 키 암호화에 쓴 인증서 등의 KeyInfo
	 */
	public void setKeyInfo(KeyInfo keyInfo) {
		Element old = XMLCipher.child(element, XMLCipher.DSIG_NS, "KeyInfo");
		Node ki = keyInfo.getElement();
		if (old != null)
			element.replaceChild(ki, old);
		else
			element.insertBefore(ki, XMLCipher.child(element, XMLCipher.XENC_NS, "CipherData"));
	}

	/**
	 * @return xenc:EncryptedKey Element
	 */
	public Element getElement() {
		return element;
	}
}
