/*
 * Adapts a properties object of this package to the parent WSSec properties type: one inner
 * instance, created from the service type number, holds the settings. Most getters and setters
 * pass straight to it, covering the crypto configuration path, provider, users, actions, key
 * identifiers, signed and encrypted parts, Base64 certificates and private keys with their
 * passwords, keystore password, validation check, attachments and MIME boundaries. Deprecated
 * settings are accepted and dropped: their setters do nothing, and their getters return null or
 * false. setCacheDirPath writes the configuration file path, and the two-argument setAttach forms
 * fix the content type to text/plain.
 */
package com.soltato.ws.security.service.nts;

import com.soltato.xml.security.exceptions.Base64DecodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

public class NTSWSSecProperties extends com.soltato.ws.security.service.WSSecProperties
{
    /**
     * Holds every stored setting; its simple name resolves to the class in this package rather
     * than the superclass, so values set through this object live here and not in inherited
     * fields.
     */
    private WSSecProperties _wsSecProperties;

    /**
     * The service type is passed to the delegate unchanged; its meaning is decided there.
     */
    public NTSWSSecProperties(int serviceType)
    {
        _wsSecProperties = new WSSecProperties(serviceType); 
    }

    /**
     * Returns the delegate field itself, not a copy, so changes made through the returned object
     * show up in every forwarding getter here.
     */
    @Override
    protected Object getWSSecProperties()
    {
        return _wsSecProperties;
    }

    /**
     * Getters and setters from here on forward one-to-one, so a value set through this wrapper or
     * through the object from getWSSecProperties is seen by both.
     */
    @Override
    public String getCryptoConfigurationPath() {
        return _wsSecProperties.getCryptoConfigurationPath();
    }

    @Override
    public void setCryptoConfigurationPath(String cryptoConfigurationPath) {
        _wsSecProperties.setCryptoConfigurationPath(cryptoConfigurationPath);
    }

    @Override
    public String getProviderClassName()
    {
        return _wsSecProperties.getProviderClassName();
    }

    @Override
    public void setProviderClassName(String providerClassName)
    {
        _wsSecProperties.setProviderClassName(providerClassName);
    }


    @Override
    public String getDecryptionUser()
    {
        return _wsSecProperties.getDecryptionUser();
    }


    @Override
    public void setDecryptionUser(String decryptionUser)
    {
        _wsSecProperties.setDecryptionUser(decryptionUser);
    }


    @Override
    public String getActions()
    {
        return _wsSecProperties.getActions();
    }


    @Override
    public void setActions(String actions)
    {
        _wsSecProperties.setActions(actions);
    }

    /**
     * WSSec에서 사용할 서명 알고리즘을 설정한다.<br/>
     * (이 메서드는 아무 동작도 하지 않는다.)
     * 
     * @param szSigAlgorithm 사용할 서명 알고리즘
     * @deprecated 지원하지 않음
     */
    @Override
    @Deprecated
    public void setSignatureAlgorithm(String szSigAlgorithm)
    {
        
    }


    /**
     * WSSec에서 사용할 해시(Digest) 알고리즘을 설정한다.<br/>
     * (이 메서드는 아무 동작도 하지 않는다.)
     * 
     * @param szDigAlgorithm 사용할 해시 알고리즘
     * @deprecated 지원하지 않음
     */
    @Override
    @Deprecated
    public void setDigestAlgorithm(String szDigAlgorithm)
    {
        
    }


    /**
     * The deprecated getters ignore the delegate: after setSignatureAlgorithm("anything") this
     * still returns null, because that setter discards its argument.
     */
    @Override
    @Deprecated
    public String getSignatureAlgorithm()
    {
        return null;
    }


    @Override
    @Deprecated
    public String getDigestAlgorithm()
    {
        return null;
    }


    /**
     * The certificate and key setters take Base64 text and let decoding and certificate exceptions
     * from the delegate propagate; a key and its password travel together in one call.
     */
    @Override
    public void setSignCertification(String b64SignCert)
    throws IOException, CertificateException, Base64DecodingException, NoSuchProviderException
    {
        _wsSecProperties.setSignCertification(b64SignCert);
    }


    @Override
    public void setSignPrikey(String b64Prikey, String sPassword)
    throws Base64DecodingException
    {
        _wsSecProperties.setSignPrikey(b64Prikey, sPassword);
    }


    @Override
    public void setKMCertification(String b64KmCert)
    throws IOException, CertificateException,
    Base64DecodingException, NoSuchProviderException
    {
        _wsSecProperties.setKMCertification(b64KmCert);
    }


