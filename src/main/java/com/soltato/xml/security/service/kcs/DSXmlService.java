package com.soltato.xml.security.service.kcs;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.BuildCertPathException;
import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.IdentifyException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ObtainCertPathException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.RevocationCheckException;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.exception.TrustRootException;
import com.soltato.jcaos.exception.ValidateCertPathException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.util.encoders.PEM;
import com.soltato.jcaos.x509.X509CertVerifier;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.service.magic.DSMagicXmlSignature;
import com.soltato.xml.security.utils.ByteUtil;
import com.soltato.xml.security.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML을 서명하는 모듈이다.
 */
public class DSXmlService {		 
	static DSLog log = DSLog.getLog(DSXmlService.class.getName());
	private final int XML_SET_SIGN_NODE = -1;
	
    private String XPATH_QUERY = "not(ancestor-or-self::ds:Signature)"; //default

    private String rootNode = "";
    private String insertNode = "";
    private String rootNode2 = "";
    private String insertNode2 = "";

    private byte[] baPrikey = null;

	private X509Certificate _cert = null;

	private com.soltato.jcaos.x509.X509Certificate dsCert = null;
	private PKCS8PrivateKeyInfo dsPrikey = null;
	private Document _dXMLDoc = null;
	
	// Namespace of KCS configuration file
	public final String CONF_NS = "http://www.soltato.com/NS/#xml-configuration-certificates";
	
	// UTF8 BOM 
	private final String UTF8_BOM = "\uFEFF";
	
	private HashMap<String,String> signatureConfig = null;

	/**
	 * True only after setPassword has decrypted the current baPrikey into dsPrikey. sign and
	 * getPrivateRandomValue depend on it.
	 */
	private boolean _alreadydec = false;
	
	String g_xmlDoc = null;
	
	/**
	 * JCAOS Provider 설치
	 */
	static {
		JCAOSProvider.installProvider();
	}
	
	/**
	 *	Properties에서 XPATH와 서명 위치 노드를 읽어 설정한다.
	 */
	public DSXmlService(Properties prop)
	{
		XPATH_QUERY = (String) prop.get("XPATH");
		
		rootNode = (String) prop.get("ROOT_NODE");
		insertNode = (String) prop.get("INSERT_NODE");
		
		rootNode2 = (String) prop.get("ROOT_NODE2");
		insertNode2 = (String) prop.get("INSERT_NODE2");
				
		if (signatureConfig == null)
			signatureConfig = new HashMap<String,String>();
		
		setValidateCheck("NONE");
	}
	
	/*
	 * 기본 서명 위치(TaxInvoice/TaxInvoiceDocument)를 사용한다.
	 */
	public DSXmlService()
	{
		rootNode = "TaxInvoice";
		insertNode = "TaxInvoiceDocument";		
		
		if (signatureConfig == null)
			signatureConfig = new HashMap<String,String>();
		
		setValidateCheck("NONE");
	}

	/**
	 * XPATH를 지정한다.
	 * 
	 * @param xPath String
	 */
	public void setXPATH(String xPath)
	{
		XPATH_QUERY = xPath;
	}
		
	/**
	 * VID 생성 및 RandomValue 조회
	 * @return Base64로 인코딩된 RandomValue (cert가 있으면 해당 공개키로 암호화한 값)
	 * @throws NullPointerException prikey 인증서혹은 인증서가 없는 경우 
	 * @throws NoSuchPaddingException User-provide PKCS#1 Padding 모듈이 설치되지 않은 경우
	 * @throws BadPaddingException 패딩 방식이 맞지 않는 경우
	 * @throws IllegalBlockSizeException
	 * @throws InvalidKeySpecException 잘못된 KEY 값을 사용하는 경우
	 * @throws IOException
	 */
	public String getPrivateRandomValue(com.soltato.jcaos.x509.X509Certificate cert) throws NullPointerException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, IOException 
	{
		byte[] binRandom = null;
		String sRandom = null;
		
		// Requires a successful setPassword; the encrypted key bytes alone are not enough.
		if(dsPrikey == null )
			throw new NullPointerException("Prikey is null !!");		
		
		// The private key must carry the random R used for VID. Without it, no value can be
		// returned.
		binRandom = dsPrikey.getRandom();

		if( binRandom == null )
			throw new InvalidKeyException("The privateKey does not have R for VID!!");

		// With a certificate, R is encrypted under its public key. PKCS#1 v1.5 encryption padding
		// is random, so the result differs on every call. Without a certificate, R is returned
		// only Base64-encoded.
		if (cert != null) {				
			PublicKey pubKey = cert.getPublicKey();
			
			Cipher c = Cipher.getInstance("RSA/ECB/PKCSV1_5Padding", "JCAOS");
			c.init(Cipher.ENCRYPT_MODE, pubKey, new SecureRandom());
			sRandom = new String(Base64.encode(c.doFinal(binRandom)));
			
		} else {
			sRandom = new String( Base64.encode(binRandom));
		}
		
		return sRandom;
	}

