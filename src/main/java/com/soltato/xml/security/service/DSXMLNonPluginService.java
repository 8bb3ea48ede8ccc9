/*
 * Produces an XML-DSig document without a client plugin, in two passes. The shared DSXmlService
 * builds a template through dummySign with a fixed certificate, and the template is parsed into a
 * DOM. getSignedInfo parses the template, keeps the first SignedInfo element and derives a
 * document ID from the first DigestValue; getDocumentID only returns that ID after it has been
 * made. setSignatureInfo writes an externally computed signature value and the signer
 * certificate's details into the same DOM, changing algorithm URIs for non-RSA keys. getXMLSignDoc
 * then serializes the tree, so mXMLDoc is the state these calls share, and getSignedInfo must run
 * before setSignatureInfo for the document ID to exist.
 */
package com.soltato.xml.security.service;

import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.utils.Base64;
import com.soltato.xml.security.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This <code>DSXmlNonPluginService</code> class is use XML Digital Signature.
 * <p>
 * This signature service does not need <i>plugin module</i>.<br>
 * see {@link DSXMLNonPluginService#getSignedInfo}, {@link DSXMLNonPluginService#getDocumentID}
 * {@link DSXMLNonPluginService#setSignatureInfo}, {@link DSXMLNonPluginService#getXMLSignDoc}.
 * </p>
 * 
 * @see com.soltato.xml.security.service.DSXMLNonPluginService#getSignedInfo()
 * @see com.soltato.xml.security.service.DSXMLNonPluginService#getDocumentID()
 * @see com.soltato.xml.security.service.DSXMLNonPluginService#getXMLSignDoc()
 * @category Digital Signature
 */
public class DSXMLNonPluginService {
	// Log
	private DSLog log = DSLog.getLog(DSXMLNonPluginService.class.getName());

	/**
	 * Set by either constructor; each parse of the template calls setCertificate and then
	 * dummySign on it, and setXmlDoc only forwards to it.
	 */
	private DSXmlService mXMLService;

	/**
	 * Replaced on every getSignedInfo call but filled by setSignatureInfo only while still null;
	 * setSignatureInfo and setCertInfo then edit this tree in place.
	 */
	private Document mXMLDoc;
	/**
	 * First SignedInfo element inside mXMLDoc; setDocumentID reaches the whole document through
	 * its owner document.
	 */
	private Node mXMLSignedInfoNode;
	/**
	 * Null until getSignedInfo succeeds. A 20-byte SHA-1 digest Base64-encodes to 28 characters (7
	 * groups of 3 bytes, the last padded, times 4 characters), which is the length the javadoc
	 * gives.
	 */
	private String mDocumentID;
	
	// DER encoded placeholder certificate used to build the unsigned signature template
	private static final byte[] DS_DUMMY_CERT = new byte[]{
		0x30, (byte)0x82, 0x01, (byte)0xB6, 0x30, (byte)0x82, 0x01, 0x60, (byte)0xA0, 0x03, 0x02, 0x01, 0x02, 0x02, 0x0B, 0x00,
		(byte)0xB8, (byte)0x93, (byte)0x8D, (byte)0xE3, (byte)0xD0, 0x7C, (byte)0xFB, 0x72, (byte)0xD8, (byte)0xE6, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte)0x86,
		0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00, 0x30, 0x45, 0x31, 0x0B, 0x30, 0x09, 0x06,
		0x03, 0x55, 0x04, 0x06, 0x13, 0x02, 0x6B, 0x72, 0x31, 0x16, 0x30, 0x14, 0x06, 0x03, 0x55, 0x04,
		0x0A, 0x0C, 0x0D, 0x64, 0x72, 0x65, 0x61, 0x6D, 0x73, 0x65, 0x63, 0x75, 0x72, 0x69, 0x74, 0x79,
		0x31, 0x0C, 0x30, 0x0A, 0x06, 0x03, 0x55, 0x04, 0x0B, 0x0C, 0x03, 0x64, 0x65, 0x76, 0x31, 0x10,
		0x30, 0x0E, 0x06, 0x03, 0x55, 0x04, 0x03, 0x0C, 0x07, 0x78, 0x6D, 0x6C, 0x74, 0x65, 0x73, 0x74,
		0x30, 0x1E, 0x17, 0x0D, 0x31, 0x38, 0x30, 0x38, 0x30, 0x37, 0x30, 0x32, 0x33, 0x32, 0x31, 0x30,
		0x5A, 0x17, 0x0D, 0x32, 0x31, 0x30, 0x38, 0x30, 0x37, 0x30, 0x32, 0x33, 0x32, 0x31, 0x30, 0x5A,
		0x30, 0x45, 0x31, 0x0B, 0x30, 0x09, 0x06, 0x03, 0x55, 0x04, 0x06, 0x13, 0x02, 0x6B, 0x72, 0x31,
		0x16, 0x30, 0x14, 0x06, 0x03, 0x55, 0x04, 0x0A, 0x0C, 0x0D, 0x64, 0x72, 0x65, 0x61, 0x6D, 0x73,
		0x65, 0x63, 0x75, 0x72, 0x69, 0x74, 0x79, 0x31, 0x0C, 0x30, 0x0A, 0x06, 0x03, 0x55, 0x04, 0x0B,
		0x0C, 0x03, 0x64, 0x65, 0x76, 0x31, 0x10, 0x30, 0x0E, 0x06, 0x03, 0x55, 0x04, 0x03, 0x0C, 0x07,
		0x78, 0x6D, 0x6C, 0x74, 0x65, 0x73, 0x74, 0x30, 0x5C, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte)0x86, 0x48,
		(byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, 0x4B, 0x00, 0x30, 0x48, 0x02, 0x41, 0x00,
		(byte)0x80, 0x14, 0x17, (byte)0xEB, (byte)0xD4, (byte)0xD3, (byte)0xB1, 0x31, (byte)0xA1, (byte)0xEC, (byte)0xD4, 0x02, (byte)0x8E, 0x3A, 0x14, 0x21,
		(byte)0xFB, (byte)0x98, (byte)0xCD, (byte)0xDB, (byte)0xC3, 0x6F, 0x4E, (byte)0xDE, (byte)0x83, 0x50, (byte)0x89, (byte)0xC0, (byte)0xCA, 0x33, (byte)0x8E, (byte)0xC4,
		0x30, (byte)0xAF, 0x76, 0x15, (byte)0xEF, (byte)0x82, 0x10, (byte)0xAB, (byte)0x98, 0x07, 0x05, 0x24, (byte)0xF2, (byte)0xA2, 0x0C, (byte)0x88,
		(byte)0xF6, 0x16, (byte)0xC4, (byte)0x9A, 0x58, 0x19, (byte)0xAA, 0x7E, 0x1B, (byte)0xCA, 0x5A, 0x2A, (byte)0xE7, (byte)0xC4, 0x02, (byte)0xDD,
		0x02, 0x03, 0x01, 0x00, 0x01, (byte)0xA3, 0x31, 0x30, 0x2F, 0x30, 0x1D, 0x06, 0x03, 0x55, 0x1D, 0x0E,
		0x04, 0x16, 0x04, 0x14, (byte)0xDF, (byte)0xEB, 0x4A, 0x67, (byte)0xFE, (byte)0xAC, (byte)0x80, 0x65, (byte)0xD5, 0x5E, (byte)0xFD, 0x37,
		(byte)0xE3, (byte)0xB5, (byte)0x89, 0x28, (byte)0x96, 0x62, 0x70, (byte)0xC6, 0x30, 0x0E, 0x06, 0x03, 0x55, 0x1D, 0x0F, 0x01,
		0x01, (byte)0xFF, 0x04, 0x04, 0x03, 0x02, 0x06, (byte)0xC0, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86,
		(byte)0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00, 0x03, 0x41, 0x00, 0x7F, (byte)0xC3, 0x32, (byte)0xEC, (byte)0xD7, 0x4B,
		0x36, 0x7C, 0x78, (byte)0xF1, (byte)0xD3, (byte)0x95, (byte)0xCA, 0x62, (byte)0xE6, (byte)0x9C, 0x26, (byte)0x8E, 0x15, 0x52, 0x2B, 0x40,
		0x15, 0x0D, 0x67, 0x55, (byte)0xCB, (byte)0xC3, (byte)0x99, 0x3F, 0x46, (byte)0xCC, 0x6A, 0x43, (byte)0xD1, (byte)0x9E, (byte)0xED, 0x3F,
		0x6E, (byte)0xF1, 0x0E, 0x3E, 0x24, 0x54, 0x11, (byte)0xE5, 0x5C, 0x0B, 0x1D, (byte)0xAB, 0x0B, (byte)0xA3, (byte)0xC8, 0x14,
		(byte)0xCB, 0x32, (byte)0xBC, 0x60, (byte)0xF2, (byte)0xD5, (byte)0xD8, (byte)0xBE, (byte)0xE5, 0x3C,
	};

	/**
	 * Construct <code>DSXMLNonPluginService</code> for service.
	 */
	public DSXMLNonPluginService(String szServiceName) {
		mXMLService = DSXmlService.getInstance(szServiceName);
	}
	
	/**
	 * Construct <code>DSXMLNonPluginService</code> for service.
	 */
	public DSXMLNonPluginService(DSXmlService xmlService) {
		mXMLService = xmlService;
	}
	
	/**
	 * set plain XML(Extensible Mark-up Language) document.
	 *  
	 * @param binPlainXML XML document (byte array)
	 * @throws UnsupportedEncodingException
	 */
	public void setXmlDoc(byte[] binPlainXML) throws UnsupportedEncodingException {
		// Delegates to the shared service; this class keeps no copy of the plain bytes.
		mXMLService.setXmlDoc(binPlainXML);
	}
	
	/**
	 * get <i>SignedInfo</i> element for generating signature.
	 * 
	 * @return <i>SignedInfo</i> element(String)
	 * @throws Exception
	 */
	public String getSignedInfo() throws Exception {
		// Reparses a fresh template on each call, so calling this again discards any signature or
		// certificate data already written into mXMLDoc.
		mXMLDoc = processXMLDocument();
		
		NodeList signedInfoList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
		
		// Only the first SignedInfo is used; any later ones are ignored.
		if ( signedInfoList != null && signedInfoList.getLength() > 0 ) {
			mXMLSignedInfoNode = signedInfoList.item(0);
			
			// make document id
			setDocumentID();
		} else {
			throw new XMLSecurityException(this, "Can't find <ds:SignedInfo> element.");
		}

		// convert Node to String
		return convertDomToString(mXMLSignedInfoNode, false);
	}

	/**
	 * get document id. the length of document id value is 28.
	 * 
	 * @return document id (Base64 of the SHA-1 hash of the DigestValue element text)
	 * @throws XMLSecurityException fail to find document id
	 * @see DSXMLNonPluginService#getSignedInfo()
	 */
	public String getDocumentID() throws XMLSecurityException {
		// Both null and an empty string fall through to the exception, so a value is returned only
		// after setDocumentID has stored one.
		if ( mDocumentID != null ) {
			if ( mDocumentID.length() > 0 ) {
				return mDocumentID;
			}
		}
		
		throw new XMLSecurityException(this, "Must be first call 'getSignedInfo()' method.");
	}

	/**
	 * set signature information to XML(Extensible Mark-up Language) document.
	 * 
	 * @param b64Signature base64 string of signature value
	 * @param b64Cert base64 string of certification
	 * @throws XMLSecurityException
	 * @throws CertificateException
	 * @throws Exception
	 */
	public void setSignatureInfo(String b64Signature, String b64Cert) throws XMLSecurityException, CertificateException, Exception {
		// Only decodes the certificate text; the byte-array overload does all the work.
		setSignatureInfo(b64Signature, Base64.decode(b64Cert));
	}
	
	/**
	 * set signature information to XML(Extensible Mark-up Language) document.
	 * 
	 * @param b64Signature base64 string of signature value
	 * @param binCert certification byte array
	 * @throws XMLSecurityException
	 * @throws CertificateException
	 * @throws Exception
	 */
	public void setSignatureInfo(String b64Signature, byte[] binCert) throws XMLSecurityException, CertificateException, Exception {
		
		// Checked before any parsing or editing, so null input leaves the DOM unchanged.
		if ( b64Signature == null || binCert == null ) {
			throw new XMLSecurityException(this, "Base64 signature vaule or Certification is null.");
		}
		
		// 1. process XML-DSig document
		if ( mXMLDoc == null ) {
			// Reuses the tree from getSignedInfo when present, so the signature lands in the same
			// document whose SignedInfo was handed out. Without that earlier call a fresh template
			// is parsed here and no document ID is made.
			mXMLDoc = processXMLDocument();
		}
		
		// 2. set signature value
		NodeList signatureList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
		// The signature text is written before the certificate is parsed, so a bad certificate or
		// unsupported key type throws after SignatureValue has already changed. The value is
		// stored verbatim, with no Base64 check.
		if ( signatureList != null && signatureList.getLength() > 0 ) {
			signatureList.item(0).setTextContent(b64Signature);
		} else {
			throw new XMLSecurityException(this, "Can't find <ds:SignatureValue> element.");
		}
		
		// 3. set cert info 
		setCertInfo(binCert);
	}

	/**
	 * get signed XML document 
	 * 
	 * @return XML document ( set signed information 'DSXMLNonPluginService#setSignatureInfo()' )
	 * @throws UnsupportedEncodingException
	 */
	public String getXMLSignDoc() throws UnsupportedEncodingException {
		// Emits the whole document with an XML declaration, unlike getSignedInfo, which leaves the
		// declaration off its fragment.
		return convertDomToString(mXMLDoc, true);
	}
	
	/**
	 * Builds a hardened DOM parser, has the service produce a template signed with the fixed
	 * certificate, and parses that template.
	 */
	private Document processXMLDocument() throws Exception {
		DocumentBuilder docBuilder = null;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		
		// Needed because every lookup in this class uses getElementsByTagNameNS with the xmldsig
		// namespace; a non-namespace-aware DOM would match nothing.
		docFactory.setNamespaceAware(true);
		// no external entities or DTDs
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// setFeature throws ParserConfigurationException if the parser in use does not support a
		// feature name, and that exception propagates to the caller as Exception.
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		// Every template is built around this fixed certificate; setCertInfo later overwrites the
		// certificate fields with the real signer's data.
		mXMLService.setCertificate(DS_DUMMY_CERT);
		// prepare sign
		String szXMLSignDoc = mXMLService.dummySign();
		
		docBuilder = docFactory.newDocumentBuilder();
		
		// The template string is encoded as UTF-8 for parsing, and convertDomToString decodes the
		// output as UTF-8 as well.
		return docBuilder.parse(new ByteArrayInputStream(szXMLSignDoc.getBytes("UTF-8")));
	}
	
	/**
	 * An "RSA" key (any case) returns at once and leaves the template's algorithm URIs as they
	 * are. Two exact identifiers, or any name containing "KCDSA", switch SignatureMethod to the
	 * kcdsa-sha256 URI and DigestMethod to HASH_SHA256. Any other value, for example "EC", throws
	 * NoSuchAlgorithmException.
	 */
	private void checkSigHashAlgorithm(String pubKeyAlgo) throws NoSuchAlgorithmException {

		if(pubKeyAlgo.equalsIgnoreCase("RSA")) {
			// ok
			return;
		}

		String sigAlgo = DSXMLSignature.RSA_SHA256;
		String digestAlgo = DSXMLSignature.HASH_SHA256;

		// The indexOf test is case-sensitive, unlike the equalsIgnoreCase checks beside it, so
		// "kcdsa" in lower case reaches the exception.
		if(pubKeyAlgo.equalsIgnoreCase("1.2.410.200004.1.21") || pubKeyAlgo.equalsIgnoreCase("1.2.410.200004.1.38") || pubKeyAlgo.indexOf("KCDSA") != -1) {
			sigAlgo = "http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha256";
		}else{
			throw new NoSuchAlgorithmException("Unknown Signature Algorithm (" + pubKeyAlgo + ")");
		}

		// Only the first SignatureMethod and the first DigestMethod are changed.
		NodeList nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
		if(nodeList != null && nodeList.getLength() > 0){
			Element elem = (Element)nodeList.item(0);
			Attr algoAttr = elem.getAttributeNode("Algorithm");
			algoAttr.setValue(sigAlgo);
		}

		nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
		if(nodeList != null && nodeList.getLength() > 0){
			Element elem = (Element)nodeList.item(0);
			Attr algoAttr = elem.getAttributeNode("Algorithm");
			algoAttr.setValue(digestAlgo);
		}
	}

	/**
	 * Parses the signer certificate with the standard X.509 CertificateFactory, then copies its
	 * subject, encoding, issuer, serial number and, for RSA keys, its modulus and exponent into
	 * the matching template elements.
	 */
	private void setCertInfo(byte[] binCert) throws CertificateException, NoSuchAlgorithmException {

		// generate cert
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// Invalid DER bytes throw CertificateException here, before any certificate field in the
		// DOM is touched.
		X509Certificate x509Cert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(binCert));

		// check public key algorithm => set sig hash algorithm
		checkSigHashAlgorithm(x509Cert.getPublicKey().getAlgorithm());
		
		// set cert info to XML document.
		NodeList nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");
		if(nodeList != null && nodeList.getLength() > 0){
			// Each field is written only if its element exists in the template; missing elements
			// are skipped without error, and only the first match is changed.
			nodeList.item(0).setTextContent(x509Cert.getSubjectDN().getName());
		}

		nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
		if(nodeList != null && nodeList.getLength() > 0){
			// The certificate's own DER re-encoding from getEncoded is stored, Base64-encoded.
			nodeList.item(0).setTextContent(Base64.encode(x509Cert.getEncoded()));
		}

		nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
		if(nodeList != null && nodeList.getLength() > 0){
			nodeList.item(0).setTextContent(x509Cert.getIssuerDN().getName());
		}

		nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
		if(nodeList != null && nodeList.getLength() > 0){
			nodeList.item(0).setTextContent(x509Cert.getSerialNumber().toString());
		}

		// Non-RSA keys make the cast throw ClassCastException, which is caught and logged, so
		// Modulus and Exponent keep whatever the template held.
		try{
			nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Modulus");
			if(nodeList != null && nodeList.getLength() > 0){
				nodeList.item(0).setTextContent(Base64.encode(((RSAPublicKey)x509Cert.getPublicKey()).getModulus()));
			}

			nodeList = mXMLDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Exponent");
			if(nodeList != null && nodeList.getLength() > 0){
				nodeList.item(0).setTextContent(Base64.encode(((RSAPublicKey)x509Cert.getPublicKey()).getPublicExponent()));
			}
		}catch(ClassCastException e){
			log.debug("May be GPKI Cert !!");
		}
	}

	/**
	 * Hashes the text of the first DigestValue in document order across the whole document, not
	 * only inside SignedInfo, and stores the Base64 of the SHA-1 result as mDocumentID.
	 */
	private void setDocumentID() throws XMLSecurityException {
		NodeList digestList = mXMLSignedInfoNode.getOwnerDocument().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
		
		// check node and get textvalue in <ds:DigestValue> tag.
		if ( digestList != null && digestList.getLength() > 0) {
			String szDigestValue = digestList.item(0).getTextContent();

			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				
				// getBytes() uses the platform default charset; Base64 digest text is ASCII, so
				// the bytes hashed are the same on common platforms.
				byte[] binDigest = md.digest(szDigestValue.getBytes()); 
				
				mDocumentID = Base64.encode(binDigest);
			} catch (NoSuchAlgorithmException e) {
				// Reached only if the runtime has no SHA1 MessageDigest provider.
				throw new XMLSecurityException(this, "Make document id fail.");
			}
		} else {
			throw new XMLSecurityException(this, "Can't find <ds:DigestValue> element.");
		}
	}

	/**
	 * Writes the node through XMLUtils.outputDOM into a memory buffer and decodes the bytes as
	 * UTF-8; the flag controls whether an XML declaration is written.
	 */
	private String convertDomToString(Node contextNode, boolean bXMLDeclaration) throws UnsupportedEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLUtils.outputDOM(contextNode, baos, bXMLDeclaration);
		
		return baos.toString("UTF-8");
	}
}
