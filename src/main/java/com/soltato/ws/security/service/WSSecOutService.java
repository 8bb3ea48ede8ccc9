package com.soltato.ws.security.service;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.service.kcs.KCSWSSecOutService;
import com.soltato.ws.security.service.magic.MagicWSSecOutService;
import com.soltato.ws.security.service.nts.NTSWSSecOutService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * WS-Security structure(header, body)를 생성하기 위한 Class
 *
 */
public abstract class WSSecOutService {
	/**
	 * getInstance matches these names exactly. They differ from the WSSecInService names, so each
	 * factory accepts only its own set.
	 */
	public static String NTS_SEC_OUT_SERVICE = "NTSSecOutService";
	
	public static String KCS_SEC_OUT_SERVICE = "KCSSecOutService";
	
	public static String CBP_SEC_OUT_SERVICE = "CBPSecOutService";
	
	public static String PPS_SEC_OUT_SERVICE = "PPSSecOutService";
	
	public static String MAGIC_SEC_OUT_SERVICE = "MAGICSecOutService";
	
	/**
	 * Returns null for an unknown name, and throws NullPointerException for a null one. Unlike
	 * WSSecInService, there is only the WSSecProperties overload.
	 */
	public static WSSecOutService getInstance( String szServiceClass, WSSecProperties props ){
		WSSecOutService secOutService = null;
		
		if( szServiceClass.equals( NTS_SEC_OUT_SERVICE ) ){
			secOutService = new NTSWSSecOutService( (com.soltato.ws.security.service.nts.WSSecProperties) props.getWSSecProperties() );
		}
		else if( szServiceClass.equals(KCS_SEC_OUT_SERVICE) ||
				szServiceClass.equals( CBP_SEC_OUT_SERVICE ) ||
				szServiceClass.equals( PPS_SEC_OUT_SERVICE )	){
			// CBP and PPS reuse the KCS implementation and cast the unwrapped properties to the
			// KCS type. An object of any other runtime type throws ClassCastException.
			secOutService = new KCSWSSecOutService( (com.soltato.ws.security.service.kcs.WSSecProperties) props.getWSSecProperties() );
		}
		else if( szServiceClass.equals( MAGIC_SEC_OUT_SERVICE ) ){
			secOutService = new MagicWSSecOutService( (com.soltato.ws.security.service.magic.WSSecProperties) props.getWSSecProperties() );
		}
		
		return secOutService;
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
	 * Signing Logic - signVerification and/or encryption/decryption 
	 * @param msg generation for SOAPMessage
	 * @return SOAPMessage
	 */
	public abstract SOAPMessage signSOAPMessage(SOAPMessage msg)throws NullPointerException,SOAPException,IOException, NoSuchAlgorithmException;
	
	/**
	 * Signing Logic - signVerification and/or encryption/decryption 
	 * @param msg generation for String
	 * @return SOAPMessage
	 */
	public abstract SOAPMessage signSOAPMessage(String msg) throws NullPointerException,FileNotFoundException,IOException,SOAPException,WSSecurityException, NoSuchAlgorithmException;
	
	/**
	 * Signing Logic - signVerification and/or encryption/decryption
	 * @param msg generation for byte
	 * @return SOAPMessage
	 */
	public abstract SOAPMessage signSOAPMessage(byte[] msg)throws WSSecurityException,NullPointerException,FileNotFoundException,UnsupportedEncodingException,IOException,SOAPException, NoSuchAlgorithmException;
	
	/**
	 * Signing method - signVerification and/or encryption/decryption
	 * @param msg generation for Document
	 * @return
	 */
	public abstract Document handleMessage(Document msg) throws NullPointerException,SOAPException,WSSecurityException,IOException, NoSuchAlgorithmException;

	/**
	 * Signing method - signVerification and/or encryption/decryption
	 * @param msg generation for String
	 * @return
	 */
	public abstract Document handleMessage(String msg) throws NullPointerException,SOAPException,WSSecurityException,IOException, NoSuchAlgorithmException;
	
	/**
	 * Signing method - signVerification and/or encryption/decryption 
	 * @param msg generation for SOAPMessage
	 * @return
	 * @throws WSSecurityException
	 */
	public abstract SOAPMessage handleMessage(SOAPMessage msg)throws NullPointerException,SOAPException, WSSecurityException,IOException, NoSuchAlgorithmException;
	
}
