package com.soltato.xml.security.service.nts;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.xml.security.Init;
import com.soltato.xml.security.algorithms.JCEMapper;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.keys.KeyInfo;
import com.soltato.xml.security.signature.InvalidSignatureValueException;
import com.soltato.xml.security.signature.ObjectContainer;
import com.soltato.xml.security.signature.XMLSignature;
import com.soltato.xml.security.signature.XMLSignatureException;
import com.soltato.xml.security.transforms.Transforms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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
 * XML SIG Service Interface<br>
 * XML 전자서명을 위한 전자서명 기본 인터페이스 클래스<br>
 * <pre>
 * [요약]
 * DOM 문서의 전자서명에 대한 서비스를 실행한다.
 * 
 * [목적]
 * XML 전자서명을 위한 기본 DOCUMENT<br>
 * 
 * [처리방안]
 * XMLSig 에 대한 전자서명/검증 기본 클래스.<br>
 * document 안에 sign 변환 정보를 넣어, 전자서명에 필요한 정보를 담는다.<br>
 * document 안의 signature element 가 있는 경우, 해당 signature 정보를 가져와 검증한다.<br>
 * </pre>
 */

public class DSXMLSignature {
		//////////////////////////////////////////////
		// Signer sign type preference table [BEGIN]
		/**
		 * 정규화 방법 - 없음
		 */
		public static final String CANON_NONE			=	"";
		
		/**
		 * 정규화 방법 - 주석제거
		 */
		public static final String CANON_C14N_NOC		=	"http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		/**
		 * 정규화 방법 - 주석포함
		 */
		public static final String CANON_C14N_COM		= 	"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
		/**
		 * 정규화 방법(exclusive) - 주석제거
		 */
		public static final String CANON_EXC_C14N_NOC	=	"http://www.w3.org/2001/10/xml-exc-c14n#";
		/**
		 * 정규화 방법(exclusive) - 주석포함
		 */
		public static final String CANON_EXC_C14N_COM	=	"http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
		 
		/**
		 * 전자서명 방법 - 없음
		 */
		public static final String SIGNATURE_NONE		=	"";
		/**
		 * 전자서명 방법 - HMAC-SHA1
		 */
		public static final String HMAC_SHA1			=	"http://www.w3.org/2000/09/xmldsig#hmac-sha1";
		/**
		 * 전자서명 방법 - RSA-SHA1
		 */
		public static final String RSA_SHA1				=	"http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		/**
		 * 전자서명 방법 - RSA-SHA256
		 */
		public static final String RSA_SHA256			=	"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		/**
		 * 전자서명 방법 - KCDSA-SHA1
		 */
		public static final String KCDSA_SHA1			=	"http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha1";
		/**
		 * 전자서명 방법 - KCDSA-HAS160
		 */
		public static final String KCDSA_HAS160			=	"http://www.tta.or.kr/2002/11/xmldsig#KCDSA-HAS160";
		
		/**
		 * 해쉬 알고리즘 - 없음
		 */
		public static final String HASH_NONE			=	"";
		/**
		 * 해쉬 알고리즘 - SHA1
		 */
		public static final String HASH_SHA1			=	"http://www.w3.org/2000/09/xmldsig#sha1";
		/**
		 * 해쉬 알고리즘 - HAS160
		 */
		public static final String HASH_HAS160			=	"http://www.tta.or.kr/2002/11/xmldsig#has160";
		
		/**
		 * 해쉬 알고리즘 - SHA-256
		 */
		public static final String HASH_SHA256			=	"http://www.w3.org/2001/04/xmlenc#sha256";
		
		static {
			// Installs the provider once when the class loads, before any instance can sign or
			// verify.
			JCAOSProvider.installProvider();
		}
		// Signer sign type preference table [END]
		/////////////////////////////////////////////
		
		
		// 서명하고자하는 문서
		private String doc 			= "";
		/**
		 * Holds the input bytes; verify() replaces it with the document after all Signature
		 * elements are removed.
		 */
		private byte[] docByte      = null;
		
		// 서명하고자하는 문서의 정규화타입... follow to Constant Field Values
		private String canonical 	= "";			// 문서 정규화 타입	
		
		// 서명자 인증서(encoded)
		private byte[] cert 		= null;
		// 서명private키
		private PrivateKey privateKey = null;
		// 서명자 서명알고리즘명
		private String signatureAlgo = "";
		
