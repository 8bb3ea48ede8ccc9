/*
 * Signs and encrypts outgoing SOAP messages under WS-Security. The signSOAPMessage overloads parse
 * a SOAPMessage, String or byte[] input into a SAAJ message, using the MIME headers set through
 * setSOAPMimeHeader. checkSoapMessageAttachment then copies each attachment's bytes into the
 * WSSecProperties held in mProp and sets the signature parts, and handleMessage builds a
 * RequestData from the inherited properties and hands the SOAP part to doSenderAction. The String
 * and byte[] overloads need MIME headers set first, and the attachment scan must run before
 * handleMessage because it rewrites the properties that handleMessage reads.
 */
package com.soltato.ws.security.service.nts;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.util.WSSecurityUtil;
import com.soltato.xml.security.Init;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.XMLUtils;
import com.sun.xml.messaging.saaj.packaging.mime.util.BASE64DecoderStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;

/**
 *<pre>
 * WS-Security 송신측 처리(서명/암호화) 서비스
 *</pre>
 */
public class WSSecOutService extends AbstractWSSecService {

	/**
	 * Shared by all instances; at debug level the whole message is dumped as hex, so debug output
	 * can be large.
	 */
	static DSLog log = DSLog.getLog(WSSecOutService.class.getName());
/**
 *<pre>
 * mMimeHeaders: MIME HEADER값을 셋팅하는 멤버 변수
 * signSOAPMessage, signSOAPMessage메소드에서 parameter로 사용된다.
 *</pre>
 */	
	private MimeHeaders mMimeHeaders = null;
	/**
	 * Set only by the WSSecProperties constructor; while it is null, attachment scanning and
	 * signature-part setup are skipped entirely.
	 */
	private WSSecProperties mProp = null;
	
	/**
	 * The map goes to the base class as the active properties, and mProp stays null, so
	 * attachments are taken from the map's own "attachments" entry.
	 */
	public WSSecOutService(Map<String,Object> props) {
		setProperties(props);
	}
	
	public WSSecOutService(WSSecProperties props){
		// The map is loaded first through this(...); mProp is kept afterwards so the attachment
		// scan can update it and push it back through setProperties.
		this(props.getWSSecProps());
		mProp = props;
	}
	
/**
 *<pre>
 * 사용자가 SOAP Mime Headers setting 하는 method 집합
 *</pre>
 * @param	sKey  	SOAP Mime Headers key 값
 * @param	sValue  SOAP Mime Headers value 값
 * @return	void
 */
	public void setSOAPMimeHeader(String sKey, String sValue) {
		log.debug(new StringBuilder("SOAP MimeHeader:[key]").append(sKey)
				.append(",[value]").append(sValue).toString());
		
		// Created lazily, so headers accumulate across calls; setHeader replaces any earlier value
		// for the same key.
		if(mMimeHeaders == null) {
			mMimeHeaders = new MimeHeaders();
		}
		
		mMimeHeaders.setHeader(sKey,sValue);
	}
	
	/**
	 * Replaces the whole header set; passing null makes the String and byte[] overloads fail their
	 * header check.
	 */
	public void setSOAPMimeHeader(MimeHeaders mimeHeader) {
		mMimeHeaders = mimeHeader;
	}
	
	
	/**
	 *<pre>
	 * 설정되어있는 프로퍼티에 SOAPMessage내의 attachment를 추가해준다.
	 *</pre>
	 * @param	soapMessage  SOAPMessage
	 * @throws	NullPointerException, SOAPException, IOException, NoSuchAlgorithmException
	 * @return	SOAPMessage
	 */
	public SOAPMessage signSOAPMessage(SOAPMessage soapMessage) throws NullPointerException,
			SOAPException, IOException, NoSuchAlgorithmException {
		
		// Serializing the message here costs a full write, so it is done only when debug is
		// enabled.
		if(log.isDebugEnabled()){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			soapMessage.writeTo(baos);
			byte[] buff = baos.toByteArray();
	
			log.debug("signSOAPMessage(SOAPMessage)");
			log.debugHexDump(buff, 0, buff.length);
		}

		if (soapMessage == null) {
			throw new NullPointerException("Input parameter is null");
		}

		// Must come before handleMessage, because it sets attachmentAllowed, attachments and
		// signature parts, and reloads the properties that handleMessage reads.
		checkSoapMessageAttachment(soapMessage);
		
		return handleMessage(soapMessage);

	}

