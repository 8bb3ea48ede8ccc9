package com.soltato.xml.security.service;

import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.service.kcs.DSKCSXmlSignature;
import com.soltato.xml.security.service.magic.DSMagicXmlSignature;
import com.soltato.xml.security.service.nts.DSNTSXmlSignature;
import com.soltato.xml.security.signature.XMLSignatureException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML 전자서명
 */
public abstract class DSXMLSignature {
	/**
	 * getInstance matches these names with equals, so callers must pass the exact string stored
	 * here. Because the fields are not final, the names accepted are whatever the fields hold at
	 * call time.
	 */
	public static String NTS_XML_SIGNATURE="NTSXmlSignature";
	/**
	 * This value is matched character for character, as it stands, by every getInstance overload.
	 */
	public static String KCS_XML_SIGNATURE="KCSXmlSiganture";
	public static String MAGIC_XML_SIGNATURE="MAGICXmlSiganture";
	
	/** 전자서명 Canonicalization 방식 - Canonicalization 없음 */
	public final static String CANON_NONE			     ="";
	/** 전자서명 Canonicalization 방식 - http://www.w3.org/TR/2001/REC-xml-c14n-20010315 */
	public final static String CANON_C14N_NOC		     ="http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	/** 전자서명 Canonicalization 방식 - http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments */
	public final static String CANON_C14N_COM		     ="http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
	/** 전자서명 Canonicalization 방식 - http://www.w3.org/2001/10/xml-exc-c14n# */
	public final static String CANON_EXC_C14N_NOC	     ="http://www.w3.org/2001/10/xml-exc-c14n#";
	/** 전자서명 Canonicalization 방식 - http://www.w3.org/2001/10/xml-exc-c14n#WithComments */
	public final static String CANON_EXC_C14N_COM	     ="http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
	
	/** 전자서명 서명 방식 - 없음 */
	public final static String SIGNATURE_NONE		     = "";
	/** 전자서명 서명 방식 - http://www.w3.org/2000/09/xmldsig#hmac-sha1  */
	public final static String HMAC_SHA1			     = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	/** 전자서명 서명 방식 - http://www.w3.org/2000/09/xmldsig#rsa-sha1  */
	public final static String RSA_SHA1	 		         = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	/** 전자서명 서명 방식 - http://www.w3.org/2001/04/xmldsig-more#rsa-sha256  */
	public final static String RSA_SHA256	             = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	/** 전자서명 서명 방식 - http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha1  */
	public final static String KCDSA_SHA1 		         = "http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha1";
	/** 전자서명 서명 방식 - http://www.tta.or.kr/2002/11/xmldsig#KCDSA-HAS160  */
	public final static String KCDSA_HAS160 		     = "http://www.tta.or.kr/2002/11/xmldsig#KCDSA-HAS160";
	
	/** 전자서명 해쉬 방식 - 없음 */								    
	public final static String HASH_NONE		         = "";
	/** 전자서명 해쉬 방식 - http://www.w3.org/2000/09/xmldsig#sha1  */
	public final static String HASH_SHA1			     = "http://www.w3.org/2000/09/xmldsig#sha1";
	/** 전자서명 해쉬 방식 - http://www.tta.or.kr/2002/11/xmldsig#has160  */
	public final static String HASH_HAS160 		         = "http://www.tta.or.kr/2002/11/xmldsig#has160";
	/** 전자서명 해쉬 방식 - http://www.w3.org/2001/04/xmlenc#sha256  */
	public final static String HASH_SHA256			     = "http://www.w3.org/2001/04/xmlenc#sha256";  
	
