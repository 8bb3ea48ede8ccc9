/*
 * Verifies signed SOAP messages and handles inbound secured messages by forwarding each call,
 * unchanged, to a same-package WSSecInService that the constructor builds from the given settings.
 * The superclass is set up with its no-argument constructor, yet each method shown acts only on
 * the wrapped instance, so MIME headers set here reach that instance and no other. Verification
 * accepts a SOAPMessage, a string or bytes, and handling accepts a DOM Document, a string or a
 * SOAPMessage. Results and exceptions come straight from the delegate.
 */
package com.soltato.ws.security.service.kcs;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.xml.security.exceptions.XMLSecurityException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class KCSWSSecInService extends com.soltato.ws.security.service.WSSecInService
{
    /**
     * Written without qualification, this name resolves to the class in this package, not the
     * fully qualified superclass; it stays null only until a constructor assigns it.
     */
    private WSSecInService _wsSecInService = null;

    /**
     * Settings come as a raw key/value map, which is handed to the delegate; nothing in this class
     * reads it.
     */
    public KCSWSSecInService(Map<String, Object> props) {
        super();
        this._wsSecInService = new WSSecInService(props);
    }

    public KCSWSSecInService(WSSecProperties props) {
        super();
        this._wsSecInService = new WSSecInService(props);
    }

    public void setSOAPMimeHeader(String sKey, String sValue)
    {
        _wsSecInService.setSOAPMimeHeader(sKey, sValue);
    }

    public void setSOAPMimeHeader(MimeHeaders mimeHeader)
    {
        _wsSecInService.setSOAPMimeHeader(mimeHeader);
    }

    public SOAPMessage verifySignSOAPMessage(SOAPMessage signedSOAPMessage)
            throws NullPointerException, SOAPException, IOException,
            XMLSecurityException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchAlgorithmException {
        return _wsSecInService.verifySignSOAPMessage(signedSOAPMessage);
    }

    public SOAPMessage verifySignSOAPMessage(String signedSOAPMessage)
            throws SOAPException, XMLSecurityException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchAlgorithmException, IOException,
            UnsupportedEncodingException {
        return _wsSecInService.verifySignSOAPMessage(signedSOAPMessage);
    }

    /**
     * Bytes are handed on as they are, so any character decoding behind the declared
     * UnsupportedEncodingException happens in the delegate.
     */
    public SOAPMessage verifySignSOAPMessage(byte[] binSignedSOAPMessage)
            throws NullPointerException, UnsupportedEncodingException, SOAPException,
            IOException, SOAPException, XMLSecurityException,
            InvalidKeySpecException, NoSuchProviderException,
            NoSuchAlgorithmException {
        return _wsSecInService.verifySignSOAPMessage(binSignedSOAPMessage);
    }

    public Document handleMessage(Document mc)
            throws WSSecurityException, SOAPException, XMLSecurityException,
            InvalidKeySpecException, NoSuchProviderException,
            NoSuchAlgorithmException {
        return _wsSecInService.handleMessage(mc);
    }

    public Document handleMessage(String mc) throws WSSecurityException,
            SOAPException, XMLSecurityException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchAlgorithmException {
        return _wsSecInService.handleMessage(mc);
    }

    public SOAPMessage handleMessage(SOAPMessage mc) throws WSSecurityException,
            SOAPException, XMLSecurityException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchAlgorithmException {
        return _wsSecInService.handleMessage(mc);
    }
}
