/*
 * Crypto declares the certificate and key operations that WS-Security code calls. They cover
 * parsing X.509 certificates from streams or bytes, encoding certificate chains, finding private
 * keys and certificate chains by alias, and reverse lookups from a certificate back to its alias.
 * It also exposes the backing KeyStore and CertificateFactory and checks a certificate path. Most
 * methods report failure through WSSecurityException, while getPrivateKey throws plain Exception
 * and the keystore and default-alias getters declare no checked exception.
 */
package com.soltato.ws.security.components.crypto;

import com.soltato.ws.security.WSSecurityException;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * <br>Crypto : WS-Security Crypto 관리 추상 클래스
 * <p>
 * @see
 * <br>
 <pre>
 - Class name     : Crypto
 - Description    : Crypto, keystore 설정에 관련된 내용을 처리 
 - Modify history :
 </pre>
 */
public interface Crypto {
        
    public X509Certificate loadCertificate(InputStream in) throws WSSecurityException;
            
    public X509Certificate[] getX509Certificates(byte[] data, boolean reverse) throws WSSecurityException;
    
    public byte[] getCertificateData(boolean reverse, X509Certificate[] certs) throws WSSecurityException;
    
    /**
     * This method declares a broad Exception, so callers must handle failures that are not
     * WSSecurityException.
     */
    public PrivateKey getPrivateKey(String identifier, String password)throws Exception;
    
    public X509Certificate[] getCertificates(String certAlias) throws WSSecurityException;
    
    /**
     * The four overloads differ only by argument type: a Certificate, a String, an issuer String
     * with a BigInteger serial, or a byte array.
     */
    public String getAliasForX509Cert(Certificate cert) throws WSSecurityException;
    
    public String getAliasForX509Cert(String dn) throws WSSecurityException;
    
    public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException;
    
    public String getAliasForX509Cert(byte[] data) throws WSSecurityException;
    
    public String getDefaultX509Alias();
            
    public byte[] getSKIBytesFromCert(X509Certificate cert) throws WSSecurityException;
    
    public String getAliasForX509CertThumb(byte[] data) throws WSSecurityException;
    
    public KeyStore getKeyStore();
    
    public CertificateFactory getCertificateFactory() throws WSSecurityException;
        
    /**
     * The result is a boolean, so a failed check can come back as false or as a thrown
     * WSSecurityException.
     */
    public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException;
        
    public String[] getAliasesForDN(String subjectDN) throws WSSecurityException;
    
}
