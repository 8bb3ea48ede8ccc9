/*
 * Wraps signing, verification and a two-layer encryption of XML tax documents around DSXmlService
 * and the JCAOS provider. Signing and verification read the document from mXMLDocPath or take it
 * directly, give it to a new DSXmlService, and return or check its result. Encryption is stateful
 * and runs in order: fatcaAESEncryption in encrypt mode makes a random AES-256 key and IV, keeps
 * them in mSecretKey and mIV, and encrypts the data. fatcaAESKeyEncryption then packs that key and
 * IV into 48 bytes and RSA-encrypts them with the key-manager certificate. Decryption reverses the
 * order: fatcaAESKeyEncryption recovers the 48 bytes with the configured private key, and
 * fatcaAESEncryption takes them as binKey to decrypt the file at mEncFilePath.
 */
package com.soltato.xml.security.service.nts;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.util.encoders.PEM;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.crypto.AlgorithmException;
import com.soltato.xml.crypto.XMLAESCipher;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.service.DSXmlProperties;
import com.soltato.xml.security.utils.ElementProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Has the same simple name as the class it extends, so the superclass has to be written fully
 * qualified.
 */
public class DSXmlFATCAService extends com.soltato.xml.security.service.DSXmlFATCAService {

	/**
	 * Path of the XML document read by envelopingSignature and by the no-argument
	 * envelopingSignVerify; it stays null until setXMLDocumentPath is called.
	 */
	private String mXMLDocPath = null;
	/**
	 * Path given to DSXmlProperties, which supplies the signing settings, certificate, private
	 * key, password and key-manager certificate; signing and both key-encryption modes need it.
	 */
	private String mXMLConfigPath = null;
	/**
	 * Both decrypt modes read their ciphertext from this path: fatcaAESKeyEncryption reads the
	 * RSA-wrapped key blob and fatcaAESEncryption reads the AES data. If the two live in different
	 * files, the path must be changed between the two calls.
	 */
	private String mEncFilePath = null;
	/**
	 * Transformation name passed to XMLAESCipher.getInstance in both directions.
	 */
	private String mAlgorithm = "AES256/CBC/PKCS5Padding";
	/**
	 * Set by an encrypt-mode fatcaAESEncryption call and read by the encrypt mode of
	 * fatcaAESKeyEncryption, which throws while it is null. Every new encryption replaces it, so
	 * each key must be wrapped before the next encryption runs.
	 */
	private SecretKey mSecretKey = null;
	/**
	 * Random 16-byte IV; it is created and replaced together with mSecretKey.
	 */
	private IvParameterSpec mIV = null;

	private DSLog log = DSLog.getLog(DSXmlFATCAService.class);

	static {
		// Runs once when the class loads and installs the JCAOS provider that AsymmetricCryptoRSA
		// requests by name. It reads the inherited static mbDebug at that moment, so a later Debug
		// call does not change it.
		JCAOSProvider.installProvider(mbDebug);
	}

 	/**
     * 작업 xml 파일 위치 입니다.
     *
     * @param szFilePath 		설정이 바뀌는 완전한 경로까지 입니다.
     */
	public void setXMLDocumentPath(String szFilePath){
		this.mXMLDocPath    = szFilePath;
	}


	/**
     * 복호화할 암호화 데이터 파일 위치 입니다.
     *
     * @param szFilePath 		설정이 바뀌는 완전한 경로까지 입니다.
     */
	public void setEncryptionFilePath(String szFilePath) {
		this.mEncFilePath    = szFilePath;
	}


	/**
     * xml 환경설정 파일 위치 입니다.
     *
     * @param szFilePath 		설정이 바뀌는 완전한 경로까지 입니다.
     */
	public void setXMLConfigPath(String szFilePath) {
		this.mXMLConfigPath    = szFilePath;
	}


