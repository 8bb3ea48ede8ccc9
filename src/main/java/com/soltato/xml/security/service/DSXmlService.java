/*
 * Declares the XML signing and verification service and chooses its implementation: getInstance
 * maps a service name to a new DSNTSXmlService or DSKCSXmlService, and every other method is
 * abstract. The class keeps no state of its own, so each subclass decides where certificates,
 * keys, passwords and documents are held and which calls must come before sign or verify. An
 * overriding method may not declare checked exceptions beyond those listed here, so the long
 * throws clauses bound what callers of any implementation have to handle.
 */
package com.soltato.xml.security.service;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.BuildCertPathException;
import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ObtainCertPathException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.RevocationCheckException;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.exception.TrustRootException;
import com.soltato.jcaos.exception.ValidateCertPathException;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.service.kcs.DSKCSXmlService;
import com.soltato.xml.security.service.nts.DSNTSXmlService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * XML 서명 서비스 (인증서, 개인키 설정 후 서명 및 검증)
 */
public abstract class DSXmlService {
	/**
	 * getInstance compares names with equals, so a name must match one of these two strings
	 * exactly, case included.
	 */
	public static String NTS_XML_SERVICE = "NTSXmlService";
	public static String KCS_XML_SERVICE = "KCSXmlService";

	/**
	 * XML 서명 서비스 인스턴스를 생성
	 * @param szServiceClass xml 서명 서비스 클래스 (NTS, KCS)
	 */
	public static DSXmlService getInstance(String szServiceClass){
		// A new instance is made on each call; nothing here is cached or shared.
		DSXmlService xmlService = null;
		// equals is called on the argument, so a null name throws NullPointerException. For
		// example, KCS_XML_SERVICE fails this test and takes the next branch, which returns a
		// DSKCSXmlService.
		if(szServiceClass.equals(NTS_XML_SERVICE)){
			xmlService = new DSNTSXmlService();
		}else if(szServiceClass.equals(KCS_XML_SERVICE)){
			xmlService = new DSKCSXmlService();
		}else{
			// NoClassDefFoundError is an Error, so catch (Exception) does not stop it;
			// "kcsxmlservice" in lower case ends up here.
			throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		return xmlService;
	}

	/** 메모리의 개인키 정보를 지운다 (다시 setPassword 필요) */
	public abstract void clearKey();

	/** KM에서 획득한 암호화된 RandomValue 복호화 */
	public abstract byte[] decryptRandom(String encryptedRandom, byte[] kmPriKey, String passwd) throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException;

	/** 검증한 문서의 서명자 인증서 (verify() 후) */
	public abstract X509Certificate getCert() throws NullPointerException, IOException, CertificateEncodingException;

	/** 검증한 문서에서 태그 아래 IDN 값 (verify() 후) */
	public abstract String getIDN(String tag, String idnTag) throws IllegalArgumentException;

	/** 개인키의 RandomValue (Base64, cert가 있으면 그 공개키로 암호화) */
	public abstract String getPrivateRandomValue(X509Certificate cert) throws NullPointerException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, IOException;

	/** 신뢰 루트 인증서 목록으로 서명 인증서의 경로와 폐지 여부 검사 */
	public abstract void isValidSignCertification(String szConfigRootPath, String b64Cert) throws FileNotFoundException, IOException, CertificateNotYetValidException, CertificateExpiredException, ObtainCertPathException, BuildCertPathException, TrustRootException, ValidateCertPathException, RevokedCertException, RevocationCheckException, ParseException, SAXException, ParserConfigurationException;

	/** 인증서의 VID와 식별번호(ssn) 일치 여부 */
	public abstract boolean isValidVID(String encryptedRandom, String ssn, byte[] kmPriKey, String passwd, byte[] cert) throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException;

	/** 설정한 문서를 서명 */
	public abstract String sign() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, ParserConfigurationException, SAXException, IOException, XMLSecurityException;

	/** 설정한 문서를 서명 위치(type)를 골라 서명 */
	public abstract String sign(int type) throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException;

	/** 설정한 문서의 Id 요소를 서명 */
	public abstract String sign(String id) throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException;

	/** 개인키 없이 인증서만으로 서명 틀을 만든다 */
	public abstract String dummySign() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, ParserConfigurationException, SAXException, IOException, XMLSecurityException;

	/** 설정한 문서의 서명을 검증하고 서명을 뺀 문서를 리턴 */
	public abstract String verify() throws NullPointerException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, XMLSecurityException, IOException, SAXException, ParserConfigurationException, CertificateExpiredException, CertificateNotYetValidException, CTLException;

	public abstract void setCacheDirPath(String szDirPath);

	/**
	 * Overloaded with the String form: this one takes the certificate bytes and that one a path,
	 * and both declare IOException.
	 */
	public abstract void setCertificate(byte[] cert) throws IOException;

	public abstract void setCertificate(String certPath) throws IOException;

	public abstract void setConfFilePath(String confFilePath);

	public abstract void setSignatureAlgorithm(String szSigAlgorithm);

	public abstract void setDigestAlgorithm(String szDigAlgorithm);

	public abstract void setDeclaration(boolean bDeclaration);

	public abstract void setValidateCheck(String validateCheck);

	/**
	 * This form takes bytes and the String form a path; only the path form declares a checked
	 * exception, and it declares plain Exception, so its callers must catch broadly.
	 */
	public abstract void setPrivateKey(byte[] prikey);

	public abstract void setPrivateKey(String prikeyPath) throws Exception;

	/** 암호화된 개인키를 비밀번호로 복호 */
	public abstract void setPassword(String key) throws InvalidKeyException, NullPointerException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, ParsingException, AlgorithmException, NoSuchModeException, ConfirmPasswordException;

	public abstract void setXmlDoc(String doc);

	/**
	 * Unlike the String form, this declares UnsupportedEncodingException, the exception Java
	 * raises for an unsupported character encoding name.
	 */
	public abstract void setXmlDoc(byte[] binDoc) throws UnsupportedEncodingException;

	public abstract void setXMLDeclaration(boolean bXMLDeclaration);

	public abstract void setXPATH(String xPath);
}
