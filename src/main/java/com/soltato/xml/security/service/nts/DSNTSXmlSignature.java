/*
 * Forwards XML signing and verification to one DSXMLSignature built in the constructor from the
 * document, given as bytes or a String, optionally with a canonicalization method. References,
 * signature location and signer set here accumulate in that delegate, and sign, signature, verify
 * and the getters return its results unchanged. setXMLSignatureConfig ignores its map and
 * verifyAddPreamble always throws IOException. Inherited methods not redeclared here act on this
 * object's superclass state, not the delegate.
 */
package com.soltato.xml.security.service.nts;

import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.signature.XMLSignatureException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DSNTSXmlSignature extends com.soltato.xml.security.service.DSXMLSignature {

    /**
     * Created once per constructor call and never replaced, so setup calls and the later sign or
     * verify share it.
     */
    private DSXMLSignature _xmlSignature;

    public DSNTSXmlSignature(byte[] xml, String canonicalMethod)
            throws IllegalArgumentException {

        _xmlSignature = new DSXMLSignature(xml, canonicalMethod);
    }

    /**
     * Unlike the byte-array constructors, the String ones declare UnsupportedEncodingException, so
     * callers passing text must handle it.
     */
    public DSNTSXmlSignature(String xml, String canonicalMethod)
            throws UnsupportedEncodingException {

        _xmlSignature = new DSXMLSignature(xml, canonicalMethod);
    }

    public DSNTSXmlSignature(byte[] xml) throws IllegalArgumentException {

        _xmlSignature = new DSXMLSignature(xml);
    }

    public DSNTSXmlSignature(String xml)
            throws IllegalArgumentException, UnsupportedEncodingException {

        _xmlSignature = new DSXMLSignature(xml);
    }

    /**
     * No-op: the configuration map is ignored and nothing reaches the delegate.
     */
    @Deprecated
    public void setXMLSignatureConfig(HashMap<String, String> config) {

        return;
    }

    public void addReference(String refUri, String canonicalMethod)  {

        _xmlSignature.addReference(refUri, canonicalMethod);
    }

    /**
     * This form also passes an XPath; a NullPointerException, if any, comes from the delegate.
     */
    public void addReference(String refUri, String canonicalMethod, String xpath) throws NullPointerException {

        _xmlSignature.addReference(refUri, canonicalMethod, xpath);
    }

    public String sign() throws CertificateException, UnsupportedEncodingException,
            ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException {
        return _xmlSignature.sign();
    }

    public byte[] signature() throws CertificateException, XMLSignatureException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException, XMLSecurityException {

        return _xmlSignature.signature();
    }

    public void setSigner(X509Certificate x509Cert, PKCS8PrivateKeyInfo prikey) throws IllegalArgumentException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException {

        _xmlSignature.setSigner(x509Cert, prikey);
    }

    /**
     * Has no return value; a call that completes normally means the delegate threw none of the
     * listed exceptions.
     */
    public void verify() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException {


        _xmlSignature.verify();
    }

    /**
     * Always fails with IOException; the delegate's verify is never reached through this method.
     */
    @Deprecated
    public void verifyAddPreamble() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException {

        throw new IOException("NTS XMLServices are not support verifyAddPreamble().");
    }

    public void setSignatureLocation(String szParentRef, String szTargetRef) {

        _xmlSignature.setSignatureLocation(szParentRef, szTargetRef);
    }

    /**
     * Declares plain Exception, so callers must catch the broad type even though this method only
     * forwards.
     */
    public byte[] getVerify() throws Exception {

        return _xmlSignature.getVerify();
    }

    public String getVerifyDoc() throws UnsupportedEncodingException {

        return _xmlSignature.getVerifyDoc();
    }

    public Document getXMLDoc() throws NullPointerException {

        return _xmlSignature.getXMLDoc();
    }


    /**
     * Returns the JDK java.security.cert.X509Certificate, not the X509Certificate imported for
     * setSigner; the two are different types.
     */
    public java.security.cert.X509Certificate getCert() throws NullPointerException {

        return _xmlSignature.getCert();
    }
}