	/**
	 * Looks for the SOAP 1.2 envelope namespace anywhere in the text; any other input, including
	 * plain 1.1 messages, gets a SOAP 1.1 factory.
	 */
	MessageFactory newInstanceMessageFactory(String soapMsg) throws SOAPException{
		if(soapMsg.contains("http://www.w3.org/2003/05/soap-envelope")) {
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
		}else {
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
		}
	}
	
	/**
	 *<pre>
	 * SOAP MESSAGE(MIME 지원)를 데이터로 하는 디지털 서명 기능을 제공한다.
	 *</pre>
	 * @param	sSOAPMessage  SOAP Message
	 * @throws	FileNotFoundException, IOException, SOAPException, WSSecurityException, NoSuchAlgorithmException
	 * @return	SOAPMessage
	 */
	public SOAPMessage signSOAPMessage(String sSOAPMessage)
			throws NullPointerException, FileNotFoundException, IOException,
			SOAPException, WSSecurityException, NoSuchAlgorithmException {

		SOAPMessage soapMessage = null;
		MessageFactory messageFactory = null;
			
		// createMessage reads the input stream according to these headers, so both text overloads
		// refuse to run without them.
		if (mMimeHeaders == null) {
			throw new NullPointerException("SOAP Mime Header is null");
		}

		if (sSOAPMessage == null) {
			throw new NullPointerException("Input parameter is null");
		}

		messageFactory = newInstanceMessageFactory(sSOAPMessage);

		log.debug(new StringBuilder("MessageFactory = ").append(messageFactory.getClass()).toString());
		log.debugResource(messageFactory);

		// The text is always re-encoded as UTF-8 before parsing, whatever encoding its XML
		// declaration names.
		soapMessage = messageFactory.createMessage(mMimeHeaders,
								new ByteArrayInputStream(sSOAPMessage.getBytes("UTF-8")));
		log.debugResource(soapMessage);

		checkSoapMessageAttachment(soapMessage);

		return handleMessage(soapMessage);
	}
	
	/**
	 *<pre>
	 * SOAP MESSAGE(MIME 지원)를 데이터로 하는 디지털 서명 기능을 제공한다.
	 *</pre>
	 * @param	binSOAPMessage  SOAP Message
	 * @throws	FileNotFoundException, IOException, SOAPException, WSSecurityException, NoSuchAlgorithmException
	 * @return	SOAPMessage
	 */
	public SOAPMessage signSOAPMessage(byte[] binSOAPMessage)
			throws WSSecurityException, NullPointerException,
			FileNotFoundException, UnsupportedEncodingException, IOException,
			SOAPException , NoSuchAlgorithmException{
		
		if(log.isDebugEnabled()) {
			log.debug("signSOAPMessage(byte[])");
			log.debugHexDump(binSOAPMessage, 0, binSOAPMessage.length);
		}
		
		SOAPMessage soapMessage = null;
		MessageFactory messageFactory = null;
		
		if (mMimeHeaders == null) {
			throw new NullPointerException("SOAP Mime Header is null");
		}

		if (binSOAPMessage == null) {
			throw new NullPointerException("Input parameter is null");
		}

		// Decoded only to detect the SOAP version; the factory parses the original bytes below.
		String sSOAPMessage = new String(binSOAPMessage,"UTF-8");

		messageFactory = newInstanceMessageFactory(sSOAPMessage);
		sSOAPMessage = null;	//reset null

		log.debug(new StringBuilder("MessageFactory = ").append(messageFactory.getClass()).toString());
		log.debugResource(messageFactory);

		soapMessage = messageFactory.createMessage(mMimeHeaders,new ByteArrayInputStream(binSOAPMessage));

		log.debugResource(soapMessage);
	
		checkSoapMessageAttachment(soapMessage);

		return handleMessage(soapMessage);
	}

