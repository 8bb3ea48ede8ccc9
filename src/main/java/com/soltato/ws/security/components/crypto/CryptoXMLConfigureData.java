/*
 * CryptoXMLConfigureData holds one signing identity: an alias, a certificate source string, a
 * private key file path and password, and the parsed X509Certificate and PrivateKey. Its setters
 * do the parsing. setCertificateInfo loads the certificate from a file, or from a KeyStore alias
 * when no file exists at that path, and setPrivateKey decrypts a PKCS#8 key from bytes or from a
 * file. The getters return whatever the last setter stored, so getX509Certificate and getPrikey
 * stay null until a loading setter succeeds. Static helpers provide a repeated SHA-1 key
 * derivation, a four-byte integer reader and a layered Base64 and XOR decoder.
 */
package com.soltato.ws.security.components.crypto;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.key.IndividualKeyPair;
import com.soltato.xml.security.algorithms.JCEMapper;
import com.soltato.xml.security.service.DSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * <br>CryptoXMLConfigureData
 * <p>
 * @see
 * <br>
 <pre>
 - Class name     : CryptoXMLConfigureData
 - Description    :
 - Modify history :
 </pre>
 */
public class CryptoXMLConfigureData
{
    /**
     * Type of certificate
     */
    public static final int CERT_TYPE_FILE     = 0;
    public static final int CERT_TYPE_KEYSTORE     = 1;
    private static DSLog log = DSLog.getLog(CryptoXMLConfigureData.class);

