package com.soltato.xml.security.service.magic;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.xml.security.Init;
import com.soltato.xml.security.c14n.CanonicalizationException;
import com.soltato.xml.security.encryption.EncryptedKey;
import com.soltato.xml.security.encryption.XMLCipher;
import com.soltato.xml.security.encryption.XMLEncryptionException;
import com.soltato.xml.security.keys.KeyInfo;
import com.soltato.xml.security.keys.content.X509Data;
import com.soltato.xml.security.service.DSXmlEncryption;
import com.soltato.xml.security.transforms.TransformationException;
import com.soltato.xml.security.utils.Base64;
import com.soltato.xml.security.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


/**
 * XML 규격에 의해 문서 또는 Element의 암호화된 XML 문서를 생성하거나 복호화할 수 있다.
 * 암호화 알고리즘은 3DES, SEED, ARIA and AES(256bit)를 지원한다.
 *
 */
public class DSMagicXmlEncryption extends DSXmlEncryption
{
	
	static 
	{
		JCAOSProvider.installProvider();
	}
	
	/**
	 * XML 문서 또는 Element를 암호화된 XML 문서로 변환하기 위한 암호화 대상(XML 문서 또는 Element)
	 */
	byte[] docByte = new byte[0];
	
	/**
	 * Magic-XML 암호화 Tag Prefix (xenc:)
	 */
	String prefix = "xenc";
	
	/**
	 * 암호화 알로리즘 정의
	 */
	private String cryptoAlgo  = "";
	
	/**
	 * 키 랩(Key Wrap) 알고리즘 정의
	 */
	private String keyWrapAlgo = ""; 
	
	/**
	 * 키 암호화/복호화에 사용하는 인증서
	 */
	X509Certificate cert = null;
	
	/**
	 * 비밀키 생성에 사용되는 값
	 */
	private byte g_secretkey[] = new byte[0];
	
	/**
	 * 암호화 타입 : Element (EncryptedData.Type)
	 */
	public static final String ElementType = "http://www.w3.org/2001/04/xmlenc#Element";
	/**
	 * 암호화 타입 : Content   (EncryptedData.Type)
	 */
	public static final String ContentType  = "http://www.w3.org/2001/04/xmlenc#Content";
	
	/**
	 * 암호화 알고리즘 없음
	 */
	public static final String ENCRYPT_NONE        = "";
	/**
	 * 3DES 알고리즘 사용
	 */
	public static final String ENCRYPT_3DES_CBC    = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	/**
	 * SEED 알고리즘 사용
	 */
	public static final String ENCRYPT_SEED_CBC    = "http://www.tta.or.kr/2001/04/xmlenc#seed-cbc";
	/**
	 * ARIA 알고리즘 사용
	 */
	public static final String ENCRYPT_ARIA_CBC  = "http://www.gpki.go.kr/2006/04/xmlenc#aria-cbc";
	
	public static final String ENCRYPT_AES256_CBC    = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

	
	/**
	 * KCS 3G 지원
	 */
	public static final String ENCRYPT_SEED_CBC_KCS3G    = "SEED";
	
	/**
	 * Key Wrap 정책 : 없음
	 */
	public static final String ENCRYPT_KW_NONE            = "";
	/**
	 * Key Wrap 3DES 알고리즘 정의 
	 */
	public static final String ENCRYPT_KW_3DES            = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
	
	/**
	 * Key Wrap RSA(1_5) 알고리즘 정의 
	 */
	public static final String ENCRYPT_RSA_1_5        = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	
	/**
	 * Key Wrap RSA(OEAP) 알고리즘 정의 
	 */
	public static final String ENCRYPT_RSA_OAEP_MGFP1 = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	
	private String ErrorMessage = "";
	/**
	 * XML 문서 또는 Element를 암호화된 XML 문서로 변환하기 위한 암호화 대상(XML 문서 또는 Element)을 전달한다.
	 * @param xml 암호화 대상 (XML 문서 또는 Element)
	 * @exception IllegalArgumentException 키를 null 또는 0으로 입력하는 경우 발생
	 */
	public DSMagicXmlEncryption(byte[] xml) throws IllegalArgumentException
	{
		// Null and zero-length input are rejected here. The array is kept by reference, so caller
		// changes show up in the next encryption or decryption.
		if (xml==null || xml.length==0) throw new IllegalArgumentException("The input value(xml document) is empty or null.");
		docByte = xml;
	}
	
