package com.soltato.xml.security.service.nts;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.CTLException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.VerifyException;
import com.soltato.jcaos.pkcs.PKCS12;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.util.encoders.PEM;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.signature.XMLSignatureException;
import com.soltato.xml.security.utils.ByteUtil;
import com.soltato.xml.security.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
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
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one document, one certificate and one private key across calls. For signing, the order is:
 * setXmlDoc, setCertificate, setPrivateKey, setPassword, then sign. For verify, only setXmlDoc is
 * needed.
 */
public class DSXmlService{
    /* xml 문서생성에 필요한 태그 값 선언. */
    private String 
    NTS_XPATH_QUERY = "",
    rootNode = "",
    insertNode = "",
    rootNode2 = "",
    insertNode2 = "";
	
	//서명 인증서 관련변수		
    private byte[] baPrikey = null;
    private X509Certificate _cert = null;
    private com.soltato.jcaos.x509.X509Certificate dsCert = null;
    private PKCS8PrivateKeyInfo dsPrikey = null;
    
    private Document _dXMLDoc = null;
    
    private final String UTF8_BOM = "\uFEFF";
    
    /**
     * True only while dsPrikey holds a decrypted key. setPassword and setCertificateP12 set it;
     * clearKey and setPrivateKey with new bytes clear it.
     */
    private boolean _alreadydec = false ;
    /**
     * Static, so the value set by any instance applies to all of them and to domToString.
     */
    private static boolean bDeclaration = false;
    
    String g_xmlDoc = null;
    
    static {
    	JCAOSProvider.installProvider();
    }
    
    /**
     * 생성자 (서명에 필요한 속성들을 Properties에서 가져와 초기화 시켜줌 )
     * @param prop XPATH, ROOT_NODE, INSERT_NODE, ROOT_NODE2, INSERT_NODE2 설정값
     */
    public DSXmlService(Properties prop){
        // A missing key leaves the field null. ROOT_NODE2 and INSERT_NODE2 are read only by
        // sign(1).
        this.NTS_XPATH_QUERY = (String) prop.get("XPATH") ;
        this.rootNode = (String) prop.get("ROOT_NODE") ;
        this.insertNode = (String) prop.get("INSERT_NODE") ;
        this.rootNode2 = (String) prop.get("ROOT_NODE2") ;
        this.insertNode2 = (String) prop.get("INSERT_NODE2") ;
    }

	public DSXmlService() {	
		// The filter leaves out the TaxInvoice element itself, the ExchangedDocument subtree and
		// any ds:Signature. rootNode2 and insertNode2 stay empty here.
		this.NTS_XPATH_QUERY = "not(self::*[name()='TaxInvoice'] | ancestor-or-self::*[name()='ExchangedDocument'] | ancestor-or-self::ds:Signature)";
		this.rootNode = "TaxInvoice";
		this.insertNode = "TaxInvoiceDocument";
	}

    /**
     * [기능] 세팅한 문서를 사업자 또는 민감정보 공인인증서로 서명한다.
     * @param type 서명태그를 변경하기 위한 값으로 0:사업자   1:민감정보 서명을 함.
     * @return 서명문서
     * @throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException
     */
    public String sign(int type) throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException
    {
		DSXMLSignature sig = new DSXMLSignature( g_xmlDoc , DSXMLSignature.CANON_C14N_NOC  ); 
		// A type other than 0 or 1 sets no signature location.
		if( type == 0) {
			sig.setSignatureLocation(this.rootNode, this.insertNode);
		} else if ( type == 1 ) {
			sig.setSignatureLocation(this.rootNode2, this.insertNode2);
		}

		
		if( !_alreadydec ) throw new NullPointerException("The private key does not decrypted. (set password.)");
    	
    	// An empty URI references the whole document, narrowed by the XPath filter.
    	sig.addReference("", DSXMLSignature.CANON_C14N_NOC , NTS_XPATH_QUERY );
    	
        sig.setSigner(this.dsCert, this.dsPrikey);

        return sig.sign();
    }
    
    
    /**
     * [기능] 세팅한 문서의 지정한 Id 요소를 공인인증서로 서명한다.
     * @param id ObjectElement의 Id값
     * @return 서명문서
     * @throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException
     */
    public String sign(String id) throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchProviderException, NoSuchProviderException, InvalidKeySpecException, NoSuchAlgorithmException
    {
		DSXMLSignature sig = new DSXMLSignature( g_xmlDoc , DSXMLSignature.CANON_EXC_C14N_NOC  ); 
		sig.setSignatureLocation("Signature", null);
		
		if( !_alreadydec ) throw new NullPointerException("Private key password is not decrypted");
    	// Points at the same-document element whose Id is id. A null id gives "#null".
    	sig.addReference("#" + id , DSXMLSignature.CANON_EXC_C14N_NOC);    	
        sig.setSigner(this.dsCert, this.dsPrikey);
        return sig.sign();
    }
    
