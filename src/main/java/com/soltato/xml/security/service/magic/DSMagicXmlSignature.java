/*
 * Wraps one XML document to produce or check an enveloped XML signature. For signing, callers
 * construct it with the document, register a signer with setSigner, and optionally add references,
 * a config map and a signature location. sign() then parses the document, picks signature and
 * digest algorithm URIs from the certificate, inserts and fills the signature element, and keeps
 * the serialized result in doc. For checking, verify() parses the stored bytes and validates every
 * Signature element against the certificate in its own KeyInfo, optionally checking that
 * certificate's validity and path. It then removes the Signature elements and stores the remaining
 * document back in docByte for getVerify and getVerifyDoc.
 */
package com.soltato.xml.security.service.magic;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.JCAOSCrypto;
import com.soltato.xml.security.Init;
import com.soltato.xml.security.algorithms.JCEMapper;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.keys.KeyInfo;
import com.soltato.xml.security.service.kcs.DSXmlService;
import com.soltato.xml.security.signature.InvalidSignatureValueException;
import com.soltato.xml.security.signature.XMLSignature;
import com.soltato.xml.security.signature.XMLSignatureException;
import com.soltato.xml.security.transforms.Transforms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.NoSuchPaddingException;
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
 * Instances keep per-call state in fields (input bytes, signer, references, last certificate and
 * parsed document), so the setters must run before sign() or verify() on the same object.
 */
public class DSMagicXmlSignature extends com.soltato.xml.security.service.DSXMLSignature {
	//Canonicalization Algorithm
	public static final String CANON_NONE = "";
	public static final String CANON_C14N_NOC = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";			//C14N NoComments
	public static final String CANON_C14N_COM = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";			//C14N WithComments
	public static final String CANON_EXC_C14N_NOC = "http://www.w3.org/2001/10/xml-exc-c14n#";	//EXC_C14N NoComments
	public static final String CANON_EXC_C14N_COM = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";	//EXC_C14N WithComments

	//Signature Algorithm
	public static final String SIGNATURE_NONE = "";
	public static final String HMAC_SHA1 = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	public static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	public static final String KCDSA_SHA1 = "http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha1";
	public static final String KCDSA_HAS160 = "http://www.tta.or.kr/2002/11/xmldsig#KCDSA-HAS160";

	//Hash Algorithm
	public static final String HASH_NONE = "";
	public static final String HASH_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
	public static final String HASH_HAS160 = "http://www.tta.or.kr/2002/11/xmldsig#has160";
	public static final String HASH_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

	/**
	 * Holds the serialized signed document after sign(), or the decoded verified document after
	 * getVerifyDoc().
	 */
	private String doc = "";
	/**
	 * Input document bytes; signature() clears it after parsing, and _verify replaces it with the
	 * document minus its Signature elements.
	 */
	private byte[] docByte = null;
	private String canonical = "";			// canonical method
	private byte[] cert = null;		// signer's certificate
	private PrivateKey privateKey = null;	// signer's privatekey
	/**
	 * Lower-cased signature algorithm name of the signer's certificate, matched in signature() by
	 * a prefix such as "sha256withrsa" or by an OID string.
	 */
	private String signatureAlgo = "";		// signature algorithm of the signer's certificate
	/**
	 * One map per reference with keys REF_ID, CANON and XPATH; entries are signed in insertion
	 * order and duplicates are kept.
	 */
	private ArrayList<HashMap<String,String>> arlRef = null;	// reference document
	/**
	 * Shared by all instances; used both to turn String input into bytes and to decode bytes back
	 * for parsing and output.
	 */
	private static String encodingType = "UTF-8";
	/**
	 * Optional keys read by this class: signatureAlgorithm, digestAlgorithm, bXMLDeclaration,
	 * validateCheck and confFilePath.
	 */
	private HashMap<String,String> signatureConfig = null;	// signature Configuration
	/**
	 * Tag names used by signature(); a null or empty rootNode means the signature goes under the
	 * document element.
	 */
	private String rootNode = "";
	private String insertNode = "";

	/**
	 * Certificate taken from the KeyInfo of the last Signature element checked by _verify; getCert
	 * and checkValidateCert read it.
	 */
	private X509Certificate _cert = null;
	private Document _signedDoc = null;
	/**
	 * Passed to domToString to decide whether the XML declaration is written; only the
	 * bXMLDeclaration config entry changes it, and the change persists across later calls.
	 */
	private boolean bXMLDeclaration = true;

	static {
		// Runs once on class load, so the provider exists before signature() selects it by id
		// through JCEMapper.
		JCAOSProvider.installProvider();
	}