	/**
	 * 암호화 알고리즘 정의
	 * @param cryptoMethod 암호화 알고리즘
	 * @param secretKey 데이터 암호화에 사용되는 비밀키
	 * @exception IllegalArgumentException 알고리즘 또는 비밀키가 null 또는 길이가 0인 경우
	 * @exception InvalidKeyException 알고리즘과 비밀키의 길이가 다른 경우
	 */
	public void setCryptoMethod (String cryptoMethod, byte[] secretKey) throws IllegalArgumentException, InvalidKeyException
	{
		if (cryptoMethod==null || cryptoMethod.trim().equals(""))
			throw new IllegalArgumentException("The input value(cryptoMethod) is empty or null.");
		// cryptoAlgo is replaced before the key is checked, so a rejected key still leaves the new
		// algorithm in place.
		cryptoAlgo = cryptoMethod;
		
		if (secretKey==null || secretKey.length==0) 
			throw new IllegalArgumentException("The input value(secretKey) is empty or null.");
		
		// Each algorithm accepts exactly one key length: 3DES 24 bytes, SEED and ARIA 16, AES-256
		// 32 (32 × 8 = 256 bits). Any other pair, including an unknown URI, throws
		// InvalidKeyException.
		if (cryptoAlgo.equals(ENCRYPT_3DES_CBC)&& secretKey.length==24)
			g_secretkey = secretKey;
		else if ((cryptoMethod.equals(ENCRYPT_SEED_CBC)) && (secretKey.length==16))
			g_secretkey = secretKey;
		else if ((cryptoMethod.equals(ENCRYPT_ARIA_CBC)) && (secretKey.length==16))
			g_secretkey = secretKey;
		else if ((cryptoMethod.equals(ENCRYPT_AES256_CBC)) && (secretKey.length==32))
			g_secretkey = secretKey;
		else
		{
			throw new InvalidKeyException("The secretKey is not valid. (keyAlg = " + cryptoMethod +", keyLen = " + secretKey.length + ")");
		}		
	}
	
	private String encodingType = "UTF-8";
	
	/**
	 * 생성된 암호화 문서의 XML Declaration 추가 옵션 설정
	 * @param bDeclaration 옵션 입력(true 또는 false)
	 */
	private boolean bXMLDeclaration = false;
	/**
	 * The declaration is written as raw bytes ahead of the canonical output, for both the
	 * encryption and the decryption result.
	 */
	public void setXMLDeclaration (boolean bDeclaration)
	{
		bXMLDeclaration = bDeclaration;
	}
	
	/**
	 * 암호화 알고리즘만 정의한다.(암호화, 복호화 공통)
	 * 일반적으로 data encryption에 사용되는 비밀 키는 random 하게 생성된다.
	 *
	 * @param cryptoMethod 데이터 암호화/복호화 알고리즘 문자열 URI(ENCRYPT_3DES_CBC, ENCRYPT_SEED_CBC)
	 */
	public void setCryptoMethod (String cryptoMethod) throws IllegalArgumentException
	{
		if (cryptoMethod==null || cryptoMethod.trim().equals(""))
			throw new IllegalArgumentException("The input value(cryptoMethod) is empty or null.");
		
		cryptoAlgo = cryptoMethod;
		// Clearing the key makes _encrypt seed its key generator from a default SecureRandom
		// instead of from stored bytes.
		g_secretkey = null;		
	}
	
