package com.soltato.ws.security.service;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.service.kcs.KCSWSSecInService;
import com.soltato.ws.security.service.magic.MagicWSSecInService;
import com.soltato.ws.security.service.nts.NTSWSSecInService;
import com.soltato.xml.security.exceptions.XMLSecurityException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * WS-Security structure(header, body)를 처리하기 위한 Class
 *
 */
public abstract class WSSecInService {
	/**
	 * getInstance matches these names exactly and case-sensitively. CBP and PPS are separate names
	 * but map to the same implementation.
	 */
	public static String NTS_SEC_IN_SERVICE = "NTSSecInService";
	
	public static String KCS_SEC_IN_SERVICE = "KCSSecInService";
	
	public static String CBP_SEC_IN_SERVICE = "CBPSecInService";
	
	public static String PPS_SEC_IN_SERVICE = "PPSSecInService";
	
	public static String MAGIC_SEC_IN_SERVICE = "MAGICSecInService";
		
	/**
	 * Returns null for any name not listed. A null name throws NullPointerException because equals
	 * is called on it.
	 */
	public static WSSecInService getInstance( String szServiceClass, Map<String,Object> props ){
		WSSecInService secInService = null;
		
		if( szServiceClass.equals( NTS_SEC_IN_SERVICE ) ){
			secInService = new NTSWSSecInService( props );
		}
		else if( szServiceClass.equals(KCS_SEC_IN_SERVICE) ||
				szServiceClass.equals(CBP_SEC_IN_SERVICE) ||
				szServiceClass.equals(PPS_SEC_IN_SERVICE)	){
			// KCS, CBP and PPS all get the KCS implementation, so the chosen name does not reach
			// the service object. Only props can tell them apart.
			secInService = new KCSWSSecInService( props );
		}
		else if( szServiceClass.equals( MAGIC_SEC_IN_SERVICE ) ){
			secInService = new MagicWSSecInService( props );
		}
		
		return secInService;
	}
	
	/**
	 * Same mapping as the Map overload. Each branch casts the unwrapped properties to that
	 * service's own WSSecProperties type. If the object has a different runtime type, the cast
	 * throws ClassCastException. Unknown names return null, and a null name throws
	 * NullPointerException.
	 */
	public static WSSecInService getInstance( String szServiceClass, WSSecProperties props ){
		WSSecInService secInService = null;
		
		if( szServiceClass.equals( NTS_SEC_IN_SERVICE ) ){
			secInService = new NTSWSSecInService( (com.soltato.ws.security.service.nts.WSSecProperties) props.getWSSecProperties() );
		}
		else if( szServiceClass.equals(KCS_SEC_IN_SERVICE) ||
				szServiceClass.equals(CBP_SEC_IN_SERVICE) ||
				szServiceClass.equals(PPS_SEC_IN_SERVICE)	){
			secInService = new KCSWSSecInService( (com.soltato.ws.security.service.kcs.WSSecProperties) props.getWSSecProperties() );
		}
		else if( szServiceClass.equals( MAGIC_SEC_IN_SERVICE ) ){
			secInService = new MagicWSSecInService( (com.soltato.ws.security.service.magic.WSSecProperties) props.getWSSecProperties() );
		}
		
		return secInService;
	}
		
	/**
	 * Set a sigle mime header for outgoing message
	 * @param sName
	 * @param sValue
	 */
	public abstract void setSOAPMimeHeader( String sName, String sValue );

	/**
	 * Set MiME Headers for outgoing message
	 * @param mime
	 */
	public abstract void setSOAPMimeHeader( MimeHeaders mime );

	/**
	 * verification sign SOAPMessage
	 * @param msg
	 * @return
	 * @throws NullPointerException
	 * @throws SOAPException
	 * @throws IOException
	 * @throws XMLSecurityException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	public abstract SOAPMessage verifySignSOAPMessage(SOAPMessage msg)throws NullPointerException, SOAPException, IOException, XMLSecurityException, 
	InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException;

	/**
	 * verification sign SOAPMessage
	 * @param szMsg
	 * @return
	 * @throws SOAPException 
	 * @throws IOException 
	 * @throws XMLSecurityException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 * @throws UnsupportedEncodingException 
	 */
	public abstract SOAPMessage verifySignSOAPMessage(String szMsg) throws SOAPException, XMLSecurityException, 
	InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, IOException, UnsupportedEncodingException;

	/**
	 * verification sign SOAPMessage
	 * @param sMsg
	 * @return
	 * @throws NullPointerException
	 * @throws UnsupportedEncodingException 
	 * @throws SOAPException 
	 * @throws IOException 
	 * @throws SOAPException 
	 * @throws XMLSecurityException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 */
	public abstract SOAPMessage verifySignSOAPMessage(byte[] sMsg) throws NullPointerException, UnsupportedEncodingException, SOAPException, 
	IOException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException;

	/**
	 * handle message - signVerification and/or encryption/decryption 
	 * @param msg
	 * @return
	 * @throws WSSecurityException
	 * @throws SOAPException 
	 * @throws XMLSecurityException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 */
	public abstract Document handleMessage(Document msg) throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, 
	NoSuchProviderException, NoSuchAlgorithmException;


	/**
	 * handle message - signVerification and/or encryption/decryption 
	 * @param msg
	 * @return
	 * @throws WSSecurityException
	 * @throws SOAPException 
	 * @throws XMLSecurityException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 */
	public abstract SOAPMessage handleMessage(SOAPMessage msg) throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, 
	NoSuchProviderException, NoSuchAlgorithmException;

	/**
	 * handle message - signVerification and/or encryption/decryption
	 * @param msg
	 * @return
	 * @throws WSSecurityException
	 * @throws SOAPException 
	 * @throws XMLSecurityException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 */
	public abstract Document handleMessage(String msg) throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, 
	NoSuchProviderException, NoSuchAlgorithmException;

}
