/*
 * Signs outgoing SOAP messages given as a SOAPMessage, a UTF-8 string, raw bytes or a DOM
 * Document, choosing a SOAP 1.1 or 1.2 factory by whether the text contains the 1.2 envelope
 * namespace. The SOAPMessage, string and byte entry points first run checkSoapMessageAttachment,
 * which loads every attachment into the WSSecProperties held in mProp, picks the signature parts
 * and copies that property map into the base class. handleMessage(SOAPMessage) then reads the map
 * into a RequestData, checks that the needed certificates and keys exist for the decoded actions,
 * and lets doSenderAction sign the SOAP part in place. The string and byte entry points need MIME
 * headers set through setSOAPMimeHeader before they are called.
 */
package com.soltato.ws.security.service.kcs;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.service.WSSecServiceType;
import com.soltato.ws.security.util.WSSecurityUtil;
import com.soltato.xml.security.Init;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.XMLUtils;
import com.sun.xml.messaging.saaj.packaging.mime.util.BASE64DecoderStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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
import org.w3c.dom.Node;

public class WSSecOutService extends
		AbstractWSSecService {

	static DSLog log = DSLog.getLog(WSSecOutService.class.getName());

	/**
	 * Headers passed to createMessage by the string and byte overloads; those overloads throw a
	 * NullPointerException while this is still null.
	 */
	private MimeHeaders mMimeHeaders = null;

	/**
	 * Assigned only by the public constructor; checkSoapMessageAttachment changes it on every
	 * signing call, and handleMessage reads the service type and ack flag from it.
	 */
	private WSSecProperties mProp = null;

	private WSSecOutService(Map<String, Object> props) {
		setProperties(props);
	}

	public WSSecOutService(WSSecProperties props) {
		// The map is handed to the base class before mProp is set, so both start from the same
		// property values.
		this(props.getWSSecProps());
		this.mProp = props;
	}

	/**
	 * SOAP MIME Header 값을 설정한다.
	 *
	 * @param sKey
	 *            SOAP 메시지의 MIME Header Key
	 * @param sValue
	 *            SOAP 메시지의 MIME Header Value
	 */
	public void setSOAPMimeHeader(String sKey, String sValue) {
		log.debug("SOAP MimeHeader:[key]" + sKey + ",[value]" + sValue);
		// Created on first use; setHeader replaces any value already stored under the same key
		// instead of adding a second one.
		if (this.mMimeHeaders == null)
			this.mMimeHeaders = new MimeHeaders();
		mMimeHeaders.setHeader(sKey, sValue);
	}

	/**
	 * SOAP MIME Header를 설정한다.
	 *
	 * @param mimeHeader
	 *            SOAP 메시지의 MIME Header
	 */
	public void setSOAPMimeHeader(MimeHeaders mimeHeader) {
		// Replaces the whole collection, including any headers added earlier through the key/value
		// overload.
		mMimeHeaders = mimeHeader;
	}

	/**
	 * 입력SOAP 메시지에 전자서명을 생성하여 반환한다.
	 *
	 * @param soapMessage
	 *            전자서명 생성할 입력 SOAP 메시지
	 * @return
	 * @throws WSSecurityException
	 * @throws NullPointerException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SOAPException
	 * @throws NoSuchAlgorithmException 
	 */
	public SOAPMessage signSOAPMessage(SOAPMessage soapMessage)
			throws NullPointerException, SOAPException, IOException, NoSuchAlgorithmException {

		// The full message, attachments included, is serialized only when debug logging is on, so
		// the dump costs nothing otherwise.
		if (log.isDebugEnabled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			soapMessage.writeTo(baos);
			byte[] buff = baos.toByteArray();
			log.debug("signSOAPMessage(SOAPMessage)");
			log.debugHexDump(buff, 0, buff.length);
		}

		if (soapMessage == null)
			throw new NullPointerException("Input parameter is null");

		SOAPMessage retSoapMessage = null;
		try{
			// Must run before handleMessage, which builds its RequestData from the attachment list
			// and signature parts this call stores.
			checkSoapMessageAttachment(soapMessage); 
			retSoapMessage = handleMessage(soapMessage);
		}catch(Exception e){
			throw e;
		}
		return retSoapMessage;
	}

	/**
	 * Any occurrence of the SOAP 1.2 envelope URI in the text selects SOAP 1.2, even if it only
	 * appears inside body content; every other input gets a SOAP 1.1 factory.
	 */
	private MessageFactory newInstanceMessageFactory(String soapMsg) throws SOAPException{
		if(soapMsg.indexOf("http://www.w3.org/2003/05/soap-envelope") >= 0){
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
		} else {
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
		}
	}
	
	/**
	 * 입력SOAP 메시지에 전자서명을 생성하여 반환한다.
	 *
	 * @param sSOAPMessage
	 *            전자서명 생성할 입력 SOAP 메시지
	 * @return
	 * @throws WSSecurityException
	 * @throws NullPointerException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SOAPException
	 * @throws NoSuchAlgorithmException
	 */
	public SOAPMessage signSOAPMessage(String sSOAPMessage)
			throws NullPointerException, FileNotFoundException, IOException,
			SOAPException, WSSecurityException, NoSuchAlgorithmException {

		if (log.isDebugEnabled()) {
			log.debug("signSOAPMessage(String)");
			byte[] buff = sSOAPMessage.getBytes("UTF-8");
			log.debugHexDump(buff, 0, buff.length);
		}

		SOAPMessage soapMessage = null;
		MessageFactory messageFactory = null;

		// The headers are needed because createMessage reads the Content-Type among them to decide
		// how to parse the stream, for example as a multipart message with attachments.
		if (mMimeHeaders == null) {
			throw new NullPointerException("SOAP Mime Header is null");
		}
		if (sSOAPMessage == null)
			throw new NullPointerException("Input parameter is null");

		messageFactory = newInstanceMessageFactory(sSOAPMessage);

		log.debug("MessageFactory = " + messageFactory.getClass());
		log.debugResource(messageFactory);
		soapMessage = messageFactory.createMessage(mMimeHeaders,
				new ByteArrayInputStream(sSOAPMessage.getBytes("UTF-8")));

		log.debugResource(soapMessage);
		//attachment sign
		try{
			checkSoapMessageAttachment(soapMessage);
		}catch(Exception e){
			throw e;
		}
		return handleMessage(soapMessage);

	}

	/**
	 * 입력SOAP 메시지에 전자서명을 생성하여 반환한다.
	 *
	 * @param binSOAPMessage
	 *            전자서명 생성할 입력 SOAP 메시지
	 * @return 전자서명값을 포함하고 있는 SOAP 메시지
	 * @throws WSSecurityException
	 * @throws NullPointerException
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws SOAPException
	 * @throws NoSuchAlgorithmException
	 */
	public SOAPMessage signSOAPMessage(byte[] binSOAPMessage)
			throws WSSecurityException, NullPointerException,
			FileNotFoundException, UnsupportedEncodingException, IOException,
			SOAPException, NoSuchAlgorithmException {

		if (log.isDebugEnabled()) {
			log.debug("signSOAPMessage(byte[])");
			log.debugHexDump(binSOAPMessage, 0, binSOAPMessage.length);
		}

		SOAPMessage soapMessage = null;
		MessageFactory messageFactory = null;

		if (mMimeHeaders == null) {
			throw new NullPointerException("SOAP Mime Header is null");
		}
		if (binSOAPMessage == null)
			throw new NullPointerException("Input parameter is null");

		// The bytes are decoded as UTF-8 only to detect the protocol; the original bytes, not this
		// string, are what createMessage parses.
		String sSOAPMessage = new String(binSOAPMessage, "UTF-8");
		messageFactory = newInstanceMessageFactory(sSOAPMessage);
		sSOAPMessage = null;

		log.debug("MessageFactory = " + messageFactory.getClass());
		log.debugResource(messageFactory);
		soapMessage = messageFactory.createMessage(mMimeHeaders,
				new ByteArrayInputStream(binSOAPMessage));
		log.debugResource(soapMessage);
		checkSoapMessageAttachment(soapMessage);
		return handleMessage(soapMessage);

	}

	/**
	 * Reads each attachment's whole content into a byte array and registers it with
	 * props.setAttach. It then picks the signature parts: SigAttachment plus Body when attachments
	 * exist, All for KCS or PPS without attachments, and otherwise Body plus the wsu Timestamp.
	 * The envelope namespace in each part follows the header's namespace URI.
	 */
	@SuppressWarnings("unchecked")
	private void checkSoapMessageAttachment(SOAPMessage soapMessage) throws SOAPException, IOException {
		Iterator<AttachmentPart> iterator = soapMessage.getAttachments();
		List<Map<String, Object>> attachmentsList = null;
		Map<String, Object> attachMap = null;

		WSSecProperties props = this.mProp;
		AttachmentPart attached = null;

		String contentID = null;
		Object content = null;
		String contentType = null;
		String contentInstance = null;

		while (iterator.hasNext()) {

			if (attachmentsList == null) {
				attachmentsList = new ArrayList<Map<String,Object>>();
			}

			attached = iterator.next();

			contentID = attached.getContentId();
			contentType = attached.getContentType().toLowerCase();

			// The first and last characters are stripped whenever a '<' appears anywhere, so
			// "<part1@host>" becomes "part1@host".
			if(contentID.indexOf('<') != -1)
				contentID = contentID.substring(1, contentID.length()-1);


			content = attached.getContent();
			// Content is dispatched by its lower-cased simple class name, so a subclass with a
			// different simple name falls through to the exception branch.
			contentInstance = content.getClass().getSimpleName().toLowerCase();
			if (log.isDebugEnabled()) {
				log.debug("Attachment " + contentID + " has content type "
						+ contentType);
				log.debug("Content Class Name: " + content.getClass().getName());
			}

			InputStream streamContent = null;
			byte[] binContentBuffer = new byte[0];


			if (contentInstance.equalsIgnoreCase("StreamSource") ) {
				streamContent = ((StreamSource)content).getInputStream();
			} else if(contentInstance.equalsIgnoreCase("ByteArrayInputStream")){
				streamContent = (ByteArrayInputStream) content;
			} else if(contentInstance.equalsIgnoreCase("FileInputStream")){
				streamContent = (FileInputStream) content;
			} else if(contentInstance.equalsIgnoreCase("BASE64DecoderStream")){
				BASE64DecoderStream base64Stream = (BASE64DecoderStream)content;

				// Reads in 1024-byte chunks and grows the buffer by copying the old bytes plus the
				// new chunk; a 2500-byte attachment passes through buffers of 1024, 2048 and 2500
				// bytes.
				byte[] temp = new byte[1024];
				byte[] temp2 = null;
				int read = 0;
				while(true){
					read = base64Stream.read(temp);
					if(read < 0) break;
					temp2 = new byte[binContentBuffer.length+read];
					System.arraycopy(binContentBuffer, 0, temp2, 0, binContentBuffer.length);
					System.arraycopy(temp, 0, temp2, binContentBuffer.length, read);
					binContentBuffer = temp2;
				}
			}	else if(contentInstance.equalsIgnoreCase("String")){
				// String content is stored as its UTF-8 bytes.
				binContentBuffer = ((String)content).getBytes("UTF-8");
			}
			else {
				throw new WSSecurityException("The content("+content.getClass().getName()+") is unknown instance.");
			}

			// Stream-backed content is read to the end and then closed, so the attachment's stream
			// is used up after this call.
			if(streamContent != null){
				binContentBuffer = streamContent.readAllBytes();
				streamContent.close();
			}

			// One map per attachment is added to the list, in the order the message returns them.
			attachMap = props.setAttach(
					contentID, binContentBuffer, contentType);
			attachmentsList.add(attachMap);
		}

		// A header is added when absent, because the code below reads the header's namespace URI
		// and adds a namespace declaration to it.
		if(soapMessage.getSOAPHeader() == null)
			soapMessage.getSOAPPart().getEnvelope().addHeader();
		if(attachmentsList != null && attachmentsList.size() > 0){
			props.setAttachmentAllowed("true");
			props.setAttachments(attachmentsList);
			if(soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
				props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}SigAttachment;"
						+ "{Element}{http://www.w3.org/2003/05/soap-envelope}Body");
			}else{
				props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}SigAttachment;"
						+ "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
			}
		} else if(props.getServiceType() == WSSecServiceType.SERVICE_KCS
				 || props.getServiceType() == WSSecServiceType.SERVICE_PPS){

			// service types 1 and 6 sign the whole envelope
			props.setAttachmentAllowed("false");
			if(soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
				props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All");
			}else{
				props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All");
			}
		} else {
			props.setAttachmentAllowed("false");
			if(soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
				props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}Body;"
						+ "{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
			}else{
				props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body;"
						+ "{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
			}
		}
		// Copies the updated property map back into the base class so that getProperties in
		// handleMessage sees the new attachment and signature-part values.
		setProperties(props.getWSSecProps());

		SOAPHeader header = soapMessage.getSOAPHeader();
		header.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	}

	/**
	 * Serializes the DOM, detects the protocol from that text, loads the bytes into a new
	 * message's SOAP part and signs it in place, returning the SOAPPart as the Document. No
	 * attachment check runs here, so the signature parts are whatever the properties already hold.
	 */
	public Document handleMessage(Document mc) throws NullPointerException,
			SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		XMLUtils.outputDOM(mc, os, true);

		MessageFactory messageFactory = newInstanceMessageFactory(os.toString());
		SOAPMessage message = messageFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();

		// Populate the SOAP part
		soapPart.setContent(new StreamSource(new ByteArrayInputStream(os
				.toByteArray())));

		handleMessage(message);
		return message.getSOAPPart();

	}

	/**
	 * Same flow as the Document overload, but the SOAP part is filled straight from the string
	 * through a StringReader.
	 */
	public Document handleMessage(String mc) throws NullPointerException,
			SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException {

		MessageFactory messageFactory = newInstanceMessageFactory(mc);
		SOAPMessage message = messageFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();

		// Populate the SOAP part
		soapPart.setContent(new StreamSource(new StringReader(mc)));
		handleMessage(message);
		return message.getSOAPPart();

	}

	public SOAPMessage handleMessage(SOAPMessage mc) throws NullPointerException,
			SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException {

		int doAction = 0;
		Vector<Integer> actions = new Vector<Integer>();

		if(mc == null) return null;

		SOAPEnvelope se = mc.getSOAPPart().getEnvelope();
		Attr at = se.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "xmlns");
		if(at != null){
			if(se.getPrefix() != null && !se.hasAttributeNS("http://www.w3.org/2000/xmlns/", se.getPrefix())){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Initializes the XML security library before XMLUtils serializes the part.
				Init.init();
				XMLUtils.outputDOM(mc.getSOAPPart(), baos, true);

				String reXml = baos.toString("UTF-8");
				String ns = at.getValue();
				String val = reXml.replace("xmlns=\""+ns, "xmlns:"+se.getPrefix()+"=\""+ns);
				mc.getSOAPPart().setContent(new StreamSource(new StringReader(val)));
			}
		}
		// Values come from the base property map under the keys user, attachmentAllowed,
		// attachments, xpath, signatureAlgorithm and signatureDigestAlgorithm; the ack flag and
		// service type come from mProp instead.
		RequestData reqData = new RequestData();
		reqData.setMsgContext(getProperties());

		String userName = getString("user", getProperties());
		reqData.setUsername(userName);
		reqData.setAttachmentAllowed(getString("attachmentAllowed", getProperties()));
		reqData.setAttachments((ArrayList<Map<String, Object>>)getProperties().get("attachments"));

		reqData.setXpath((String)getProperties().get("xpath"));
		reqData.setKsc3gAckMsg(this.mProp.isKsc3gAckMsg());
		reqData.setServiceType(this.mProp.getServiceType());
	    reqData.setSigAlgorithm((String) getProperties().get("signatureAlgorithm"));
	    reqData.setSigDigestAlgorithm((String) getProperties().get("signatureDigestAlgorithm"));


		// With no user name, the fixed name "SetCertUser" is used, and the signing and
		// key-management certificates and private keys are taken from the options.
		if (reqData.getUsername() == null || reqData.getUsername().equals("")) {
			reqData.setUsername("SetCertUser");
			reqData.setUserSignCert((X509Certificate) getOption("signCert"));
			reqData.setUserKmCert((X509Certificate) getOption("KmCert"));
			reqData.setUserSignPrikey((byte[])getOption("signPriKey"));
			reqData.setUserKmPrikey((byte[])getOption("KmPriKey"));

		}
		String action = getString("action", getProperties());
		if (action == null) {
			throw new NullPointerException("NO_ACTION");
		}
		// decodeAction fills actions with the individual action codes and returns their combined
		// bitmask; a result of 0 means nothing to do, and null is returned instead of the message.
		doAction = WSSecurityUtil.decodeAction(action, actions);
		if (doAction == 0) {
			return null;
		}

		// actions that need a signing certificate and private key
		if ((doAction & 0x43) != 0) {
			if (reqData.getUsername() == null || reqData.getUsername().equals("")) {
				if (reqData.getUserSignCert() == null || reqData.getUserSignPrikey() == null) {
					throw new NullPointerException("ALIAS or CERT or PRIKEY is null");
				}
			}
		}

		// actions that need a key management certificate
		if ((doAction & WSSecurityUtil.ENCR) != 0) {
			if (reqData.getUsername() == null || reqData.getUsername().equals("")) {
				if (reqData.getUserKmCert() == null) {
					throw new NullPointerException("ALIAS or CERT or PRIKEY is null");
				}
			}
		}

		// For PPS, the first element whose qualified tag name is literally wsu:Timestamp is
		// removed before signing; a Timestamp under another prefix is not matched.
		if(reqData.getServiceType() == WSSecServiceType.SERVICE_PPS){
			Node timeStamp = mc.getSOAPPart().getEnvelope().getElementsByTagName("wsu:Timestamp").item(0);
			if(timeStamp != null){
				timeStamp.getParentNode().removeChild(timeStamp);
			}
		}

		// The SOAP part is changed in place, so the returned message is the same object that was
		// passed in.
		doSenderAction(doAction, mc.getSOAPPart(), reqData, actions, false);

		return mc;

	}

	/**
	 * Serializes the whole message with writeTo and decodes it with the platform default charset;
	 * it returns null for a null message or when writing fails.
	 */
	private String soapMessageToString(SOAPMessage message) {
		String result = null;

		if (message != null) {
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				message.writeTo(baos);
				result = baos.toString();
			} catch (Exception e) {
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return result;
	}

}