		// 참조할 Reference URI
		private ArrayList<HashMap<String, String>> arlRef = null;

		/**
		 * Shared by every instance and used in both directions, string to bytes and bytes to
		 * string, so input and output use the same charset.
		 */
		private static String encodingType = "UTF-8";
		// 서명위치설정값
		private String rootNode = "";
		private String insertNode = "";
		
		// 검증할 문서의 인증서
		private X509Certificate _cert = null;

		/**
		 * Set only by verify(); null until verify() has parsed a document.
		 */
		private Document _signedDoc = null;
		
	/**
	 * 생성자 - 입력받은 XML 문서와 정규화 방법을 설정 하여 생성합니다.<br>
	 * @param 	xml	전자서명 하고자 하는 XML 문서의 byte[]배열
	 * @param 	canonicalMethod	전자서명 하고자 하는 XML 문서의 정규화타입
	 * @exception	IllegalArgumentException	입력에 대한 파라미터가 null값이 넘어올 경우
	 */
	public DSXMLSignature(byte[] xml, String canonicalMethod) throws IllegalArgumentException {
		// 입력 XML 문서가 null인 경우
		if (xml == null || xml.length == 0)
			throw new IllegalArgumentException("XML doc is null.");
		
		Init.init();
		
		// Stores the caller's array itself rather than a copy.
		this.docByte = xml;
		// A null method keeps the empty default, CANON_NONE.
		if (canonicalMethod != null)
			this.canonical = canonicalMethod;			// 정규화 방법 입력
		arlRef = new ArrayList<HashMap<String, String>>();	// 식별자정보 초기화
	}

	/**
	 * 생성자 - 입력받은 XML 문서와 정규화 방법을 설정 하여 생성합니다.<br>
	 * @param 	xml	전자서명 하고자 하는 XML 문서
	 * @param 	canonicalMethod	전자서명 하고자 하는 XML 문서의 정규화타입
	 * @exception	IllegalArgumentException	입력에 대한 파라미터가 null값이 넘어올 경우
	 * @throws 	UnsupportedEncodingException	지원되지 않는 인코딩으로 변환할때 발생합니다.
	 * @see	com.soltato.xml.security.service.nts.DSXMLSignature#DSXMLSignature(String)
	 */
	public DSXMLSignature(String xml, String canonicalMethod) throws IllegalArgumentException, UnsupportedEncodingException {
		// A null string fails in getBytes before the byte[] constructor's check runs; an empty
		// string reaches that check and throws IllegalArgumentException.
		this(xml.getBytes(encodingType), canonicalMethod);
	}
	
	/**
	 * 생성자 - 입력받은 XML 문서로 생성합니다.<br>
	 * @param 	xml	전자서명 하고자 하는 XML 문서의 byte[]배열
	 * @exception	IllegalArgumentException	입력에 대한 파라미터가 null값이 넘어올 경우
	 */
	public DSXMLSignature(byte[] xml) throws IllegalArgumentException {
		this(xml, null);
	}
	
	/**
	 * 생성자 - 입력받은 XML 문서로 생성합니다.<br>
	 * @param 	xml	전자서명 하고자 하는 XML 문서
	 * @exception	IllegalArgumentException	입력에 대한 파라미터가 null값이 넘어올 경우
	 * @throws 	UnsupportedEncodingException	지원되지 않는 인코딩으로 변환할때 발생합니다.
	 * @see	com.soltato.xml.security.service.nts.DSXMLSignature#DSXMLSignature(String, String)
	 */
	public DSXMLSignature(String xml) throws IllegalArgumentException, UnsupportedEncodingException {
		this(xml.getBytes(encodingType));
	}
	