	/**
	 * DSMagicXmlSignature class constructor
	 * @param xml XML document (byte[] type)
	 * @param canonicalMethod XML canonicalization algorithm
	 */
	public DSMagicXmlSignature(byte[] xml, String canonicalMethod) throws IllegalArgumentException{
		// Rejects null or zero-length input up front, so later parsing never receives an empty
		// document.
		if(xml == null || xml.length == 0) {throw new IllegalArgumentException("The input value(XML doc) is null or empty.");}
		// Runs in every constructor path, since the other constructors all delegate here.
		Init.init();
		this.docByte = xml;

		// A null method keeps the field's initial value.
		if(canonicalMethod != null)
			this.canonical = canonicalMethod;

		this.arlRef = new ArrayList<HashMap<String,String>>();
	}
	
	/**
	 * DSMagicXmlSignature class constructor
	 * @param xml XML document (String type)
	 * @param canonicalMethod XML canonicalization algorithm
	 */
	public DSMagicXmlSignature(String xml, String canonicalMethod) throws UnsupportedEncodingException {
		// Encodes with the shared encodingType (UTF-8), so signature() and _verify decode the
		// bytes with the same charset.
		this(xml.getBytes(encodingType), canonicalMethod);
	}
	
	/**
	 * DSMagicXmlSignature class constructor
	 * @param xml XML document(byte[] type)
	 */
	public DSMagicXmlSignature(byte[] xml) throws IllegalArgumentException{
		this(xml, null);
	}
	
	/**
	 * DSMagicXmlSignature class constructor
	 * @param xml XML document(String type)
	 */
	public DSMagicXmlSignature(String xml) throws IllegalArgumentException, UnsupportedEncodingException {
		this(xml.getBytes(encodingType));
	}

	/**
	 * XMLSignature config
	 * @param config key, value
	 */
	public void setXMLSignatureConfig(HashMap<String,String> config) {
		this.signatureConfig = config;
	}

	/**
	 * Add Reference Document
	 * @param referenceID Reference ID
	 * @param canonicalMethod Reference Canonicalization algorithm
	 * @param xpath XPath
	 */
	public void addReference(String referenceID, String canonicalMethod, String xpath) throws NullPointerException{
		// Only the ID is required; a null canonicalization or XPath is stored as is and later
		// skipped in signature().
		if(referenceID == null) throw new NullPointerException("reference id is null");

		HashMap<String,String> hm = new HashMap<String,String>();

		hm.put("REF_ID", referenceID);
		hm.put("CANON", canonicalMethod);
		hm.put("XPATH", xpath);

		this.arlRef.add(hm);
	}
	
	/**
	 * Add Reference Document
	 * @param referenceID Reference ID URI
	 * @param canonicalMethod Reference Canonicalization algorithm
	 */
	
	public void addReference(String referenceID, String canonicalMethod) {
		// An empty XPath makes signature() add no XPath transform for this reference.
		addReference(referenceID, canonicalMethod, "");
	}

	/**
	 * Sign XML with XMLDSIG
	 * @return signed document
	 */
	public String sign() throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException {
		// signature() writes its result into doc instead of returning it.
		signature();
		return this.doc;
	}

	/**
	 * Sign XML with XMLDSIG
	 * @return always null; the signed document is returned by sign()
	 */
	public byte[] signature() throws CertificateException, XMLSignatureException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, NoSuchAlgorithmException, XMLSecurityException {
		// Selects the provider installed in the static block for this signing run; _verify resets
		// the selection.
		JCEMapper.setProviderId("JCAOS");

		// These defaults survive only where the branches below leave them, as in the DSA branch
		// and the last KCDSA branch, which keep the SHA-256 digest.
		String sigAlgo = RSA_SHA256;
		String digestAlgo = HASH_SHA256;
		X509Certificate x509Cert = null;

		// Rebuilds a standard certificate from the encoded bytes stored by setSigner, so setSigner
		// must be called before signing.
		x509Cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(this.cert));

