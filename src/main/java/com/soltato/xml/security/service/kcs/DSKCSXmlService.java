/*
 * Provides signing, verification, certificate validation and random-value checks over an XML
 * document by forwarding every call to a DSXmlService from this same package, created in one of
 * the two constructors. Setters for the document, certificate, private key, password, algorithms
 * and XPath all store state in that single delegate, and sign, dummySign, verify and the
 * validation methods then work on it. The class catches nothing, so each exception the delegate
 * throws reaches the caller as is. The one call that does not reach the delegate is sign(String),
 * which always throws.
 */
package com.soltato.xml.security.service.kcs;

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
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DSKCSXmlService extends com.soltato.xml.security.service.DSXmlService {

	// KCS implementation from this package; every call is delegated to it
	private DSXmlService mKCSXMLService;

	/**
	 * Builds the delegate with no properties; configuration must then come through the setters.
	 */
	public DSKCSXmlService() {
		this.mKCSXMLService = new DSXmlService();		
	}
	
	/**
	 * Hands the Properties object straight to the delegate's constructor; how its keys are read is
	 * up to the delegate.
	 */
	public DSKCSXmlService(Properties prop) {
		this.mKCSXMLService = new DSXmlService(prop);
	}

	/**
	 * Forwards without clearing anything here; no key state is held in this class.
	 */
	public void clearKey() {
		mKCSXMLService.clearKey();
	}
	
	/**
	 * Takes the encrypted random as a String, the private key as bytes and its password, and
	 * returns the bytes the delegate produces.
	 */
	public byte[] decryptRandom(String encryptedRandom, byte[] kmPriKey, String passwd) 
			throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
		return mKCSXMLService.decryptRandom(encryptedRandom, kmPriKey, passwd);
	}

	public X509Certificate getCert() throws NullPointerException, IOException, CertificateEncodingException {
		return mKCSXMLService.getCert();
	}

	/**
	 * Both tag names are forwarded unchanged; the delegate may reject them with
	 * IllegalArgumentException.
	 */
	public String getIDN(String tag, String idnTag) throws IllegalArgumentException {
		return mKCSXMLService.getIDN(tag, idnTag);
	}

	/**
	 * The random value comes back from the delegate as a String for the given certificate.
	 */
	public String getPrivateRandomValue(X509Certificate cert) 
			throws NullPointerException, InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, IOException {
		return mKCSXMLService.getPrivateRandomValue(cert);
	}

	/**
	 * Returns nothing, so a failed check shows up only as one of the declared exceptions, such as
	 * an expired or revoked certificate.
	 */
	public void isValidSignCertification(String szConfigRootPath, String b64Cert)
			throws FileNotFoundException, IOException, CertificateNotYetValidException, CertificateExpiredException, ObtainCertPathException, BuildCertPathException, TrustRootException, ValidateCertPathException, RevokedCertException, RevocationCheckException, ParseException, SAXException, ParserConfigurationException {
		mKCSXMLService.isValidSignCertification(szConfigRootPath, b64Cert);
	}

	/**
	 * Takes the same first inputs as decryptRandom plus an SSN and certificate bytes, and returns
	 * the delegate's boolean.
	 */
	public boolean isValidVID(String encryptedRandom, String ssn, byte[] kmPriKey, String passwd, byte[] cert) 
			throws IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
		return mKCSXMLService.isValidVID(encryptedRandom, ssn, kmPriKey, passwd, cert);
	}

	public String sign() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, ParserConfigurationException, SAXException, IOException, XMLSecurityException  {
		return mKCSXMLService.sign();
	}

	/**
	 * Separate entry point from sign(); both simply return the delegate's String.
	 */
	public String dummySign() throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, ParserConfigurationException, SAXException, IOException, XMLSecurityException  {
		return mKCSXMLService.dummySign();
	}

	/**
	 * The type code is passed through without range checks here.
	 */
	public String sign(int type) throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException {
		return mKCSXMLService.sign(type);
	}

	/**
	 * Never contacts the delegate: every call ends in IOException, so callers need sign(),
	 * sign(int) or dummySign.
	 */
	@Deprecated
	public String sign(String id)
			throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException {
		throw new IOException("KCS XMLServices are not support sign(String).");
	}	

	/**
	 * Returns the delegate's String result unchanged.
	 */
	public String verify() throws NullPointerException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, XMLSecurityException, IOException, SAXException, ParserConfigurationException, CertificateExpiredException, CertificateNotYetValidException, CTLException {
		return mKCSXMLService.verify();
	}

	/**
	 * Byte and path forms both end in the delegate; only the delegate reads the file in the String
	 * form.
	 */
	public void setCertificate(byte[] cert) throws IOException {
		mKCSXMLService.setCertificate(cert);
	}

	public void setCertificate(String certPath) throws IOException {
		mKCSXMLService.setCertificate(certPath);
	}

	public void setConfFilePath(String confFilePath) {
		mKCSXMLService.setConfFilePath(confFilePath);
	}

	public void setCacheDirPath(String confFilePath) {
		mKCSXMLService.setConfFilePath(confFilePath);
	}

	public void setSignatureAlgorithm(String szSigAlgorithm) {
		mKCSXMLService.setSignatureAlgorithm(szSigAlgorithm);
	}

	public void setDigestAlgorithm(String szDigAlgorithm) {
		mKCSXMLService.setDigestAlgorithm(szDigAlgorithm);
	}

	/**
	 * setDeclaration forwards to this same delegate method, so either name sets the same state.
	 */
	public void setXMLDeclaration(boolean bXMLDeclaration) {
		mKCSXMLService.setXMLDeclaration(bXMLDeclaration);
	}
	
	public void setValidateCheck(String validateCheck){
		mKCSXMLService.setValidateCheck(validateCheck);
	}
	
	/**
	 * Alias of setXMLDeclaration: both reach the delegate's setXMLDeclaration.
	 */
	public void setDeclaration(boolean bDeclaration){
		mKCSXMLService.setXMLDeclaration(bDeclaration);
	}
	
	public void setXPATH(String xPath){
		mKCSXMLService.setXPATH(xPath);
	}

	/**
	 * The byte form declares no checked exception, while the path form below declares plain
	 * Exception because it forwards whatever the delegate throws.
	 */
	public void setPrivateKey(byte[] prikey) {
		mKCSXMLService.setPrivateKey(prikey);
	}

	public void setPrivateKey(String prikeyPath) throws Exception {
		mKCSXMLService.setPrivateKey(prikeyPath);
	}


	/**
	 * Forwards the password; the declared key, cipher and parsing exceptions all come from the
	 * delegate.
	 */
	public void setPassword(String key) throws InvalidKeyException, NullPointerException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, ParsingException, AlgorithmException, NoSuchModeException, ConfirmPasswordException {
		mKCSXMLService.setPassword(key);
	}


	/**
	 * The String form declares no exception; the byte form can throw UnsupportedEncodingException
	 * from the delegate.
	 */
	public void setXmlDoc(String doc) {
		mKCSXMLService.setXmlDoc(doc);
	}


	public void setXmlDoc(byte[] binDoc) throws UnsupportedEncodingException {
		mKCSXMLService.setXmlDoc(binDoc);

	}
}
