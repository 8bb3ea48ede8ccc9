/*
 * Names CRL revocation reasons, falling back to the number as text.
 */
package com.soltato.xml.security.utils;

public class XMLSecurityUtil {

	private static final String[] REASONS = { "unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
			"superseded", "cessationOfOperation", "certificateHold", "", "removeFromCRL", "privilegeWithdrawn",
			"aACompromise" };

	/**
	 * CRL 폐지 사유 코드(RFC 5280 CRLReason)를 이름으로 바꾼다.
	 */
	public static String revokedCode(int reasonCode) {
		// Codes outside the table and the unused code 7 come back as digits: 1 gives
		// "keyCompromise", 7 gives "7" and 11 gives "11".
		if (reasonCode < 0 || reasonCode >= REASONS.length || REASONS[reasonCode].isEmpty())
			return String.valueOf(reasonCode);
		return REASONS[reasonCode];
	}
}