	/**
	 * 주어진 키 값과 알고리즘으로 SecretKeySpec을 생성한다. (생성된 키는 저장되지 않는다)
	 * @param binCryptoKey Internal key
	 * @param szAlgo Internal key algorithme
	 */
	public void setCryptoKey(byte[] binCryptoKey, String szAlgo)
	{
		SecretKeySpec skeySpec = new SecretKeySpec(binCryptoKey,      szAlgo);
	}
	
 	private String elementName = "";
 	
 	/**
	 * 암호화 대상 Tag를 설정한다. (e.g. biData)
	 *
	 * @param elementName 암호화 대상 Tag 명
	 * @param dataType	CDATA, content 
	 * @exception IllegalArgumentException 대상 Tag 이다 null 의 경우
	 */
	public void appendEncryptElement(String elementName, String dataType) throws IllegalArgumentException
	{
		if (elementName==null)
			throw new IllegalArgumentException("The input value(elementName) is null.");
		
		if (elementName.equals(""))	elementName=" ";
		
		// Entries accumulate as "name|type|". For example ("biData", "CDATA") then ("", "content")
		// gives "biData|CDATA||content|": an empty name becomes a blank, and trim() reduces it
		// back to empty. A null dataType is written as "null".
		this.elementName += elementName.trim()+"|"+dataType+"|";
	}
	
	private String mEncNode = null;
	
	/** 데이터 복호화를 위한 비밀키를 설정한다.
	 * @param secretKey	추출된 암호화된 비밀키
	 * @exception InvalidKeyException	데이터 암호화를 위한 비밀키가 아닌경우
	 * @exception IllegalArgumentException 비밀키가 지정되지 않는 경우
	 */
	public void setDecryptionKey (byte[]secretKey) throws InvalidKeyException, IllegalArgumentException
	{
		if (secretKey == null || secretKey.length == 0)
			throw new IllegalArgumentException("The input value(secretKey) is null.");
		
		// Lengths are checked against cryptoAlgo, so a crypto method must be set first. With the
		// initial empty algorithm every key is rejected.
		if (cryptoAlgo.equals(ENCRYPT_3DES_CBC) && secretKey.length==24)
			g_secretkey = secretKey;
		else if (cryptoAlgo.equals(ENCRYPT_SEED_CBC) && secretKey.length==16)
			g_secretkey = secretKey;
		else if (cryptoAlgo.equals(ENCRYPT_ARIA_CBC) && secretKey.length==16)
			g_secretkey = secretKey;
		else if (cryptoAlgo.equals(ENCRYPT_AES256_CBC) && secretKey.length==32)
			g_secretkey = secretKey;

		else
		{
			throw new InvalidKeyException("The secretKey is not valid. (keyAlg = " + cryptoAlgo +", keyLen = " + secretKey.length + ")");
		}		
	}
	
	/**공개키로 key_wrapping 알고리즘과 키 암호화용 인증서를 정의함. 전송정책.
	 * @param keyWrapAlgo
	 * @param cert
	 */
	public void setPublicKeyWrap(String keyWrapAlgo, com.soltato.jcaos.x509.X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException, CanonicalizationException
	{
		// Only RSA v1.5 and RSA-OAEP key transport are accepted. A null keyWrapAlgo ends in
		// NullPointerException before this check can report it.
		if ( !(keyWrapAlgo.equals(ENCRYPT_RSA_1_5) || keyWrapAlgo.equals(ENCRYPT_RSA_OAEP_MGFP1)))
		{
			throw new NoSuchAlgorithmException ("The algorithm URI " + keyWrapAlgo + " could not be mapped to a JCE algorithm.");
		}
		if (cert == null)
			throw new IllegalArgumentException("The cert is null.");
		// The key algorithm name is upper-cased before comparing, so "rsa" and "RSA" both pass.
		if (!"RSA".equals(cert.getPublicKey().getAlgorithm().toUpperCase()))
			throw new InvalidKeyException("The certificate is not for RSA. (publicKey alg = " + cert.getPublicKey().getAlgorithm() + ")");
				
		// The wrap algorithm is stored before the certificate is converted, so a failed conversion
		// still leaves the new algorithm set.
		this.keyWrapAlgo = keyWrapAlgo;
		
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
		    // Re-parses the certificate's DER with the standard X.509 factory to get a
		    // java.security certificate. Any failure becomes IllegalArgumentException, and the
		    // cause is dropped.
		    this.cert  = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		} catch (Exception e) {
			throw new IllegalArgumentException("XML 암호화 처리시 키 암호화를 위한 인증서가 올바르지 않습니다.");
		}
	}
	
