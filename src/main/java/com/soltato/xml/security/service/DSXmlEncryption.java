package com.soltato.xml.security.service;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.c14n.CanonicalizationException;
import com.soltato.xml.security.encryption.XMLEncryptionException;
import com.soltato.xml.security.service.kcs.DSKCSXmlEncryption;
import com.soltato.xml.security.service.magic.DSMagicXmlEncryption;
import com.soltato.xml.security.service.nts.DSNTSXmlEncryption;
import com.soltato.xml.security.transforms.TransformationException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.ShortBufferException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 데이터 암복호화 서비스
 */
public abstract class DSXmlEncryption {
	/**
	 * getInstance compares these names with equals, so callers must pass the exact stored string.
	 * The fields are not final, so the accepted names are whatever they hold when getInstance
	 * runs.
	 */
	public static String NTS_XML_ENCRYPT = "NTSXmlEncryption";
	public static String KCS_XML_ENCRYPT = "KCSXmlEncryption";
	public static String MAGIC_XML_ENCRYPT = "MAGICXmlEncryption";
	
	/**
	 * XML Encryption Type URI: with Element, the whole element is replaced by EncryptedData.
	 */
	public static final String ElementType         = "http://www.w3.org/2001/04/xmlenc#Element";
	/**
	 * With Content, only the element's children are encrypted and the element's own tag stays in
	 * clear.
	 */
	public static final String ContentType         = "http://www.w3.org/2001/04/xmlenc#Content";	
	
	public static final String ENCRYPT_NONE          = "";
	/**
	 * CBC block-cipher URIs. For tripledes-cbc the key is 24 bytes and the IV 8 bytes.
	 */
	public static final String ENCRYPT_3DES_CBC			 = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	/**
	 * SEED works on 16-byte blocks, so its CBC IV is 16 bytes.
	 */
	public static final String ENCRYPT_SEED_CBC			 = "http://www.tta.or.kr/2001/04/xmlenc#seed-cbc";
	/**
	 * ARIA also uses 16-byte blocks, so its CBC IV is 16 bytes.
	 */
	public static final String ENCRYPT_ARIA_CBC			 = "http://www.gpki.go.kr/2006/04/xmlenc#aria-cbc";
	/**
	 * For aes256-cbc the key is 32 bytes and the IV 16 bytes. Example: a 32-byte key with a
	 * 16-byte IV is valid, while a 16-byte key is not AES-256.
	 */
	public static final String ENCRYPT_AES256_CBC		 = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";	
	/**
	 * Unlike the other ENCRYPT_ values, this one is a bare algorithm name, not a URI.
	 */
	public static final String ENCRYPT_SEED_CBC_KCS3G	 = "SEED";
		
	public static final String ENCRYPT_KW_NONE        = "";
	/**
	 * kw-tripledes wraps the content key under a symmetric 3DES key rather than a certificate's
	 * public key.
	 */
	public static final String ENCRYPT_KW_3DES        = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
	/**
	 * rsa-1_5 and rsa-oaep-mgf1p carry the content key encrypted under the recipient's RSA public
	 * key.
	 */
	public static final String ENCRYPT_RSA_1_5        = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	/**
	 * The OAEP variant uses MGF1 with SHA-1 as its mask function.
	 */
	public static final String ENCRYPT_RSA_OAEP_MGFP1 = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	
	
	/**
	 * XML 암호화 인스턴스 생성
	 * @param szServiceClass xml 암호화 서비스 클래스 (KCS, NTS, MAGIC)
	 * @param xml 암복호화 할 xml
	 */
	public static DSXmlEncryption getInstance(String szServiceClass, byte[] xml){
		// A null szServiceClass throws NullPointerException from equals. All three services take
		// only the XML here; the algorithm and key are set afterwards through the setter methods.
		DSXmlEncryption xmlEncrypt  = null;
		if(szServiceClass.equals(NTS_XML_ENCRYPT)){
			xmlEncrypt = new DSNTSXmlEncryption(xml);
		}else if(szServiceClass.equals(KCS_XML_ENCRYPT)){
			xmlEncrypt = new DSKCSXmlEncryption(xml);
		}else if(szServiceClass.equals(MAGIC_XML_ENCRYPT)){
			xmlEncrypt = new DSMagicXmlEncryption(xml);
		}else{
		// NoClassDefFoundError is an Error, so catch (Exception) does not catch an unknown service
		// name.
		throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
		}
		// Never null: every branch either assigns an instance or throws.
		return xmlEncrypt;
	}
		
	/**
	 * 암호화 방식을 설정 		
	 * @param encryMethodURI AES256_CBC 등의 암호화 설정값
	 * @throws IllegalArgumentException
	 */
	public abstract void setCryptoMethod(String encryMethodURI) throws IllegalArgumentException;
	