    /**
     * The plain fields keep the source strings, while x509Certificate and prikey keep the parsed
     * objects that the loading setters fill in.
     */
    private String alias = null;
    private String certificateInfo = null;
    private String privateKeyInfo = null;
    private String privateKeyPassword = null;
    private X509Certificate x509Certificate = null;
    private PrivateKey prikey = null;

    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getCertificateInfo() {
        return certificateInfo;
    }
    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }
    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }
    /**
     * Parsing happens right away, so a missing or unreadable file fails here rather than at first
     * use.
     */
    public void setCertificateInfo(String certificateInfo) throws Exception {
        this.certificateInfo = certificateInfo;
        this.x509Certificate = getX509CertificateFromFile(certificateInfo);
    }

    /**
     * Only the parsed certificate changes; certificateInfo keeps its earlier source string.
     */
    public void setCertificateInfo(X509Certificate Cert) {
        this.x509Certificate = Cert;
    }

    public void setCertificateInfo(String certificateInfo, KeyStore keyStore) throws Exception {
        this.certificateInfo = certificateInfo;

        // The string is first treated as a file path; if no file exists there, the same string is
        // used as the alias for a KeyStore lookup.
        File f = new File(certificateInfo);
        if(f.exists())
            this.x509Certificate = getX509CertificateFromFile(certificateInfo);
        else
            this.x509Certificate = getX509CertificateFromKeyStore(certificateInfo, keyStore);
    }
    public String getPrivateKeyInfo() {
        return privateKeyInfo;
    }
    public void setPrivateKeyInfo(String privateKeyInfo) {
        this.privateKeyInfo = privateKeyInfo;
    }
    public void setPrivateKey(byte[] binPrikey, String password) throws InvalidAlgorithmParameterException, ConfirmPasswordException, NoSuchModeException, InvalidKeyException, NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException, AlgorithmException, ParsingException, IOException {
        // A null or empty password skips decryption and only logs, so prikey keeps its previous
        // value.
        if(password != null && password.length() > 0) {
            PKCS8 pkcs8 = new PKCS8(password);
            PKCS8PrivateKeyInfo info = pkcs8.decrypt(binPrikey);
            prikey = info.getPrivateKey();
        }
        else {
            log.error(password==null ? "Prikey password is NULL!!" : "Prikey password length is " + password.length());
            log.error("If signature state is Error or verification state is normal.");
        }
    }
    public void setPrivateKey(String privateKeyInfo, String password) throws InvalidAlgorithmParameterException, ConfirmPasswordException, NoSuchModeException, InvalidKeyException, NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException, AlgorithmException, ParsingException, IOException, IllegalBlockSizeException, BadPaddingException {
        this.privateKeyInfo = privateKeyInfo;
        // When either string is empty, the path is stored but no key is loaded and
        // privateKeyPassword is not changed.
        if(password.equals("") || privateKeyInfo.equals(""))
            return;

        // The password passed in is not used directly; the stored privateKeyPassword is the output
        // of IndividualKeyPair.decrypt, and that output unlocks the PKCS#8 file.
        privateKeyPassword = IndividualKeyPair.decrypt(password, IndividualKeyPair.class.getName());

        byte[] binPrikey = FileUtil.read(privateKeyInfo);
        PKCS8 pkcs8 = new PKCS8(privateKeyPassword);
        PKCS8PrivateKeyInfo info = pkcs8.decrypt(binPrikey);
        prikey = info.getPrivateKey();
    }
    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }
    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }
    public PrivateKey getPrikey() {
        return prikey;
    }
    public void setPrikey(PrivateKey prikey) {
        this.prikey = prikey;
    }

    /**
     * The file is parsed as an X.509 certificate through a CertificateFactory. A missing file is
     * rethrown as FileNotFoundException with the path as its message, and a CertificateException
     * is wrapped in a new CertificateException. Any other failure becomes a WSSecurityException
     * with SECURITY_TOKEN_UNAVAILABLE.
     */
    private X509Certificate getX509CertificateFromFile(String fileName)throws Exception {
        InputStream in = null; 
        CertPath path = null;
        X509Certificate cert= null;

        try { 
        	String provider = JCEMapper.getProviderId();
            in = new FileInputStream(new File(fileName));
            CertificateFactory factory = null;
            if (provider != null && provider.indexOf("Luna")< -1) 
            	factory  = CertificateFactory.getInstance("X.509", provider);
            else
            	factory = CertificateFactory.getInstance("X.509");               
            cert = (X509Certificate)factory.generateCertificate(in);
            log.debug("cert : " + cert.getEncoded());
        } catch (FileNotFoundException e) {
        	log.fatal("getX509CertificateFromFile Not Found");
            throw new FileNotFoundException(fileName);
        } catch (CertificateException e) {
            throw new CertificateException(e);
        } catch (Exception e) {
            throw new WSSecurityException(WSSecurityException.SECURITY_TOKEN_UNAVAILABLE, "parseError", null, e);
        } finally {
            // The finally block closes the stream on success and on every exception path.
            if (in != null)
                in.close();
            in = null;
        }
        return cert;
    } 

    /**
     * The lookup runs only when the KeyStore is non-null. A KeyStoreException is wrapped as a
     * FAILURE, and an alias with no certificate, or a null KeyStore, also fails with FAILURE and
     * the alias as its argument.
     */
    private X509Certificate getX509CertificateFromKeyStore(String alias, KeyStore keyStore) throws Exception{
    	Certificate[] certs = null;
		X509Certificate cert = null;
    	try{
			if (keyStore != null
					&& (certs == null || certs.length == 0)) {				
					cert = (X509Certificate) keyStore.getCertificate(alias);							
			}
		} catch (KeyStoreException e) {
			throw new WSSecurityException(WSSecurityException.FAILURE, "keystore", null,e);
		}
		if (cert == null)
			throw new WSSecurityException(WSSecurityException.FAILURE,	"keystoreCertificate", new Object[] { alias });
		return cert;
    }

    /**
     * The function hashes the password bytes, in the platform default charset, followed by the
     * salt once with SHA-1. It then re-digests that 20-byte result iterationCount minus one more
     * times, so a count of 1 or less gives a single digest and a count of 3 gives three digests.
     */
    public static byte[] pbkdf1(String password, byte[] salt, int iterationCount) throws NoSuchAlgorithmException
    {
        // This initial array is replaced by the first digest, so only the 20-byte size of a SHA-1
        // result is relevant.
        byte[] dk = new byte[20];
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(password.getBytes());
        md.update(salt);
        dk = md.digest();
        for (int i = 1; i < iterationCount; i++)
        {
            dk = md.digest(dk);
        }
        return dk;
    }

    /**
     * The function reads four bytes from srcPos onward in big-endian order; for bytes 00 00 01 02
     * the result is 1*256 + 2 = 258. It needs at least srcPos + 4 bytes or indexing throws.
     */
    public static int toInt(byte[] src, int srcPos)
    {
         int dword = 0;
         for (int i = 0; i < 4; i++)
         {
            // The mask keeps a byte such as 0xFF from sign-extending to -1 before it is added.
            dword = (dword << 8) + (src[i + srcPos] & 0xFF);
         }
         return dword;
    }

    /**
     * The decoder Base64-decodes the input twice, XORs each byte with the constant plus its index,
     * and Base64-decodes the result once more. It returns that result as a String in the platform
     * default charset. A null or empty input, or an empty result after the first two decodes,
     * throws Exception.
     */
    public static String decode(String data) throws Exception {
		byte SIMPLE_XOR_CODE = (byte)(0xa0 | 1);
		if(data == null || data.length()<1) throw new Exception("");
		byte[] baDeData = Base64.decode(Base64.decode(data.getBytes()));
		if(baDeData == null || baDeData.length<1) throw new Exception("");
		for (int i=0; i < baDeData.length; i++) {
			// Because the key grows with the index, the same input byte at two positions gives
			// different outputs, and the compound assignment truncates the int result back to a
			// byte.
			baDeData[i] ^= (SIMPLE_XOR_CODE+i);
		}
		byte[] baResult = Base64.decode(baDeData);
		return new String(baResult);
	}
}
