package com.soltato.ws.security.service;

import com.soltato.jcaos.Environment;
import com.soltato.ws.security.service.kcs.KCSWSSecProperties;
import com.soltato.ws.security.service.magic.MagicWSSecProperties;
import com.soltato.ws.security.service.nts.NTSWSSecProperties;
import com.soltato.xml.security.exceptions.Base64DecodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * Abstract settings holder. getInstance chooses the concrete subclass and the service-type code it
 * is built with, and the out and in service factories unwrap it again.
 */
public abstract class WSSecProperties {
	/**
	 * Matched exactly by getInstance; any other string yields null.
	 */
	public static String NTS_SEC_PROPERTIES = "NTSSecProperties";
	
	public static String KCS_SEC_PROPERTIES = "KCSSecProperties";
	
	public static String PPS_SEC_PROPERTIES = "PPSSecProperties";
	
	public static String CBP_SEC_PROPERTIES = "CBPSecProperties";
	
	public static String MAGIC_SEC_PROPERTIES = "MAGICSecProperties";
	
	public static final String ACTION_SIGNATURE = "Signature";
	public static final String ACTION_ENCRYPT = "Encrypt";
	public static final String ACTION_TIMESTAMP = "Timestamp";
	
	/**
	 * PROVIDER_JCAOS goes with setWorkingPath, which sets the JCAOS license location.
	 */
	public static final String PROVIDER_JCAOS = "JCAOS";
	public static final String PROVIDER_LUNA = "LunaJCAProvider";
	
	/**
	 * WSSecProperties class를 만들기 위한 Factory 메소드
	 * @param szPropertiesClass
	 * @return
	 * @see com.soltato.ws.security.service.nts.WSSecProperties
	 * @see com.soltato.ws.security.service.nts.NTSWSSecProperties
	 * @see WSSecProperties#getWSSecProperties()
	 * @see com.soltato.ws.security.service.nts.WSSecProperties
	 * @see com.soltato.ws.security.service.kcs.WSSecProperties
	 */
	public static WSSecProperties getInstance( String szPropertiesClass ){
		// Stays null when no name matches. A null name throws NullPointerException because equals
		// is called on it.
		WSSecProperties secProperties = null;
		
		if( szPropertiesClass.equals(NTS_SEC_PROPERTIES) ){
			secProperties = new NTSWSSecProperties(WSSecServiceType.SERVICE_NTS);
		}
		else if( szPropertiesClass.equals( KCS_SEC_PROPERTIES ) ){
			secProperties = new KCSWSSecProperties(WSSecServiceType.SERVICE_KCS);
		}
		else if( szPropertiesClass.equals( CBP_SEC_PROPERTIES ) ){
			// CBP and PPS use the KCS properties class and differ only in the service-type code
			// passed in.
			secProperties = new KCSWSSecProperties(WSSecServiceType.SERVICE_CBP);
		}
		else if( szPropertiesClass.equals( MAGIC_SEC_PROPERTIES ) ){
			// MAGIC is built with SERVICE_KCS, so anything reading the type code sees it as KCS.
			secProperties = new MagicWSSecProperties(WSSecServiceType.SERVICE_KCS);
		}
		else if( szPropertiesClass.equals( PPS_SEC_PROPERTIES ) ){
			secProperties = new KCSWSSecProperties(WSSecServiceType.SERVICE_PPS);
		}

		return secProperties;
	}
		
	/**
	 * JCAOS를 사용하기 위해, 라이센스 위치를 세팅한다.
	 * @param sPath
	 */
	public static void setWorkingPath( String sPath ){
		// Static call that is not tied to any properties instance. Call it before any work that
		// depends on the license.
		Environment.setLicensePath( sPath );
	}

	/**
	 * getWSSecProperties 는 서비스 종류에 따라 생성할 객체를 결정하는 메소드이다.
	 * 처리할 SOAP 메시지의 형태에 따라 적합한 객체를 생성한다.
	 * @return
	 * @see WSSecProperties#getWSSecProperties()
	 */
	protected abstract Object getWSSecProperties();

	public abstract String getCryptoConfigurationPath();