	/**
	 * KM에서 획득한 RandomValue 복호화
	 * @return byte[] 획득한 RandomValue
	 * 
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
	 */
	public byte[] decryptRandom(String encryptedRandom, byte[] kmPriKey, String passwd)
	throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException 
	{		
		// This always decrypts, unlike isValidVID, which skips values whose length differs from
		// the key size.
		PKCS8 pkcs8 = new PKCS8(passwd.getBytes());
		PKCS8PrivateKeyInfo priKeyInfo = pkcs8.decrypt(kmPriKey);
		
		Cipher c = Cipher.getInstance("RSA/ECB/PKCSV1_5Padding", "JCAOS");
		c.init(Cipher.DECRYPT_MODE, priKeyInfo.getPrivateKey());
		
		return c.doFinal(Base64.decode(encryptedRandom));
	}
	
	/**
	 * KM 통해 획득한 RVID, RandomValue를 사용하여 VID와 ssn의 값이 일치하는지 비교한다.
	 * @param encryptedRandom KM에서 획득한 encrypted RandomValue
	 * @param ssn 비교할 ssn
	 * @param kmPriKey KM에서 획득한 encrypted prikey
	 * @param passwd 
	 * @param cert VID와 ssn을 비교할 인증서
	 * @return boolean 식별 여부 (true : 일치, false : 불일치)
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
	 */
	public boolean isValidVID(String encryptedRandom, String ssn, byte[] kmPriKey, String passwd, byte[] cert)
	throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException 
	{		
		byte[] bRandom = Base64.decode(encryptedRandom);
		// With a null or empty KM key, the decoded value is used directly as the random, and
		// passwd is never read.
		if (kmPriKey != null && kmPriKey.length > 0) {
			PKCS8 pkcs8 = new PKCS8(passwd.getBytes());
			PKCS8PrivateKeyInfo priKeyInfo = pkcs8.decrypt(kmPriKey);
			// Key size is converted from bits to bytes, e.g. a 2048-bit key gives 256. An RSA
			// ciphertext is exactly that long, so only a value of that length is decrypted; any
			// other length is passed to verifyVID as already decrypted.
			int keySize = priKeyInfo.getKeySize() / 8;

			// 이미 복호된 값이면 decrypt할 필요 없음
			if (bRandom.length == keySize) {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCSV1_5Padding", "JCAOS");
				c.init(Cipher.DECRYPT_MODE, priKeyInfo.getPrivateKey());
				
				bRandom = c.doFinal(bRandom);		
			}
		}
		
		com.soltato.jcaos.x509.X509Certificate x509Cert = com.soltato.jcaos.x509.X509Certificate.getInstance(cert);
		// Only IdentifyException is reported as false. Certificate parsing failures and any other
		// error from verifyVID propagate to the caller.
		try {
			x509Cert.verifyVID(ssn, bRandom);
		} catch (IdentifyException e) {
			return false;
		}
		return true;
	}	
	