		// The key algorithm picks the family; for RSA the certificate's own signature algorithm
		// picks the hash. Example: a certificate signed with "SHA256withRSA" leaves
		// "sha256withrsa" in signatureAlgo, giving rsa-sha256 with a SHA-256 digest. The OIDs
		// checked alongside are the PKCS #1 sha256/384/512WithRSAEncryption identifiers.
		String pubKeyAlgo = x509Cert.getPublicKey().getAlgorithm();
		if(pubKeyAlgo.equalsIgnoreCase("DSA"))  {						//DSA
			sigAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
		}
		else if(pubKeyAlgo.equalsIgnoreCase("RSA")) {					//RSA
			if(signatureAlgo.startsWith("sha256withrsa") || signatureAlgo.equals("1.2.840.113549.1.1.11"))
			{
				sigAlgo = RSA_SHA256;
				digestAlgo = HASH_SHA256;
			}
			else if(signatureAlgo.startsWith("sha384withrsa") || signatureAlgo.equals("1.2.840.113549.1.1.12"))
			{
				sigAlgo = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
				digestAlgo = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			}
			else if(signatureAlgo.startsWith("sha512withrsa") || signatureAlgo.equals("1.2.840.113549.1.1.13"))
			{
				sigAlgo = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
				digestAlgo = "http://www.w3.org/2001/04/xmlenc#sha512";
			}
			else
			{
				// Any other RSA certificate signature algorithm, such as SHA-1 with RSA, falls
				// back to rsa-sha1 with a SHA-1 digest.
				sigAlgo = RSA_SHA1;
				digestAlgo = HASH_SHA1;
			}
		}
		else if(pubKeyAlgo.equalsIgnoreCase("1.2.410.200004.1.21")) {	//KCDSAwithSHA1
			sigAlgo = KCDSA_SHA1;
			digestAlgo = HASH_SHA1;
		}
		else if(pubKeyAlgo.equalsIgnoreCase("1.2.410.200004.1.38")) {
			sigAlgo = "http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha256";
		}
		else
			throw new NoSuchAlgorithmException("Unknown Signature Algorithm ("+pubKeyAlgo+")");

		// Set signature option
		if(signatureConfig != null) {
			// Config entries override the computed choices without checking that they match the
			// key.
			if(signatureConfig.containsKey("signatureAlgorithm"))
				sigAlgo = signatureConfig.get("signatureAlgorithm");
			if(signatureConfig.containsKey("digestAlgorithm"))
				digestAlgo = signatureConfig.get("digestAlgorithm");
			if(signatureConfig.containsKey("bXMLDeclaration"))
				this.bXMLDeclaration = signatureConfig.get("bXMLDeclaration").equals("true");
		}

		// document builder-parser
		Document document = docbuilder(new String(this.docByte, encodingType));
		// The input bytes are dropped once parsed; the serialized output goes to doc instead.
		this.docByte = null;

		// Create signature
		XMLSignature sig = new XMLSignature(document, "http://www.w3.org/2000/xmlns/", sigAlgo, this.canonical, 1);

		// Append for signature element
		if(this.rootNode == null || this.rootNode.equals("")) {
			// Default placement: the signature element becomes the last child of the root element.
			Node n = document.getDocumentElement();
			n.appendChild (sig.getElement());
		} else {
			// getElementsByTagName matches tag names anywhere in the document, so the first match
			// in document order is used.
			NodeList nl = document.getElementsByTagName(this.rootNode);
			Element root = (Element)nl.item(0);
			if(root == null) {
				throw new XMLSignatureException("transform.NotFoundInSignatureElement");
			}
			// The insertion point is likewise the first element anywhere with that tag name; when
			// none matches, the signature is appended as the last child of root.
			nl = document.getElementsByTagName(this.insertNode);
			Element insertElement = (Element)nl.item(0);
			if(insertElement == null) {
				root.appendChild(sig.getElement());
			} else {
				root.insertBefore(sig.getElement(), insertElement);
			}
		}

		// Add reference documents
		if(this.arlRef.size() > 0) {
			Transforms transforms = null;

			// Each reference gets its own Transforms, and the enveloped-signature transform comes
			// first so the signature element itself is left out of the digest.
			for(int i=0; i< this.arlRef.size(); i++) {
				transforms = new Transforms(document);
				transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

				// Set canonicalization method for reference
				String tran = this.arlRef.get(i).get("CANON");

				// Example: addReference("", CANON_EXC_C14N_NOC) yields the transforms
				// enveloped-signature then exclusive C14N, with no XPath step.
				if(tran != null && !tran.equals(""))
					transforms.addTransform(tran);

				// Set Xpath for reference
				String XPATH_QUERY = this.arlRef.get(i).get("XPATH");
				// The query is wrapped in a ds:XPath element in the XMLDSig namespace and attached
				// as the parameter of the XPath filter transform.
				if(XPATH_QUERY != null && !XPATH_QUERY.equals("")) {
					Element xpath = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "XPath");

					xpath.appendChild(document.createTextNode(XPATH_QUERY));
					xpath.setPrefix("ds");
					transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpath);
				}

				// Set reference id
				String refId = this.arlRef.get(i).get("REF_ID");