	public abstract void setCryptoConfigurationPath(String cryptoConfigurationPath);

	public abstract String getProviderClassName();

	public abstract void setProviderClassName(String provider);

	public abstract String getDecryptionUser();

	public abstract void setDecryptionUser(String decryptionUser);

	public abstract String getActions();

	public abstract void setActions(String actions);

	public abstract void setSignatureAlgorithm(String signatureAlgorithm);

	public abstract void setDigestAlgorithm(String digestAlgorithm);

	public abstract String getSignatureAlgorithm();

	public abstract String getDigestAlgorithm();
	
	/**
	 * The declared Base64 and certificate exceptions mean the string is decoded and parsed here. A
	 * bad value fails on set, not at signing time, and getSignCertification returns the parsed
	 * certificate.
	 */
	public abstract void setSignCertification(String signCertification) throws IOException, CertificateException, Base64DecodingException, NoSuchProviderException;
	
	/**
	 * Key and password are set together. getSignPrikey returns the decoded bytes, and
	 * getSignPrikeyPassword returns the password separately.
	 */
	public abstract void setSignPrikey(String signPrikey, String password) throws Base64DecodingException;
	
	/**
	 * Key-management counterpart of setSignCertification, with the same decoding and parsing
	 * failures.
	 */
	public abstract void setKMCertification(String kmCertification) throws IOException, CertificateException, Base64DecodingException, NoSuchProviderException;

	/**
	 * Key-management counterpart of setSignPrikey; getKMPrikey and getKmPrikeyPassword read the
	 * two halves back.
	 */
	public abstract void setKMPrikey(String kmPrikey, String password) throws Base64DecodingException;
	
	public abstract void setVerifySoapMessage(boolean verifySoapMessage);
	
	public abstract String getProvider();

	public abstract void setProvider(String provider);
	
	public abstract String getUser();

	public abstract void setUser(String user);
	
	public abstract String getEncryptionUser();
	public abstract void setEncryptionUser(String user);
	
	public abstract String getSignatureKeyIdentifier();
	
	public abstract void setSignatureKeyIdentifier(String signatureKeyIdentifier);
	
	public abstract String getEncKeyIdentifier();
	
	public abstract void setEncKeyIdentifier(String encKeyIdentifier);
	
	public abstract String getSignatureParts();

	public abstract void setSignatureParts(String signatureParts); 
	
	public abstract String getEncryptionParts();

	public abstract void setEncryptionParts(String encryptionParts); 
	
	public abstract String getEncryptionSymAlgorithm();

	public abstract void setEncryptionSymAlgorithm(String encryptionSymAlgorithm);
	
	public abstract String getConfFilePath();
	
	public abstract void setCacheDirPath(String cacheDirPath);
	
	public abstract void setConfFilePath(String confFilePath);
	
	/**
	 * Returned as a String, not a boolean; setValidateCheck stores the matching value.
	 */
	public abstract String getValidateCheck();
	
	public abstract X509Certificate getSignCertification();
	
	/**
	 * Raw key bytes only; the password needed with them comes from getSignPrikeyPassword.
	 */
	public abstract byte[] getSignPrikey();
	
	public abstract X509Certificate getKMCertification();
	
	public abstract byte[] getKMPrikey();
	
	public abstract String getSignPrikeyPassword();
	
	public abstract String getKmPrikeyPassword();
	
	/**
	 * Reads back the flag stored by setVerifySoapMessage.
	 */
	public abstract boolean getVerifySoapMessage();

	public abstract void setValidateCheck(String validateCheck);
	
	public abstract String getKeystorePassword();

	public abstract void setKeystorePassword(String keystorePasswd);

	/**
	 * SOAP With Attachments 설정 후 SOAP VALIDATION 처리를 위한 메서드
	 * @return 
	 */
	public abstract String getAttachmentAllowed();
	
	/**
	 * content_type에 따라 attach를 설정한다.
	 * Message ID를 제외한 Content-ID값만 넘겨주도록 한다.
	 * @param content_id
	 * @param value
	 * @param content_type
	 * @return
	 */
	public abstract Map<String, Object> setAttach(String content_id, DataHandler value, String content_type);
	