	/**
	 * 이 메서드를 이용하여, 서명하고자 하는 문서의 reference를 추가합니다.<br>
	 * @param 	referenceID		전자서명 하고자 하는 XML 문서의 reference의 URI
	 * @param 	canonicalMethod	전자서명 하고자 하는 XML 문서의 reference의 정규화타입
	 * @param 	xpath XML문서의 서명하고자 하는 URI의 xpath query string
	 * @exception NullPointerException ID가 null일경우 발생한다. 
	 */
	public void addReference(String referenceID, String canonicalMethod, String xpath) throws NullPointerException{
		if (referenceID == null)
			throw new NullPointerException("reference id is null");
		
		HashMap<String, String> hm = new HashMap<String, String>();
		// signature() reads these three keys; a null or empty CANON or XPATH means that transform
		// is not added.
		hm.put("REF_ID", referenceID);
		hm.put("CANON", canonicalMethod);
		hm.put("XPATH", xpath);
		
		arlRef.add(hm);
	}
	
	
	/**
	 * 이 메서드를 이용하여, 서명하고자 하는 문서의 reference를 추가합니다.<br>
	 * @param 	referenceID		전자서명 하고자 하는 XML 문서의 reference의 URI
	 * @param 	canonicalMethod	전자서명 하고자 하는 XML 문서의 reference의 정규화타입
	 * @exception NullPointerException ID가 null일경우 발생한다. 
	 * @see	com.soltato.xml.security.service.nts.DSXMLSignature#addReference(String, String, String)
	 */
	public void addReference(String referenceID, String canonicalMethod){
		// An empty xpath means no XPath transform is added for this reference.
		this.addReference(referenceID, canonicalMethod, "");
	}
	
	//////////////////////////////////////////////////////
	// XML SIGNATURE SIGN/VERIFY...	[BEGIN]
	//////////////////////////////////////////////////////
	
	/**
	 * 이 메서드를 이용하여, 서명된 문서 정보와 서명값이 포함된 문서(String)로 리턴합니다.<br>
	 * @see #signature()
	 * @return 서명 정보가 포함 된 전자문서 (XML Document)
	 * @throws XMLSignatureException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws UnsupportedEncodingException	지원되지 않는 인코딩으로 변환할때 발생합니다.
	 * @throws CertificateException
	 */
	public String sign() 
		throws CertificateException, 
			   UnsupportedEncodingException,
			   ParserConfigurationException, 
			   SAXException, 
			   IOException, 
			   XMLSecurityException, 
			   NoSuchAlgorithmException {
		
		// Always returns null; the signed document is left in doc, which is returned below.
		signature();

		return doc;
	}
	
	/**
	 * 이 메서드를 이용하여, 문서에 서명을 생성합니다. 서명된 문서는 sign()으로 얻습니다.<br>
	 * <pre>
	 * [입력 DOC]
	 * &lt;A&gt;
	  	&lt;B&gt;
			&lt;C/&gt;
		&lt;/B&gt;
 	 * &lt;/A&gt;
	 * 
	 * [출력 DOC]
	 * 1. 서명 위치가 지정되지 않았을 때	- 최상위 element 에 Signature 를 생성한다.
	 *  &lt;A&gt;
			&lt;B&gt;
				&lt;C/&gt;
			&lt;/B&gt;
			&lt;Signature&gt;
			&lt;/Signature&gt;
  	 *  &lt;/A&gt;
	 * 
  	 * 2. 서명 위치가 지정되었을 때 - 지정된 루트 element 안에 Signature를 생성한다.
  	* &lt;A&gt;
			&lt;B&gt;
				&lt;C/&gt;
				&lt;Signature&gt;
				&lt;/Signature&gt;
			&lt;/B&gt;
  	* &lt;/A&gt;
  	 * 
	 * </pre>
	 * @return 항상 null
	 * @throws CertificateException
	 * @throws XMLSignatureException
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XMLSecurityException 
	 * @throws NoSuchAlgorithmException 
	 */
	public byte[] signature() 
		throws CertificateException, 
			   XMLSignatureException, 
			   UnsupportedEncodingException,
			   ParserConfigurationException, 
			   SAXException, 
			   IOException, 
			   NoSuchAlgorithmException, 
			   XMLSecurityException {
		
		// 입력받은 xml
		Document document = null;
		// 서명클래스
		XMLSignature sig = null;	
		
		// Set on the class, so it also applies to any later signing or verifying until it is
		// changed again, as verify() does.
		JCEMapper.setProviderId("JCAOS");
		String sigAlgo = RSA_SHA256;
		
		String digestAlgo = HASH_SHA256;
	
		String pubKeyAlgo = "";		// 사용자 공개키 알고리즘
		X509Certificate x509Cert = null;
		
		boolean bEnvelopingSig = false;		// Enveloping 서명 여부
	
		// 사용자 공개키 알고리즘명
		x509Cert = (X509Certificate)CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(this.cert));
		// setSigner must run first; this.cert is only filled there.
		pubKeyAlgo = x509Cert.getPublicKey().getAlgorithm();
    	