    /**
     * [기능] 세팅한 문서를 Signature태그를 제외한 XML문서를 사업자용으로 서명한다.
     * @return 서명문서
     * @throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException
     */
    public String sign()  throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException{
		return this.sign(0);
    }
    
    
    /**
     * 공인인증서 없이 xml문서를 Dummy로 서명하는 경우
     * @return 서명문서
     * @throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException
     */
    public String dummySign()  throws CertificateException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSecurityException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException{
		DSXMLSignature sig = new DSXMLSignature( g_xmlDoc , DSXMLSignature.CANON_C14N_NOC  ); 
		sig.setSignatureLocation(this.rootNode, this.insertNode);
    	sig.addReference("", DSXMLSignature.CANON_C14N_NOC , NTS_XPATH_QUERY );
        // Sets only the certificate. No key and no password check are needed.
        sig.setSigner(this.dsCert);

        return sig.sign();
    }
    
    
    /**
     * [기능] 사업자용 XML문서 검증을 한다.<br>
     * @return 검증된 문서
     * @throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException
     */
    public String verify()  throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, CertificateExpiredException, CertificateNotYetValidException, CTLException{
		
		// An empty string is rejected just like null.
		if( this.g_xmlDoc == null || this.g_xmlDoc.equals("") ) throw new NullPointerException("XML doc is null.");
		
    	DSXMLSignature sig = null;
		try{
			// On any exception, verification runs once more on a fresh object; a second failure
			// propagates.
			sig = new DSXMLSignature(this.g_xmlDoc);
			sig.verify();
		}catch(Exception e){
			sig = new DSXMLSignature(this.g_xmlDoc);
			sig.verify();
		}
		
		// Verify가 성공된 경우	
		this._cert = sig.getCert();			
		this._dXMLDoc = sig.getXMLDoc();		
		return sig.getVerifyDoc();
		
    }
    

    /**
     * [기능] X.509 Certificate의 전달된 XML문서에서 가져온다.<br>
     * <br>
     * 참고 <br>
     * verify()가 성공해야 사용가능한 함수임.
     * @throws NullPointerException 문서에서 인증서를 찾지 못한 경우
     * @return X.509 Certification Object
     */
    public com.soltato.jcaos.x509.X509Certificate getCert() throws NullPointerException, IOException, CertificateEncodingException {
    	if( _cert == null ) throw new NullPointerException("Can not find Certificate in XML Document");
        // Converts the JCA certificate to the library type through its DER encoding.
        return com.soltato.jcaos.x509.X509Certificate.getInstance(_cert.getEncoded());
    }
    
    /**
     * xml 선언자 사용유무입니다.
     *
     * @param bDeclaration false : 사용안함(기본값) true : 사용함
     */
    public void setDeclaration( boolean bDeclaration ){
    	this.bDeclaration = bDeclaration;
    }
    
    /**
     * [기능] 검증 또는 서명할 문서를 설정하도록 한다. 서명과 검증 작업 시 전달된 문서는 서명태그가 포함되어야 한다.<br>
     * <br>
     * @param doc 전달할 XML문서
     */    
    public void setXmlDoc(String doc){    	
    	// Only one leading U+FEFF is removed. A null doc throws here.
    	if( doc.startsWith(UTF8_BOM) ){
    		this.g_xmlDoc = doc.replaceFirst(UTF8_BOM, "");
    	}else
    		this.g_xmlDoc = doc;    	
    }
    
    /**
     * [기능] 검증 또는 서명할 문서를 설정하도록 한다. 서명과 검증 작업 시 전달된 문서는 서명태그가 포함되어야 한다.<br>
     * <br>
     * @param binDoc 전달할 XML문서 (binary)
     * @throws UnsupportedEncodingException 
     */    
    public void setXmlDoc(byte[] binDoc) throws UnsupportedEncodingException{
    	String sDoc = new String( binDoc, "UTF-8");
    	setXmlDoc( sDoc );
    }
    
    /**
     * [기능] 사업자 또는 일반 X.509 Certificate을 바이트 배열로 설정한다.<br>
     * <br>
     * @param cert X.509 데이터(CERT)
     * @throws IOException 
     */    
    public void setCertificate(byte[] cert) throws IOException{    	
    	// A leading '-' means PEM, otherwise DER. An empty array throws an index error.
    	if( cert[0] == (byte)'-') {
    		this.dsCert = com.soltato.jcaos.x509.X509Certificate.getInstance( PEM.decode(cert) );
    	}else {
    		this.dsCert = com.soltato.jcaos.x509.X509Certificate.getInstance(cert);
    	}
    }
    
    
    /**
     * [기능] PRIKEY의 개인키를 설정한다.<br>
     * <br>
     * @param prikey 개인키 데이터(PRIKEY).
     */    
    public void setPrivateKey(byte[] prikey){
    	if(prikey == null) throw new NullPointerException("[setPrivateKey] Prikey is null");
    	
    	// 키가 없던 경우(PKCS#12 로딩 후 포함)나 다른 키이면 다시 복호해야 한다
    	if(baPrikey == null || !ByteUtil.isEqual(this.baPrikey, prikey)) 
    		_alreadydec = false;
    	
    	this.baPrikey = prikey;
    }
    