	/**
	 * contentType가 text/plain 타입의 attchment를 설정한다.
	 * Message ID를 제외한 Content-ID값만 넘겨주도록 한다.
	 * @param content_id
	 * @param value text/plain값
	 * @param content_type
	 * @return Map객체 Map<"DataHandler", DataHandler객체>, Map<"MimeHeaders", MimeHeader List객체>
	 */
	public abstract Map<String, Object> setAttach(String content_id, String value, String content_type);
	
	/**
	 * Byte배열 값을 받아 attachment를 설정한다.
	 * Message ID를 제외한 Content-ID값만 넘겨주도록 한다.
	 * @param content_id
	 * @param value
	 * @param content_type
	 * @return Map객체 Map<"DataHandler", DataHandler객체>, Map<"MimeHeaders", MimeHeader List객체>
	 */
	public abstract Map<String, Object> setAttach(String content_id, byte[] value, String content_type) throws IOException;
	
	/**
	 * contentType이 application/octet-stream 타입의 attachment를 설정한다.
	 * Message ID를 제외한 Content-ID값만 넘겨주도록 한다.
	 * @param content_id
	 * @param value
	 * @return
	 */
	public abstract Map<String, Object> setAttach(String content_id, DataHandler value);
	
	/**
	 * contentType이 text/plain 타입의 attachment를 설정한다.
	 * Message ID를 제외한 Content-ID값만 넘겨주도록 한다.
	 * @param content_id
	 * @param value
	 * @return
	 */
	public abstract Map<String, Object> setAttach(String content_id, String value);
	
	/**
	 * contentType이 바이트배열로부터 application/octet-stream type의 attachment를 설정한다.
	 * Message ID를 제외한 Content-ID값만 넘겨주도록 한다.
	 * @param content_id
	 * @param value
	 * @return
	 */
	public abstract Map<String, Object> setAttach(String content_id, byte[] value) throws IOException;

	/**
	 * SOAP Attchements가 존재하는 SOAP Message면 "true"값을, 그렇지 않으면 "false"값을 저장한다.
	 * SOAP Attachments 보안표준에 따른 파라미터. 다만 attachement에 대한 서명/암호화 수행시 반드시 매개변수로 넘겨야하는지 여부 확인 필요
	 * @param isAllowed
	 */
	public abstract void setAttachmentAllowed(String isAllowed);

	/**
	 * 서명된 attachments 배열을 얻는다.
	 * @return
	 */
	public abstract List getAttachments();

	/**
	 * KCS 서버에 차후 서명검증/암호화/복호화 작업을 수행하고자 하는 파트를 설정/변경한다.
	 * <br>예) "/soapenv:Envelope/soapenv:Body, /soapenv:Envelope/soapenv:Header"
	 * @return
	 */
	public abstract String getXpath();

	/**
	 * Takes the same comma-separated XPath list that getXpath documents.
	 */
	public abstract void setXpath(String xpath);

	/**
	 * setAttach를 통해 attachement를 설정한 경우 SOAP Message로부터 얻어온 Attachement를 설정.
	 * 서명/암호화 수행시 필요
	 * @param attachments
	 */
	public abstract void setAttachments(List attachments);
	
	/**아래 두가지 KSC3G ack [수신확인] 메시지 설정에 필요함
	 * <br>1) SOAP Message나 서명생성시에 header에 action 필드추가
	 * <br>2) 서명검산시에 불필요 과정 skip
	 * @param ksc3gAckMsg
	 */
	public abstract void setKsc3gAckMsg(boolean ksc3gAckMsg);
	
	/**
	 * Reads back the flag from setKsc3gAckMsg, which switches on the extra action field and the
	 * skipped verification step.
	 */
	public abstract boolean isKsc3gAckMsg();
	
	/**
	 * 전달받은 원문에서 Boundary 문자열을 얻는다.
	 * @param message
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public abstract String getBoundary(byte[] message) throws UnsupportedEncodingException;
	
	/**
	 * String overload: it needs no byte decoding, so unlike the byte[] version it declares no
	 * UnsupportedEncodingException.
	 */
	public abstract String getBoundary(String message);
}
