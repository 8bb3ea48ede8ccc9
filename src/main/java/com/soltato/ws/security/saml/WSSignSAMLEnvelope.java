/*
 * Specializes the envelope signer for SAML use but adds no behaviour; both constructors pass
 * straight to the parent, the second forwarding the role and actor flag.
 */
package com.soltato.ws.security.saml;

import com.soltato.ws.security.message.WSSignEnvelope;
import com.soltato.xml.security.service.DSLog;

/**
 * SAML 용 WSSignEnvelope Class
 */
public class WSSignSAMLEnvelope extends WSSignEnvelope {

	private static DSLog log = DSLog.getLog(WSSignSAMLEnvelope.class.getName());
	private static DSLog tlog = DSLog.getLog("com.soltato.ws.security.TIME");
	
	public WSSignSAMLEnvelope() {
		super();
	}

	public WSSignSAMLEnvelope(String szRole, boolean bActor) {
		super( szRole, bActor );
	}
}
