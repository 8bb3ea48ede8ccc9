/*
 * Holds web-service security settings by forwarding every getter and setter to a same-package
 * WSSecProperties that the constructor creates for the given service type. The settings cover the
 * crypto configuration, the provider and users, the signature and digest algorithms, key
 * identifiers, signed and encrypted parts, signing and key-management certificates and private
 * keys given in Base64, attachments, and MIME boundary lookup. The superclass is built with no
 * arguments and the delegate is the only field of this class, so a value set here is read back
 * through the matching getter on that same delegate. getWSSecProperties hands the delegate out to
 * code that needs the underlying instance.
 */
package com.soltato.ws.security.service.kcs;

import com.soltato.xml.security.exceptions.Base64DecodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

public class KCSWSSecProperties extends com.soltato.ws.security.service.WSSecProperties
{

    /**
     * Returns the delegate typed as Object, so callers must cast it; because it is protected,
     * subclasses and code in this package can reach it.
     */
    protected Object getWSSecProperties()
    {
        return _wsSecProperties;
    }

    /**
     * This initializer runs after super() returns and before the constructor body, which then
     * assigns the delegate.
     */
    private WSSecProperties _wsSecProperties = null;

    /**
     * The serviceType value goes to the delegate unchanged, and this class has no setter to change
     * it later.
     */
    public KCSWSSecProperties(int serviceType) {
        super();
        this._wsSecProperties = new WSSecProperties(serviceType);
    }

    /**
     * The path string is stored and returned by the delegate with no check in this class.
     */
    public String getCryptoConfigurationPath()
    {
        return _wsSecProperties.getCryptoConfigurationPath();
    }

    public void setCryptoConfigurationPath(String cryptoConfigurationPath)
    {
        _wsSecProperties.setCryptoConfigurationPath(cryptoConfigurationPath);
    }

    public String getProviderClassName()
    {
        return _wsSecProperties.getProviderClassName();
    }

    public void setProviderClassName(String providerClassName)
    {
        _wsSecProperties.setProviderClassName(providerClassName);
    }

    public String getDecryptionUser()
    {
        return _wsSecProperties.getDecryptionUser();
    }

    public void setDecryptionUser(String decryptionUser)
    {
        _wsSecProperties.setDecryptionUser(decryptionUser);
    }

    public String getActions()
    {
        return _wsSecProperties.getActions();
    }

    public void setActions(String actions)
    {
        _wsSecProperties.setActions(actions);
    }

    /**
     * Algorithm names go to the delegate as given, with no check in this class.
     */
    public void setSignatureAlgorithm(String szSigAlgorithm) {
        _wsSecProperties.setSignatureAlgorithm(szSigAlgorithm);
    }

    public void setDigestAlgorithm(String szDigAlgorithm) {
        _wsSecProperties.setDigestAlgorithm(szDigAlgorithm);
    }

    public String getSignatureAlgorithm()
    {
        return _wsSecProperties.getSignatureAlgorithm();
    }

    public String getDigestAlgorithm()
    {
        return _wsSecProperties.getDigestAlgorithm();
    }

    /**
     * Takes the certificate as Base64 text; decoding and certificate failures surface as the
     * declared exceptions, and getSignCertification returns it as an X509Certificate.
     */
    public void setSignCertification(String b64SignCert) throws IOException, CertificateException,
            Base64DecodingException, NoSuchProviderException {
        _wsSecProperties.setSignCertification(b64SignCert);
    }

    /**
     * The key and its password go to the delegate together; getSignPrikey then returns bytes
     * rather than the Base64 text passed in, and getSignPrikeyPassword returns the password.
     */
    public void setSignPrikey(String b64Prikey, String sPassword) throws Base64DecodingException {
        _wsSecProperties.setSignPrikey(b64Prikey, sPassword);
    }

    /**
     * Takes the same Base64 input as the signing certificate, but for the key-management pair,
     * which is read back through getKMCertification, getKMPrikey and getKmPrikeyPassword.
     */
    public void setKMCertification(String b64KmCert) throws IOException, CertificateException,
            Base64DecodingException, NoSuchProviderException {
        _wsSecProperties.setKMCertification(b64KmCert);
    }

    public void setKMPrikey(String b64Prikey, String sPassword)
            throws Base64DecodingException {
        _wsSecProperties.setKMPrikey(b64Prikey, sPassword);
    }

    /**
     * Paired with getVerifySoapMessage; no default is set here, so an unset flag reads whatever
     * the delegate starts with.
     */
    public void setVerifySoapMessage(boolean bVerifySoap) {
        _wsSecProperties.setVerifySoapMessage(bVerifySoap);
    }

    public String getProvider()
    {
        return _wsSecProperties.getProvider();
    }

    public void setProvider(String provider)
    {
        _wsSecProperties.setProvider(provider);
    }

    public String getUser()
    {
        return _wsSecProperties.getUser();
    }

    public void setUser(String user)
    {
        _wsSecProperties.setUser(user);
    }

    public String getEncryptionUser()
    {
        return _wsSecProperties.getEncryptionUser();
    }

    public void setEncryptionUser(String encryptionUser)
    {
        _wsSecProperties.setEncryptionUser(encryptionUser);
    }

    public String getSignatureKeyIdentifier()
    {
        return _wsSecProperties.getSignatureKeyIdentifier();
    }

    public void setSignatureKeyIdentifier(String signatureKeyIdentifier)
    {
        _wsSecProperties.setSignatureKeyIdentifier(signatureKeyIdentifier);
    }

    public String getEncKeyIdentifier()
    {
        return _wsSecProperties.getEncKeyIdentifier();
    }