    	if(pubKeyAlgo.equalsIgnoreCase("DSA")) {
			// Only the signature method changes for DSA; the digest stays at the SHA-256 default.
			sigAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    	} else if(pubKeyAlgo.equalsIgnoreCase("RSA")) {
			// signatureAlgo is the certificate's own algorithm name, lowercased in setSigner, e.g.
			// "SHA256withRSA" becomes "sha256withrsa". Any other name, including the empty
			// default, falls through to RSA-SHA1.
			if (this.signatureAlgo.startsWith("sha256withrsa") || this.signatureAlgo.equals("1.2.840.113549.1.1.11")){
				sigAlgo = RSA_SHA256;
				digestAlgo = HASH_SHA256;
			} else if (this.signatureAlgo.startsWith("sha384withrsa") || this.signatureAlgo.equals("1.2.840.113549.1.1.12")){
				sigAlgo = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
				digestAlgo = "http://www.w3.org/2001/04/xmldsig-more#sha384";
			} else if (this.signatureAlgo.startsWith("sha512withrsa") || this.signatureAlgo.equals("1.2.840.113549.1.1.13")){
				sigAlgo = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
				digestAlgo = "http://www.w3.org/2001/04/xmlenc#sha512";
			} else { 
				sigAlgo = RSA_SHA1;
				digestAlgo = HASH_SHA1;
			}
			
    	} else if(pubKeyAlgo.equalsIgnoreCase("1.2.410.200004.1.21")) {
			sigAlgo = KCDSA_SHA1;
			digestAlgo = HASH_SHA1;
			
		// KCDSA
    	} else if(pubKeyAlgo.equalsIgnoreCase("1.2.410.200004.1.38")) {
			// The digest keeps the SHA-256 default.
			sigAlgo = "http://www.tta.or.kr/2002/11/xmldsig#kcdsa-sha256";
    	} else {
			// Throws before any parsing when the key algorithm matches no branch above.
			throw new NoSuchAlgorithmException("Unknown Signature Algorithm (" + pubKeyAlgo + ")");
    	}
    	
    	// Enveloping Signature인 경우
		if (this.rootNode != null && this.rootNode.equals("Signature")) {
			bEnvelopingSig = true;	
			// Enveloping: signing starts from an empty document so the Signature element becomes
			// its document element, and the input is carried inside an Object.
			document = this.docbuilder(null);
			
		// 이외의 경우
		} else {
			// xml파싱
			document = this.docbuilder(new String(this.docByte, this.encodingType));
		}
		
		// signature라인의 새로운 XMLSignature 생성
		sig = new XMLSignature(document, "http://www.w3.org/2000/xmlns/", sigAlgo, canonical, 2); 
		
		// Enveloping Signature인 경우
		if (this.rootNode != null && this.rootNode.equals("Signature")) {
			document.appendChild( sig.getElement() );
			
			Document objDoc = this.docbuilder(new String(this.docByte, this.encodingType));
			// XML문서의 최상위 Element 취득
			Element objEle = objDoc.getDocumentElement();
			// 외부 DOM 트리의 Element Node를 Import 한다. 외부 트리에 대한 사본이며, indempotent함.
			Node docObjNode = document.importNode(objEle, true);
			// importNode returns a node owned by document, so the container is built in the
			// signing document.
			ObjectContainer objectContainer = new ObjectContainer(docObjNode.getOwnerDocument());
			
			// URI와 ID 명은 일치해야 한다.
			if (arlRef != null && arlRef.size() > 0) {
				// Only the first reference names the Object. Its URI must carry a one-character
				// prefix, e.g. "#data" gives Object id "data", so the reference resolves to the
				// Object.
				String refId = arlRef.get(0).get("REF_ID").substring(1);
				objectContainer.setId(refId);

				objectContainer.appendChild(docObjNode);
				sig.appendObject(objectContainer);
			}
			
		// 서명 위치가 지정된 경우
		} else if (this.rootNode != null && !this.rootNode.equals("")) {
			// signature를 삽입할 루트 element 검색
			NodeList nl = document.getElementsByTagName(this.rootNode);
			// Only the first element with this tag name is used, in document order.
			Element root = (Element)nl.item(0);
			
			// Element 존재 여부 검사
			if (root == null)
				throw new XMLSignatureException("transform.NotFoundInSignatureElement");
			
			// An insert name that matches nothing puts the Signature at the end of root.
			nl = document.getElementsByTagName(this.insertNode);
			Element insertElement = (Element)nl.item(0);
			
			if (insertElement == null) {
				root.appendChild( sig.getElement() );	
			} else {
				// DOM requires insertElement to be a direct child of root here, or insertBefore
				// throws.
				root.insertBefore(sig.getElement(), insertElement);
			}	
		}

