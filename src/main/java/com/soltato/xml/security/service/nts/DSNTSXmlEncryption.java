/*
 * The working methods here hand off to one DSMagicXmlEncryption created from the input XML in the
 * constructor. Encrypted elements, algorithm, keys and IV set through this object accumulate in
 * that delegate and are consumed by dataEncryption or dataDecryption. Four setters marked
 * deprecated discard their arguments and return without touching the delegate. The deprecated
 * single-argument dataEncryption always throws IOException. Inherited members that are not
 * redeclared here act on this object's own superclass state, not on the delegate.
 */
package com.soltato.xml.security.service.nts;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.c14n.CanonicalizationException;
import com.soltato.xml.security.encryption.XMLEncryptionException;
import com.soltato.xml.security.service.magic.DSMagicXmlEncryption;
import com.soltato.xml.security.transforms.TransformationException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.ShortBufferException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DSNTSXmlEncryption extends com.soltato.xml.security.service.DSXmlEncryption {

    /**
     * Created only in the constructor and never replaced, so all configuration calls and the final
     * encrypt or decrypt call share one delegate instance.
     */
    private DSMagicXmlEncryption _xmlEncryption;

    public DSNTSXmlEncryption(byte[] xml) throws IllegalArgumentException {
        _xmlEncryption = new DSMagicXmlEncryption(xml);
    }

    public void appendEncryptElement(String szEncrPath, String szType) throws IllegalArgumentException {

        _xmlEncryption.appendEncryptElement(szEncrPath, szType);
    }

    public byte[] dataDecryption() throws NullPointerException, InvalidAlgorithmParameterException,
                                            CanonicalizationException, InvalidKeyException, InvalidKeySpecException,
                                            NoSuchAlgorithmException, XMLEncryptionException, IOException,
                                            SAXException, ParserConfigurationException {

        return _xmlEncryption.dataDecryption();
    }

    public byte[] dataEncryption() throws NullPointerException, CanonicalizationException, CertificateException,
                                            XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException,
                                            IOException, SAXException,  ParserConfigurationException,
                                            InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException {

        return _xmlEncryption.dataEncryption();
    }

    /**
     * Never reaches the delegate: any call fails with IOException whatever encryptElement is, so
     * encryption goes through appendEncryptElement and the no-argument dataEncryption.
     */
    @Deprecated
    public byte[] dataEncryption(String encryptElement) throws NullPointerException, CanonicalizationException, CertificateException,
                                            XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException,
                                            IOException, SAXException,  ParserConfigurationException,
                                            InvalidAlgorithmParameterException, InvalidKeyException {
        throw new IOException("NTS XMLServices are not support decryptRandom().");
    }

    public String getEncodingType() {

        return _xmlEncryption.getEncodingType();
    }

    /**
     * Empty body: the key bytes and algorithm are dropped, so a key supplied here has no effect on
     * later encryption; setCryptoMethod with a key byte array is the path that forwards a key.
     */
    @Deprecated
    public void setCryptoKey(byte[] binCryptoKey, String szAlgo) {

        return ;
    }

    /**
     * No-op; the flag is ignored and the delegate is left unchanged.
     */
    @Deprecated
    public void setCryptoKCS3G(boolean isKCS3G) {

        return;
    }

    public void setCryptoMethod(String szAlgorithm) throws IllegalArgumentException {

        _xmlEncryption.setCryptoMethod(szAlgorithm);
    }

    /**
     * Passes both the algorithm name and the raw key bytes; key validation and its
     * InvalidKeyException happen in the delegate.
     */
    public void setCryptoMethod(String szAlgorithm, byte[] btCryptKey) throws IllegalArgumentException, InvalidKeyException {

        _xmlEncryption.setCryptoMethod(szAlgorithm, btCryptKey);
    }

    public void setDecryptionKey(byte[] btCryptDecKey) throws InvalidKeyException, IllegalArgumentException {

        _xmlEncryption.setDecryptionKey(btCryptDecKey);
    }

    /**
     * No-op; the IV display flag never reaches the delegate.
     */
    @Deprecated
    public void setDecryptionShowIVParam(boolean isShowIvParam) {

        return;
    }

    public void setIvParameter(byte[] btIV) {

        _xmlEncryption.setIvParameter(btIV);
    }

    /**
     * Certificate and private key go straight to the delegate; nothing is copied or checked in
     * this method.
     */
    public void setPrivateKeyWrap(X509Certificate cert, PKCS8PrivateKeyInfo prikey)
            throws IllegalArgumentException, CertificateException {

        _xmlEncryption.setPrivateKeyWrap(cert, prikey);
    }

    public void setPublicKeyWrap(String szAlgorithm, X509Certificate cert)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchProviderException, IOException, CanonicalizationException {

        _xmlEncryption.setPublicKeyWrap(szAlgorithm, cert);
    }

    @Deprecated
    public void setXMLDeclaration(boolean isDeclaration) {

        return;
    }

}
