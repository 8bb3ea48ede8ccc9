package com.soltato.xml.security.service.nts;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.asn1.ASN1EncodableVector;
import com.soltato.jcaos.asn1.ASN1InputStream;
import com.soltato.jcaos.asn1.ASN1Sequence;
import com.soltato.jcaos.asn1.DERInteger;
import com.soltato.jcaos.asn1.DEROctetString;
import com.soltato.jcaos.asn1.DERSequence;
import com.soltato.jcaos.asn1.DERSet;
import com.soltato.jcaos.cms.EnvelopedData;
import com.soltato.jcaos.cms.EnvelopedDataGenerator;
import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.NotForUserException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.x509.X509Certificate;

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
 * One instance either builds a package (algorithm constructor) or reads one (byte-array
 * constructor). The package is SEQUENCE { INTEGER count, SET OF SEQUENCE { R value, XML } },
 * enveloped for a single certificate.
 */
public class DSXmlCMSService {

	/* 전자 세금계산서 저장할 레퍼런스 */
	private ASN1EncodableVector _taxInvoiceSet = null;

	/* 대칭키 알고리즘 */
	private String symAlg = "";

	/* TaxPack EnvelopedData 레퍼런스 */
	private byte[] envDataTaxPack = null;

	/* 전자세금계산서 시퀀스 갯수 */
	private int _nCount = 0;

	/* TaxInvoiccPackage의 2 번째 Set */
	private DERSet _taxInvoiceSets = null;

	/* RValue를 저장할 바이트 배열 레퍼런스 */
	private byte[][] baRValue = null;

	/* 전자세금계산서를 저장할 바이트 배열 레퍼런스 */
	private byte[][] baTaxInvoice = null;
	
	/* 전자세금계산서 생성시 저장될 데이터의 전체 ( TaxInvoice 저장될 데이터 ) */
	private byte[] decMsg = null; 
	
	static {
		// Runs once at class load, before any constructor uses the provider.
		JCAOSProvider.installProvider();
	}

	/**
	 * 전자세금계산서 생성자
	 * @param	String	alg		대칭키 알고리즘 이름
	 */
	public DSXmlCMSService(String alg) {
		this.symAlg = alg;
		this._taxInvoiceSet = new ASN1EncodableVector();
	}

	/**
	 * 전자세금계산서 생성자
	 * @param	byte[]	encrypt		EnvelopedData 를 저장할 바이트 배열
	 */
	public DSXmlCMSService(byte[] encrypt) {
		// Reader instance: _taxInvoiceSet stays null, so both addTaxInvoiceSet overloads and
		// getEncryption throw NullPointerException here.
		this.envDataTaxPack = encrypt;
	}

	/**
	 * RValue와 XMLDocument를 더함
	 * 
	 * @params	String			prikeyPath			개인키 디렉토리
	 * 			String			pwd					개인키 비밀번호
	 * 			byte[]			taxInvoice			XMLDocument
	 */
	public void addTaxInvoiceSet(String prikeyPath, String pwd, byte[] taxInvoice)
			throws IOException, ParsingException, AlgorithmException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			NoSuchProviderException, NoSuchModeException,
			InvalidKeyException, ConfirmPasswordException,
			InvalidAlgorithmParameterException {

		if (this._taxInvoiceSet == null) { throw new NullPointerException("Not initialized.."); }
		// taxInvoiceSet 갯수가 100개가 넘어가면 안된다.
		if (this._taxInvoiceSet.size() >= 100) {
			throw new IOException("You can't add a taxInvoice any more. Add max taxInvoice number is 100.");
		}

		PKCS8 pkcs8 = new PKCS8(pwd);
		// The password decrypts the PKCS#8 file. The R value comes from the decrypted key info.
		PKCS8PrivateKeyInfo prikey = pkcs8.decrypt(FileUtil.read(prikeyPath));

		// RValue 를 꺼냄
		byte[] rValue = prikey.getRandom();
		// Rejected before anything is added, so a failed call leaves the set unchanged.
		if (rValue == null) { throw new InvalidKeyException("R value is null.."); }

		// RValue와 XMLDocument를 더함.
		ASN1EncodableVector ev = new ASN1EncodableVector();
		// Order matters: the reader takes element 0 as the R value and element 1 as the XML.
		ev.add(new DEROctetString(rValue));
		ev.add(new DEROctetString(taxInvoice));
		this._taxInvoiceSet.add(new DERSequence(ev));
	}