	/**
	 * XML 전자서명 인스턴스를 생성 (Canonicalization 방식을 설정)
	 * @param szServiceClass xml 전자서명 서비스 클래스 (KCS, NTS, MAGIC)
	 * @param xml 전자서명할 xml
	 * @param canonicalMethod canonicalization 방식
	 */
	public static DSXMLSignature getInstance(String szServiceClass, byte[] xml, String canonicalMethod){
		// A null szServiceClass throws NullPointerException from equals before any branch runs.
		// All four getInstance overloads repeat the same dispatch, so a new service name has to be
		// added to each of them.
		DSXMLSignature xmlSiganture = null;
		if(szServiceClass.equals(NTS_XML_SIGNATURE)){
			// The NTS service takes only the XML, so canonicalMethod is dropped here and has
			// effect only for KCS and MAGIC.
			xmlSiganture = new DSNTSXmlSignature(xml);
		}else if(szServiceClass.equals(KCS_XML_SIGNATURE)){
			xmlSiganture = new DSKCSXmlSignature(xml, canonicalMethod);
		}else if(szServiceClass.equals(MAGIC_XML_SIGNATURE)){
			xmlSiganture = new DSMagicXmlSignature(xml, canonicalMethod);
		}else{
			// NoClassDefFoundError is an Error, not an Exception, so a catch (Exception) block
			// will not stop it. Callers who must survive an unknown name have to check the name
			// first or catch the Error. Example message: No defined service "ABC".
			throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		// Never null: every branch either assigns an instance or throws.
		return xmlSiganture;
	}
	
	/**
	 * XML 전자서명 인스턴스를 생성 (기본 Canonicalization 방식 - C14N 사용)
	 * @param szServiceClass xml 전자서명 서비스 클래스 (KCS, NTS, MAGIC)
	 * @param xml 전자서명할 xml
	 */
	public static DSXMLSignature getInstance(String szServiceClass, byte[] xml){
		// No canonicalization method is passed, so each implementation applies its own default.
		DSXMLSignature xmlSiganture = null;
		if(szServiceClass.equals(NTS_XML_SIGNATURE)){
			xmlSiganture = new DSNTSXmlSignature(xml);
		}else if(szServiceClass.equals(KCS_XML_SIGNATURE)){
			xmlSiganture = new DSKCSXmlSignature(xml);
		}else if(szServiceClass.equals(MAGIC_XML_SIGNATURE)){
			xmlSiganture = new DSMagicXmlSignature(xml);
		}else{
		// An unknown or misspelled name fails here exactly as in the other overloads.
		throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		return xmlSiganture;
	}
	
	/**
	 * XML 전자서명 인스턴스를 생성 (Canonicalization 방식을 설정)
	 * @param szServiceClass xml 전자서명 서비스 클래스 (KCS, NTS, MAGIC)
	 * @param xml 전자서명할 xml
	 * @param canonicalMethod canonicalization 방식
	 * @throws UnsupportedEncodingException 
	 */
	public static DSXMLSignature getInstance(String szServiceClass, String xml, String canonicalMethod) throws UnsupportedEncodingException{
		// The String overloads declare UnsupportedEncodingException, so callers must handle it
		// even when they pick NTS. For NTS, canonicalMethod is ignored here as well.
		DSXMLSignature xmlSiganture = null;
		if(szServiceClass.equals(NTS_XML_SIGNATURE)){
			xmlSiganture = new DSNTSXmlSignature(xml);
		}else if(szServiceClass.equals(KCS_XML_SIGNATURE)){
			xmlSiganture = new DSKCSXmlSignature(xml, canonicalMethod);
		}else if(szServiceClass.equals(MAGIC_XML_SIGNATURE)){
			xmlSiganture = new DSMagicXmlSignature(xml, canonicalMethod);
		}else{
		throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		return xmlSiganture;
	}
	
	/**
	 * XML 전자서명 인스턴스를 생성 (기본 Canonicalization 방식 - C14N 사용)
	 * @param szServiceClass xml 전자서명 서비스 클래스 (KCS, NTS, MAGIC)
	 * @param xml 전자서명할 xml
	 * @throws UnsupportedEncodingException 
	 */
	public static DSXMLSignature getInstance(String szServiceClass, String xml) throws UnsupportedEncodingException{
		// This overload is the String counterpart of the two-argument byte[] form, with the same
		// default canonicalization and the same error behaviour.
		DSXMLSignature xmlSiganture = null;
		if(szServiceClass.equals(NTS_XML_SIGNATURE)){
			xmlSiganture = new DSNTSXmlSignature(xml);
		}else if(szServiceClass.equals(KCS_XML_SIGNATURE)){
			xmlSiganture = new DSKCSXmlSignature(xml);
		}else if(szServiceClass.equals(MAGIC_XML_SIGNATURE)){
			xmlSiganture = new DSMagicXmlSignature(xml);
		}else{
		throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		return xmlSiganture;
	}

	/**
	 * 전자서명 설정
	 * @param config 설정 정보
	 */
	public abstract void setXMLSignatureConfig(HashMap<String,String> config);
	
	/**
	 * Reference 추가 (URI, Canonicalization 방식, XPath 설정)
	 * @param URI URI 값 (빈 값을 가질 경우 전체 문서에 대한 서명만 가능)
	 * @param canonicalMethod canonicalization 방식
	 * @param xpath XPath
	 */
	public abstract void addReference(String URI, String canonicalMethod, String xpath) throws NullPointerException;
	
	/**
	 * Reference 추가 (URI, Canonicalization 방식 설정)
	 * @param URI URI 값 (빈 값을 가질 경우 전체 문서에 대한 서명만 가능)
	 * @param canonicalMethod canonicalization 방식
	 */
	public abstract void addReference(String URI, String canonicalMethod);
	
	/**
	 * 생성된 서명문(XML)을 리턴
	 * @return 전자서명 완료된 XMLDocument정보
	 * @throws CertificateException
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XMLSecurityException
	 * @throws NoSuchAlgorithmException
	 */
	public abstract String sign() throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException;
	
	/**
	 * signature element만을 추출하여 리턴
	 * @return 전자서명 완료된 signature 엘리먼트 정보
	 * @throws CertificateException
	 * @throws XMLSignatureException
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws XMLSecurityException
	 */
	public abstract byte[] signature() throws CertificateException, XMLSignatureException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException, XMLSecurityException;
		
	/**
	 * 전자서명을 위한 사용자 셋팅 (개인키 및 인증서 설정)
	 * @param cert 사용자 인증서 정보
	 * @param key 사용자 개인키 정보
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IllegalArgumentException
	 * @throws NoSuchProviderException 
	 * @throws IOException
	 */
	public abstract void setSigner(X509Certificate cert, PKCS8PrivateKeyInfo key) throws IllegalArgumentException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException;
	
	/**
	 * XML 전자서명 검증(서명 문서의 XML을 손상할 우려가 있음)
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws XMLSignatureException
	 * @throws XMLSecurityException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 * @throws CTLException
	 */
	public abstract void verify() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException;

	/**
	 * XML 전자서명 검증(서명 문서를 후처리 하여 자체 저장에 유리)
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws XMLSignatureException
	 * @throws XMLSecurityException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 * @throws CTLException
	 */
	public abstract void verifyAddPreamble() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException;
	
	/**
	 * 해당 ID를 가진 엘리먼트에 signature를 삽입
	 * @param ReferenceURI	reference uri id
	 * @param ElementID		signature를 삽입할 위치 element id
	 */
	public abstract void setSignatureLocation(String ReferenceURI,String ElementID);
		
	/**
	 * 전자서명된 문서를 바이트로 리턴
	 * @return 서명된 문서 (byte)
	 * @throws Exception
	 */
	public abstract byte[] getVerify() throws Exception;
	
	/**
	 * 전자서명된 문서를 문자열로 리턴 (datapath)
	 * @return 서명된 문서 (String)
	 * @throws UnsupportedEncodingException
	 */
	public abstract String getVerifyDoc() throws UnsupportedEncodingException;
	
	/**
	 * Valid 검사를 위한 xml 파일 파싱
	 * @return XML 문서 파싱
	 * @throws NullPointerException
	 */
	public abstract Document getXMLDoc() throws NullPointerException;

	/**
	 * 인증서 정보 가져오기
	 * @return 인증서 정보
	 * @throws NullPointerException
	 */
	public abstract java.security.cert.X509Certificate getCert() throws NullPointerException;
}