    @Override
    public void setKMPrikey(String b64Prikey, String sPassword)
    throws Base64DecodingException
    {
        _wsSecProperties.setKMPrikey(b64Prikey, sPassword);
    }


    /**
     * SOAP 메시지 검증 여부를 설정한다.<br/>
     * (이 메서드는 아무 동작도 하지 않는다.)
     * 
     * @param bVerifySoap 메시지 검증 여부
     *
     * @deprecated 지원하지 않음
     */
    @Override
    @Deprecated
    public void setVerifySoapMessage(boolean bVerifySoap)
    {
        
    }


    @Override
    public String getProvider() {
        return _wsSecProperties.getProvider();
    }


    @Override
    public void setProvider(String provider) {
        _wsSecProperties.setProvider(provider);
    }


    @Override
    public String getUser() {
        return _wsSecProperties.getUser();
    }


    @Override
    public void setUser(String user) {
        _wsSecProperties.setUser(user);
    }

    @Override
    public String getEncryptionUser() {
        return _wsSecProperties.getEncryptionUser();
    }


    @Override
    public void setEncryptionUser(String encryptionUser) {
        _wsSecProperties.setEncryptionUser(encryptionUser);
    }


    @Override
    public String getSignatureKeyIdentifier() {
        return _wsSecProperties.getSignatureKeyIdentifier();
    }


    @Override
    public void setSignatureKeyIdentifier(String signatureKeyIdentifier) {
        _wsSecProperties.setSignatureKeyIdentifier(signatureKeyIdentifier);
    }


    @Override
    public String getEncKeyIdentifier() {
        return _wsSecProperties.getEncKeyIdentifier();
    }


    @Override
    public void setEncKeyIdentifier(String encKeyIdentifier) {
        _wsSecProperties.setEncKeyIdentifier(encKeyIdentifier);
    }


    @Override
    public String getSignatureParts() {
        return _wsSecProperties.getSignatureParts();
    }


    @Override
    public void setSignatureParts(String signatureParts) {
        _wsSecProperties.setSignatureParts(signatureParts);
    }


    @Override
    public String getEncryptionParts() {
        return _wsSecProperties.getEncryptionParts();
    }


    @Override
    public void setEncryptionParts(String encryptionParts) {
        _wsSecProperties.setEncryptionParts(encryptionParts);
    }


    @Override
    public String getEncryptionSymAlgorithm() {
        return _wsSecProperties.getEncryptionSymAlgorithm();
    }


    @Override
    public void setEncryptionSymAlgorithm(String encryptionSymAlgorithm) {
        _wsSecProperties.setEncryptionSymAlgorithm(encryptionSymAlgorithm);
    }


    /**
     * Reports whatever the most recent call to setConfFilePath or setCacheDirPath wrote.
     */
    @Override
    public String getConfFilePath() {
        return _wsSecProperties.getConfFilePath();
    }
    
    // 전달된 경로를 설정 파일 경로로 설정한다.
    @Override
    public void setCacheDirPath(String confFilePath)
    {
        // No separate cache directory is kept: calling setCacheDirPath("/a") and then
        // setConfFilePath("/b") leaves getConfFilePath returning "/b", and the reverse order
        // leaves "/a".
        _wsSecProperties.setConfFilePath(confFilePath);
    }


    @Override
    public void setConfFilePath(String confFilePath) {
        _wsSecProperties.setConfFilePath(confFilePath);
    }


    @Override
    public String getValidateCheck() {
        return _wsSecProperties.getValidateCheck();
    }


    /**
     * The certificates come back as parsed X509Certificate objects and the private keys as byte
     * arrays, with each key's password read through its own getter.
     */
    @Override
    public X509Certificate getSignCertification() {
        return _wsSecProperties.getSignCertification();
    }


    @Override
    public byte[] getSignPrikey() {
        return _wsSecProperties.getSignPrikey();
    }


    @Override
    public X509Certificate getKMCertification() {
        return _wsSecProperties.getKMCertification();
    }


    @Override
    public byte[] getKMPrikey() {
        return _wsSecProperties.getKMPrikey();
    }


    @Override
    public String getSignPrikeyPassword() {
        return _wsSecProperties.getSignPrikeyPassword();
    }


    @Override
    public String getKmPrikeyPassword() {
        return _wsSecProperties.getKmPrikeyPassword();
    }