	/**
	 * XML을 서명한다. <br>
	 * Root node와 Insert node를 지정할 수 있다.
	 * @return 서명한 값(String)
	 * @throws XMLSecurityException 서명 과정 중 오류 발생
	 */
	public String sign(int type)
	throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException 
	{
		DSMagicXmlSignature sig;
		sig = new DSMagicXmlSignature( g_xmlDoc, DSMagicXmlSignature.CANON_C14N_NOC );
		
		// Type 0 uses ROOT_NODE/INSERT_NODE and type 1 uses the second pair. Any other value,
		// including XML_SET_SIGN_NODE (-1) from sign(), passes empty strings.
		if(type == 0) {
			sig.setSignatureLocation( rootNode, insertNode );
		} else if(type == 1) {
			sig.setSignatureLocation( rootNode2, insertNode2 );
		} else {
			sig.setSignatureLocation( "", "" );
		}
		
		sig.setXMLSignatureConfig(signatureConfig);

		// This check runs after the signature object is built, so a missing password still fails
		// here before any reference is added. dummySign has no such check and signs with the
		// certificate alone.
		if(!_alreadydec) {
			throw new NullPointerException("The private key does not decrypted. (set password.)");
		}     
		
		// The reference URI "" covers the whole document, filtered by XPATH_QUERY. The default
		// excludes ds:Signature elements and their descendants. With the Properties constructor,
		// this is whatever the XPATH property holds, or null if it is absent.
		sig.addReference( "", DSMagicXmlSignature.CANON_C14N_COM, XPATH_QUERY );

		sig.setSigner( dsCert, dsPrikey );
		
		return sig.sign();
	}

	/**
	 * XML을 서명한다.
	 * @return 서명한 값(String)
	 * @throws XMLSecurityException 서명 과정 중 오류 발생
	 */	
	public String sign() throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException 
	{
		// XML_SET_SIGN_NODE (-1) makes sign(int) pass an empty signature location.
		return sign(XML_SET_SIGN_NODE);
	}

	/**
	 * XML을 서명한다. <br>
	 * 개인키 없이 인증서만으로 서명자를 지정한다.
	 * @return 서명한 값(String)
	 * @throws XMLSecurityException 서명 과정 중 오류 발생
	 */
	public String dummySign() throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException 
	{
		DSMagicXmlSignature sig;
		sig = new DSMagicXmlSignature( g_xmlDoc, DSMagicXmlSignature.CANON_C14N_NOC );
		sig.setSignatureLocation( "", "" );

		sig.setXMLSignatureConfig(signatureConfig);
		
		sig.addReference( "", DSMagicXmlSignature.CANON_C14N_COM, XPATH_QUERY );

		sig.setSigner( dsCert );
		
		return sig.sign();
	}

	/**
	 * 설정된 XML의 전자서명을 검증한다.<br>
	 * 검증에 실패하면 한 번 더 시도한다.
	 * @return 검증된 XML(String)
	 * @throws NullPointerException XML이 설정되지 않은 경우
	 * @throws UnsupportedEncodingException 지원하지 않는 인코딩인 경우
	 * @throws NoSuchAlgorithmException 알고리즘이 지원되지 않는 경우
	 * @throws InvalidKeySpecException 잘못된 KEY 값을 사용하는 경우
	 * @throws NoSuchProviderException 프로바이더가 등록되지 않은 경우
	 * @throws XMLSecurityException 서명 과정 중 오류 발생 시
	 * @throws IOException I/O 중 오류 발생 시
	 * @throws SAXException SAX를 파싱하는 중 오류 발생 시
	 * @throws ParserConfigurationException
	 * @throws CertificateExpiredException 인증서 유효기간이 만료된 경우
	 * @throws CertificateNotYetValidException 인증서가 아직 유효하지 않은 경우
	 */
	public String verify() throws NullPointerException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, XMLSecurityException, IOException, SAXException, ParserConfigurationException, CertificateExpiredException, CertificateNotYetValidException, CTLException 
	{		
		// Null and empty documents are rejected before any parsing.
		if ( g_xmlDoc == null || g_xmlDoc.equals("") ) {
			throw new NullPointerException( "Ths XML document does not setted." );
		}

		DSMagicXmlSignature sig = null;
		// On any exception the whole verification is repeated once with a fresh object. If the
		// second attempt also fails, its exception reaches the caller.
		try {
			sig = new DSMagicXmlSignature( g_xmlDoc );
			sig.setXMLSignatureConfig(signatureConfig);
			sig.verify();

		} catch(Exception e) {

			sig = new DSMagicXmlSignature( g_xmlDoc );
			sig.setXMLSignatureConfig(signatureConfig);
			sig.verify();
		}

		// The certificate and parsed DOM are stored only after a successful verify. getCert and
		// getIDN read them, so verify must come first.
		_cert = sig.getCert();
		_dXMLDoc = sig.getXMLDoc();
		return sig.getVerifyDoc();
	}
	