	/**
     * 전자세금계산서 전용입니다.
     * 전자세금계산서 사업자 인증서를 이용하여 subtarget을 전자서명 합니다.
     *
     * @param szObjectID			서명할 태그 아이디
     * @return szEnvelopingSig		생성된 전자서명정보
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
	public String envelopingSignature(String szObjectID) throws FileNotFoundException, IOException, Exception {
		String szEnvelopingSig = null;
		String szXMLDoc = null;
		Properties config = null;

		//======================================================================================================
		// 1. Read XML Document File.
		//======================================================================================================
		szXMLDoc = new String( FileUtil.read(mXMLDocPath), "UTF-8" );

		//======================================================================================================
		// 2. Load Config.
		//======================================================================================================
		DSXmlProperties xmlProp = new DSXmlProperties(mXMLConfigPath);
		// These Properties supply the XPath and node names that DSXmlService's Properties
		// constructor reads.
		config = xmlProp.getConfig();

		//======================================================================================================
		// 3. Create DSXmlService Module.
		//======================================================================================================
		DSXmlService xmlService = new DSXmlService(config);

		//======================================================================================================
		// 4. Setting Info.
		//======================================================================================================
		xmlService.setXmlDoc(szXMLDoc);
		// The certificate and private key paths come from the same configuration file.
		xmlService.setCertificate(xmlProp.getCertPath());
		xmlService.setPrivateKey(xmlProp.getPrikeyPath());
		// setPassword must run after the certificate and private key are set. It decrypts the
		// stored key bytes and throws NullPointerException if either one is missing.
		xmlService.setPassword(xmlProp.getPassword());

		// The declaration flag is static in DSXmlService, so turning it on here also affects
		// domToString for every other instance.
		xmlService.setDeclaration(true);

		// Maps the XML-DSig namespace to an empty prefix through a static call, so the setting is
		// not limited to this one signature.
		ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "");

		//======================================================================================================
		// 5. Request Sign.
		//======================================================================================================
		szEnvelopingSig = xmlService.sign(szObjectID);

		// The result comes from sign(String), which references "#" plus szObjectID with exclusive
		// canonicalization and passes "Signature" as the signature location.
		return szEnvelopingSig;
	}

	/**
     * 전자세금계산서 전용입니다.
     * 작업 xml 파일의 전자서명을 검증 합니다.
     *
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
	public void envelopingSignVerify() throws FileNotFoundException, IOException, Exception {
		String szSignXMLDoc = null;

		//======================================================================================================
		// 1. Read XML Document File.
		//======================================================================================================
		szSignXMLDoc = new String( FileUtil.read(mXMLDocPath), "UTF-8" );

		// Decoded as UTF-8; DSXmlService.setXmlDoc removes a leading byte-order mark before
		// verification.
		envelopingSignVerify(szSignXMLDoc);
	}


	/**
     * 전자세금계산서 전용입니다.
     * 전달된 서명문서의 전자서명을 검증 합니다.
     *
     * @param binSignXMLDoc			서명문서(xml)
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
	public void envelopingSignVerify(byte[] binSignXMLDoc) throws FileNotFoundException, IOException, Exception {
		String szSignXMLDoc = null;

		//======================================================================================================
		// 1. Convert XML Document to String (UTF-8).
		//======================================================================================================
		szSignXMLDoc = new String( binSignXMLDoc, "UTF-8" );

		// The String overload builds a DSXmlService with its default TaxInvoice settings, and a
		// verification failure propagates as an exception. The verified text that verify returns
		// is not kept.
		envelopingSignVerify(szSignXMLDoc);
	}


	/**
     * 전자세금계산서 전용입니다.
     * 전달된 서명문서의 전자서명을 검증 합니다.
     *
     * @param szSignXMLDoc			서명문서(xml)
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
	public void envelopingSignVerify(String szSignXMLDoc) throws FileNotFoundException, IOException, Exception {
		//======================================================================================================
		// 1. Create DSXmlService Module.
		//======================================================================================================
		DSXmlService xmlService = new DSXmlService();

		//======================================================================================================
		// 2. Setting Info.
		//======================================================================================================
		xmlService.setXmlDoc(szSignXMLDoc);

		//======================================================================================================
		// 3. Request Verify.
		//======================================================================================================
		xmlService.verify();
	}


	/**
     * 전자세금계산서 전용입니다.
     * XML 인크립션 문서를 대칭키를 이용해서 block 암호화 복호화
     *
     * @param nCryptMode			작업 구분
     * @param binKey					대칭키
     * @param binData				암호화할 문서
     * @return							작업별 결과 데이터 (encrypt 경우 전자세금계산서 암호화 문서)
     * @throws Exception
     */
	public byte[] fatcaAESEncryption(int nCryptMode, byte[] binKey, byte[] binData) throws Exception {
		// Holds the ciphertext or plaintext; each accepted mode overwrites it before the return.
		byte[] binRetData = null;

		// Modes are the javax.crypto.Cipher constants, and aesEncryption receives
		// XMLAESCipher.ENCRYPT or DECRYPT in their place. In this branch binKey is ignored,
		// because every call makes a fresh key and IV.
		if( nCryptMode == Cipher.ENCRYPT_MODE ) { // Encrypt
			//======================================================================================================
			// 1. Generate Symmetric Key
			//======================================================================================================
			mSecretKey = generateSymmetricKey();

			//======================================================================================================
			// 2. Generate(make) IV
			//======================================================================================================
			mIV = generateInitialVector();

			// Logs only a step marker; the key itself is not printed.
			if( mbDebug ){
				log.print(DSLog.__LOG_FORCE__,"[fatcaAESEncryption][Generate Key Data]");
				log.print(DSLog.__LOG_FORCE__,"======================================");
			}

			//======================================================================================================
			// 3. AES Encryption
			//======================================================================================================
			binRetData = aesEncryption(XMLAESCipher.ENCRYPT, mSecretKey.getEncoded(), mIV.getIV(), binData);

			if( mbDebug ){
				log.print(DSLog.__LOG_FORCE__,"[fatcaAESEncryption][Data Encryption Data]");
				log.print(DSLog.__LOG_FORCE__,new String(Base64.encode(binRetData)));
				log.print(DSLog.__LOG_FORCE__,"======================================");
			}
		}
		else if( nCryptMode == Cipher.DECRYPT_MODE ) {	// Decrypt
			// These sizes fix the layout written by fatcaAESKeyEncryption: 32 key bytes for
			// AES-256, followed by 16 IV bytes.
			byte[] dKey = new byte[32];	// AES 256 전용
			byte[] dIV = new byte[16];
			byte[] binEncData = null;

			//======================================================================================================
			// 1. Key 와 IV 데이터 파싱
			//======================================================================================================
			if( binKey == null || binKey.length < 48 ){
				// A key shorter than 48 bytes cannot hold both parts, so the call fails before any
				// file is read; bytes after index 47 are ignored.
				throw new InvalidKeyException("Decrypt key is invalid.(May be key is null or key size is under 48 bytes.)");
			}

			System.arraycopy(binKey, 0, dKey, 0, dKey.length);	// Key
			// Example: a 48-byte blob gives the key from indices 0 to 31 and the IV from indices
			// 32 to 47.
			System.arraycopy(binKey, 32, dIV, 0, dIV.length);	// IV


			//======================================================================================================
			// 2. Data File Read
			//======================================================================================================
			binEncData = FileUtil.read(mEncFilePath);


			//======================================================================================================
			// 3. AES Decryption
			//======================================================================================================
			binRetData = aesEncryption(XMLAESCipher.DECRYPT, dKey, dIV, binEncData);

			if( mbDebug ){
				log.print(DSLog.__LOG_FORCE__,"[fatcaAESEncryption][Data Decryption Data]");
				log.print(DSLog.__LOG_FORCE__,new String(Base64.encode(binRetData)));
				log.print(DSLog.__LOG_FORCE__,"======================================");
			}
		}
		else {
			// Only the two Cipher modes are accepted; any other value, such as WRAP_MODE, ends
			// here.
			throw new Exception("Crypt mode must be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.");
		}

		return binRetData;
	}