    /**
     * Always false, whatever was passed to setVerifySoapMessage, which discards its value.
     */
    @Override
    @Deprecated
    public boolean getVerifySoapMessage() {
        return false;
    }


    @Override
    public void setValidateCheck(String validateCheck) {
        _wsSecProperties.setValidateCheck(validateCheck);
    }


    @Override
    public String getKeystorePassword() {
        return _wsSecProperties.getKeystorePassword();
    }


    @Override
    public void setKeystorePassword(String keystorePassword) {
        _wsSecProperties.setKeystorePassword(keystorePassword);
    }


    @Override
    public String getAttachmentAllowed() {
        return _wsSecProperties.getAttachmentAllowed();
    }

    /**
     * The three-argument setAttach forms take a DataHandler, a file path or raw bytes with an
     * explicit content type; only the byte form declares IOException.
     */
    @Override
    public Map<String, Object> setAttach(String cId, DataHandler dh, String contentType) {
        return _wsSecProperties.setAttach(cId, dh, contentType);
    }

    @Override
    public Map<String, Object> setAttach(String cId, String filePath, String contentType) {
        return _wsSecProperties.setAttach(cId, filePath, contentType);
    }

    @Override
    public Map<String, Object> setAttach(String cId, byte[] attach, String contentType) throws IOException {
        return _wsSecProperties.setAttach(cId, attach, contentType);
    }

    @Override
    public void setAttachmentAllowed(String attachmentAllowed) {
        _wsSecProperties.setAttachmentAllowed(attachmentAllowed);
    }


    /**
     * The raw list passes through in both directions, so a list given to setAttachments is the
     * list the delegate holds.
     */
    @Override
    public List getAttachments() {
        return _wsSecProperties.getAttachments();
    }
    
    /**
     * XPath and the Ksc3gAckMsg flag have no backing storage: the getters return null or false,
     * and the setters drop the value.
     */
    @Override
    @Deprecated
    public String getXpath()
    {
        return null;
    }

    @Override
    @Deprecated
    public void setXpath(String _xpath)
    {
        
    }

    @Override
    public void setAttachments(List attachments) {
        _wsSecProperties.setAttachments(attachments);
    }
    
    @Override
    @Deprecated
    public void setKsc3gAckMsg(boolean value)
    {
        
    }
    
    @Override
    @Deprecated
    public boolean isKsc3gAckMsg()
    {
        return false;
    }
    
    /**
     * Boundary lookup has a byte form, which may throw UnsupportedEncodingException, and a string
     * form, which does not; both defer to the delegate.
     */
    @Override
    public String getBoundary(byte[] soapMsg) throws UnsupportedEncodingException
    {
        return _wsSecProperties.getBoundary(soapMsg);
    }
    
    @Override
    public String getBoundary(String soapMsg)
    {
        return _wsSecProperties.getBoundary(soapMsg);
    }
    

    /**
     * SOAP Attachment의 정보를 설정한다. (Content-Type은 text/plain)
     * 
     * @param cId SOAP Attachment의 Content ID(cid)
     * @param dh SOAP Attachment DataHandler
     * @return SOAP Attachment의 키-값 형태의 정보 집합
     */
    @Override
    public Map<String, Object> setAttach(String cId, DataHandler dh)
    {
        // Fills in text/plain and calls the delegate's three-argument form, so setAttach("c1", dh)
        // behaves like setAttach("c1", dh, "text/plain").
        return _wsSecProperties.setAttach(cId, dh, "text/plain");
    }

    /**
     * SOAP Attachment의 정보를 설정한다. (Content-Type은 text/plain)
     * 
     * @param cId SOAP Attachment의 Content ID(cid)
     * @param filePath SOAP Attachment 전체 경로
     * @return SOAP Attachment의 키-값 형태의 정보 집합
     */
    @Override
    public Map<String, Object> setAttach(String cId, String filePath)
    {
        // Applies the same text/plain default for a file path.
        return _wsSecProperties.setAttach(cId, filePath, "text/plain");
    }

    /**
     * Attachment Data를 설정한다. (Content-Type은 text/plain)
     * 
     * @param cId SOAP Attachment의 Content ID(cid)
     * @param attach Attachment Data를 담고 있는 원본 byte 배열
     * @return SOAP Attachment의 키-값 형태의 정보 집합
     */
    @Override
    public Map<String, Object> setAttach(String cId, byte[] attach) throws IOException
    {
        // Applies the same text/plain default for raw bytes; IOException from the delegate
        // propagates.
        return _wsSecProperties.setAttach(cId, attach, "text/plain");
    }
}
