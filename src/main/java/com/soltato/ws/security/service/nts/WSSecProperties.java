/*
 * Holds the WS-Security settings and key material for one service call and turns them into a
 * string-keyed property map. Callers fill the object through setters. The certificate setters
 * parse Base64 X.509 data through the configured JCA provider name and also set the signing or
 * encryption user alias. getWSSecProps copies each setting into a new HashMap, adding certificate,
 * private-key and key-password entries only for certificates that were set. Helper methods build
 * per-attachment maps and pull the MIME boundary out of a raw message.
 */
package com.soltato.ws.security.service.nts;

import com.soltato.JCAOSProvider;
import com.soltato.ws.security.service.WSSecServiceType;
import com.soltato.ws.security.util.ByteArrayDataSource;
import com.soltato.xml.security.exceptions.Base64DecodingException;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class WSSecProperties {
    private static DSLog log = DSLog.getLog(WSSecProperties.class);
    /**
     * Read once at class load, so getWSSecProps follows the debug level of that moment, while
     * getBoundary asks log.isDebugEnabled() on each call.
     */
    private static final boolean doDebug = log.isDebugEnabled(); 	

    public static final String PROVIDER_JCAOS = "JCAOS";
    private static final String PROVIDER_LUNA = "LunaJCAProvider";

    // User Properties
    private String actions = "Signature";
    // provider: "JCAOS" or "LunaJCAProvider"
    private String provider = PROVIDER_JCAOS;  
    /**
     * This default must agree with the default provider. setProvider keeps the two in step only
     * for the two names it recognises.
     */
    private String providerClassName = "com.soltato.ws.security.components.crypto.JCAOSCrypto";
    
    private String keystorePassword = "";
    private String cryptoConfigurationPath = "";
    
    private String user = "";  

    private String attachmentAllowed = "false";
    private List attachments = null;
    
    private String encryptionUser = "";
    private String decryptionUser = "";
    
    /**
     * Always replaced by the constructor argument, because field initializers run before the
     * constructor body.
     */
    private int serviceType    = WSSecServiceType.SERVICE_NTS;
    
    /**
     * getWSSecProps uses the nullness of these two certificates to decide whether the matching key
     * bytes and key password are written to the map.
     */
    private X509Certificate	x509CertSign	= null;
    private X509Certificate	x509CertKm		= null;
    private byte[] binSignPriKey = null;
    private byte[] binKmPriKey = null;
    private String  sSignPriKeyPassword     ;   
    private String  sKmPriKeyPassword       ;          

    // WSS Properties
    private String signatureKeyIdentifier = "DirectReference";
    private String encryptKeyIdentifier = "IssuerSerial";
    /**
     * In this part syntax, Element signs the whole Body element, while Content in encryptionParts
     * encrypts only the Body's children, so the Body element itself stays in place.
     */
    private String signatureParts = "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body";
    private String encryptionParts = "{Content}{http://schemas.xmlsoap.org/soap/envelope/}Body";
    private String encryptionSymAlgorithm = "http://www.tta.or.kr/2001/04/xmlenc#seed-cbc";

    private String confFilePath = "";
    
    private String validateCheck = "CRL";
    
    static {
        // Runs JCAOSProvider.installProvider() once when the class loads, so it has already run
        // before any instance asks CertificateFactory for a provider by name.
        JCAOSProvider.installProvider();
    }

    public WSSecProperties(int svcType) {
        serviceType = svcType;
    }

    public String getCryptoConfigurationPath() {
        return cryptoConfigurationPath;
    }

    public void setCryptoConfigurationPath(String cryptoConfigurationPath) {
        this.cryptoConfigurationPath = cryptoConfigurationPath;
    }

    public String getProviderClassName() {
        return providerClassName;
    }

    public void setProviderClassName(String providerClassName) {
        this.providerClassName = providerClassName;
    }

    public String getDecryptionUser() {
        return decryptionUser;
    }

    public void setDecryptionUser(String decryptionUser) {
        this.decryptionUser = decryptionUser;
    }

    /**
     * @return Returns the actions.
     */
    public String getActions() {
        return actions;
    }

    /**
     * Decodes the Base64 text, parses it as an X.509 certificate with the factory of the current
     * provider name, and stores it. It also sets user to "forSigning", replacing any earlier
     * setUser value. Call setProvider first, because an unregistered provider name makes
     * getInstance throw NoSuchProviderException.
     */
    public void setSignCertification	(String	b64SignCert) throws IOException,CertificateException,Base64DecodingException,NoSuchProviderException
	{
		CertificateFactory			facSign;
		// With no provider name, the factory comes from the highest-priority registered provider
		// that offers X.509.
		if (provider != null) {
			facSign = CertificateFactory.getInstance("X.509",provider);
		} else {
			facSign = CertificateFactory.getInstance("X.509");
		}
		byte[] binCert = Base64.decode(b64SignCert);
        InputStream	inStream	= new ByteArrayInputStream(binCert);
		// generateCertificate reads one certificate from the decoded bytes. The cast holds because
		// the factory was requested for type X.509.
		x509CertSign			= (X509Certificate)facSign.generateCertificate(inStream);
		setUser("forSigning");
	}

	/**
	 * Stores the decoded key bytes without parsing them. They reach the property map only if
	 * setSignCertification also succeeded.
	 */
	public void setSignPrikey(String b64Prikey,String sPassword) throws Base64DecodingException
	{
		binSignPriKey		= Base64.decode(b64Prikey);
		sSignPriKeyPassword	= sPassword;
	}

	/**
	 * Same steps as setSignCertification, but the result goes to the KM certificate and
	 * encryptionUser is set to "forEncryption".
	 */
	public void setKMCertification	(String	b64KmCert) throws IOException,CertificateException,Base64DecodingException,NoSuchProviderException
	{
		CertificateFactory			facKm;

		if (provider != null) {
			facKm = CertificateFactory.getInstance("X.509",provider);
		} else {
			facKm = CertificateFactory.getInstance("X.509");
		}

		byte[] binCert = Base64.decode(b64KmCert);
        InputStream	inStream	= new ByteArrayInputStream(binCert);
		x509CertKm			= (X509Certificate)facKm.generateCertificate(inStream);
		setEncryptionUser("forEncryption");
	}


	/**
	 * The KM key bytes and password reach the map only when a KM certificate is also set.
	 */
	public void setKMPrikey(String b64Prikey,String sPassword) throws Base64DecodingException
	{
		binKmPriKey = Base64.decode(b64Prikey);
		sKmPriKeyPassword		= sPassword;	
	}


    /**
     * @param actions The actions to set.
     */
    public void setActions(String actions) {
        this.actions = actions;
    }

    /**
     * @return Returns the provider.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * @param provider The provider to set.
     */
    public void setProvider(String provider) {
        // Any name other than the two known ones leaves providerClassName unchanged. In that case
        // call setProviderClassName afterwards to match it.
        this.provider = provider;
        if(this.provider.equals(PROVIDER_JCAOS)) {
            providerClassName = "com.soltato.ws.security.components.crypto.JCAOSCrypto";
        } else if(this.provider.equals(PROVIDER_LUNA)) {
            providerClassName = "com.soltato.ws.security.components.crypto.LUNACrypto";
        }
    }

    /**
     * @return Returns the user.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The user to set.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public String getEncryptionUser() {
        return encryptionUser;
    }

    public void setEncryptionUser(String encryptionUser) {
        this.encryptionUser = encryptionUser;
    }

    /**
     * @return Returns the signatureKeyIdentifier.
     */
    public String getSignatureKeyIdentifier() {
        return signatureKeyIdentifier;
    }

    /**
     * @param signatureKeyIdentifier The signatureKeyIdentifier to set.
     */
    public void setSignatureKeyIdentifier(String signatureKeyIdentifier) {
        this.signatureKeyIdentifier = signatureKeyIdentifier;
    }

    /**
     * @return Returns the encKeyIdentifier.
     */
    public String getEncKeyIdentifier() {
        return encryptKeyIdentifier;
    }

    /**
     * @param encKeyIdentifier The encKeyIdentifier to set.
     */
    public void setEncKeyIdentifier(String encKeyIdentifier) {
        this.encryptKeyIdentifier = encKeyIdentifier;
    }

    /**
     * @return Returns the signatureParts.
     */
    public String getSignatureParts() {
        return signatureParts;
    }

    /**
     * @param signatureParts The signatureParts to set.
     */
    public void setSignatureParts(String signatureParts) {
        this.signatureParts = signatureParts;
    }

    /**
     * @return Returns the encryptionParts.
     */
    public String getEncryptionParts() {
        return encryptionParts;
    }

    /**
     * @param encryptionParts The encryptionParts to set.
     */
    public void setEncryptionParts(String encryptionParts) {
        this.encryptionParts = encryptionParts;
    }

    /**
     * @return Returns the encryptionSymAlgorithm.
     */
    public String getEncryptionSymAlgorithm() {
        return encryptionSymAlgorithm;
    }

    /**
     * @param encryptionSymAlgorithm The encryptionSymAlgorithm to set.
     */
    public void setEncryptionSymAlgorithm(String encryptionSymAlgorithm) {
        this.encryptionSymAlgorithm = encryptionSymAlgorithm;
    }

    public String getConfFilePath() {
        return confFilePath;
    }

    public void setConfFilePath(String confFilePath) {
        this.confFilePath = confFilePath;
    }

    public String getValidateCheck() {
        return validateCheck;
    }
    
	public X509Certificate getSignCertification()
	{
		return x509CertSign;
	}
	/**
	 * Returns the stored array itself, not a copy, so any change the caller makes shows up in
	 * later getWSSecProps output.
	 */
	public byte[] getSignPrikey()
	{
		return binSignPriKey;
	}
	public X509Certificate getKMCertification()
	{
		return x509CertKm;
	}
	public byte[] getKMPrikey()
	{
		return binKmPriKey;
	}


	public String getSignPrikeyPassword()
	{
		return sSignPriKeyPassword;
	}

	public String getKmPrikeyPassword()
	{
		return sKmPriKeyPassword;
	}


    public void setValidateCheck(String validateCheck) {
        this.validateCheck = validateCheck;
    }

    /**
     * @return Returns the keystorePassword.
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * @param keystorePassword The keystorePassword to set.
     */
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
    
    public String getAttachmentAllowed() {
        return attachmentAllowed;
    }
    
    /**
     * Builds a map with three entries: URI, VALUE and CONTENT-TYPE. The map is only returned and
     * this object keeps no reference to it. It affects the attachments entry only if the caller
     * puts it into a list passed to setAttachments.
     */
    public Map<String, Object> setAttach(String cId, DataHandler dh, String contentType) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("URI", cId);
    	map.put("VALUE", dh);
    	map.put("CONTENT-TYPE", contentType);
    	return map;
    }
    
    public Map<String, Object> setAttach(String cId, String filePath, String contentType){
    	// FileDataSource opens the file only when the data is read, so a wrong path fails at that
    	// point, not here.
    	DataHandler dh = new DataHandler(new FileDataSource(new File(filePath)));
		return setAttach(cId, dh, contentType);
    }
    
    public Map<String, Object> setAttach(String cId, byte[] attach, String contentType) throws IOException{
    	// The data source is given a null content type. The real type travels separately in the
    	// CONTENT-TYPE entry.
    	DataHandler dh = new DataHandler(new ByteArrayDataSource(attach, null));
		return setAttach(cId, dh, contentType);
    }
    
    public void setAttachmentAllowed(String attachmentAllowed) {
        this.attachmentAllowed = attachmentAllowed;
    }

    public List getAttachments() {
        return attachments;
    }

    public void setAttachments(List attachments) {
        this.attachments = attachments;
    }
    
	public int getServiceType() {
		return serviceType;
	}

    public String getBoundary(byte[] soapMsg) throws UnsupportedEncodingException {
    	log.debug("getBoundary(byte[])");
    	
        // UTF-8 is a charset every Java platform must support, so the declared
        // UnsupportedEncodingException does not occur for this name.
        return getBoundary(new String(soapMsg,"UTF-8"));
    }
    
    /**
     * Returns the first non-empty line with its leading "--" removed, or an empty string if that
     * line does not start with "--". For "\r\n--uuid:abc\r\nContent-Type..." the values are
     * start=2 and end=12, so the first line is "--uuid:abc" and the result is "uuid:abc". A
     * message beginning "<soap:Envelope" returns "".
     */
    public String getBoundary(String soapMsg) {
        if(log.isDebugEnabled()) {
	    	try{
		    	log.debug("getBoundary(String)");
		        byte[] buff = soapMsg.getBytes("UTF-8");
		    	// Dumps the whole message as hex at debug level. A failure here is logged and does
		    	// not stop the boundary search.
		    	log.debugHexDump(buff, 0, buff.length);
	    	}catch (Exception e) {
				log.debug("exception record log soapMsg.getBytes(UTF-8) : "+e.getMessage());
			}
        }
    	
        // start stays -1 until the first character that is neither CR nor LF. end defaults to the
        // full length, so a message with no line break after its text ends at the string's end.
        int start = -1;
        int end = soapMsg.length();
        String boundary = "";
        
        // first non-empty line of the message
        for(int i = 0; i < soapMsg.length(); i++) {
            // CR and LF before the first text are skipped. The first CR or LF after text ends the
            // line.
            if( (soapMsg.charAt(i) == '\r') || (soapMsg.charAt(i) == '\n') ) {
                if( start != -1 ) {
                    end = i;
                    break;
                }
            } else if( start == -1 ) {
                start = i;
            }
        }
        
        // Math.max covers input that is empty or holds only line breaks. For "\r\n", start stays
        // -1 and end is 2, so the substring is "\r\n". That fails the "--" test and yields "".
        boundary = soapMsg.substring(Math.max(start, 0), end);
        log.debug("getBoundary (firstLine)=" + boundary);
        
        if(boundary.startsWith("--")) {
        	boundary = boundary.substring(2);
        } else {
            boundary = "";
        }
        
        log.debug("getBoundary (return)=" + boundary);
        return boundary;
    }
    
    /**
     * Builds a new map on each call. The password entry is always an empty string. The
     * samlPropFile entry is a fixed file name. serviceType is stored as a boxed Integer.
     */
    protected Map<String, Object> getWSSecProps() {
        Map<String, Object> map = new HashMap<String, Object>();
        
        map.put("provider", getProvider());
        
        map.put("com.soltato.ws.security.crypto.provider", getProviderClassName());
        // Only null is skipped. An empty path, which is the default, is still put into the map.
        if(getCryptoConfigurationPath() != null) {
        	map.put("com.soltato.ws.security.crypto.certificates", getCryptoConfigurationPath());
        }

        map.put("action", getActions());
        map.put("user", getUser());
        map.put("encryptionUser", getEncryptionUser());
        if(getDecryptionUser() != null) {
            map.put("decryptionPropRefId", getDecryptionUser());
        }
        map.put("password", "");
        map.put("signatureKeyIdentifier", getSignatureKeyIdentifier());
        map.put("signatureParts", getSignatureParts());
        map.put("encryptionParts", getEncryptionParts());
        map.put("encryptionSymAlgorithm", getEncryptionSymAlgorithm());
        map.put("confFilePath", getConfFilePath());
        map.put("validateCheck", getValidateCheck());
        map.put("keystorePassword", getKeystorePassword());
       
        map.put("samlPropFile", "saml.properties");
        
        map.put("attachmentAllowed", getAttachmentAllowed());
        map.put("attachments", getAttachments());

        // Key bytes and passwords follow the certificate's presence. If the certificate is set but
        // setSignPrikey was never called, the key and password entries hold null.
        if(getSignCertification() != null) {
            map.put("signCert", getSignCertification());
            map.put("signPriKey", getSignPrikey());
            map.put("signPriKeyPwd", getSignPrikeyPassword());
        }
        if(getKMCertification() != null) {
            map.put("KmCert", getKMCertification());
            map.put("KmPriKey", getKMPrikey());
            map.put("KmPriKeyPwd", getKmPrikeyPassword());
        }
        
        map.put("serviceType", getServiceType());

        // Masks the value of any key containing "password" in any case, such as keystorePassword,
        // or containing "PriKey", such as signPriKeyPwd. Certificates and other values are logged
        // through their toString.
        if (doDebug) {
        	Iterator it = map.keySet().iterator();
        	while (it.hasNext()) {
        		String key = (String)it.next();
        		Object value = map.get(key);
        		// keep private keys and passwords out of the log
        		if (key.toLowerCase().contains("password") || key.contains("PriKey")) {
        			value = "****";
        		}
        		log.debug("getWSSecProps - prop key:"+key+"  prop value:"+value);
        	}
        	
        	return map;
        }
        
        return map;
    }
}
