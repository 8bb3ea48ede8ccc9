/*
 * Wraps an outbound security service: the constructor builds one inner instance of the same-named
 * class in this package from a properties object. Every overridden method forwards its arguments
 * to that instance and returns its result unchanged. These cover MIME header setters, signing of a
 * SOAP message given as an object, a string or bytes, and handleMessage for a Document, a string
 * or a SOAPMessage.
 */
package com.soltato.ws.security.service.nts;

import com.soltato.ws.security.WSSecurityException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class NTSWSSecOutService extends com.soltato.ws.security.service.WSSecOutService
{
    /**
     * The simple name resolves to this package's class rather than the superclass, so signing runs
     * on this delegate and not on inherited state.
     */
    private WSSecOutService _wsSecOutService;    
    
    /**
     * Accepts only a properties object; the delegate is created once and kept for the life of this
     * wrapper.
     */
    public NTSWSSecOutService(WSSecProperties props)
    {
        _wsSecOutService = new WSSecOutService(props); 
    }

    @Override
    public void setSOAPMimeHeader(String sKey, String sValue)
    {
        _wsSecOutService.setSOAPMimeHeader(sKey, sValue);
    }

    @Override
    public void setSOAPMimeHeader(MimeHeaders mimeHeader)
    {
        _wsSecOutService.setSOAPMimeHeader(mimeHeader);
    }

    /**
     * The signing overloads differ only in the form of their input; each hands the input straight
     * to the delegate.
     */
    @Override
    public SOAPMessage signSOAPMessage(SOAPMessage soapMessage)
    throws NullPointerException, SOAPException,
    IOException, NoSuchAlgorithmException
    {
        return _wsSecOutService.signSOAPMessage(soapMessage);
    }

    @Override
    public SOAPMessage signSOAPMessage(String sSOAPMessage)
    throws NullPointerException,
    FileNotFoundException, IOException, SOAPException, WSSecurityException, NoSuchAlgorithmException 
     {
         return _wsSecOutService.signSOAPMessage(sSOAPMessage);
     }


     @Override
     public SOAPMessage signSOAPMessage(byte[] binSOAPMessage)
     throws WSSecurityException,
     NullPointerException, FileNotFoundException,
     UnsupportedEncodingException, IOException, SOAPException, NoSuchAlgorithmException
     {
         return _wsSecOutService.signSOAPMessage(binSOAPMessage);
     }

    /**
     * handleMessage forwards in the same way, so header values set earlier through this wrapper
     * sit on the same delegate that handles the message.
     */
    @Override
    public Document handleMessage(Document mc) throws NullPointerException, SOAPException,
            WSSecurityException, IOException, NoSuchAlgorithmException 
    {
        return _wsSecOutService.handleMessage(mc);
    }

    @Override
    public Document handleMessage(String mc) throws NullPointerException, SOAPException,
            WSSecurityException, IOException, NoSuchAlgorithmException 
    {
        return _wsSecOutService.handleMessage(mc);
    }

    @Override
    public SOAPMessage handleMessage(SOAPMessage mc) throws NullPointerException, SOAPException,
            WSSecurityException, IOException, NoSuchAlgorithmException 
    {
        return _wsSecOutService.handleMessage(mc);
    }
}