				// Every reference is digested with the same digestAlgo chosen above.
				sig.addDocument(refId, transforms, digestAlgo);
			}
		}

		// RSA keys also get their public key value in KeyInfo; every key type then gets the X509
		// certificate data.
		if(pubKeyAlgo.equalsIgnoreCase("RSA"))  {						//RSA
			sig.addKeyInfoRSA(x509Cert.getPublicKey());
		}

		// Adding X509 Data to KeyInfo
		sig.addKeyInfo(x509Cert);

		// Sign XML document
		sig.sign(this.privateKey);

		// Serializes the whole document, including the new signature; sign() returns this string.
		this.doc = DSXmlService.domToString(document, this.bXMLDeclaration);

		return null;
	}

	/**
	 * Set Signer key pairs
	 * @param cert certificate
	 * @param prikey privatekey
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeySpecException 
	 * @throws IOException 
	 * @throws IllegalArgumentException 
	 */
	public void setSigner(com.soltato.jcaos.x509.X509Certificate cert, PKCS8PrivateKeyInfo prikey) throws IllegalArgumentException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException  {
		if(cert == null) throw new IllegalArgumentException("The input value(cert) is null.");
		if(prikey == null) throw new IllegalArgumentException("The input value(privateKey) is null.");

		// Encoded bytes are stored so signature() can rebuild a standard X509Certificate from
		// them.
		this.cert = cert.getEncoded();

		this.signatureAlgo = cert.getSigAlgName().toLowerCase();

		// the private key is kept once it has been set
		if(this.privateKey == null) {
			// The KeyFactory algorithm comes from decoding the same PKCS#8 bytes, so the spec and
			// the factory match. A later call with a different key replaces only cert and
			// signatureAlgo.
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(prikey.getEncoded());
			KeyFactory kf =
				KeyFactory.getInstance(PKCS8PrivateKeyInfo.getInstance(prikey.getEncoded()).getPrivateKey().getAlgorithm());
			this.privateKey = kf.generatePrivate(ks);
		}
	}

	/**
	 * Set Signer certificate
	 * @param cert certificate
	 * @throws IllegalArgumentException 
	 */
	public void setSigner(com.soltato.jcaos.x509.X509Certificate cert) {
		// Sets only the certificate; signing still needs a private key from an earlier setSigner
		// call that took one.
		if(cert == null) throw new IllegalArgumentException("The input value(cert) is null.");

		this.cert = cert.getEncoded();

		this.signatureAlgo = cert.getSigAlgName().toLowerCase();
	}

	/**
	 * Set Signer key pairs
	 * @param baCert certificate
	 * @param baPrikey privatekey bytes
	 * @param pwd password of privatekey
	 */
	@Deprecated
	public void setSigner(byte[] baCert, byte[] baPrikey, String pwd) 
		throws IOException,
               ParsingException,
               AlgorithmException,
               NoSuchAlgorithmException,
               NoSuchPaddingException,
               NoSuchProviderException,
               NoSuchModeException,
               InvalidKeyException,
               ConfirmPasswordException, 
               InvalidAlgorithmParameterException,
               IllegalArgumentException, InvalidKeySpecException {

		if(baCert == null) throw new IllegalArgumentException("The input value(cert) is null.");
		if(baPrikey == null) throw new IllegalArgumentException("The input value(privateKey) is null.");
		// A password is required because the key bytes are decrypted as encrypted PKCS#8 before
		// delegating to the two-argument setSigner.
		if(pwd == null || pwd.equals("")) throw new IllegalArgumentException("The input value(password) is null or empty.");

		com.soltato.jcaos.x509.X509Certificate cert = com.soltato.jcaos.x509.X509Certificate.getInstance(baCert);
		PKCS8 pkcs8 = new PKCS8(pwd);
		PKCS8PrivateKeyInfo prikey = pkcs8.decrypt(baPrikey);

		setSigner(cert, prikey);
	}

	/**
	 * Signature validation with XMLDSIG
	 */
	public void verify() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException {
		_verify(false);
	}

	public void verifyAddPreamble() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException {
		_verify(true);
	}

	private void _verify(boolean AddPreamble) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException {
		// Clears the provider id that signature() sets, so verification does not use that
		// selection.
		JCEMapper.setProviderId(null);

		boolean coreValidity = false;

		// document builder-parser
		this._signedDoc = docbuilder(new String(this.docByte, encodingType));

		// get signature node
		NodeList nl = this._signedDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		// A document with no XMLDSig Signature element counts as a failure, not as trivially
		// valid.
		if (nl.getLength() == 0) {
			throw new XMLSignatureException("transform.NotFoundInSignatureElement");
		}

		XMLSignature sig = null;
		X509Certificate cert = null;

		// Every Signature element must verify; the first failing one throws, and any later ones
		// are not checked.
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node != null) {	
				sig = new XMLSignature( (Element) (node), "", 1);
				KeyInfo keyInfo = sig.getKeyInfo();
				// each signature is checked with the certificate of its own KeyInfo
				cert = keyInfo != null ? keyInfo.getX509Certificate() : null;
				this._cert = cert;

				// The certificate check runs only when validateCheck is exactly "CRL", and it runs
				// before the signature value check.
				if(this.signatureConfig != null && "CRL".equals(this.signatureConfig.get("validateCheck"))) {
					checkValidateCert();
				}

				coreValidity = sig.checkSignatureValue(cert);

				if(!coreValidity) {
					throw new InvalidSignatureValueException("signature.Verification.SignatureError");
				}
			}
		}

		// Remove the verified signature elements
		nl = this._signedDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		// The NodeList is live, so removing item(0) shrinks it; the loop ends when no Signature
		// element remains.
		while(nl.getLength() > 0) {
			Element sigEl = (Element)nl.item(0);
			Node root = sigEl.getParentNode();
			root.removeChild(sigEl);
		}

		// The stripped document replaces the input bytes, so getVerify, getVerifyDoc and a
		// repeated _verify all see the document without signatures.
		this.docByte = DSXmlService.domToString(this._signedDoc, this.bXMLDeclaration).getBytes(DSMagicXmlSignature.encodingType);

	}

	/**
	 * Get signer's certificate
	 * @return signer's certificate
	 */
	public X509Certificate getCert() throws NullPointerException{
		// _cert is set only by _verify, so calling this before verify throws.
		if(this._cert == null) {
			throw new NullPointerException("Can not find Certificate");
		} else {
			return this._cert;
		}
	}

	/**
	 * Validate signer's certificate
	 */
	private void checkValidateCert() throws XMLSecurityException, CertificateExpiredException, CertificateNotYetValidException, CTLException {
		JCAOSCrypto jCrypto = null;

		try {
			// Checks against the current time and rethrows with a clearer prefix on the message.
			this._cert.checkValidity();
		} catch(CertificateExpiredException e) {
			throw new CertificateExpiredException("Certificate Expired. "+e.getMessage());
		} catch(CertificateNotYetValidException e) {
			throw new CertificateNotYetValidException("Certificate not yet Valid. "+e.getMessage());
		}
		jCrypto = new JCAOSCrypto();
		try {
			Properties prop = new Properties();
			// confFilePath from the config is handed to the path check. Failures are rethrown as
			// CTLException with the same message.
			prop.setProperty("confFilePath", this.signatureConfig.get("confFilePath"));
			jCrypto.validateCertPath( new X509Certificate[] {this._cert}, prop );
		} catch(WSSecurityException e) {
			throw new CTLException(e.getMessage());
		}
	}

	/**
	 * Parse xml string, get document
	 * @param xml XML document
	 * @return Document
	 */
	private Document docbuilder(String xml) throws ParserConfigurationException, SAXException, IOException {
		Document d = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookup in _verify and for
		// the namespaced signature elements.
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = null;

		db = dbf.newDocumentBuilder();

		InputSource is = new InputSource();
		// Trimming removes leading and trailing whitespace, so whitespace before the XML
		// declaration does not break parsing.
		is.setCharacterStream(new StringReader(xml.trim()));
		d = db.parse(is);

		return d;
	}

	/**
	 * Set signature location
	 * @param rootNd node name where the signature will be created.
	 * @param insertNd insert node under rootNd
	 */
	public void setSignatureLocation(String rootNd, String insertNd) {
		// Both names are only stored here; signature() resolves them when it runs.
		this.rootNode = rootNd;
		this.insertNode = insertNd;
	}

	/**
	 * Return signature validation result
	 * @return document
	 */
	public byte[] getVerify() throws Exception{			
		// Before verify this returns the original input bytes; after verify, the document with its
		// signatures removed.
		return this.docByte;
	}

	/**
	 * Return signature validation document
	 * @return document
	 */
	public String getVerifyDoc() throws UnsupportedEncodingException {
		// Also overwrites doc, so a signed result held there from sign() is replaced.
		this.doc = new String(this.docByte, encodingType);
		return this.doc;
	}

	/**
	 * Get signed document
	 * @return document
	 */
	public Document getXMLDoc() throws NullPointerException{
		// _signedDoc is set only by _verify; after a successful verify it is the same DOM from
		// which the signatures were removed.
		if(this._signedDoc == null) {
			throw new NullPointerException("The XML document is not setted.");
		} else {
			return this._signedDoc;
		}
	}

}