    /**
     * [기능] 사업자 또는 일반 X.509 Certificate을 파일로 설정한다.<br>
     *
     * @param certPath CERT 파일 경로 
     * @throws IOException 
     */    
    public void setCertificate(String certPath) throws IOException{    	
    	setCertificate(FileUtil.read(certPath));
    }
    

    /**
     * [기능] PFX에서 공인인증서 정보를 추출한다. PKCS#12를 의미한다.
     *
     * @param pfxPath PFX파일의 full-path(pfx)
     * @param szPassword PFX의 password
     * @throws FileNotFoundException, IOException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidAlgorithmParameterException, VerifyException, ParsingException, Exception
     */
	public void  setCertificateP12( String pfxPath, String szPassword  ) throws  FileNotFoundException, IOException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidAlgorithmParameterException, VerifyException, ParsingException, Exception {		
		final byte[] binPfx = FileUtil.read(pfxPath);

		ArrayList<com.soltato.jcaos.x509.X509Certificate> certList = null;
		ArrayList<PKCS8PrivateKeyInfo> prikeyList = null;
		
		PKCS12 pkcs12 = new PKCS12( szPassword );
		pkcs12.importPFX(binPfx);		
		certList = pkcs12.getCerts();  
		prikeyList = pkcs12.getPriKeys();
		
		if( certList.size() > 0 && prikeyList.size() > 0  ){//첫번째 인증서만 처리
			this.dsCert = certList.get(0); 
			// 인증서와 함께 개인키도 바꾼다 (이전 개인키 파일은 더 쓰지 않는다)
			dsPrikey = prikeyList.get(0); 
			// Cleared so that any later setPrivateKey call resets _alreadydec. The PKCS#12 key
			// then stops being used.
			baPrikey = null;
			_alreadydec = true;
		}else{
			throw new Exception("P12 has no Certification or Prikey.");
		} 		
	}
    
    
    /**
     * [기능] PRIKEY의 개인키를 설정한다.<br>
     * <br>
     * @param prikeyPath 개인키 파일 경로
     */    
    public void setPrivateKey(String prikeyPath) throws Exception{    	
    	setPrivateKey(FileUtil.read(prikeyPath));
    }
    
    
    /**
     * [기능] 공인인증서와 개인키를 서명에 사용 가능하도록 set해주는 작업.<br>
     *
     * @param key 공인인증서 PassWord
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
     */
	public void setPassword(String key) throws NullPointerException, IOException, ParsingException, AlgorithmException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, NoSuchModeException, InvalidKeyException, ConfirmPasswordException, InvalidAlgorithmParameterException {
		
		// Once a key is decrypted, further calls do nothing, even with a different password. Only
		// clearKey or new key bytes make it decrypt again.
		if(_alreadydec) return; 

		if(this.dsCert == null || this.baPrikey == null) throw new NullPointerException("Certificate or PrivateKey is not setted.");
		
        PKCS8 pkcs8 = new PKCS8(key);
        this.dsPrikey = pkcs8.decrypt(this.baPrikey); 
        
        _alreadydec = true;
	}


    /**
     * [기능] 공인인증서 등의 로딩정보를 clear합니다.
     */	
	public void clearKey() {
        // The certificate and the encrypted key bytes are kept, so setPassword can decrypt again
        // without reloading.
        this.dsPrikey = null;
        _alreadydec = false;
	}
    
    /**
     * [기능] DOM형태의 문서를 문자열(XML)로 변경이 필요할 경우 사용한다.
     * @param doc DOM형태의 XML문서
     * @return XML 문자열
     * @throws UnsupportedEncodingException 
     */
	public static String domToString(Document doc) throws UnsupportedEncodingException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
	    XMLUtils.outputDOM(doc, baos, bDeclaration );
	    return baos.toString("UTF-8");
	}
    
   /**
    * [기능] 검증된 문서에서 태그 아래 IDN 값을 읽어오는 역할을 한다.
    * @param tag IDN을 가지고 있는 태그
    * @param idnTag IDN 태그명
    * @throws IllegalArgumentException
    * @return IDN 값
    */
	public  String getIDN(String tag, String idnTag) throws IllegalArgumentException{
		
		if( tag == null || tag.equals("") ) throw new IllegalArgumentException("The tag is empty.");
		
		// _dXMLDoc is null until verify succeeds. Only the first element with this tag is
		// searched.
		NodeList items = _dXMLDoc.getElementsByTagName(tag);
		
		final Element item = (Element)items.item(0);
		if( item == null ) throw new IllegalArgumentException("no such Tag[" + tag +  "]");
		
	   	NodeList nodes = item.getChildNodes();
	   	// Only direct children are searched, and the first child with a matching name wins.
	   	for( int j = 0; j < nodes.getLength(); j++ ){
	   		Node nodeItem = nodes.item(j);
	   		
	   		if( nodeItem.getNodeName().equals(idnTag) ) {
	   			return nodeItem.getTextContent();
	   		}
	   	}
	   	
		throw new IllegalArgumentException("no such idn[" + idnTag +  "]");	   	
	}    

}