	/** XML문서 또는 Element를 암호화된 문서로 변환한다.
	 * @throws CanonicalizationException XML 형식이 올바르지 않는 경우
	 * @throws XMLEncryptionException 대상 Element가 XML 문서에 존재하지 않는 경우
	 * @exception NullPointerException 암호화 알고리즘 또는 키 랩 알고리즘이 설정되지 않은 경우
	 */
	public byte[] dataEncryption() throws NullPointerException , CanonicalizationException, CertificateException, XMLEncryptionException  
	, NoSuchProviderException, NoSuchAlgorithmException, IOException, SAXException, ParserConfigurationException
	, InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException
	{
		// A null or empty result is turned into NullPointerException, so callers never receive an
		// empty document.
		byte[] encrypted_xml = _encrypt();
		if (encrypted_xml!=null&&encrypted_xml.length>0) return encrypted_xml;
		else throw new NullPointerException(ErrorMessage);
	}
	
	/**
	 * XML문서 또는 Element를 암호화된 문서로 변환한다.
	 * @param encNode XML문서에서 암복호화 Element 정의
	 * @return 암호화된 XML 문서
	 */
	public byte[] dataEncryption(String encNode) throws NullPointerException, CanonicalizationException,
	CertificateException, XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException, IOException,
	SAXException, ParserConfigurationException, InvalidAlgorithmParameterException, InvalidKeyException,
	TransformationException, ShortBufferException
	{
		// The name stays set for later calls. With a name, _encrypt parses the input and encrypts
		// the first element with that tag, with the content option on. Without one, the whole
		// input is encrypted as raw bytes.
		this.mEncNode = encNode;
		return dataEncryption();
	}
	
	private Document docbuilder(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		Document d = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for the getElementsByTagNameNS lookups in _decrypt.
		dbf.setNamespaceAware(true);
		// block external entity resolution
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = null;
		db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		// Leading whitespace is trimmed because a parser rejects anything before an XML
		// declaration.
		is.setCharacterStream(new StringReader(xml.trim()));
		d = db.parse(is);
		return d;
	}

