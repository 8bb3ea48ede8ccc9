/*
 * Signs outbound SOAP messages with WS-Security. The three signSOAPMessage entry points turn their
 * input into a SOAPMessage and pass it to checkSoapMessageAttachment, which copies every
 * attachment into byte arrays and stores them in mProp. It then chooses the signature parts from
 * three facts: whether attachments exist, the service type and the envelope namespace. It writes
 * the result back through setProperties and makes sure a SOAP header exists.
 * handleMessage(SOAPMessage) then builds a RequestData from those properties and the key options,
 * checks the credentials against the decoded action bits and calls doSenderAction on the SOAPPart
 * in place. mMimeHeaders and mProp are instance state shared by these calls, so the properties
 * left by one signing call are still present when the next call begins.
 */
package com.soltato.ws.security.service.magic;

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

/** 
 * AbstractWSSecService Class 중 Outbound Message를 Signing 하는 부분에 해당하는 class. 
 *        signSOAPMessage(byte[]), signSOAPMessage(String), signSOAPMessage(SOAPMessage)
 *        의 method 중 하나를 이용하여 WS-Security가 추가된 SOAPMessage를 생성할 수 있고,
 *        이때 SOAPMessage의 attachment도 처리됨.
 * 
 */
public class WSSecOutService extends AbstractWSSecService {
	/**
	 * One logger shared by all instances; most hex dumps and resource dumps below run only when
	 * debug logging is enabled.
	 */
	static DSLog        log = DSLog.getLog(WSSecOutService.class.getName());
    /**
     * Stays null until one of the setSOAPMimeHeader methods runs; the String and byte[] signing
     * paths pass it to MessageFactory.createMessage, and the byte[] path rejects null.
     */
    private MimeHeaders mMimeHeaders = null;
    /**
     * Set only by the public constructor; checkSoapMessageAttachment writes attachment and
     * signature settings into it and handleMessage(SOAPMessage) reads the service type and KSC3G
     * flag from it.
     */
    private WSSecProperties mProp = null;
    
    /**
     * Constructor.
     * 
     * @param props security settings.
     */
    private WSSecOutService(Map<String, Object> props) {
            // Stores the map in the base class; getProperties, getString and getOption lookups in
            // handleMessage read from what was stored here or by a later setProperties call.
            this.setProperties(props);
    }
        
    public WSSecOutService(WSSecProperties props){
    	// The base properties come from props.getWSSecProps(), and the wrapper itself is kept so
    	// later calls can change it and push its map again.
    	this(props.getWSSecProps());
    	this.mProp = props;
    }
    
    /**
     * Set SOAP MimeHeaders Method.
     * 
     * @param sKey Key of SOAP MimeHeader
     * @param sValue Value of SOAP MimeHeader
     * 
     */
    public void setSOAPMimeHeader(String sKey, String sValue) {
        log.debug("SOAP MimeHeader:[key]" + sKey + ",[value]"+sValue);
        // Created on first use, so repeated calls build up one header set; setHeader replaces any
        // earlier values stored under the same key.
        if (mMimeHeaders == null) {
            mMimeHeaders = new MimeHeaders();
        }
        mMimeHeaders.setHeader(sKey, sValue);
    }
    
    /**
     * Set SOAP MimeHeaders Method.
     * 
     * @param mimeHeader SOAP MimeHeaders
     * 
     */
    public void setSOAPMimeHeader(MimeHeaders mimeHeader) {
        // Replaces the whole header set; passing null makes the byte[] signing path throw before
        // it parses anything.
        this.mMimeHeaders = mimeHeader;
    }
    
    /**
     * 
     * SOAPMessage 를 signing 하는 method.
     * WSSecurity header 를 만들고 SOAPBody 를 Sign 하여<br>
     * WSSecurity header 를 붙여서 SOAPMessage 를 반환한다.
     * 
     * @param soapMessage SOAPMessage 형식의 signing 될 문서이다. soapMessage 가 null일 수 없음.
     * @return SOAPMessage
     * @throws NullPointerException
     * @throws SOAPException
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     */
    public SOAPMessage signSOAPMessage(
            SOAPMessage soapMessage) 
            throws NullPointerException, SOAPException, IOException, NoSuchAlgorithmException {
    	// Serialises the whole message only for the debug dump; the null guard is needed because
    	// this runs before the null check below.
    	if(log.isDebugEnabled() && soapMessage != null){
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        soapMessage.writeTo(baos);
	        byte[] buff = baos.toByteArray();
	        log.debug("signSOAPMessage(SOAPMessage)");
	        log.debugHexDump(buff,0,buff.length);
    	}
        if (soapMessage == null) {
            throw new NullPointerException("Input parameter is null");
        }
        // Must come before handleMessage because it fills in the attachments, attachmentAllowed
        // and signature parts that handleMessage reads from the properties.
        checkSoapMessageAttachment(soapMessage);
        return handleMessage(soapMessage);
    }
    
