/*
 * Signs and verifies XML by forwarding every call to a DSMagicXmlSignature built in whichever of
 * the four constructors is used, from bytes or a String, with or without a canonicalization
 * method. References, signer, signature location and config are set on that delegate before sign,
 * signature or verify run against it. No exception is caught here, so the delegate's exceptions
 * reach the caller unchanged.
 */
package com.soltato.xml.security.service.kcs;

import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.service.magic.DSMagicXmlSignature;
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

public class DSKCSXmlSignature extends com.soltato.xml.security.service.DSXMLSignature{

	// the MAGIC implementation; every call is delegated to it
	private DSMagicXmlSignature _xmlSignature ;

	/**
	 * The canonicalMethod argument is passed to the delegate; the constructors without it leave
	 * that choice to the delegate.
	 */
	public DSKCSXmlSignature(byte[] xml, java.lang.String canonicalMethod) throws java.lang.IllegalArgumentException{
		_xmlSignature = new DSMagicXmlSignature(xml, canonicalMethod) ;
	}
	
	/**
	 * The String constructors can throw UnsupportedEncodingException from the delegate, while the
	 * byte[] ones declare IllegalArgumentException instead.
	 */
	public DSKCSXmlSignature(java.lang.String xml, java.lang.String canonicalMethod) throws java.io.UnsupportedEncodingException{
		_xmlSignature = new DSMagicXmlSignature(xml, canonicalMethod) ;
	}
	
	public DSKCSXmlSignature(byte[] xml) throws java.lang.IllegalArgumentException{
		_xmlSignature = new DSMagicXmlSignature(xml) ;
	}
	
	public DSKCSXmlSignature(java.lang.String xml) throws java.lang.IllegalArgumentException, java.io.UnsupportedEncodingException{
		_xmlSignature = new DSMagicXmlSignature(xml) ;
	}
	
	/**
	 * The map is handed over as is, with no copy or validation made here.
	 */
	public void setXMLSignatureConfig(HashMap<java.lang.String, java.lang.String> config)	{
		_xmlSignature.setXMLSignatureConfig(config) ;
	}
	
	/**
	 * Three-argument form adds an XPath; the two-argument form leaves it to the delegate.
	 */
	public void addReference(java.lang.String referenceID, java.lang.String canonicalMethod, java.lang.String xpath) throws java.lang.NullPointerException{
		_xmlSignature.addReference(referenceID, canonicalMethod, xpath) ;
	}
	
	public void addReference(java.lang.String referenceID, java.lang.String canonicalMethod){
		_xmlSignature.addReference(referenceID, canonicalMethod) ;
	}
	
	/**
	 * sign returns a String, while signature returns bytes; both come straight from the delegate.
	 */
	public java.lang.String sign() throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException{
		return _xmlSignature.sign() ;
	}
	
	public byte[] signature() throws CertificateException, XMLSignatureException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException, XMLSecurityException{
		return _xmlSignature.signature() ;
	}
	
	/**
	 * Takes the library's X509Certificate and a PKCS#8 private key, then forwards both.
	 */
	public void setSigner(X509Certificate cert, PKCS8PrivateKeyInfo prikey) throws java.lang.IllegalArgumentException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException{
		_xmlSignature.setSigner(cert, prikey) ;
	}
	
	/**
	 * Returns nothing; any failure the delegate reports comes back as one of the declared
	 * exceptions.
	 */
	public void verify() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException{
		_xmlSignature.verify() ;
	}
	
	/**
	 * Separate verification entry point with the same declared exceptions as verify.
	 */
	public void verifyAddPreamble() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException{
		_xmlSignature.verifyAddPreamble() ;
	}
	
	public void setSignatureLocation(java.lang.String rootNd, java.lang.String insertNd){
		_xmlSignature.setSignatureLocation(rootNd, insertNd) ;
	}
	
	/**
	 * Declares plain Exception because it passes on whatever the delegate throws.
	 */
	public byte[] getVerify() throws Exception{
		return _xmlSignature.getVerify() ;
	}
	
	public java.lang.String getVerifyDoc() throws UnsupportedEncodingException{
		return _xmlSignature.getVerifyDoc() ;
	}
	
	public Document getXMLDoc() throws java.lang.NullPointerException{
		return _xmlSignature.getXMLDoc() ;
	}
	
	/**
	 * Returns the standard java.security.cert type, not the library's X509Certificate taken by
	 * setSigner.
	 */
	public java.security.cert.X509Certificate getCert() throws java.lang.NullPointerException{
		return _xmlSignature.getCert() ;
	}
}