	/**
	 * 암호화 방식과 대칭키를 설정 		
	 * @param encryMethodURI AES256_CBC 등의 암호화 설정값
	 * @param cryptoKey 암호화 키
	 * @throws IllegalArgumentException
	 * @throws InvalidKeyException
	 */
	public abstract void setCryptoMethod(String encryMethodURI,byte[] cryptoKey) throws IllegalArgumentException, InvalidKeyException;
	
	/**
	 * 복호화 방식 설정 		
	 * @param cryptoKey 복호키
	 * @throws InvalidKeyException
	 * @throws IllegalArgumentException
	 */
	public abstract void setDecryptionKey(byte[] cryptoKey) throws InvalidKeyException, IllegalArgumentException;	
		
	/**
	 * 암호화 방식과 대칭키를 설정 		
	 * @param cryptoKey
	 * @param cryptoURL
	 */
	public abstract void setCryptoKey(byte[] cryptoKey, String cryptoURL);

	/**
	 * 암호화 시 사용할 인증서를 등록		
	 * @param rcptCert 인증서
	 * @param privatekeyInfo 개인키
	 */
	public abstract void setPrivateKeyWrap(X509Certificate rcptCert, PKCS8PrivateKeyInfo privatekeyInfo) throws IllegalArgumentException, CertificateException;
	
	/**
	 * 키래핑시 사용할 방식을 설정
	 * @param kwURI
	 * @param cert
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws CanonicalizationException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeySpecException 
	 */
	public abstract void setPublicKeyWrap(String kwURI, X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException, CanonicalizationException;
	
	/**
	 * 평문 데이터 암호화 진행 (Multi-Recipient 미 지원)
	 * @return EncyptedData ASN.1 FORMAT으로 리턴
	 * @throws NullPointerException
	 * @throws CanonicalizationException
	 * @throws CertificateException
	 * @throws XMLEncryptionException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws TransformationException
	 * @throws ShortBufferException 
	 */
	public abstract byte[] dataEncryption() throws NullPointerException, CanonicalizationException, CertificateException, XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException, IOException, SAXException, ParserConfigurationException, InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException;
	
	/**
	 * 평문 데이터 암호화 진행
	 * @param recipientInfo 수신자 정보
	 * @return EncyptedData ASN.1 FORMAT으로 리턴
	 * @throws NullPointerException
	 * @throws CanonicalizationException
	 * @throws CertificateException
	 * @throws XMLEncryptionException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws TransformationException
	 * @throws ShortBufferException 
	 */
	public abstract byte[] dataEncryption(String recipientInfo) throws NullPointerException, CanonicalizationException, CertificateException, XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException, IOException, SAXException, ParserConfigurationException, InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException;
	
	/**
	 * 복호화
	 * @return 복호화된 평문 데이터 정보
	 * @throws NullPointerException
	 * @throws InvalidAlgorithmParameterException
	 * @throws CanonicalizationException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws XMLEncryptionException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public abstract byte[] dataDecryption() throws NullPointerException, InvalidAlgorithmParameterException, CanonicalizationException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, XMLEncryptionException, IOException, SAXException, ParserConfigurationException;
	
	/**
	 * 대칭키 암호화에 사용했던 IV (Initial Vector)를 세팅하기 : 없어도 됨 		
	 * @param value IV 값
	 */
	public abstract void setIvParameter(byte[] value);
	
	/**
	 * XML 선언 포함 여부 설정 		
	 * @param bDeclaration XML 선언 포함 여부
	 */
	public abstract void setXMLDeclaration(boolean bDeclaration);
		
	/**
	 * 복호화시 출력 되는 파라미터 출력 여부 		
	 * @param bShowParam 출력 여부
	 */
	public abstract void setDecryptionShowIVParam(boolean bShowParam);
	
	/**
	 * 암호화시 encoding type 리턴 		
	 * @return EncodingType
	 */
	public abstract String getEncodingType();
	
	/**
	 * 암호화된 데이터를 담을 element 위치 설정 		
	 * @param appendPosition  element로 개체로 만들기 
	 * @param cipherPosition 암호화된 데이터를 담을 element ID
	 * @throws IllegalArgumentException
	 */
	public abstract void appendEncryptElement(String appendPosition, String cipherPosition) throws IllegalArgumentException;
			
	/**
	 * NTS 서비스를 위해 대칭키를 이용할 때 
	 * xmlenc:decrypted type 에 묶인 것풀기 
	 * @param usekcs
	 */
	public abstract void setCryptoKCS3G(boolean usekcs);
}