	/**
	 * Reads each attachment fully into a byte array, registers it in mProp, makes sure a Header
	 * exists, chooses the signature parts by SOAP version and by whether any attachment was found,
	 * then reloads the base properties from mProp.
	 */
	private void checkSoapMessageAttachment(SOAPMessage soapMessage ) throws SOAPException ,IOException {
		
			// when message has attachment, then running code block
			Iterator<AttachmentPart> iterator = soapMessage.getAttachments();
			List<Map<String, Object>> attachmentsList = null;
			Map<String, Object> attachMap = null;
			WSSecProperties props = mProp;
			if (props == null) return; // Map 설정으로 만든 경우 첨부는 설정의 "attachments"를 쓴다
			
			AttachmentPart attached = null;
			String contentID = null;
			String contentType = null;
			
			while (iterator.hasNext()) {
				if(attachmentsList == null) {
					attachmentsList = new ArrayList<Map<String, Object>>();
				}
				attached = iterator.next();
				contentID = attached.getContentId();
				// Lowercased so the stored content type does not depend on how the sender
				// capitalised it.
				contentType = attached.getContentType().toLowerCase();
				
				// contentID가 <...> 형태이면 앞뒤 꺾쇠를 제거한다.
				if(contentID != null && contentID.indexOf('<')!=-1){
					// Drops the first and last character whenever '<' appears, e.g. "<part1@host>"
					// becomes "part1@host".
					contentID = contentID.substring(1, contentID.length()-1);
				}
				
				Object content = attached.getContent();
				if(log.isDebugEnabled()){
					log.debug(new StringBuilder("Attachment ").append(contentID).append(" has content type ").append(contentType).toString());
					log.debug(new StringBuilder("Content Class Name: ").append(content.getClass().getName()).toString());
				}
				
				InputStream streamContent = null;
				byte[] binContentBuffer = new byte[0];
				
				// StreamSource and ByteArrayInputStream are read fully after this chain,
				// BASE64DecoderStream is decoded in place, and String is encoded as UTF-8; any
				// other content type aborts the whole call.
				if(content instanceof StreamSource) {
					streamContent = ((StreamSource) content).getInputStream();
				}else if(content instanceof ByteArrayInputStream) {
					streamContent = (ByteArrayInputStream)content;
				}else if(content instanceof BASE64DecoderStream) {
					BASE64DecoderStream base64Stream = (BASE64DecoderStream)content;
					byte[] temp = new byte[1024];
					int read;
					// Grows the buffer by each chunk read; for 1500 decoded bytes the reads return
					// 1024, then 476, then -1, leaving buffers of 1024 and then 1500 bytes.
					while (true) {
						read = base64Stream.read(temp);
						if (read < 0) break;
						byte[] temp2 = new byte[binContentBuffer.length + read];
						System.arraycopy(binContentBuffer, 0, temp2, 0, binContentBuffer.length);
						System.arraycopy(temp, 0, temp2, binContentBuffer.length, read);
						binContentBuffer = temp2;
					}
				}
				else if(content instanceof String) {
					binContentBuffer = ((String) content).getBytes("UTF-8");
				}else{
					throw new WSSecurityException(new StringBuilder("The content(")
							.append(content.getClass().getName()).append(") is unknown instance.").toString());
				}

				// Only the two stream cases reach here, and the stream is closed once it has been
				// read.
				if(streamContent != null) {
					binContentBuffer = streamContent.readAllBytes();
					streamContent.close();
				}
			
				// The list keeps the order that getAttachments returned.
				attachMap = props.setAttach(contentID ,binContentBuffer, contentType);
				attachmentsList.add(attachMap);
			}

			// Header가 없는 메시지에는 서명 헤더를 담을 Header를 만든다.
			if(soapMessage.getSOAPHeader() == null) {
				// Needed because the code below calls methods on getSOAPHeader() without a null
				// check.
				soapMessage.getSOAPPart().getEnvelope().addHeader();
			}
			
			// With attachments, the signature covers the "All" element plus "SigAttachment";
			// without them, only "All". The namespace comes from the header: an exact match of the
			// 1.2 URI selects it, and anything else uses the 1.1 URI.
			if(attachmentsList != null && attachmentsList.size() > 0) {
				props.setAttachmentAllowed("true");
				props.setAttachments(attachmentsList);
				if(soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
					props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All"+";"+
							"{Element}{http://www.w3.org/2003/05/soap-envelope}SigAttachment");
				}else{
					props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All"+";"+
							"{Element}{http://schemas.xmlsoap.org/soap/envelope/}SigAttachment");
				}
			}else {
				props.setAttachmentAllowed("false");
				if(soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
					props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All");
				}else{
					props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All");
				}
			}
			// Pushes the updated WSSecProperties map into the base class, where handleMessage
			// reads user, action, attachments and other settings.
			setProperties(props.getWSSecProps());
			SOAPHeader header = soapMessage.getSOAPHeader();
			header.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
	}
	
	/**
	 * Serializes the DOM, detects the SOAP version from that text and reparses it into a new
	 * SOAPMessage; the returned Document is the new message's SOAP part, and the code here never
	 * changes mc.
	 */
	public Document handleMessage(Document mc) throws NullPointerException,
	SOAPException, WSSecurityException, IOException , NoSuchAlgorithmException {
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLUtils.outputDOM(mc, os, true);
		
		MessageFactory messageFactory = newInstanceMessageFactory(os.toString());

		SOAPMessage message = messageFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();	
		soapPart.setContent(new StreamSource(new ByteArrayInputStream(os.toByteArray())));

		handleMessage(message);

		return message.getSOAPPart();
	}
	
	/**
	 * Same as the Document overload but parses the string directly; no attachment scan runs, so
	 * properties stay as configured.
	 */
	public Document handleMessage(String mc) throws NullPointerException,
	SOAPException, WSSecurityException, IOException ,NoSuchAlgorithmException{
		
		MessageFactory messageFactory = newInstanceMessageFactory(mc);

		SOAPMessage message = messageFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();	
		soapPart.setContent(new StreamSource(new StringReader(mc)));

		handleMessage(message);

		return message.getSOAPPart();
	}
	
	/**
	 *<pre>
	 * WS Security 프로토콜 처리(SIGNATURE,ENC)
	 *</pre>
	 * @param	mc  SOAP Message
	 * @throws	NullPointerException, SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException
	 * @return	SOAPMessage
	 */
	public SOAPMessage handleMessage(SOAPMessage mc)
	throws NullPointerException, SOAPException, WSSecurityException,IOException,NoSuchAlgorithmException {
		
		// A null message yields null instead of an exception.
		if (mc == null)
			return null;
		
		SOAPEnvelope se 	= mc.getSOAPPart().getEnvelope();
		Attr 	at 			= se.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "xmlns");
		
		// 기본 namespace(xmlns)가 선언되어 있고 Envelope prefix가 선언되지 않았으면 Envelope prefix를 사용하는 선언으로 바꾼다.
		if (at != null && se.getPrefix() != null && !se.hasAttributeNS("http://www.w3.org/2000/xmlns/", se.getPrefix())) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Init.init();
			XMLUtils.outputDOM(mc.getSOAPPart(), baos, false);	//xml변환

			String reXml = baos.toString("UTF-8");
			String ns = at.getValue();

			String val = reXml.replace("xmlns=\"" + ns ,"xmlns:" + se.getPrefix() +"=\""+ ns);
			mc.getSOAPPart().setContent(new StreamSource(new StringReader(val)));
		}
		
		RequestData reqData = new RequestData();
		
		// RequestData takes its settings from the current base properties, so it reflects whatever
		// the attachment scan last loaded.
		reqData.setMsgContext(getProperties());
		reqData.setUsername(getString("user", getProperties()));
		reqData.setAttachmentAllowed(getString("attachmentAllowed", getProperties()));
		reqData.setAttachments((ArrayList)getProperties().get("attachments"));
		
		reqData.setServiceType((Integer)getProperties().get("serviceType"));
		
		// 사용자 정보가 없으면 옵션에 설정된 인증서와 개인키를 사용한다.
		if(reqData.getUsername() == null || reqData.getUsername().equals("")) {
			// The placeholder user name is paired with the certificates and private keys supplied
			// as options.
			reqData.setUsername("SetCertUser");
			reqData.setUserSignCert( (X509Certificate)getOption("signCert") );
			reqData.setUserKmCert( (X509Certificate)getOption("KmCert") );
			reqData.setUserSignPrikey( (byte[])getOption("signPriKey"));
			reqData.setUserKmPrikey( (byte[])getOption("KmPriKey"));
		}		
		
		Vector actions = new Vector();
		String action = getString("action", getProperties());
		// The action setting is mandatory; without it nothing is signed or encrypted.
		if (action == null)	throw new NullPointerException("NO_ACTION");
	
		// decodeAction fills the actions vector and returns combined flag bits; zero means no
		// action was recognised, and the caller then gets null.
		int doAction = WSSecurityUtil.decodeAction(action, actions);
		
		if (doAction == 0)
			return null;

		// 인증서와 개인키가 필요한 action
		if ((doAction & 0x43) != 0) {
			if( (reqData.getUsername() == null || reqData.getUsername().equals("")) &&
					(reqData.getUserSignCert() == null || reqData.getUserSignPrikey() == null)){
				throw new NullPointerException("ALIAS or CERT or PRIKEY is null");
			}			
		}
		
		// doSenderAction applies the actions to the SOAP part in place, so the same message object
		// is returned, now carrying the security header.
		doSenderAction(doAction, mc.getSOAPPart(), reqData, actions, false);
		
		return mc;
	}
	
	@SuppressWarnings("unused")
	private String soapMessageToString(SOAPMessage message) {
		
		String result = null;
		
		if (message != null) {
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				message.writeTo(baos);
				result = baos.toString();
			} catch (Exception e) {
			}finally{
				if(baos != null){
					try{
						baos.close();
					}catch(IOException e){}
				}
			}
		}
		return result;
	}

}