	/**
	 * RValue와 XMLDocument를 더함
	 * 
	 * @params	byte[]			rVal			서명용개인키에서 가져온 R값
	 * 			byte[]			taxInvoice		XML Document	
	 */
	public void addTaxInvoiceSet(byte[] rVal, byte[] taxInvoice)
			throws NullPointerException {

		if (this._taxInvoiceSet == null) {
			throw new NullPointerException("Not initialized..");
		}

		// RValue와 XMLDocument를 더함.
		ASN1EncodableVector ev = new ASN1EncodableVector();
		ev.add(new DEROctetString(rVal));
		ev.add(new DEROctetString(taxInvoice));
		this._taxInvoiceSet.add(new DERSequence(ev));
	}

	/**
	 * 
	 * TaxInvoicePackage 생성
	 */
	private byte[] makeTaxInvocePackage() {

		ASN1EncodableVector ev = new ASN1EncodableVector();
		// The count goes ahead of the set. The reader rejects a package whose count differs from
		// the set size, e.g. INTEGER 3 with a set of 3 entries.
		ev.add(new DERInteger(this._taxInvoiceSet.size()));
		ev.add(new DERSet(this._taxInvoiceSet));

		return new DERSequence(ev).getDEREncoded();
	}

	/**
	 * 전자세금계산서 형태로 암호화
	 * @params String			kmCertPath			KM인증서 디렉토리
	 */
	public byte[] getEncryption(String kmCertPath)
			throws NullPointerException, NoSuchProviderException,
			IllegalBlockSizeException, InvalidParameterSpecException,
			IOException, InvalidKeySpecException, InvalidKeyException,
			BadPaddingException, NoSuchModeException, NoSuchModeException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, UseOrderException {

		if (this._taxInvoiceSet == null) {
			throw new NullPointerException("Not initialized..");
		}

		// 전자세금계산서 갯수가 100개가 넘어가면 안된다.
		if (this._taxInvoiceSet.size() > 100) {
			throw new IOException("TaxInvoiceData size can not be longer than 100");
		}

		// TaxInvoicePackage를 대칭키를 이용하여 암호화
		EnvelopedDataGenerator genEnvData = new EnvelopedDataGenerator(this.symAlg);
		genEnvData.setContent(makeTaxInvocePackage());

		// KM 인증서
		X509Certificate ntsKMCert = X509Certificate.getInstance(FileUtil.read(kmCertPath));
	
		// The KM certificate is the only recipient, so only its private key can open the result in
		// getCMSProcess.
		genEnvData.addRecipient(ntsKMCert);

		EnvelopedData envData = genEnvData.generate();

		return  envData.getEncoded();
	}