		// 서명 위치가 지정되지 않은 경우
		else {
			// 최상위 element 에 signature 생성 
			Node n = document.getDocumentElement();
			n.appendChild( sig.getElement() );
		}

		if (this.arlRef.size() > 0) {
			Transforms transforms = null;
			// reference 정보를 서명객체에 등록
			for (int i = 0; i < this.arlRef.size(); i++) {
				// A fresh Transforms per reference, so transforms of one reference never leak into
				// the next.
				transforms = new Transforms(document);
				String tran = this.arlRef.get(i).get("CANON");
				
				if(tran != null && !tran.equals("")) {
					transforms.addTransform(tran);
				}

				// Enveloping 서명이 아닌 경우
				if (bEnvelopingSig == false) {
					// xpath 검색이 있는 경우
					String XPATH_QUERY = arlRef.get(i).get("XPATH");
					// XPath filtering applies only to non-enveloping signatures.
					if (XPATH_QUERY != null && !XPATH_QUERY.equals("")) {
						Element xpath = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "XPath");
						xpath.appendChild(document.createTextNode(XPATH_QUERY));
						// The XPath element is created in the dsig namespace with the ds prefix to
						// match the transform it is passed to.
						xpath.setPrefix("ds");

						transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpath);
					}
				}
					
				String refId = arlRef.get(i).get("REF_ID");
				// 변환이 없으면 빈 Transforms 엘리먼트를 두지 않는다 (검증할 수 없는 서명이 된다)
				sig.addDocument(refId, transforms.getTransforms().getLength() > 0 ? transforms : null, digestAlgo);
			}
		}

		// keyInfo에 인증서 정보를 기록한다.
    	if (pubKeyAlgo.equalsIgnoreCase("RSA"))
			sig.addKeyInfoRSA (x509Cert.getPublicKey());
    
    	sig.addKeyInfo(x509Cert);		// 서명자 X509Certificate 설정
    	// Runs after every reference and KeyInfo entry is added; the signing key is whatever
    	// setSigner stored last, or null if none was stored.
    	sig.sign(this.privateKey);		// xml서명
    	
    	// 처리된 Document 결과값
    	this.doc = com.soltato.xml.security.service.nts.DSXmlService.domToString(document);
    		
    	// 결과 문서는 doc 필드에 보관되며 sign()이 반환한다
    	return null;
	}

	/**
	 * 이 메서드를 이용 하여, 서명값을 생성하는 주체에 대한 정보(인증서)와 서명하고자 하는 개인키를 입력한다.<br>
	 * 개인키가 이미 설정되어 있으면 기존 개인키를 유지한다.<br>
	 * @param 	cert	서명값을 생성 할 서명자의 X509Certificate 객체
	 * @param 	prikey	서명하고자 하는 PKCS8PrivateKeyInfo 객체
	 * @exception	IllegalArgumentException	입력에 대한 파라미터가 null값이 넘어올 경우
	 */
	public void setSigner(com.soltato.jcaos.x509.X509Certificate cert, PKCS8PrivateKeyInfo prikey) throws IllegalArgumentException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, IOException
	{
		if (cert == null)
			throw new IllegalArgumentException("The input value(cert) is null.");
		
		if (prikey == null)
			throw new IllegalArgumentException("The input value(privateKey) is null.");
		
		// 인증서의 Encoded값 보관
		this.cert = cert.getEncoded();
		
		// 서명자의 알고리즘명
		signatureAlgo = cert.getSigAlgName().toLowerCase();

		// 개인키
		if(privateKey == null){
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(prikey.getEncoded());
			// The KeyFactory algorithm comes from the key info itself, e.g. an RSA key gives
			// KeyFactory "RSA".
			KeyFactory kf = KeyFactory.getInstance(PKCS8PrivateKeyInfo.getInstance(prikey.getEncoded()).getPrivateKey().getAlgorithm());
			this.privateKey = kf.generatePrivate(ks);
		}
	}
	
	
	/**
	 * 이 메서드를 이용 하여, 서명값을 생성하는 주체에 대한 정보(인증서)를 입력한다.<br>
	 * @param 	cert	서명값을 생성 할 서명자의 X509Certificate 객체
	 * @exception	IllegalArgumentException	입력에 대한 파라미터가 null값이 넘어올 경우
	 */
	public void setSigner(com.soltato.jcaos.x509.X509Certificate cert) {
		// Sets only the certificate; signing then uses a key stored by an earlier call, or none.
		if (cert == null) {
			throw new IllegalArgumentException("The input value(cert) is null.");
		}

		// 인증서의 Encoded값 보관
		this.cert = cert.getEncoded();
		// 서명자의 알고리즘명
		this.signatureAlgo = cert.getSigAlgName().toLowerCase();
	}
	
	
	/**
	 * 이 메서드를 이용하여, 서명값을 생성하는 주체에 대한 정보와 서명하고자 하는 개인키를 입력한다.<br>
	 * @param 	baCert	서명값을 생성 할 서명자의 인증서 byte
	 * @param 	baPrikey	서명하고자 하는 암호화된 개인키의 byte
	 * @param 	pwd	개인키 비밀번호
	 * @deprecated setSigner(X509Certificate cert, PKCS8PrivateKeyInfo prikey)로 대체
	 * @throws Exception 
	 */
	@Deprecated
	public void setSigner(byte[] baCert, byte[] baPrikey, String pwd) throws Exception
	{
		if (baCert == null)
		{
			throw new Exception("Invalid input Certificate");
		}
		if (baPrikey == null)
		{
			throw new Exception("Invalid input PrivateKey");
		}
		// Only the empty password is rejected here; a null password throws from equals.
		if (pwd.equals(""))
		{
			throw new Exception("Invalid input Password");
		}
		com.soltato.jcaos.x509.X509Certificate cert = com.soltato.jcaos.x509.X509Certificate.getInstance(baCert);
		PKCS8 pkcs8 = new PKCS8(pwd);
		PKCS8PrivateKeyInfo prikey = pkcs8.decrypt(baPrikey);
		// Delegates so the same checks and keep-existing-key rule apply.
		setSigner(cert, prikey);
	}
	//////////////////////////////////////////////////////
	// XML SIGNATURE SIGN/VERIFY...	[END]
	//////////////////////////////////////////////////////
	
	/**
	 * 이 메서드를 이용하여, 서명값이 포함 된 XML문서를 검증한다.<br>
	 * 문서의 Signature 엘리먼트를 찾아 KeyInfo의 인증서로 서명값을 검증한다.<br>
	 * Signature가 여러 개인 경우 각 Signature를 그 KeyInfo의 인증서로 검증하고, getCert()는 마지막 Signature의 인증서이다.<br>
	 * 검증에 성공하면 Signature 엘리먼트를 모두 제거한 문서를 결과로 보관한다.<br>
	 * @throws XMLSecurityException 
	 * @throws CTLException 
	 * @throws CertificateNotYetValidException 
	 * @throws CertificateExpiredException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 * @throws UnsupportedEncodingException		지원되지 않는 인코딩을 지정하는경우 발생합니다.
	 */
	public void verify() throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException
	{	
		// Undoes the provider id that signature() sets on the class.
		JCEMapper.setProviderId(null);
		
		boolean coreValidity = false;
		// Parses the current docByte; after a successful verify() that is the stripped document,
		// so a second verify() throws at the check below.
		_signedDoc = docbuilder(new String(this.docByte, this.encodingType));
		NodeList nl = _signedDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		
		if( nl.getLength() == 0) {
			throw new XMLSignatureException("Can not find Signature element");
		}
		
		XMLSignature sig = null;
		X509Certificate cert = null;
		
		// 하나의 파일에 1개 이상의 Signature가 있는 경우
		for( int i = 0 ; i < nl.getLength() ; ++i ) {
			Node node = nl.item(i);
			if(node != null) {
				// Every Signature is checked; the first failure throws and leaves docByte and
				// _cert unchanged.
				sig = new XMLSignature((Element)node, "", 2);
				KeyInfo keyInfo = sig.getKeyInfo();
				
				// 각 Signature는 자신의 KeyInfo에 있는 인증서로 검증한다
				cert = keyInfo != null ? keyInfo.getX509Certificate() : null;
				
				// 서명 검증 체크
				coreValidity = sig.checkSignatureValue(cert);
				if (!coreValidity){
					throw new InvalidSignatureValueException("signature.Verification.SignatureError");
				}
			}
		}
	
		// Only the last Signature's certificate is kept for getCert().
		this._cert = cert;
		
		// 검증한 Signature 엘리먼트를 모두 문서에서 제거한다
		nl = _signedDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		// The NodeList is live: each removal shrinks it, so item(0) is always the next remaining
		// Signature.
		while (nl.getLength() > 0) {
			Element sigEl = (Element)nl.item(0);
			Node root = sigEl.getParentNode();
			root.removeChild(sigEl);
		}
		
		// Replaces the input, so getVerify() and getVerifyDoc() return the unsigned content from
		// here on.
		this.docByte = com.soltato.xml.security.service.nts.DSXmlService.domToString(_signedDoc).getBytes(this.encodingType);
	}
	
	/**
	 * 이 메서드를 이용하여, 서명시 사용된 서명자의 X509Certificate 객체를 추출한다.<br>
	 * 전자 서명시 KeyInfo가 포함 되었을 경우에만 추출 가능하다.<br>
	 * 검증 전에 사용할 경우 NullPointerException이 발생하거나 이전 적용 값일 수 있다.<br>
	 * @return cert X509Certificate 객체 (인증서)
	 */
	public X509Certificate getCert() throws NullPointerException{
		// Before a successful verify() this throws.
		if (_cert == null){
			throw new NullPointerException("Can not find Certificate");
		}else{
			return _cert;
		}	
	}
		
	/**
	 * 이 메서드는 XML 문서를 XML DOM으로 구성하기 위한 작업을 진행한다.<br>
	 * @param xml	XML 문서
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Document docbuilder(String xml) throws ParserConfigurationException, SAXException, IOException{
		
		Document d = null;		
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
        // Needed for the namespace-based Signature lookup in verify().
        dbf.setNamespaceAware(true);
        // 외부 엔티티 및 외부 DTD 로딩 차단
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = null;
        db = dbf.newDocumentBuilder();
 
		// Null or empty input gives an empty document, which the enveloping case relies on.
		if (xml != null && xml != ""){ 			            
			InputSource is = new InputSource();

			// Leading whitespace before an XML declaration would make the parse fail.
			is.setCharacterStream(new StringReader(xml.trim()));
			d = db.parse(is);
		}else{
			d = db.newDocument();
		}
		
		return d;
	}
	
	/**
	 * 이 메서드는 signature가 삽입될 위치를 변경합니다. 
	 * @param rootNd 루트엘리먼트명
	 * @param insertNd 삽입될 위치에 대한 엘리먼트명
	 * 
	 */
	public void setSignatureLocation(String rootNd, String insertNd){
		// Setting rootNd to "Signature" switches signature() to enveloping mode, where insertNd is
		// ignored.
		this.rootNode = rootNd;
		this.insertNode = insertNd;
	}
	
	/**
	 * 이 메서드는 수행 결과값을 byte[] 형식으로 리턴 합니다.<br>
	 * @return docByte 처리 결과 값 byte[]
	 * @throws Exception 
	 */
	public byte[] getVerify() throws Exception
	{
		// Returns the input bytes until verify() has run.
		return this.docByte;
	}
	
	/**
	 * 이 메서드는 수행 결과값을 String 형식으로 리턴 합니다.<br>
	 * @return doc 처리 결과 값
	 * @throws UnsupportedEncodingException	지원되지 않는 인코딩으로 변환할때 발생합니다.
	 */
	public String getVerifyDoc() throws UnsupportedEncodingException{
		// Overwrites doc, so a string returned earlier by sign() is no longer kept in this field.
		this.doc = new String(this.docByte, this.encodingType);
		
		return this.doc;
	}
	
	/**
	 * 이 메서드는 수행 결과값을 org.w3c.dom.Document 타입으로 리턴 합니다.<br>
	 * 해당 값은 verify() 실행 시에만 받을 수 있다.<br>
	 * @return _signedDoc 처리 결과 값 객체
	 * @throws NullPointerException Document 객체가 NULL일경우 발생한다.
	 */
	public org.w3c.dom.Document getXMLDoc() throws NullPointerException{
		if (_signedDoc == null){
			throw new NullPointerException("XML document is null");
		}else{
			return _signedDoc;
		}
	}
}