	/**
	 * 인증서를 획득한다.
	 * @return 획득된 인증서(cert)
	 * @throws NullPointerException 인증서가 없는 경우
	 */
	public com.soltato.jcaos.x509.X509Certificate getCert() throws NullPointerException, IOException, CertificateEncodingException 
	{		
		if(_cert == null)
			throw new NullPointerException("Can not find Certificate in XML Document");		
	
		return com.soltato.jcaos.x509.X509Certificate.getInstance( _cert.getEncoded() );
	}
	
	/**
	 * String으로 된 XML을 설정한다. 앞에 붙은 UTF-8 BOM은 제거한다.<br><br>
	 * <b>setXmlDoc(byte[] binDoc) 과 함께 사용되지 않는다.</b>
	 * @param doc String
	 * @see #setXmlDoc(byte[] binDoc)
	 */
	public void setXmlDoc(String doc)
	{		
		// The hex dump shows the UTF-8 bytes of the input before the BOM is trimmed.
		if (log.isDebugEnabled()) {
			log.debug( "setXmlDoc(String)" );
			
			try {
				byte[] buff = doc.getBytes("UTF-8");
				log.debugHexDump(buff, 0, buff.length );
				
			} catch (Exception e) {
				log.debug( "Exception occured while reocoding log. > " + e.getMessage() );
			}
		}

		// Only one leading BOM is removed. The stored string is what every later sign and verify
		// call reads.
		if ( doc.startsWith( UTF8_BOM ) ) {
			//trim UTF8 BOM
			g_xmlDoc = doc.replaceFirst(UTF8_BOM, "");
			 
		} else {			
			g_xmlDoc = doc;
		}		

		if (log.isDebugEnabled()) {
			log.debug( "setXmlDoc(String)" );
			log.debug( doc );
		}		
	}
	
	/**
	 * 인코딩 "UTF-8"인 XML byte[] 값을 넣는다.<br>
	 * 인코딩 "UTF-8"으로 입력시 사용.<br><br>
	 * <b>setXmlDoc(String doc)과 함께 사용되지 않는다.</b>
	 * @param binDoc byte[]
	 * @throws UnsupportedEncodingException 지원하지 않는 인코딩인 경우
	 * @see #setXmlDoc(String doc)
	 */
	public void setXmlDoc(byte[] binDoc) throws UnsupportedEncodingException 
	{		
		if(log.isDebugEnabled()){ 
			log.debug( "setXmlDoc(byte[])" );
			log.debugHexDump(binDoc, 0, binDoc.length );
		}
		
		// Bytes are always decoded as UTF-8, whatever the XML declaration says. A leading EF BB BF
		// becomes U+FEFF and is trimmed below.
		String sDoc = new String(binDoc, "UTF-8");
		
		if ( sDoc.startsWith( UTF8_BOM ) ) {
			//trim UTF8 BOM
			g_xmlDoc = sDoc.replaceFirst(UTF8_BOM, "");
			 
		} else {
			g_xmlDoc = sDoc;
		}		
		
	}

	/**
	 * 서명 알고리즘을 지정한다.
	 * 
	 * @param szSigAlgorithm String
	 */
	public void setSignatureAlgorithm(String szSigAlgorithm)
	{
		signatureConfig.put("signatureAlgorithm", szSigAlgorithm);
	}
	
	/**
	 * 해쉬 알고리즘을 지정한다.
	 * 
	 * @param szDigAlgorithm
	 */
	public void setDigestAlgorithm(String szDigAlgorithm)
	{
		signatureConfig.put("digestAlgorithm", szDigAlgorithm);
	}
	
