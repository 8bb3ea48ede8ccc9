// Stand-in for the JCAOS toolkit's X509CRLEntry: the CRL entry of a revoked certificate.
package com.soltato.jcaos.x509;

import java.security.cert.CRLReason;
import java.util.Date;

public class X509CRLEntry {
	private final java.security.cert.X509CRLEntry entry;

	X509CRLEntry(java.security.cert.X509CRLEntry entry) {
		this.entry = entry;
	}

	public Date getRevocationDate() {
		return entry.getRevocationDate();
	}

	/** The CRL reason code (RFC 5280), 0 (unspecified) when the entry gives none. */
	public int getReasonCode() {
		CRLReason reason = entry.getRevocationReason();
		return reason == null ? 0 : reason.ordinal();
	}
}