	/**
     * 전자세금계산서 전용입니다.
     * AES Key와 IV 를 Asymmetric 방법을 이용해서 암호화 복호화
     *
     * @param nCryptMode			작업 구분
     * @return							작업별 결과 데이터 (encrypt 경우 공개키로 암호화한 AES Key 와 IV)
     * @throws Exception
     */
	public byte[] fatcaAESKeyEncryption(int nCryptMode) throws Exception {
		// Any mode other than encrypt or decrypt skips both branches and returns this null.
		byte[] binData = null;

		// The configuration loads before the mode is checked. It supplies the key-manager
		// certificate path for encryption, and the private key path and password for decryption.
		DSXmlProperties xmlProp = new DSXmlProperties(mXMLConfigPath);

		if( nCryptMode == Cipher.ENCRYPT_MODE ) {	// Encrypt
			// Encrypt mode depends on an earlier encrypt-mode fatcaAESEncryption call on this same
			// instance, the only place these fields are set.
			if( mSecretKey == null ) {
				throw new NullPointerException("AES Key is not generated.");
			}

			if( mIV == null ) {
				throw new NullPointerException("AES IV is not generated.");
			}

			X509Certificate cert = null;
			byte[] binCert = null;
			// Packed as 32 key bytes followed by 16 IV bytes, the layout that the decrypt branch
			// of fatcaAESEncryption splits apart.
			byte[] binCryptoKey = new byte[48]; // AES 256 전용

			//======================================================================================================
			// 1. Create Crypto Key (Key is 32byte(256bit) + IV 16byte(128bit)
			//======================================================================================================
			System.arraycopy(mSecretKey.getEncoded(), 	0, binCryptoKey, 0,  32);
			System.arraycopy(mIV.getIV(), 				0, binCryptoKey, 32, 16);

			if( mbDebug ){
				log.print(DSLog.__LOG_FORCE__,"\n======================================");
				log.print(DSLog.__LOG_FORCE__,"[fatcaAESKeyEncryption][Combin Key & IV]");
				log.print(DSLog.__LOG_FORCE__,"======================================\n");
			}


			//======================================================================================================
			// 2. Read KeyManager Certificate Public Key
			//======================================================================================================
			binCert = FileUtil.read(xmlProp.getKmCertPath());
			// A leading '-' is taken as PEM armour and decoded first; anything else is parsed as
			// DER. An empty file fails on this index.
			if( binCert[0] == (byte) '-' ) {
				cert = X509Certificate.getInstance( PEM.decode(binCert) );
			} else {
				cert = X509Certificate.getInstance(binCert);
			}


			//======================================================================================================
			// 3. RSA Encryption
			//======================================================================================================
			binData = AsymmetricCryptoRSA(nCryptMode, cert, null, binCryptoKey);

			// AsymmetricCryptoRSA returns null rather than throwing for the checked crypto errors
			// it catches, so the null is turned into an exception here.
			if( binData == null ){
				throw new Exception("Key Encryption Fail.");
			}

			if( mbDebug ){
				log.print(DSLog.__LOG_FORCE__,"[fatcaAESKeyEncryption][Key Encryption Data]");
				log.print(DSLog.__LOG_FORCE__,new String(Base64.encode(binData)));
				log.print(DSLog.__LOG_FORCE__,"======================================");
			}
		}
		else if( nCryptMode == Cipher.DECRYPT_MODE ) { // Decrypt
			byte[] binPrikey = null;
			byte[] binEncKeyData = null;
			PKCS8PrivateKeyInfo sPrikey = null;

			//======================================================================================================
			// 1. Read PrivateKey
			//======================================================================================================
			binPrikey = FileUtil.read(xmlProp.getPrikeyPath());
			// The stored private key file is decrypted with the configured password before the
			// wrapped key file is read.
			PKCS8 pkcs8 = new PKCS8( xmlProp.getPassword() );
			sPrikey = pkcs8.decrypt(binPrikey);


			//======================================================================================================
			// 2. Data File Read
			//======================================================================================================
			binEncKeyData = FileUtil.read(mEncFilePath);


			//======================================================================================================
			// 3. RSA Decryption
			//======================================================================================================
			binData = AsymmetricCryptoRSA(nCryptMode, null, sPrikey, binEncKeyData);

			// For a blob made by the encrypt branch, the result is the 48-byte key and IV that
			// fatcaAESEncryption expects as binKey in decrypt mode.
			if( binData == null ){
				throw new Exception("Key Decryption Fail.");
			}

			if( mbDebug ){
				log.print(DSLog.__LOG_FORCE__,"[fatcaAESKeyEncryption][Key Decryption Data]");
				log.print(DSLog.__LOG_FORCE__,"======================================");
			}
		}

		return binData;
	}