	/**
	 * 
	 * 전자세금계산서를 받았을때 (국세청 쪽에서) 사용된다.(암호화된 envData 파일을 복호화& 파싱 처리 담당)
	 * 
	 * getXMLDoc = 전자세금계산서(signedinfo+signeddata)
	 * getRValue = 서명용 개인키의 R값
	 * 
	 */
	public int getCMSProcess(String kmCertPath, String kmPrikeyPath, String kmPrikeyPwd)
			throws IOException, ParsingException, AlgorithmException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			NoSuchProviderException, NoSuchModeException,
			InvalidKeyException, ConfirmPasswordException,
			InvalidAlgorithmParameterException, BadPaddingException,
			IllegalBlockSizeException, NotForUserException {

		EnvelopedData envDataProcess = EnvelopedData.getInstance(this.envDataTaxPack);
		X509Certificate ntsKMCert = X509Certificate.getInstance(FileUtil.read(kmCertPath));	
		PKCS8 pkcs8 = new PKCS8(kmPrikeyPwd);
		PKCS8PrivateKeyInfo ntsKMPrikey = pkcs8.decrypt(FileUtil.read(kmPrikeyPath));
		// decMsg is kept even if parsing below throws, so getDecMsg still returns the plaintext
		// then.
		this.decMsg = envDataProcess.decrypt(ntsKMCert, ntsKMPrikey);

		// DERSequence 에 디코딩
		ASN1Sequence taxPackageSeq = (ASN1Sequence) (new ASN1InputStream(decMsg).readObject());

		int size = taxPackageSeq.size();
		// The package must hold exactly two elements: the count and the set.
		if (size != 2) { throw new IllegalArgumentException("The input data is not taxInvoicePackage data."); }
		// 전자세금계산서 갯수
		this._nCount = DERInteger.getInstance(taxPackageSeq.getObjectAt(0)).getValue().intValue();

		// Set 값을 가져옴
		this._taxInvoiceSets = (DERSet) DERSet.a(taxPackageSeq.getObjectAt(1));
		DERSet taxInvoiceSets = this._taxInvoiceSets;

		// 전자세금 계산서 갯수와 set 갯수와 같지 않음.
		int nSize = taxInvoiceSets.b();
		// On a mismatch nothing is stored, so the getters keep throwing NullPointerException.
		if (nSize != this._nCount) {
			throw new IllegalArgumentException("set size and InvoiceCount is not same.");
		}

		// 나눠진 전자세금계산서를 각 변수에 담음.
		this.baRValue = new byte[nSize][];
		this.baTaxInvoice = new byte[nSize][];
		// Each entry is re-encoded and parsed again and must hold exactly two octet strings.
		for (int i = 0; i < nSize; i++) {
			DERSequence taxIvnoiceData = getTaxInvoiceData(i);

			ASN1Sequence taxInvoiceSeq = (ASN1Sequence) (new ASN1InputStream(taxIvnoiceData.getDEREncoded()).readObject());

			size = taxInvoiceSeq.size();
			if (size != 2) { throw new IllegalArgumentException("The input data is not taxInvoicePackage data."); }

			this.baRValue[i] = DEROctetString.getInstance(taxInvoiceSeq.getObjectAt(0)).getOctets();
			this.baTaxInvoice[i] = DEROctetString.getInstance(taxInvoiceSeq.getObjectAt(1)).getOctets();
		}

		// Equals the number of stored pairs, so valid indices run from 0 to count - 1.
		return this._nCount;
	}

	/**
	 * R값 리턴
	 */
	public byte[] getRValue(int index) throws NullPointerException, IllegalArgumentException {
		
		if (this.baRValue == null) { throw new NullPointerException("CMS does not processed."); }
		// Only the upper bound is checked. A negative index ends in ArrayIndexOutOfBoundsException
		// from the array.
		if (index >= this._nCount) { throw new IllegalArgumentException("Index is large more than InvoiceCount.."); }

		return this.baRValue[index];
	}

	/**
	 * 전자세금계산서 리턴 ( RValue 와 쌍 )
	 */
	public byte[] getXMLDoc(int index) throws NullPointerException, IllegalArgumentException {
		
		if (this.baTaxInvoice == null) { throw new NullPointerException("CMS does not processed."); }
		if (index >= this._nCount) { throw new IllegalArgumentException("Index is large more than InvoiceCount.."); }

		return this.baTaxInvoice[index];
	}

	/**
	 * RValue 와 XMLDocument 쌍 가져옴 
	 */
	private DERSequence getTaxInvoiceData(int nIndex) throws IllegalArgumentException {

		DERSet taxInvoiceSet = (DERSet) DERSet.a(this._taxInvoiceSets);
		if (nIndex >= taxInvoiceSet.b()) { throw new IllegalArgumentException("Index is large more than InvoiceCount."); }
		return (DERSequence) DERSequence.getInstance(taxInvoiceSet.a(nIndex));
	}
	
	/**
	 * 전자세금계산서 생성시 저장될 데이터의 전체 ( TaxInvoice 저장될 데이터 ) 리턴
	 */
	public byte[] getDecMsg() {
		// Null until getCMSProcess has decrypted the envelope.
		return this.decMsg;
	}
}