	/**
	 * 검증시 문서 Declaration(&lt;&#63;xml ... &#63;&gt;)을 지킬 것인지 아닌지를 결정한다.
	 * 
	 * @param bXMLDeclaration boolean (true:보장함, false:보장하지않음)
	 */
	public void setXMLDeclaration(boolean bXMLDeclaration)
	{
		signatureConfig.put("bXMLDeclaration", Boolean.toString(bXMLDeclaration));
	}
	
	/**
	 * 서명 검증시 인증서의 검증 여부를 결정한다.<br><br>
	 * 생성자에서 기본값 NONE으로 설정된다.
	 * 
	 * @param validateCheck String
	 */
	public void setValidateCheck(String validateCheck)
	{
		// Both constructors store "NONE" here; callers may override it before verify.
		signatureConfig.put("validateCheck", validateCheck);
	}
	
	/**
	 * 검증 시 ocsp/crl/cert 설정 파일 경로
	 * @param confFilePath String
	 */
	public void setConfFilePath(String confFilePath)
	{
		signatureConfig.put("confFilePath", confFilePath);
	}
	
	/**
	 * 검증 시 ocsp/crl cache dir 설정 파일 경로
	 * @param confFilePath String
	 */
	public void setCacheDirPath(String confFilePath)
	{
		signatureConfig.put("confFilePath", confFilePath);
	}	
	
	/**
	 * 서명을 위한 인증서을 지정한다.
	 * 
	 * @param cert byte[]
	 * @throws IOException 인증서에서 I/O 에러가 발생하는 경우
	 */
	public void setCertificate(byte[] cert) throws IOException
	{
		// '-'로 시작하면 PEM 형식
		if(cert[0] == 45 ) {
			dsCert = com.soltato.jcaos.x509.X509Certificate.getInstance( PEM.decode( cert ) );
		} else {			
			// Any first byte other than '-' (45) is handed to getInstance as raw encoded
			// certificate bytes.
			dsCert = com.soltato.jcaos.x509.X509Certificate.getInstance( cert );
		}		
	}
	
	/**
	 * 사인을 위한 개인키를 지정한다.
	 * 
	 * @param prikey byte[]
	 * @throws NullPointerException
	 */
	public void setPrivateKey(byte[] prikey)
	{				
		// Replacing the key with different bytes drops the decrypted state so the next setPassword
		// decrypts the new key. Setting the same bytes keeps the existing decryption.
		if( prikey == null ) {
			throw new NullPointerException( "[setPrivateKey] Prikey is null" );
		} else if( baPrikey != null && !ByteUtil.isEqual( baPrikey, prikey )) 
			_alreadydec = false;
				
		baPrikey = prikey;
	}
	
	/**
	 * 서명을 위한 인증서을 지정한다.
	 * 
	 * @param certPath String
	 * @throws IOException
	 */
	public void setCertificate(String certPath) throws IOException
	{
		//PEM, File Format의 인증서를 읽어들인다.
		setCertificate( FileUtil.read(certPath) );
	}
	
	/**
	 * 사인을 위한 개인키를 지정한다.
	 * 
	 * @param prikeyPath String
	 * @throws Exception read fail
	 */
	public void setPrivateKey(String prikeyPath) throws Exception 
	{
		//파일에서 개인키를 읽어들인다.
		setPrivateKey( FileUtil.read(prikeyPath) );
	}
	
	/**
	 * 암호화 된 개인키를 복호한다.
	 * 
	 * @param key
	 * @throws NullPointerException 인증서혹은 개인키가 설정되지 않은 경우
	 * @throws AlgorithmException 암호화 알고리즘이 지원되지 않는 경우
	 * @throws IOException 개인키에서 I/O 에러가 발생하는 경우
	 * @throws ConfirmPasswordException 비밀번호가 틀린 경우
	 * @throws NoSuchAlgorithmException 알고리즘이 지원되지 않는 경우
	 * @throws NoSuchPaddingException User-provide PKCS#1 Padding 모듈이 설치되지 않은 경우
	 * @throws NoSuchModeException 지원하지 않는 PBE Mode인 경우
	 * @throws NoSuchProviderException 프로바이더가 등록되지 않은 경우
	 * @throws InvalidKeyException 잘못된 KEY 값을 사용하는 경우
	 * @throws InvalidAlgorithmParameterException
	 */
	public void setPassword(String key) 
	throws NullPointerException, IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException 
	{		
		// Once a key is decrypted, later calls return at once and ignore the given password. Call
		// clearKey, or set different key bytes, to decrypt again.
		if(_alreadydec)			
			return;			

		if(dsCert == null || baPrikey == null ) {
			throw new NullPointerException("Certificate or PrivateKey is not setted.");
		}

		PKCS8 pkcs8 = new PKCS8(key);
		dsPrikey = pkcs8.decrypt( baPrikey );
		
		// The flag is set only after decrypt returns, so a wrong password leaves it false and sign
		// keeps refusing.
		_alreadydec = true;
	}	

