/*
 * Each method declared here forwards to a single DSXmlCMSService delegate that one of the two
 * constructors creates. The tax invoice sets added, the encryption output, the CMS processing
 * result and the per-index R values and XML documents therefore all live in that delegate's state.
 * No method here checks or converts arguments or results, and exceptions from the delegate pass
 * through unchanged. Inherited methods not redeclared here run against this object's own
 * superclass state, not against the delegate.
 */
package com.soltato.xml.security.service.nts;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.NotForUserException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.UseOrderException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DSNTSXmlCMSService extends com.soltato.xml.security.service.DSXmlCMSService {

    /**
     * Set exactly once by whichever constructor runs and never reassigned; every method below
     * dereferences it.
     */
    private DSXmlCMSService _xmlCmsService;

    /**
     * The implicit super() call runs first, then the delegate is built from the raw XML bytes; an
     * IllegalArgumentException from it escapes and no object is produced.
     */
    public DSNTSXmlCMSService(byte[] xmlDoc) throws IllegalArgumentException {

        _xmlCmsService = new DSXmlCMSService(xmlDoc);
    }

    public DSNTSXmlCMSService(String szType) throws IllegalArgumentException  {

        _xmlCmsService = new DSXmlCMSService(szType);
    }

    public void addTaxInvoiceSet(byte[] randValue, byte[] bInvoiceSet) throws NullPointerException {

        _xmlCmsService.addTaxInvoiceSet(randValue, bInvoiceSet);
    }

    public void addTaxInvoiceSet(String prikeyPath, String prikeyPasswd, byte[] bInvoiceSet)
            throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException,
            NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException,
            ConfirmPasswordException, InvalidAlgorithmParameterException {

        _xmlCmsService.addTaxInvoiceSet(prikeyPath, prikeyPasswd, bInvoiceSet);
    }

    public byte[] getEncryption(String kmCertPath)
            throws NullPointerException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException,
            IOException, InvalidKeySpecException, InvalidKeyException, BadPaddingException, NoSuchModeException,
            NoSuchModeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            UseOrderException {

        return _xmlCmsService.getEncryption(kmCertPath);
    }

    /**
     * Returns the delegate's int result unchanged; its meaning is defined by the delegate, not
     * here.
     */
    public int getCMSProcess(String kmCertPath, String kmPrikeyPath, String prikeyPasswd)
            throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException,
            NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, NotForUserException {

        return _xmlCmsService.getCMSProcess(kmCertPath, kmPrikeyPath, prikeyPasswd);
    }

    /**
     * idx is passed through as is, so any range check and the declared NullPointerException or
     * IllegalArgumentException come from the delegate.
     */
    public byte[] getRValue(int idx) throws NullPointerException, IllegalArgumentException {

        return _xmlCmsService.getRValue(idx);
    }

    public byte[] getXMLDoc(int idx) throws NullPointerException, IllegalArgumentException {

        return _xmlCmsService.getXMLDoc(idx);
    }

    public byte[] getDecMsg() {

        return _xmlCmsService.getDecMsg();
    }
}