	/**
	 * Sets the static debug flag shared by every instance. It switches on the Base64 logging of
	 * ciphertext, decrypted data and wrapped keys in the methods above.
	 */
	public static void Debug(boolean bDebug){
		mbDebug = bDebug;
	}


	/**
     * AES 256bit 대칭키를 생성합니다.
     */
	private SecretKey generateSymmetricKey() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Uses the default provider for AES with a fresh SecureRandom. A 256-bit key encodes to 32
		// bytes, the count that fatcaAESKeyEncryption copies.
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(256, new SecureRandom());
		return keyGenerator.generateKey();
	}


	/**
     * 16byte 임의의 IV를 생성합니다.
     */
	private IvParameterSpec generateInitialVector() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidParameterSpecException {
		byte[] binIV = new byte[16];
		// The 16 random bytes match the AES block size that CBC needs for its IV.
		new SecureRandom().nextBytes(binIV);

		return new IvParameterSpec(binIV);
	}


	private byte[] aesEncryption(int nCryptMode, byte[] binSecretKey, byte[] binIV, byte[] binData) throws AlgorithmException {
		// A new cipher is created on every call, so no cipher state carries over between
		// operations.
		XMLAESCipher xmlAES = XMLAESCipher.getInstance(mAlgorithm);
		xmlAES.init(nCryptMode, binSecretKey, binIV);
		return xmlAES.doFinal(binData);
	}


	/**
     * RSA 암호화(인증서 공개키) 또는 복호화(개인키) 합니다. 실패시 null을 리턴합니다.
     */
	private byte[] AsymmetricCryptoRSA(int nCryptMode, X509Certificate cert, PKCS8PrivateKeyInfo prikeyInfo, byte[] binData) {
		byte[] binCipher = null;

		try {
			// Requests the JCAOS provider installed by the static block. PKCS#1 v1.5 padding
			// allows at most the key size minus 11 bytes; for example, a 2048-bit key allows 245
			// bytes, which fits the 48-byte blob.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "JCAOS");
			if( nCryptMode == Cipher.ENCRYPT_MODE ) {
				// Encryption uses only the certificate's public key and decryption only the
				// private key, so each caller passes null for the argument it does not need.
				cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
			} else if( nCryptMode == Cipher.DECRYPT_MODE ) {
				cipher.init(Cipher.DECRYPT_MODE, prikeyInfo.getPrivateKey());
			}
			binCipher = cipher.doFinal(binData);
		} catch (NoSuchAlgorithmException e) {
			// Each caught checked exception is printed, and the method falls through to return
			// null; unchecked exceptions are not caught and still propagate.
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return binCipher;
	}
}
