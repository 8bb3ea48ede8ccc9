/*
 * Wraps one DSXmlService delegate, built with or without a Properties object. Key, certificate,
 * password and document setup, plus signing, dummy signing, verification and identifier lookup,
 * are forwarded to it, so state set through the forwarding setters lives in the delegate. Several
 * configuration setters (cache directory, config file, signature and digest algorithms, validate
 * check, XPath) return at once and leave the delegate untouched. decryptRandom,
 * getPrivateRandomValue, isValidSignCertification and isValidVID always throw IOException without
 * calling it. Inherited methods not redeclared here act on this object's superclass state instead
 * of the delegate.
 */
package com.soltato.xml.security.service.nts;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.BuildCertPathException;
import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ObtainCertPathException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.RevocationCheckException;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.exception.TrustRootException;
import com.soltato.jcaos.exception.ValidateCertPathException;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.exceptions.XMLSecurityException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DSNTSXmlService extends com.soltato.xml.security.service.DSXmlService {

    /**
     * Assigned by whichever constructor runs and never replaced; every forwarding method reads it,
     * so clearKey and later setters affect the same instance used by sign and verify.
     */
    private DSXmlService mNTSXMLService;

    public DSNTSXmlService() {

        mNTSXMLService = new DSXmlService();
    }

    /**
     * The Properties object is handed to the delegate as is; this class reads nothing from it.
     */
    public DSNTSXmlService(Properties props) {

        mNTSXMLService = new DSXmlService(props);
    }

    /**
     * Forwards only; whatever key material the delegate holds is cleared there, since this class
     * keeps no key fields of its own.
     */
    public void clearKey() {

       mNTSXMLService.clearKey();
    }

    /**
     * Always throws IOException; the arguments, including the private key bytes and password, are
     * never used and the delegate is not called.
     */
    @Deprecated
    public byte[] decryptRandom(String szEncryptedRandom, byte[] bytPrikey, String szPrikeyPW)
            throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException,
            NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException,
            ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {

        throw new IOException("NTS XMLServices are not support decryptRandom().");
    }

    public X509Certificate getCert() throws NullPointerException, IOException, CertificateEncodingException {

        return mNTSXMLService.getCert();
    }

    public String getIDN(String tag, String idnTag)  throws IllegalArgumentException {

        return mNTSXMLService.getIDN(tag, idnTag);
    }

    /**
     * Not marked deprecated but behaves like the deprecated stubs: any cert, null included, yields
     * IOException.
     */
    public String getPrivateRandomValue(X509Certificate cert) throws NullPointerException, InvalidKeyException,
            InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, IOException {
        throw new IOException("NTS XMLServices are not support getPrivateRandomValue(X509Certificate).");
    }

    public void isValidSignCertification(String szConfigRootPath, String b64Cert)
            throws FileNotFoundException, IOException, CertificateNotYetValidException, CertificateExpiredException,
            ObtainCertPathException, BuildCertPathException, TrustRootException, ValidateCertPathException,
            RevokedCertException, RevocationCheckException, ParseException, SAXException, ParserConfigurationException {
        throw new IOException("NTS XMLServices are not support isValidSignCertification(String, String).");
    }

    /**
     * Never returns true or false; every call ends in IOException, so it cannot be used to check
     * an identifier.
     */
    public boolean isValidVID(String encryptedRandom, String ssn, byte[] bytPrikey, String szPrikeyPW, byte[] cert)
            throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException,
            NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        throw new IOException("NTS XMLServices are not support isValidVID(String, String, byte[], String, byte[]).");
    }

    public String sign() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException,
                                    InvalidKeySpecException, NoSuchProviderException, ParserConfigurationException,
                                    SAXException, IOException, XMLSecurityException {

        return mNTSXMLService.sign();
    }

    /**
     * The index goes to the delegate unchecked; any range check happens there.
     */
    public String sign(int iSignerIndex) throws CertificateException, UnsupportedEncodingException,
                                    ParserConfigurationException, SAXException, IOException, XMLSecurityException,
                                    NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException,
                                    NoSuchAlgorithmException {

        return mNTSXMLService.sign(iSignerIndex);
    }

    public String sign(String id) throws CertificateException, UnsupportedEncodingException,
            ParserConfigurationException, SAXException, IOException, XMLSecurityException,
            NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException {

        return mNTSXMLService.sign(id);
    }

    public String dummySign() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException,
                                                InvalidKeySpecException, NoSuchProviderException, ParserConfigurationException,
                                                SAXException, IOException, XMLSecurityException {

        return mNTSXMLService.dummySign();
    }

    public String verify() throws NullPointerException, UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, XMLSecurityException, IOException, SAXException,
            ParserConfigurationException, CertificateExpiredException, CertificateNotYetValidException, CTLException {

        return mNTSXMLService.verify();
    }

    /**
     * No-op: the path is discarded, so no cache directory is configured through this class.
     */
    public void setCacheDirPath(String szDirPath) {

        return;
    }

    public void setCertificate(byte[] binCert) throws IOException {

        mNTSXMLService.setCertificate(binCert);
    }

    public void setCertificate(String szCertFilePath) throws IOException {

        mNTSXMLService.setCertificate(szCertFilePath);
    }

    /**
     * No-op; the configuration file path is ignored and does not reach the delegate.
     */
    public void setConfFilePath(String szConfigFilePath) {

        return;
    }

    /**
     * No-op; the algorithm name is discarded, so signing uses whatever algorithm the delegate is
     * already set up with.
     */
    public void setSignatureAlgorithm(String szSignatureAlgorithm) {

        return;
    }

    /**
     * No-op like setSignatureAlgorithm; the digest name is ignored.
     */
    public void setDigestAlgorithm(String szDigesetAlgorithm) {

        return;
    }

    public void setDeclaration(boolean isDeclaration) {

        mNTSXMLService.setDeclaration(isDeclaration);
    }

    /**
     * Ignored as well; the value never reaches the delegate.
     */
    public void setValidateCheck(String valid_check) {

        return;
    }

    public void setPrivateKey(byte[] binPrikey) {

        mNTSXMLService.setPrivateKey(binPrikey);
    }

    /**
     * Unlike the byte-array overload, this declares plain Exception, so callers must catch or
     * rethrow Exception.
     */
    public void setPrivateKey(String szPrikeyFilePath) throws Exception {

        mNTSXMLService.setPrivateKey(szPrikeyFilePath);
    }

    /**
     * Forwards the password; the listed parsing, algorithm and password-confirmation exceptions
     * all come from the delegate.
     */
    public void setPassword(String szPasswd) throws InvalidKeyException, NullPointerException, NoSuchAlgorithmException,
                NoSuchPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException,
                IOException, ParsingException, AlgorithmException, NoSuchModeException, ConfirmPasswordException {

        mNTSXMLService.setPassword(szPasswd);
    }

    public void setXmlDoc(String szXmlDocument) {

        mNTSXMLService.setXmlDoc(szXmlDocument);
    }

    /**
     * Only the byte overload declares UnsupportedEncodingException; the String overload declares
     * no checked exception.
     */
    public void setXmlDoc(byte[] binXmlDocument) throws UnsupportedEncodingException {

        mNTSXMLService.setXmlDoc(binXmlDocument);
    }

    /**
     * Calls the delegate's setDeclaration, so this method and setDeclaration(boolean) have the
     * same effect.
     */
    public void setXMLDeclaration(boolean isDeclaration) {

        mNTSXMLService.setDeclaration(isDeclaration);
    }

    /**
     * No-op; the XPath string is ignored.
     */
    public void setXPATH(String szXPath) {

        return;
    }
}