    private MessageFactory newInstanceMessageFactory(String soapMsg) throws SOAPException{
    	// A plain substring search over the whole text, so the SOAP 1.2 namespace found anywhere
    	// in the text, even inside the body, selects the 1.2 factory; every other text gets SOAP
    	// 1.1.
    	if(soapMsg.indexOf("http://www.w3.org/2003/05/soap-envelope") >= 0) {
    		return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL); // soap 1.2
        }
    	return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL); // soap 1.1 (default)
    }

    /**
     * SOAP Message Document 를 signing 하는 method
     * WSSecurity header 를 만들고 SOAPBody 를 Sign 하여<br>
     * WSSecurity header 를 붙여서 SOAPMessage 를 반환한다.
     * 
     * @param sSOAPMessage SOAP Message 형식의  signing 될 문서이므로 null 일 수 없다.
     * @return SOAPMessage 형식의 signing 된 문서
     * @throws NullPointerException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SOAPException
     * @throws WSSecurityException
     * @throws NoSuchAlgorithmException 
     */
	public SOAPMessage signSOAPMessage(String sSOAPMessage) throws NullPointerException,
            FileNotFoundException, IOException, SOAPException,
            WSSecurityException, NoSuchAlgorithmException{
    	if(log.isDebugEnabled() && sSOAPMessage != null){
    		log.debug("signSOAPMessage(String)");
    		// The UTF-8 bytes are used here only for the hex dump; parsing below encodes the
    		// string again.
    		byte[] buff = sSOAPMessage.getBytes("UTF-8");
    		log.debugHexDump(buff,0,buff.length);
    	}
        SOAPMessage soapMessage  = null;
        MessageFactory messageFactory = null;

        if (sSOAPMessage == null){
            throw new NullPointerException("Input parameter is null");
        }

        messageFactory = this.newInstanceMessageFactory(sSOAPMessage);
        log.debug("MessageFactory = "+messageFactory.getClass());
        log.debugResource(messageFactory);

        // Unlike the byte[] variant, a null mMimeHeaders is not rejected here and is passed
        // straight to createMessage.
        soapMessage = messageFactory.createMessage(
                this.mMimeHeaders,
                new ByteArrayInputStream(sSOAPMessage.getBytes("UTF-8")));
        log.debugResource(soapMessage);
        checkSoapMessageAttachment(soapMessage);
        
        return handleMessage(soapMessage);
    }

    /**
     * 
     * SOAPMessage Bytearray 를 signing 하는 method
     * WSSecurity header 를 만들고 SOAPBody 를 Sign 하여<br>
     * WSSecurity header 를 붙여서 SOAPMessage 를 반환한다.
     * 
     * @param binSOAPMessage SOAP Message byte array 형식의 
     *                       signing 될 문서
     * @return SOAPMessage
     * @throws WSSecurityException
     * @throws NullPointerException
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     * @throws IOException
     * @throws SOAPException
     * @throws NoSuchAlgorithmException 
     */
    public SOAPMessage signSOAPMessage(
            byte[] binSOAPMessage)throws WSSecurityException,
            NullPointerException, FileNotFoundException,
            UnsupportedEncodingException, IOException, SOAPException, NoSuchAlgorithmException
    {
        if (log.isDebugEnabled() && binSOAPMessage != null) {
            log.debug("signSOAPMessage(byte[])");
            log.debugHexDump(binSOAPMessage,0,binSOAPMessage.length);
        }
        
        SOAPMessage soapMessage  = null;
        MessageFactory messageFactory = null;

        // The header check runs before the input null check, so a missing header set is reported
        // even when the input is also null.
        if (this.mMimeHeaders == null)
            throw new NullPointerException("SOAP Mime Header is null");

        if (binSOAPMessage == null)
            throw new NullPointerException("Input parameter is null");

        // The bytes are decoded only to choose the SOAP version; the message itself is parsed from
        // the original bytes below.
        String sSOAPMessage = new String(binSOAPMessage,"UTF-8");
        messageFactory =  this.newInstanceMessageFactory(sSOAPMessage);
        sSOAPMessage = null;
        
        log.debug("MessageFactory = "+messageFactory.getClass());
        log.debugResource(messageFactory);
        soapMessage = messageFactory.createMessage(this.mMimeHeaders, new ByteArrayInputStream(binSOAPMessage));
        log.debugResource(soapMessage);
        checkSoapMessageAttachment(soapMessage);
        return this.handleMessage(soapMessage);
    }
    
    /**
     * For each attachment, reads its content into a byte array, strips angle brackets from its
     * Content-ID and registers it through mProp.setAttach; then chooses the signature parts and
     * adds the xsi namespace declaration to the header.
     */
    private void checkSoapMessageAttachment(SOAPMessage soapMessage) throws SOAPException, IOException{
    	Iterator<AttachmentPart> iterator = soapMessage.getAttachments();
        List<Map<String,Object>> attachmentsList = null;
		Map<String,Object> attachMap = null;
		WSSecProperties props = this.mProp;
		
		AttachmentPart attached = null;
		String contentID = null;
		String contentType = null;
		Object content = null;
		String contentInstance = null; 
		InputStream streamContent = null;
		byte[] binContentBuffer = new byte[0];
        
		while (iterator.hasNext()) {
    	  // The list is created only when at least one attachment exists, so a null list after the
    	  // loop means the message had none.
    	  if(attachmentsList == null){
    	      attachmentsList = new ArrayList<Map<String,Object>>();
    	  }
          attached = iterator.next();
          contentID = attached.getContentId();
          contentType = attached.getContentType();
          if(contentType != null){
              contentType = contentType.toLowerCase();
          }
          // Drops the first and last characters whenever a '<' appears, e.g. "<part1@host>"
          // becomes "part1@host"; it assumes the brackets wrap the whole id.
          if(contentID != null && contentID.indexOf('<') != -1){
			  contentID = contentID.substring(1,contentID.length()-1);
          }
          content = attached.getContent();
          // Content is dispatched on its lower-cased simple class name, so a subclass with a
          // different simple name falls through to the exception below.
          contentInstance = content.getClass().getSimpleName().toLowerCase();
          if(log.isDebugEnabled()){
		    log.debug("Attachment "+contentID+" has content type "+contentType);
		    log.debug("Content Class Name: "+content.getClass().getName());
		  }
		  streamContent = null;
		  // Both buffers are reset for each attachment so one attachment's bytes cannot carry over
		  // to the next.
		  binContentBuffer = new byte[0];
		  
          if(contentInstance.equalsIgnoreCase("StreamSource")){
              streamContent = ((StreamSource) content).getInputStream();
          } else if(contentInstance.equalsIgnoreCase("ByteArrayInputStream")){
              streamContent = (ByteArrayInputStream) content;
          } else if(contentInstance.equalsIgnoreCase("FileInputStream")){
              streamContent = (FileInputStream) content;
          } else if(contentInstance.equalsIgnoreCase("BASE64DecoderStream")){
              // The decoded stream is read in chunks of up to 1024 bytes, and each chunk
              // reallocates and grows the buffer; 2500 decoded bytes give buffer sizes 1024, 2048
              // and 2500. The loop stops when read returns a negative value.
              BASE64DecoderStream base64Stream = ((BASE64DecoderStream)content);
              byte[] temp = new byte[1024];
              byte[] temp2 = null;
              int read = 0;
              while(true){
                read = base64Stream.read(temp);
                if(read < 0){
                   break;
                }
                temp2 = new byte[binContentBuffer.length + read];
                System.arraycopy(binContentBuffer,0,temp2,0,binContentBuffer.length);
                System.arraycopy(temp,0,temp2,binContentBuffer.length,read);
                binContentBuffer = temp2;
              }
          } else if(contentInstance.equalsIgnoreCase("String")){
        	  binContentBuffer = ((String)content).getBytes("UTF-8");
          } else {
        	  // Any other content class aborts processing of the whole message, not just this
        	  // attachment.
        	  throw new WSSecurityException("The content("+content.getClass().getName()+") is unknown instance.");
          }
          
          if(streamContent != null){
        	  // Reads the rest of the stream and closes it. StreamSource.getInputStream returns
        	  // null when the source holds only a Reader or a system id, and in that case the
        	  // buffer stays empty.
        	  binContentBuffer   = streamContent.readAllBytes();
		      streamContent.close();
          }
          
          // setAttach returns the map for this attachment, and the list keeps those maps in the
          // order the attachments were found.
          attachMap = props.setAttach(contentID,binContentBuffer,contentType);
          attachmentsList.add(attachMap);
       }

       // With attachments, the signature covers the SigAttachment and Body elements, qualified
       // with the envelope's own namespace. Only the exact SOAP 1.2 URI selects the 1.2 form;
       // every other URI takes the 1.1 form.
       if(attachmentsList != null && attachmentsList.size() > 0){
		 props.setAttachmentAllowed("true");
		 props.setAttachments(attachmentsList);
		 if(soapMessage.getSOAPPart().getEnvelope().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
			 props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}SigAttachment;{Element}{http://www.w3.org/2003/05/soap-envelope}Body");
		 } else {
			 props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}SigAttachment;{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
		 }
	   } else if(props.getServiceType() == WSSecServiceType.SERVICE_KCS){
		   props.setAttachmentAllowed("false");
		   if(soapMessage.getSOAPPart().getEnvelope().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
			   props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All");
		   } else {
		       props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All");
		   }
	   } else {
		   // With no attachments, every other service type signs the Body and the wsu Timestamp
		   // element.
		   props.setAttachmentAllowed("false");
		   if(soapMessage.getSOAPPart().getEnvelope().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope")){
     	       props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}Body"
     	    	                       +";"
     	    	                       +"{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
		   } else {
		       props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body"
    	                       +";"
    	                       +"{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
		   }
    	}
        // Loads props.getWSSecProps() back into the base properties so the getProperties lookups
        // in handleMessage read the settings made above.
        this.setProperties(props.getWSSecProps());
        SOAPHeader header = soapMessage.getSOAPHeader();
        // A message without a header gets an empty one here, so the xsi declaration below always
        // has an element to go on.
        if(header == null){
            header = soapMessage.getSOAPPart().getEnvelope().addHeader();
        }
    	header.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
    }
    
    /**
     * Method handleMessage.
     * @param mc SOAP Message 
     * @return Document
     * @throws NullPointerException
     * @throws SOAPException
     * @throws WSSecurityException
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     */
    public Document handleMessage(Document mc) throws NullPointerException, SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException{
    	// The DOM is serialised once and the text is used twice: to choose the SOAP version and to
    	// fill a new message. This path skips checkSoapMessageAttachment, so whatever attachment
    	// and signature settings the properties already hold are used.
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	XMLUtils.outputDOM(mc, os, true);
    	MessageFactory messageFactory = this.newInstanceMessageFactory(os.toString());
    	SOAPMessage message = messageFactory.createMessage();
    	SOAPPart soapPart = message.getSOAPPart();
    	soapPart.setContent(new StreamSource(new ByteArrayInputStream(os.toByteArray())));
    	// The return value is ignored, so when no action is configured the SOAPPart is returned
    	// unsigned instead of null.
    	handleMessage(message);
    	return message.getSOAPPart();
    }
    
    /**
     * Method handleMessage.
     * @param mc SOAP Message 
     * @return Document
     * @throws NullPointerException
     * @throws SOAPException
     * @throws WSSecurityException
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     */
    public Document handleMessage(String mc) throws NullPointerException, SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException{
    	// Same flow as the Document variant, but the string is parsed through a StringReader, and
    	// it likewise skips the attachment step.
    	MessageFactory messageFactory = this.newInstanceMessageFactory(mc);
    	SOAPMessage message = messageFactory.createMessage();
    	SOAPPart soapPart = message.getSOAPPart();
    	soapPart.setContent(new StreamSource(new StringReader(mc)));
    	handleMessage(message);
    	return message.getSOAPPart();
    }
    
    /**
     * Method handleMessage.
     * @param mc SOAP Message 
     * @return SOAPMessage
     * @throws NullPointerException
     * @throws SOAPException
     * @throws WSSecurityException
     * @throws IOException
     * @throws NoSuchAlgorithmException 
     */
    public SOAPMessage handleMessage(SOAPMessage mc) throws NullPointerException, SOAPException, WSSecurityException, IOException, NoSuchAlgorithmException{
        // A null message returns null instead of throwing, unlike the signSOAPMessage entry
        // points.
        if(mc == null) {
        	return null;
        }
        SOAPEnvelope se = mc.getSOAPPart().getEnvelope();
        Attr at = se.getAttributeNodeNS("http://www.w3.org/2000/xmlns/","xmlns");
        // The rewrite runs only when the envelope carries a default xmlns declaration and has a
        // prefix, but declares no xmlns attribute for that prefix. For example, <soapenv:Envelope
        // xmlns="URI"> becomes xmlns:soapenv="URI". The replacement is textual and changes every
        // matching occurrence in the document, not just the one on the envelope.
        if(at != null && se.getPrefix() != null && !se.hasAttributeNS("http://www.w3.org/2000/xmlns/", se.getPrefix())){
        	// Rewrite the default namespace declaration into a declaration of the envelope's undeclared prefix
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	// Init.init() runs before XMLUtils serialises the DOM.
        	Init.init();
        	XMLUtils.outputDOM(mc.getSOAPPart(),baos,true);
        	String reXml = baos.toString("UTF-8");
        	String ns = at.getValue();
        	String val = reXml.replace("xmlns=\""+ns,
        			                   "xmlns:"+se.getPrefix()+"=\""+ns);
        	mc.getSOAPPart().setContent(new StreamSource(new StringReader(val)));
        }
        // Builds the signing request from the base properties; the attachments entry is cast
        // unchecked to an ArrayList of maps, and a missing entry gives null.
        RequestData reqData = new RequestData();
        reqData.setMsgContext(this.getProperties());
        reqData.setUsername(getString("user",this.getProperties()));
        reqData.setAttachmentAllowed(getString("attachmentAllowed",this.getProperties()));
        reqData.setAttachments((ArrayList<Map<String, Object>>)getProperties().get("attachments"));
        reqData.setXpath((String)getProperties().get("xpath"));
        // These two values come from mProp rather than from the property map.
        reqData.setKsc3gAckMsg(this.mProp.isKsc3gAckMsg());
        reqData.setServiceType(this.mProp.getServiceType());
        reqData.setSigAlgorithm((String)getProperties().get("signatureAlgorithm"));
        reqData.setSigDigestAlgorithm((String)getProperties().get("signatureDigestAlgorithm"));
        
        // An empty or missing user name switches to certificate mode: a fixed placeholder user
        // name is set, and the certificates and private keys come from the options signCert,
        // KmCert, signPriKey and KmPriKey.
        if(reqData.getUsername() == null || reqData.getUsername().equals("")){
        	reqData.setUsername("SetCertUser");
        	reqData.setUserSignCert((X509Certificate)getOption("signCert"));
    	    reqData.setUserKmCert((X509Certificate)getOption("KmCert"));
    	    reqData.setUserSignPrikey((byte[])getOption("signPriKey"));
    	    reqData.setUserKmPrikey((byte[])getOption("KmPriKey"));
        }
        Vector<Integer> actions = new Vector<Integer>();
        String action = getString("action", this.getProperties());
        
        // A null action string fails with NO_ACTION before any decoding.
        if(action == null){
            throw new NullPointerException("NO_ACTION");
        }
        // decodeAction fills actions with the individual steps and returns their combined bit
        // mask; a zero mask returns null and leaves the message unsigned, apart from any namespace
        // rewrite done above.
        int doAction = WSSecurityUtil.decodeAction(action, actions);
        if(doAction == 0){
        	// 수행할 action이 없는 경우 아무것도 하지 않음.
        	return null;
        }
        if((doAction & 0x43)!= 0)
            if(   (reqData.getUsername() == null || reqData.getUsername().equals("") )
               && ((reqData.getUserSignCert() == null) || (reqData.getUserSignPrikey() == null) )){
                throw new NullPointerException("ALIAS or CERT or PRIKEY is null");
            }

        // Encryption checks the KM certificate, while the check above looks at the signing
        // certificate and the signing private key.
        if(		(doAction & WSSecurityUtil.ENCR) != 0 
        	&& 	(reqData.getUsername() == null || reqData.getUsername().equals("")) 
        	&& 	reqData.getUserKmCert() == null){
        	throw new NullPointerException("ALIAS or CERT or PRIKEY is null");
        }
        // doSenderAction works on the SOAPPart in place, so the same message object is returned
        // with its security header added.
        this.doSenderAction(doAction, mc.getSOAPPart(), reqData, actions, false);
        return mc;
    }
    
    /**
     * Function soapMessageToString.<br>
     * SOAPMessage to String.
     * @param message SOAPMessage to convert.
     * @return String String type SOAPMessage.
     */
    private String soapMessageToString(SOAPMessage message) {

        // Serialises with writeTo and converts with the platform default charset; any exception is
        // caught, and the result is then null.
        String result = null;
        ByteArrayOutputStream baos = null;

        if (message != null) {
            try {
                baos = new ByteArrayOutputStream();
                message.writeTo(baos);
                result = baos.toString();
            } catch (Exception e) {
            } finally {
                // Closing a ByteArrayOutputStream has no effect; the IOException catch exists only
                // because close declares it.
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException ie) {
                        // ignore
                    }
                }
            }
        }
        return result;
    }
}
