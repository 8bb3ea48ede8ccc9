/*
 * Wraps an inbound security service so that every overridden call goes to one inner instance of
 * the same-named class in this package, built once in the constructor. The forwarded calls cover
 * MIME header setup, signature verification of a SOAP message given as an object, a string or
 * bytes, and handleMessage for a DOM Document, a string or a SOAPMessage. Header setters and
 * processing calls reach the same delegate, so they share its state.
 */
package com.soltato.ws.security.service.nts;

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

public class NTSWSSecInService extends com.soltato.ws.security.service.WSSecInService
{
    /**
     * The unqualified type name resolves to the class in this package, not to the superclass, so
     * the overridden methods act on this delegate and not on inherited state.
     */
    private WSSecInService _wsSecInService;
    
    /**
     * Builds the delegate from a key-value map passed on as given; this constructor and the next
     * differ only in the form the settings arrive in.
     */
    public NTSWSSecInService(Map<String, Object> props)
    {
        _wsSecInService = new WSSecInService(props); 
    }

    /**
     * Takes a properties object whose simple name also resolves within this package.
     */
    public NTSWSSecInService(WSSecProperties props)
    {
        _wsSecInService = new WSSecInService(props); 
    }
    
    @Override
    public void setSOAPMimeHeader(String sKey, String sValue)
    {
        _wsSecInService.setSOAPMimeHeader(sKey, sValue);
    }

    @Override
    public void setSOAPMimeHeader(MimeHeaders mimeHeader)
    {
        _wsSecInService.setSOAPMimeHeader(mimeHeader);
    }

    /**
     * The three verification overloads, for object, string and byte input, each forward the input
     * unchanged. The result and any exception come straight from the delegate.
     */
    @Override
    public SOAPMessage verifySignSOAPMessage(SOAPMessage signedSOAPMessage)
    throws NullPointerException, SOAPException, IOException,
    XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException
    {
        return _wsSecInService.verifySignSOAPMessage(signedSOAPMessage);
    }

    @Override
    public SOAPMessage verifySignSOAPMessage(String signedSOAPMessage)
    throws SOAPException, XMLSecurityException,
    InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, IOException, UnsupportedEncodingException
    {
        return _wsSecInService.verifySignSOAPMessage(signedSOAPMessage);
    }

    @Override
    public SOAPMessage verifySignSOAPMessage(byte[] binSignedSOAPMessage)
    throws NullPointerException, UnsupportedEncodingException,
    SOAPException, IOException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException
    {
        return _wsSecInService.verifySignSOAPMessage(binSignedSOAPMessage);
    }


    /**
     * Each handleMessage overload returns whatever the delegate returns, with no wrapping or
     * catching here.
     */
    @Override
    public Document handleMessage(Document mc) throws WSSecurityException, SOAPException,
            XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException 
    {
        return _wsSecInService.handleMessage(mc);
    }

    @Override
    public Document handleMessage(String mc) throws WSSecurityException, SOAPException,
            XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException 
    {
        return _wsSecInService.handleMessage(mc);
    }

    @Override
    public SOAPMessage handleMessage(SOAPMessage mc) throws WSSecurityException, SOAPException,
            XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException 
    {
        return _wsSecInService.handleMessage(mc);
    }


}
