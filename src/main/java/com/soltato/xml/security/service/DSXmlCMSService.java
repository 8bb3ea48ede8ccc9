package com.soltato.xml.security.service;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.NotForUserException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.xml.security.service.nts.DSNTSXmlCMSService;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

	/**
	 * XML 전용 전자봉투 (표준 사업자 연동 등)
	 */
public abstract class DSXmlCMSService {
	/**
	 * This is the only name getInstance accepts; it is compared with equals, so it must be passed
	 * exactly. The field is not final, so the accepted name is whatever it holds at call time.
	 */
	public static String NTS_XML_CMS_SERVICE="NTSXmlCMSService";
	
	/**
	 * XML 전용 전자봉투 인스턴스를 생성
	 * @param szServiceClass xml 전자봉투 서비스 클래스 (NTS)
	 * @param alg 알고리즘
	 */
	public static DSXmlCMSService getInstance(String szServiceClass, String alg){
		// A null szServiceClass throws NullPointerException before the comparison can fail. alg is
		// handed to the NTS constructor unchanged.
		DSXmlCMSService xmlService = null;
		if(szServiceClass.equals(NTS_XML_CMS_SERVICE)){
			xmlService = new DSNTSXmlCMSService(alg);
		}else{
			// An Error rather than an Exception, so catch (Exception) in callers does not catch an
			// unknown service name.
			throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		// Never null: the only other path throws.
		return xmlService;
	}
	
	/**
	 * XML 전용 전자봉투 인스턴스를 생성 (수신자의 인증서 설정)
	 * @param szServiceClass xml 전자봉투 서비스 클래스 (NTS)
	 * @param rcptcert_der DER 형식 수신자 인증서
	 */
	public static DSXmlCMSService getInstance(String szServiceClass, byte[] rcptcert_der){
		// rcptcert_der must be the DER encoding of the recipient certificate, per the parameter
		// doc. Both overloads share the same name check, so a new service has to be added to each.
		DSXmlCMSService xmlService = null;
		if(szServiceClass.equals(NTS_XML_CMS_SERVICE)){
			xmlService = new DSNTSXmlCMSService(rcptcert_der);
		}else{
			// Same failure as the other overload: NullPointerException for a null name,
			// NoClassDefFoundError for any unknown one.
			throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		return xmlService;
	}
	
	/** (전자세금)납세자가 직접 처리할 경우 
	 *  전자세금 계산서 추가하며 본문 및 서명 데이터 추가
	 * @param rVal 서명용개인키에서 가져온 R값
	 * @param taxInvoice 전자세금 계산서 (XML)
	 * @throws NullPointerException 
	 */
	public abstract void addTaxInvoiceSet(byte[] rVal, byte[] taxInvoice) throws NullPointerException;
	
	/**
	 * 전자세금 계산서 추가 - 전자서명 및 암호화, (+국세청 데이터 포맷)
	 * @param prikeyPath 개인키 경로
	 * @param pwd 개인키 비밀번호
	 * @param taxInvoice 원문
	 * @throws IOException
	 * @throws ParsingException
	 * @throws AlgorithmException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @throws NoSuchModeException
	 * @throws InvalidKeyException
	 * @throws ConfirmPasswordException 
	 * @throws InvalidAlgorithmParameterException
	 */
	public abstract void addTaxInvoiceSet(String prikeyPath, String pwd, byte[] taxInvoice) throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException; 
	
	/**
	 * XML 전용 전자봉투 생성
	 * @param kmCertPath KM인증서 경로
	 * @return 전자봉투 생성 정보
	 * @throws NullPointerException
	 * @throws NoSuchProviderException
	 * @throws IllegalBlockSizeException 
	 * @throws InvalidParameterSpecException 
	 * @throws IOException 
	 * @throws InvalidKeySpecException 
	 * @throws InvalidKeyException 
	 * @throws BadPaddingException 
	 * @throws NoSuchModeException 
	 * @throws NoSuchModeException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidAlgorithmParameterException 
	 * @throws UseOrderException 
	 */
	public abstract byte[] getEncryption(String kmCertPath) throws NullPointerException, NoSuchProviderException, IllegalBlockSizeException, InvalidParameterSpecException, IOException, InvalidKeySpecException, InvalidKeyException, BadPaddingException, NoSuchModeException, NoSuchModeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, UseOrderException;

	/**
	 * 전자세금 계산서 데이터 처리
	 * @param kmCertPath KM인증서 경로
	 * @param kmPrikeyPath KM 개인키 경로
	 * @param kmPrikeyPwd KM 개인키 비밀번호
	 * @return 데이터처리 인덱스
	 * @throws IOException
	 * @throws ParsingException
	 * @throws AlgorithmException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 * @throws NoSuchModeException
	 * @throws InvalidKeyException
	 * @throws ConfirmPasswordException 
	 * @throws InvalidAlgorithmParameterException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NotForUserException
	 */
	public abstract int getCMSProcess(String kmCertPath, String kmPrikeyPath, String kmPrikeyPwd) throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, NotForUserException;
	
	/**
	 * RValue 값을 리턴
	 * @param index 데이터처리 인덱스 값
	 * @return RValue 값 (byte)
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public abstract byte[] getRValue(int index) throws NullPointerException, IllegalArgumentException;
	
	/**
	 * signature 값을 XML로 리턴
	 * @param index 데이터처리 인덱스 값
	 * @return 전자서명 XML 정보 (byte)
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public abstract byte[] getXMLDoc(int index) throws NullPointerException, IllegalArgumentException;
	
	/**
	 * 원문을 리턴
	 * @return 원문
	 */
	public abstract byte[] getDecMsg();
}