	/**
	 * 메모리에 로딩되어 있는 개인키 정보를 clear 한다. <br>
	 * (cf. setPassword()로 다시 복호해 주어야 함)
	 */
	public void clearKey()
	{
		// baPrikey and dsCert are kept, so setPassword can decrypt the same key again without
		// reloading files.
		dsPrikey = null;
		_alreadydec = false;
	}
	
	/**
	 * Document의 내용을 String으로 변환한다.
	 * @param doc
	 * @param bXMLDeclaration
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String domToString(Document doc, boolean bXMLDeclaration)
	throws UnsupportedEncodingException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLUtils.outputDOMOption(doc, baos, bXMLDeclaration);
		
		return baos.toString("UTF-8");
	}
	
	/**
	 * Document의 내용을 byte[]로 변환한다.
	 * @param doc
	 * @param bXMLDeclaration
	 * @return
	 */
	public static byte[] domToByteArray(Document doc, boolean bXMLDeclaration)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLUtils.outputDOMOption(doc, baos, bXMLDeclaration);
		
		return baos.toByteArray();
	}
	
	/**
	 * Document의 특정 IDN 값을 가져온다.	 
	 * @param tag
	 * @param idnTag
	 * @return 
	 * @throws IllegalArgumentException 태그가 비어 있거나 해당 태그 또는 IDN이 없는 경우
	 */
	public String getIDN(String tag, String idnTag) throws IllegalArgumentException
	{
		if(tag == null || tag.equals(""))
			throw new IllegalArgumentException("The tag is empty.");
		
		// Only the first element with this tag name is searched, and only its direct children.
		// They are matched by node name including any prefix, and the first match wins.
		NodeList items = _dXMLDoc.getElementsByTagName(tag);
		Element item = (Element) items.item(0);
		
		if(item != null) {
	        //Grab the child nodes inside the node
	        NodeList nodes = item.getChildNodes();
	        
	        for(int j=0;j<nodes.getLength(); j++) {
	            Node nodeItem = nodes.item(j);
	            if(nodeItem.getNodeName().equals(idnTag)) {
	            	// getTextContent returns the text of all descendants of the matched child,
	            	// concatenated.
	            	return nodeItem.getTextContent();
	            }
	        }
	        
	        //태그는 존재하나 idnTag가 없는 경우 exception
	        throw new IllegalArgumentException("no such idn[" + idnTag + "]");
	        
		} else {
			//태그가 존재하지 않는 경우 exception
			throw new IllegalArgumentException("no such Tag[" + tag + "]");
		}
	}
	
	
	/**
	 * 서명자 인증서 목록에 검증 대상 공인인증서가 유효한지 검사한다.
	 * 
	 * @param szConfigRootPath : 서명자 인증서 파일이 위치한 경로
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CertificateNotYetValidException
	 * @throws CertificateExpiredException
	 * @throws ObtainCertPathException
	 * @throws BuildCertPathException
	 * @throws TrustRootException
	 * @throws ValidateCertPathException
	 * @throws RevokedCertException
	 * @throws RevocationCheckException
	 * @throws ParseException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void isValidSignCertification(String szConfigRootPath, String b64Cert) 
	throws FileNotFoundException, IOException, 
		   CertificateNotYetValidException, CertificateExpiredException, ObtainCertPathException, 
		   BuildCertPathException, TrustRootException, ValidateCertPathException, RevokedCertException,
		   RevocationCheckException, ParseException, SAXException, ParserConfigurationException
	{		
		X509CertVerifier certVerifier = null;
		String szConfRootPath = szConfigRootPath;
		ArrayList<com.soltato.jcaos.x509.X509Certificate> trustAnchors = null;
        
		// The certificate is decoded before the path is checked, so a malformed b64Cert fails
		// first even when the path is empty.
		com.soltato.jcaos.x509.X509Certificate verifyCert = com.soltato.jcaos.x509.X509Certificate.getInstance(Base64.decode(b64Cert));
		
		if(szConfRootPath == null || szConfRootPath.length() <= 0 ) {
			throw new NullPointerException("[isValidCertification] The input value(szConfRootPath) is null or emptye.");
		
		} else {		    
		    JCAOSProvider.installProvider(false);
			// Cache files go under "cacheDir" in the config root, and trust anchors are read from
			// "Certificates.xml" in the same root.
			certVerifier = new X509CertVerifier(szConfRootPath + File.separator + "cacheDir");
        
			trustAnchors = parseRootCertification(szConfRootPath + File.separator + "Certificates.xml");
			
			// Null means the file had no RootCertificates element. A list emptied by decode
			// failures still reaches verify.
			if(trustAnchors != null) {
				certVerifier.setTrustedAnchors(trustAnchors);
			
				certVerifier.setRevocationCheckMethod(0);
			
				// 검증대상 인증서 검증
				certVerifier.setCertType("sign");
				certVerifier.verify(verifyCert);
			
			} else
				throw new NullPointerException("[isValidCertification] Error no RootCert !!");
		}		
	}
	
	/**
	 * 검증목록에서 모든 인증서를 읽어오는 메소드이다. <br>
	 * 해당 XML 파일에 RootCertificates 태그가 있을 경우에 그 안의 RootCert 인증서 목록을, 없을 경우에는 null을 반환한다.
	 * @param szCertXMLPath 인증서 리스트 XML 파일
	 * @return 루트 인증서 목록
	 */
	private ArrayList<com.soltato.jcaos.x509.X509Certificate> parseRootCertification(String szCertXMLPath) throws ParserConfigurationException, FileNotFoundException, IOException, SAXException
	{		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		FileInputStream fis = null;
		ArrayList<com.soltato.jcaos.x509.X509Certificate> trustAnchors = null;
		String tag = null;
		
		// Namespace awareness is required, because elements are matched by local name and CONF_NS
		// below.
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		// External general and parameter entities are not resolved while the certificate list is
		// parsed.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();		
		fis = new FileInputStream(new File(szCertXMLPath));
		Document doc;
		try {
			doc = docBuilder.parse(fis);
		} finally {
			fis.close();
		}
		
		// Configuration must be a top-level node. Otherwise config is null when the loop below
		// reads its children.
		Node config = doc.getFirstChild();
    	while ( config != null && !"Configuration".equals(config.getLocalName()) )
			config = config.getNextSibling();
    	 
    	for ( Node el = config.getFirstChild(); el != null; el = el.getNextSibling() ) {
    		if ( el != null && Node.ELEMENT_NODE == el.getNodeType() ) {
    			tag = el.getLocalName();

    			if (tag.equals("RootCertificates")) {
    				// RootCert elements are looked up in CONF_NS, starting from the first child of
    				// RootCertificates. RCertInfo is read as an attribute with no namespace.
    				Element[] certsElem = XMLUtils.selectNodes(el.getFirstChild(), CONF_NS, "RootCert");

    	    		trustAnchors = new ArrayList<com.soltato.jcaos.x509.X509Certificate>();    		
    	    		for (int i = 0; i < certsElem.length; i++) {
    	    			// A certificate that fails to decode is logged and skipped, so the list
    	    			// can be shorter than the file, or empty.
    	    			try {
    	    				trustAnchors.add(com.soltato.jcaos.x509.X509Certificate.getInstance( Base64.decode( certsElem[i].getAttributeNS(null, "RCertInfo") ) ));
    	    			} catch (IOException e) {
    	    				log.error(e);
    	    			}
    	    		}

    				// Only the first RootCertificates element is used.
    				return trustAnchors;
    			}
    		}
    	}

    	return trustAnchors;
	}

}