    public void setEncKeyIdentifier(String encKeyIdentifier)
    {
        _wsSecProperties.setEncKeyIdentifier(encKeyIdentifier);
    }

    /**
     * @return the signatureParts
     */
    public String getSignatureParts() {
        return _wsSecProperties.getSignatureParts();
    }

    /**
     * @param signatureParts the signatureParts to set
     */
    public void setSignatureParts(String signatureParts) {
        _wsSecProperties.setSignatureParts(signatureParts);
    }

    /**
     * @return the encryptionParts
     */
    public String getEncryptionParts() {
        return _wsSecProperties.getEncryptionParts();
    }

    /**
     * @param encryptionParts the encryptionParts to set
     */
    public void setEncryptionParts(String encryptionParts) {
        _wsSecProperties.setEncryptionParts(encryptionParts);
    }

    /**
     * @return the encryptionSymAlgorithm
     */
    public String getEncryptionSymAlgorithm() {
        return _wsSecProperties.getEncryptionSymAlgorithm();
    }

    /**
     * @param encryptionSymAlgorithm the encryptionSymAlgorithm to set
     */
    public void setEncryptionSymAlgorithm(String encryptionSymAlgorithm) {
        _wsSecProperties.setEncryptionSymAlgorithm(encryptionSymAlgorithm);
    }

    public String getConfFilePath() {
        return _wsSecProperties.getConfFilePath();
    }

    public void setConfFilePath(String confFilePath) {
        this._wsSecProperties.setConfFilePath(confFilePath);
    }

    public void setCacheDirPath(String confFilePath) {
        this._wsSecProperties.setConfFilePath(confFilePath);
    }

    public String getValidateCheck() {
        return _wsSecProperties.getValidateCheck();
    }

    public X509Certificate getSignCertification() {
        return _wsSecProperties.getSignCertification();
    }

    public byte[] getSignPrikey() {
        return _wsSecProperties.getSignPrikey();
    }

    public X509Certificate getKMCertification() {
        return _wsSecProperties.getKMCertification();
    }

    public byte[] getKMPrikey() {
        return _wsSecProperties.getKMPrikey();
    }

    public String getSignPrikeyPassword() {
        return _wsSecProperties.getSignPrikeyPassword();
    }

    public String getKmPrikeyPassword() {
        return _wsSecProperties.getKmPrikeyPassword();
    }

    public boolean getVerifySoapMessage() {
        return _wsSecProperties.getVerifySoapMessage();
    }

    public void setValidateCheck(String validateCheck) {
        _wsSecProperties.setValidateCheck(validateCheck);
    }

    public String getKeystorePassword() {
        return _wsSecProperties.getKeystorePassword();
    }

    public void setKeystorePassword(String keystorePassword) {
        _wsSecProperties.setKeystorePassword(keystorePassword);
    }

    public String getAttachmentAllowed()
    {
        return _wsSecProperties.getAttachmentAllowed();
    }

    /**
     * The deprecated two-argument setAttach forms return null and leave the delegate untouched, so
     * an attachment reaches the delegate only through an overload that also takes a content type.
     */
    @Deprecated
    public Map<String, Object> setAttach(String cId, DataHandler dh)
    {
        return null;
    }

    /**
     * Returns whatever map the delegate builds from cId, dh and contentType.
     */
    public Map<String, Object> setAttach(String cId, DataHandler dh, String contentType) {
        return _wsSecProperties.setAttach(cId, dh, contentType);
    }

    @Deprecated
    public Map<String, Object> setAttach(String cId, String filePath)
    {
        return null;
    }

    public Map<String, Object> setAttach(String cId, String filePath, String contentType) {
        return _wsSecProperties.setAttach(cId, filePath, contentType);
    }

    @Deprecated
    public Map<String, Object> setAttach(String cId, byte[] attach) throws IOException
    {
        return null;
    }

    /**
     * Byte content with a content type; the declared IOException comes from the delegate's
     * handling of the array.
     */
    public Map<String, Object> setAttach(String cId, byte[] attach, String contentType) throws IOException
    {
        return _wsSecProperties.setAttach(cId, attach, contentType);
    }

    public void setAttachmentAllowed(String attachmentAllowed)
    {
        _wsSecProperties.setAttachmentAllowed(attachmentAllowed);
    }

    /**
     * Returns a raw List straight from the delegate; its elements are untyped, so callers must
     * cast each one.
     */
    public List getAttachments()
    {
        return _wsSecProperties.getAttachments();
    }

    /**
     * The XPath string is set and read on the delegate, and this class never evaluates it.
     */
    public String getXpath()
    {
        return _wsSecProperties.getXpath();
    }

    public void setXpath(String _xpath)
    {
        this._wsSecProperties.setXpath(_xpath);
    }

    /**
     * Hands the list to the delegate without making a copy here.
     */
    public void setAttachments(List attachments)
    {
        _wsSecProperties.setAttachments(attachments);
    }

    public void setKsc3gAckMsg(boolean value)
    {
        _wsSecProperties.setKsc3gAckMsg(value);
    }

    public boolean isKsc3gAckMsg()
    {
        return _wsSecProperties.isKsc3gAckMsg();
    }

    /**
     * The byte form declares UnsupportedEncodingException for character decoding, while the String
     * overload declares none.
     */
    public String getBoundary(byte[] soapMsg) throws UnsupportedEncodingException
    {
        return _wsSecProperties.getBoundary(soapMsg);
    }

    public String getBoundary(String soapMsg)
    {
        return _wsSecProperties.getBoundary(soapMsg);
    }
}