	/**
	 * 복호화를 하기 위한 개인키를 설정한다.
	 * @param cert	PKI 인증서
	 * @param prikey	PKI 개인키 (DER)
	 * @exception IllegalArgumentException 인증서 또는 개인키가 설정되지 않은 경우
	 * @exception CertificateException 인증서로부터 공개키를 추출할 수 없는 경우
	 */
	public void setPrivateKeyWrap(com.soltato.jcaos.x509.X509Certificate cert, PKCS8PrivateKeyInfo prikey) throws IllegalArgumentException, CertificateException
	{
		if (cert == null)
			throw new IllegalArgumentException("The input value(cert) is null.");
		
		// The certificate field is replaced before the private key is checked, so a null prikey
		// still changes the stored certificate.
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		this.cert  = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		
		if (prikey == null)
			throw new IllegalArgumentException("The input value(prikey) is null.");		
		try {
			// Only the DER PKCS#8 encoding is kept. _decrypt rebuilds an RSA private key from it
			// on every call.
			this.prikey = prikey.getEncoded();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getClass().getName() + ": " + e.getMessage());
		}
	}
	

	private void isPairCertAndPrikey(com.soltato.jcaos.x509.X509Certificate cert, PKCS8PrivateKeyInfo prikey)
	{
		try {
			X509EncodedKeySpec certks = new X509EncodedKeySpec(cert.getEncoded());
			PKCS8EncodedKeySpec p8ks = new PKCS8EncodedKeySpec(prikey.getEncoded());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			
			PublicKey pub = kf.generatePublic(p8ks);
			PrivateKey pri = kf.generatePrivate(certks);
			
			String testData = "abc";
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pub);
			byte[] out = cipher.doFinal(testData.getBytes());
			
			cipher.init(Cipher.DECRYPT_MODE, pri);
			out = cipher.doFinal(out);
			
			if (!testData.equalsIgnoreCase(new String(out)))
				throw new IllegalArgumentException("KeyPairs are not corresponding");
			
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/** 데이터 복호화
	 * @throws CanonicalizationException 암호화 블럭의 형식이 올바르지 않은 경우
	 * @throws ParserConfigurationException XML 구문분석시 인자가 좋지 않은 경우
	 * @throws SAXException XML 형식이 올바르지 않은 경우
	 * @throws IOException I/O 구현시 에러
	 * @throws XMLEncryptionException dataEncryptionq에서 기록된 데이터를 복호화하는 도중 에러가 발생하거나 암호화가 되어 있지 않은 데이터를 복호화하려 할 경우
	 * @throws NoSuchAlgorithmException 복호화를 위한 알고리즘을 지원하지 않는경우
	 * @throws InvalidKeySpecException 암호화된 키를 복호화하지 못한 경우
	 * @throws InvalidKeyException 암호화된 키를 복호화하지 못한 경우
	 * @exception NullPointerException 복호화 에러
	 */
	public byte[] dataDecryption() throws NullPointerException, InvalidAlgorithmParameterException, CanonicalizationException  
	, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, XMLEncryptionException, IOException, SAXException, ParserConfigurationException
	{
		byte[] decrypted_xml = _decrypt();
		if (decrypted_xml!=null&&decrypted_xml.length>0) return decrypted_xml;
		else throw new NullPointerException("Decrypted data is empty. :" + ErrorMessage);
	}
	
	/**
	 * Stays empty until setPrivateKeyWrap runs. With it empty, the RSA KeyFactory in _decrypt
	 * fails with InvalidKeySpecException.
	 */
	private byte prikey[] = new byte[0]; 
	
	
	
	private final String UTF8_BOM = "\uFEFF";

	private byte _iv[] = null;
	/**
	 * BLOCK 암호화를 위한 IV 값을 셋팅한다.
	 * @param baIv byte[]의 IV 값 정보
	 */
	public void setIvParameter(byte[] baIv) {
		// Stored as given. When it is null, both _encrypt and _decrypt initialise the cipher
		// without an IvParameterSpec.
		this._iv = baIv;
	}
	
	/**
	 * Magic-XML Encryption 처리에 대한 KCS 3G 형식 옵션 값
	 */
	private boolean bKCS_3Generation = false;
	/**
	 * Magic-XML Encryption 시 KCS 3G 형식 사용 여부를 설정한다.
	 * @param bKCS3G 사용 여부
	 */
	public void setCryptoKCS3G (boolean bKCS3G)
	{
		// Besides setting the cipher option, this swaps the algorithm URI handed to XMLCipher for
		// "SEED" and changes the xsi:schemaLocation written on the result.
		this.bKCS_3Generation = bKCS3G;
	}
	
	private boolean bShowDecryptIV = false;
	/**
	 * 복호화 시 XMLCipher에 전달할 IV 표시 옵션을 셋팅한다.
	 * @param bShowParam XMLCipher.setShowIVParam()에 전달할 값
	 */
	public void setDecryptionShowIVParam (boolean bShowParam)
	{
		// Only _decrypt reads this flag.
		this.bShowDecryptIV = bShowParam;
	}
	
	/**
	 * XMLCipher 을 이용하여 XML의 전체 혹은 일부 암호화를 수행한다.
	 * @return 암호화된 XML 문서
	 * @throws CanonicalizationException 암호화 블럭의 형식이 올바르지 않은 경우
	 * @throws ParserConfigurationException XML 구문분석시 인자가 좋지 않은 경우
	 * @throws SAXException XML 형식이 올바르지 않은 경우
	 * @throws IOException I/O 구현시 에러
	 * @throws XMLEncryptionException 대상 Element가 XML 문서에 존재하지 않는 경우
	 * @throws NoSuchAlgorithmException 암호화를 위한 알고리즘을 지원하지 않는경우
	 */
	private byte[] _encrypt() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException, NoSuchProviderException, XMLEncryptionException, CertificateException, CanonicalizationException, InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException { 
		Element targetNode = null;
		boolean bContentOpt = false;
		String szProvider = "JCAOS";
		Init.init();
		Document xmlDoc		 = null;
		// With an element name, the input is parsed and changed in place. Otherwise an empty
		// document is created and the input bytes are handed to doFinal at the end.
		if(this.mEncNode != null)
		{
			xmlDoc	= docbuilder(new String(docByte, this.encodingType));
		}
		else
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = null;
			db = dbf.newDocumentBuilder();
			xmlDoc = db.newDocument();
		}
	
		
		KeyGenerator keyGenerator = null;
		// These checks run after the document is built, so a parse error is reported ahead of a
		// missing algorithm.
		if(this.cryptoAlgo ==null || this.cryptoAlgo.length() == 0){
			throw new NullPointerException("The crypto method is not setted.");
		}
		if(this.keyWrapAlgo == null || this.keyWrapAlgo.length() == 0){
			throw new NullPointerException("The key wrap algorithm is not setted.");
		}
		
		String szCryptoAlgo = this.cryptoAlgo;
		
		// The generator type always follows cryptoAlgo, even when the KCS 3G option later replaces
		// the URI passed to XMLCipher.
		if (szCryptoAlgo.equals(DSXmlEncryption.ENCRYPT_SEED_CBC))
		{
			keyGenerator = KeyGenerator.getInstance("SEED", "JCAOS");
		}
		else if (szCryptoAlgo.equals(DSXmlEncryption.ENCRYPT_ARIA_CBC))
		{
			keyGenerator = KeyGenerator.getInstance("ARIA", "JCAOS");
		}
		else if (szCryptoAlgo.equals(DSXmlEncryption.ENCRYPT_3DES_CBC))
		{
			keyGenerator = KeyGenerator.getInstance("DESede", "JCAOS");
		}
		else if (szCryptoAlgo.equals(DSXmlEncryption.ENCRYPT_AES256_CBC))
		{
			// AES keyGenerator
			keyGenerator = KeyGenerator.getInstance("AES", "JCAOS");
		}
		else
		{
			throw new NoSuchAlgorithmException ("The algorithm URI " + szCryptoAlgo + " could not be mapped to a JCE algorithm.");
		}
		
		// Stored secret key bytes are never the data key itself. They seed the SecureRandom the
		// generator draws from. AES is fixed at 256 bits, and the other generators keep their
		// default size.
		if(this.g_secretkey != null)
		{
			if (szCryptoAlgo.equals(DSXmlEncryption.ENCRYPT_AES256_CBC))
				keyGenerator.init(256, new SecureRandom(this.g_secretkey));
			else
				keyGenerator.init(new SecureRandom(this.g_secretkey));
		}
		else
		{
			// Only the AES-256 path with no stored key switches the cipher provider to SunJCE.
			// Seeded AES stays on JCAOS.
			if (szCryptoAlgo.equals(DSXmlEncryption.ENCRYPT_AES256_CBC))
			{
				szProvider = "SunJCE";
				keyGenerator.init(256, new SecureRandom());
			}
			else
			{
				keyGenerator.init(new SecureRandom());
			}
		}
		
		// KCS 3G 형식에서는 SEED 알고리즘 식별자를 사용
		if (this.bKCS_3Generation)
			szCryptoAlgo = DSXmlEncryption.ENCRYPT_SEED_CBC_KCS3G;
		
		// The key comes from the generator chosen before the KCS 3G swap, so its type matches
		// cryptoAlgo, not "SEED".
		SecretKey secretKey = keyGenerator.generateKey();
		
		// The data cipher canonicalises with comments, matching the with-comments serialisation at
		// the end.
		XMLCipher xmlCipher	 = XMLCipher.getProviderInstance(szCryptoAlgo, szProvider,"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
		if (this._iv == null)
		{ 
			xmlCipher.init(XMLCipher.ENCRYPT_MODE, secretKey);
		}
		else
		{
			IvParameterSpec iv = new IvParameterSpec(this._iv);
			xmlCipher.init(XMLCipher.ENCRYPT_MODE, secretKey, iv);
		}
		
		// Key transport uses the algorithm from setPublicKeyWrap, which _encrypt requires, so cert
		// is set by this point.
		XMLCipher keyCipher = XMLCipher.getInstance(this.keyWrapAlgo, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

		// Base64 maps every 3 bytes to 4 characters (900 DER bytes become 1200 characters, which
		// decode back to 900). The result is a certificate equal to cert, and its public key wraps
		// the data key.
		byte b64Cert[]			 = Base64.encode(cert.getEncoded()).getBytes();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate certKey = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(b64Cert)));
		keyCipher.init(XMLCipher.WRAP_MODE, certKey.getPublicKey()); //키암호화
		EncryptedKey encryptedKey = keyCipher.encryptKey(xmlDoc, secretKey);

		// The certificate goes into an X509Data in the EncryptedKey's own KeyInfo. A second
		// KeyInfo then carries the EncryptedKey on the EncryptedData.
		KeyInfo encKeyInfo = new KeyInfo(xmlDoc);

		X509Data x509Data = new X509Data(xmlDoc);

		x509Data.addCertificate(cert.getEncoded());

		encKeyInfo.add(x509Data);

		encryptedKey.setKeyInfo(encKeyInfo);

		encKeyInfo = new KeyInfo(xmlDoc);

		encKeyInfo.add(encryptedKey);
		
		xmlCipher.getEncryptedData().setKeyInfo(encKeyInfo);
		
		xmlCipher.setKCS3GEncryptOpt(this.bKCS_3Generation);
		
		if(this.mEncNode != null)
		{
			// Matched by qualified tag name. Only the first match is encrypted; later elements
			// with the same name stay in clear text.
			NodeList nl = xmlDoc.getElementsByTagName(this.mEncNode );
			Element encNode	 = (Element) nl.item(0);
			
			if (encNode==null)
				throw new XMLEncryptionException("Can not find encryption tag in XML Document");
			
			bContentOpt = true;
			targetNode = encNode;
		}
		else
		{
			targetNode = xmlDoc.getDocumentElement();
		}
		if(this.mEncNode != null)
		{
			xmlCipher.doFinal(xmlDoc, targetNode, bContentOpt);
		}
		else
		{
			// The new document has no root yet, so targetNode is null here. The raw input bytes go
			// to doFinal instead.
			xmlCipher.doFinal(xmlDoc, targetNode, bContentOpt, docByte);
		}
		
		// Treats the document's first child after doFinal as an Element. The two branches differ
		// only in the namespace part of xsi:schemaLocation.
		Node encryptedData = xmlDoc.getFirstChild();
		
		if (this.bKCS_3Generation == true)
		{
			((Element)encryptedData).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			((Element)encryptedData).setAttribute("xsi:schemaLocation", "http://www.w3.org/2001/03/xml.xsd http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/xenc-schema.xsd");
		}
		else
		{
			((Element)encryptedData).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			((Element)encryptedData).setAttribute("xsi:schemaLocation", "http://www.w3.org/2001/04/xmlenc# http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/xenc-schema.xsd");
		
		}
		// Looked up by the qualified name "ds:KeyInfo", so only a KeyInfo written with the ds
		// prefix is found. The first one gets an explicit xmlns:ds declaration.
		Element keyInfoElement = (Element)xmlDoc.getElementsByTagName("ds:KeyInfo").item(0);
		keyInfoElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Canonical output never carries an XML declaration, so it is prepended as raw UTF-8
		// bytes.
		if (bXMLDeclaration)
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8"));
		XMLUtils.outputDOMc14nWithComments(xmlDoc.getDocumentElement(), out);
		return out.toByteArray();

	}
	private byte[] _decrypt() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLEncryptionException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, CanonicalizationException, InvalidAlgorithmParameterException
	{

		Init.init();

		Document xmlDoc	= docbuilder(new String(docByte, this.encodingType));
		//check decrypt secret key
		Element encryptedKeyElement = (Element)xmlDoc.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedKey").item(0);
		if (encryptedKeyElement == null) {
            throw new 
            	XMLEncryptionException("transform.NotFoundInEncryptedKeyElement");
        }

		// The first EncryptionMethod in document order is taken as the data algorithm. In an
		// EncryptedData it comes before the KeyInfo holding the EncryptedKey's own
		// EncryptionMethod.
		Element encMethodElement = (Element)xmlDoc.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod").item(0);

		String encMethod = encMethodElement.getAttribute("Algorithm");
		// The KCS 3G identifier "SEED" is accepted alongside the four algorithm URIs.
		if (!(encMethod.equals(ENCRYPT_SEED_CBC)||encMethod.equals(ENCRYPT_SEED_CBC_KCS3G)||encMethod.equals(ENCRYPT_ARIA_CBC)||encMethod.equals(ENCRYPT_3DES_CBC)||encMethod.equals(ENCRYPT_AES256_CBC)))
			throw new NoSuchAlgorithmException ("The " + encMethod  + " is not supported.");
	
		// The key transport algorithm is read from inside the EncryptedKey, not from the document
		// as a whole.
		Element keywrapAlgElement = (Element)encryptedKeyElement.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod").item(0);
	
		String keywrapAlg = keywrapAlgElement.getAttribute("Algorithm");
	
		if (!(keywrapAlg.equals(DSXmlEncryption.ENCRYPT_RSA_1_5) || keywrapAlg.equals(DSXmlEncryption.ENCRYPT_RSA_OAEP_MGFP1)))
			throw new NoSuchAlgorithmException ("The " + keywrapAlg  + " is not supported.");
	
		
		XMLCipher keyCipher = XMLCipher.getInstance(DSXmlEncryption.ENCRYPT_RSA_1_5,
				  "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	
		KeyFactory kf = KeyFactory.getInstance("RSA");
	
		//DER Type
		PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(this.prikey);
		PrivateKey decPriKey = kf.generatePrivate(ks);
		keyCipher.init( XMLCipher.UNWRAP_MODE, decPriKey);
		EncryptedKey ek = keyCipher.loadEncryptedKey(encryptedKeyElement);
		// The unwrapped key is typed by this.cryptoAlgo, so setCryptoMethod must already name the
		// data algorithm before decrypting.
		Key decryptedKey = keyCipher.decryptKey(ek, this.cryptoAlgo);
	    
		// Only the first EncryptedData is decrypted. Any others stay encrypted in the output.
		Element encryptedDataElement = (Element)xmlDoc.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData").item(0);

		XMLCipher xmlCipher = XMLCipher.getInstance();

		if (this._iv == null)
		{ 
			xmlCipher.init(XMLCipher.DECRYPT_MODE, decryptedKey);
		}
		else
		{
			IvParameterSpec iv = new IvParameterSpec(this._iv);
			xmlCipher.init(XMLCipher.DECRYPT_MODE, decryptedKey, iv);
		}
		xmlCipher.setShowIVParam(this.bShowDecryptIV);
		xmlCipher.doFinal(xmlDoc, encryptedDataElement);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bXMLDeclaration)
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes(this.encodingType));
		XMLUtils.outputDOMc14nWithComments(xmlDoc.getDocumentElement(), out);
		return out.toByteArray();
	
	}
	
	/**
	 * Get Encoding Type
	 */
	public String getEncodingType() {
		return this.encodingType;
	}
}
