/*
 * Encrypts and decrypts XML given as bytes by passing every call on to a DSMagicXmlEncryption
 * built from those bytes in the constructor. The class adds no logic of its own. Keys, algorithms,
 * IV and output options set through its setters go into that one delegate, and dataEncryption or
 * dataDecryption then run on the delegate's accumulated state. No exception is caught here, so
 * each declared exception reaches the caller unchanged.
 */
package com.soltato.xml.security.service.kcs;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.c14n.CanonicalizationException;
import com.soltato.xml.security.encryption.XMLEncryptionException;
import com.soltato.xml.security.service.magic.DSMagicXmlEncryption;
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

public class DSKCSXmlEncryption extends com.soltato.xml.security.service.DSXmlEncryption{

	// the MAGIC implementation; every call is delegated to it
	private DSMagicXmlEncryption _xmlEncryption ;
	
	/**
	 * If the delegate rejects the bytes with IllegalArgumentException, construction fails, so no
	 * instance exists without a delegate.
	 */
	public DSKCSXmlEncryption(byte[] xml) throws IllegalArgumentException{		
		_xmlEncryption = new DSMagicXmlEncryption(xml);		
	}
	
	/**
	 * Name and data type are passed through unchanged; the delegate decides which pairs are
	 * accepted.
	 */
	public void appendEncryptElement(java.lang.String elementName, java.lang.String dataType) throws java.lang.IllegalArgumentException{
		_xmlEncryption.appendEncryptElement(elementName, dataType) ;
	}
	
	/**
	 * Returns the delegate's byte array, produced with whatever key, IV and options were set
	 * earlier on this same object.
	 */
	public byte[] dataDecryption() throws java.lang.NullPointerException, java.security.InvalidAlgorithmParameterException, CanonicalizationException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, XMLEncryptionException, IOException, SAXException, ParserConfigurationException{
		return _xmlEncryption.dataDecryption() ;
	}
	
	public byte[] dataEncryption() throws java.lang.NullPointerException, CanonicalizationException, CertificateException, XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException, IOException, SAXException, ParserConfigurationException, InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException {
		return _xmlEncryption.dataEncryption() ;
	}
	
	/**
	 * Unlike the no-argument form, names the node to encrypt; the string is forwarded as is.
	 */
	public byte[] dataEncryption(java.lang.String encNode) throws java.lang.NullPointerException, CanonicalizationException, CertificateException, XMLEncryptionException, NoSuchProviderException, NoSuchAlgorithmException, IOException, SAXException, ParserConfigurationException, InvalidAlgorithmParameterException, InvalidKeyException, TransformationException, ShortBufferException {
		return _xmlEncryption.dataEncryption(encNode) ;
	}
	
	public java.lang.String getEncodingType(){
		return _xmlEncryption.getEncodingType() ;
	}
	
	/**
	 * Only forwards the flag; its effect is defined entirely by the delegate.
	 */
	public void setCryptoKCS3G(boolean bKCS3G) {
		_xmlEncryption.setCryptoKCS3G(bKCS3G);
	}

	public void setCryptoKey(byte[] binCryptoKey, java.lang.String szAlgo) {
		_xmlEncryption.setCryptoKey(binCryptoKey, szAlgo) ;
	}
	
	public void setCryptoMethod(java.lang.String algo) throws java.lang.IllegalArgumentException{
		_xmlEncryption.setCryptoMethod(algo) ;
	}
	
	/**
	 * Same as the one-argument form but also hands over a secret key, which can make the delegate
	 * throw InvalidKeyException.
	 */
	public void setCryptoMethod(java.lang.String algo, byte[] secretKey) throws java.lang.IllegalArgumentException, InvalidKeyException{
		_xmlEncryption.setCryptoMethod(algo, secretKey) ;
	}
	
	public void setDecryptionKey(byte[] secretKey) throws InvalidKeyException, java.lang.IllegalArgumentException{
		_xmlEncryption.setDecryptionKey(secretKey) ;
	}
	
	/**
	 * Forwards the flag without interpreting it.
	 */
	public void setDecryptionShowIVParam(boolean bShowParam)
	{
		_xmlEncryption.setDecryptionShowIVParam(bShowParam);
	}
	
	public void setXMLDeclaration(boolean bDeclaration){
		_xmlEncryption.setXMLDeclaration(bDeclaration);
	}
	
	public void setIvParameter(byte[] baIv)
	{
		_xmlEncryption.setIvParameter(baIv);
	}
	
	/**
	 * Takes a certificate and a PKCS#8 private key, while setPublicKeyWrap takes a wrap algorithm
	 * and a certificate.
	 */
	public void setPrivateKeyWrap(X509Certificate cert, PKCS8PrivateKeyInfo prikey) throws IllegalArgumentException, CertificateException {
		_xmlEncryption.setPrivateKeyWrap(cert, prikey) ;
	}
	
	public void setPublicKeyWrap(java.lang.String keyWrapAlgo, X509Certificate cert) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException, CanonicalizationException{
		_xmlEncryption.setPublicKeyWrap(keyWrapAlgo, cert) ;
	}
}
