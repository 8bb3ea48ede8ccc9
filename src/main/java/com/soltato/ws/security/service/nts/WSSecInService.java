/*
 * Verifies signed and possibly encrypted SOAP messages given as a SOAPMessage, a String or a byte
 * array, and returns the same message with its WS-Security header removed. The String and byte[]
 * entry points parse the input with MIME headers that the caller must set first through
 * setSOAPMimeHeader. Before verification, checkSoapMessageAttachment copies every attachment into
 * the shared WSSecProperties, picks the signature parts by SOAP version and by whether attachments
 * exist, and reloads the service properties from them. handleMessage then reads action, provider,
 * user and check settings from those properties, runs the security engine over the envelope, and
 * applies the certificate, timestamp and action checks.
 */
package com.soltato.ws.security.service.nts;

import com.soltato.ws.security.PublicKeyCallback;
import com.soltato.ws.security.WSPasswordCallback;
import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityEngine;
import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.message.WSSecHeader;
import com.soltato.ws.security.message.token.Timestamp;
import com.soltato.ws.security.util.WSSecurityUtil;
import com.soltato.xml.security.Init;
import com.soltato.xml.security.exceptions.XMLSecurityException;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.XMLUtils;
import com.sun.xml.messaging.saaj.packaging.mime.util.BASE64DecoderStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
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

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;

/**
 * <pre>
 * SOAP Message에 대한 서명 검증 및 복호화를 처리하고, 처리된 SOAP Message를 제공하는 library로 사용되는 Java Library.
 *
 * // 암호화된 SOAP Message에 대한 서명 검증 및 복호화 예제 소스
 *    String[] misSoap = {
 *      "Content-Type: multipart/related; boundary=MIME_boundary; type=\"text/xml\"; start=\"isap_satk_nts_1\"",
 *      "Content-Length: 6956"
 *    };
 *    byte[] signedMsg = getPlaintNtsXmlData();
 *    SOAPMessage verifiedData = null;
 *    WSSecProperties wsProp = new WSSecProperties();
 *    wsProp.setValidateCheck("OCSP");
 *    wsProp.setOCSPValidErrDisplay("Y");
 *    WSSecProperties ws = new WSSecProperties();
 *    ws.setValidateCheck("OCSP");
 *    ws.setOCSPValidErrDisplay("Y");
 *    WSSecInService inService = new WSSecInService(ws);
 *    inService.setSOAPMimeHeader("Content-Type", "multipart/related; boundary=MIME_boundary; type=\"text/xml\"; start=\"isap_satk_nts_1\"");
 *    inService.setSOAPMimeHeader("Content-Length", "6956");
 *    SOAPMessage plainSoap = inService.verifySignSOAPMessage(signedMsg);
 * </pre>
 */
public class WSSecInService extends AbstractWSSecService {
    /**
     * Shared by all instances; the hex dumps in the entry points are built only when debug logging
     * is on.
     */
    static DSLog    log        = DSLog.getLog(WSSecInService.class.getName());
    /**
     * Null until a setSOAPMimeHeader call. The String and byte[] overloads throw
     * NullPointerException while it is null; the SOAPMessage overload does not use it.
     */
    private MimeHeaders mMimeHeaders = null;
    /**
     * Written by handleMessage from the "user" property just before the password callback is
     * built, and read by that callback's constructor, so the assignment must stay ahead of the
     * engine call.
     */
    private String userName = null;
    /**
     * Stays null when the Map constructor is used, and then checkSoapMessageAttachment returns
     * without touching attachments or signature parts.
     */
    private WSSecProperties mProp = null;

    /**
     * Built once per instance during field initialisation, so every constructor gets its own
     * engine; getSecurityEngine prefers it over the inherited one.
     */
    private WSSecurityEngine secEngineOverride = createSecurityEngine();
    
    /**
     * Runs the field initialisers; both public constructors chain through it.
     */
    private WSSecInService(){
    }
    
    /**
     * WSSecInServce 생성자 (Map props)
     * props : 서명검증, SOAP 패킷 검증 설정 값
     */
    public WSSecInService(Map<String, Object> props) {
    	this();
        // Stores the map in the base class, where handleMessage later reads it through
        // getProperties.
        setProperties(props);
    }
    
    /**
     * WSSecInServce 생성자 (WSSecProperties mProp)
     * mProp : 서명검증, SOAP 패킷 검증 설정 값 (예 - 인증서 검증 방법 - OCSP / NONE.. 등)
     */
    @SuppressWarnings("unchecked")
	public WSSecInService(WSSecProperties props) {
        // The map form is stored first; mProp is kept as well so attachment handling can write
        // attachments and signature parts back into it and reload them.
        this(props.getWSSecProps());
        mProp = props;
    }

    /**
     * SOAP Mime Header 지정함
     * 
     * @param sKey
     *            Target SOAP Mime Header Name
     * @param sValue Target SOAP Mime Header Value
     */
    public void setSOAPMimeHeader(String sKey, String sValue) {
        // Created lazily; setHeader replaces any earlier value for the same key, so calling twice
        // with "Content-Length" keeps only the last value.
        if (mMimeHeaders == null)
            mMimeHeaders = new MimeHeaders();

        mMimeHeaders.setHeader(sKey, sValue);
    }

    public void setSOAPMimeHeader(MimeHeaders mimeHeader) {
    	// Replaces the whole header set; passing null makes the String and byte[] overloads throw
    	// until headers are set again.
    	mMimeHeaders = mimeHeader;
    }
    
    /**
     * SOAPMessage에 대해 서명에 대해 서명 검증 및 text/xml 또는
     * application/xml Content-type을 가진 attachment를 위한 복호화를 처리하는
     * 메소드
     * 
     * @param SOAPMessage
     *            signedSOAPMessage 서명된 SOAP Message
     * @return SOAPMessage 서명을 검증한 SOAP Message
     * @throws NullPointerException
     *             Message 가 null 인 경우
     * @throws SOAPException
     *             SOAPException
     */
    public SOAPMessage verifySignSOAPMessage(SOAPMessage signedSOAPMessage)
            throws NullPointerException, SOAPException, IOException,
            SOAPException, XMLSecurityException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchAlgorithmException {

    	// Serialises the entire message into memory only to dump it, so this cost exists only with
    	// debug logging enabled.
    	if (log.isDebugEnabled()) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		signedSOAPMessage.writeTo(baos);
    		
    		byte[] buff = baos.toByteArray();
    		log.debug("verifySignSOAPMessage(SOAPMessage)");
    		log.debugHexDump(buff, 0, buff.length);
    	}
    	
        if (signedSOAPMessage == null) {
            throw new NullPointerException("Input parameter is null");
        }
        // Must run before handleMessage, because it rewrites the properties that handleMessage
        // reads (attachments, attachmentAllowed, signature parts).
        checkSoapMessageAttachment(signedSOAPMessage);
       
        return handleMessage(signedSOAPMessage);
    }

    /**
     * The version is picked by a plain substring search over the whole text, so any occurrence of
     * the SOAP 1.2 namespace URI, even outside the envelope declaration, selects the 1.2 factory;
     * otherwise 1.1 is used.
     */
    private MessageFactory newInstanceMessageFactory(String soapMsg) throws SOAPException {
    	if(soapMsg.indexOf("http://www.w3.org/2003/05/soap-envelope") >= 0)
    		return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
    	else
    		return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
    }

    /**
     * SOAPMessage에 대해 서명에 대해 서명 검증 및 text/xml 또는
     * application/xml Content-type을 가진 attachment를 위한 복호화를 처리하는
     * 메소드
     * 
     * @param String
     *            signedSOAPMessage 서명된 SOAP Message
     * @return SOAPMessage 서명을 검증한 SOAP Message
     * @throws IllegalArgumentException
     *             String signedSOAPMessage 에 대한 null 검증
     * @throws NullPointerException
     *             Mime Header 가 설정되지 않은 경우
     * @throws SOAPException
     *             SOAPException 전자서명 검증 오류로 인해 발생 할 수 있음.
     */
    public SOAPMessage verifySignSOAPMessage(String signedSOAPMessage)
            throws SOAPException, XMLSecurityException, InvalidKeySpecException,
            NoSuchProviderException, NoSuchAlgorithmException, IOException,
            UnsupportedEncodingException {
    	if (log.isDebugEnabled()) {
    		log.debug("verifySignSOAPMessage(String)");
    		
    		byte[] buff = signedSOAPMessage.getBytes("UTF-8");
    		log.debugHexDump(buff, 0, buff.length);
    	}
    	
        // The header check comes before the input check, so a null message with no headers set
        // raises NullPointerException rather than IllegalArgumentException.
        if (mMimeHeaders == null) {
            throw new NullPointerException("SOAP Mime Header is null");
        }
        // Both null and "" are rejected with IllegalArgumentException.
        if ((signedSOAPMessage != null && !signedSOAPMessage.isEmpty())) {
            SOAPMessage retSoapMessage = null;
            try {
                // Any exception from parsing or verification is rethrown unchanged.
                retSoapMessage = _verifySignSOAPMessage(signedSOAPMessage);
            } catch (Exception e) {

                throw e;
            }
            return retSoapMessage;
        } else {
            throw new IllegalArgumentException(
                    "Input value(signedSOAPMessage) is null or empty.");
        }
    }

    /**
     * SOAPMessage에 대해 서명에 대해 서명 검증 및 text/xml 또는
     * application/xml Content-type을 가진 attachment를 위한 복호화를 처리하는
     * 메소드
     * 
     * @param byte[]
     *            signedSOAPMessage 서명된 SOAP Message를 binary로 읽는다.
     * @return SOAPMessage 서명을 검증한 SOAP Message
     * @throws IllegalArgumentException
     *             signedSOAPMessage 가 null 또는 empty 인 경우
     * @throws NullPointerException
     *             Mime Header 가 설정되지 않은 경우
     * @throws UnsupportedEncodingException
     *             지원되지 않는 인코딩
     * @throws SOAPException
     *             SOAP Message Exception
     * @throws IOException
     *             Input/Output 예외 처리
     */
    public SOAPMessage verifySignSOAPMessage(byte[] binSignedSOAPMessage)
        throws NullPointerException, UnsupportedEncodingException,
            SOAPException, IOException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {

        // The null guard lets a null array reach the argument check below instead of failing in
        // the dump.
        if (log.isDebugEnabled() && binSignedSOAPMessage != null) {
            log.debug("verifySignSOAPMessage(byte[])");
            log.debugHexDump(binSignedSOAPMessage, 0, binSignedSOAPMessage.length);
        }
        // As in the String overload, missing headers are reported before an empty or null array.
        if (mMimeHeaders == null) {
            throw new NullPointerException("SOAP Mime Header is null");
        }

        // A zero-length array is treated the same as null.
        if (binSignedSOAPMessage != null && binSignedSOAPMessage.length > 0) {
            SOAPMessage retSoapMessage = null;
            try {
                retSoapMessage = _verifySignSOAPMessage(binSignedSOAPMessage);
            } catch (Exception e) {
                throw e;
            }
            return retSoapMessage;
        } else {
            throw new IllegalArgumentException(
                    "Input value(signedSOAPMessage) is null or empty.");
        }
    }


    @SuppressWarnings({"unchecked"})
    private SOAPMessage _verifySignSOAPMessage(String szSignedSoap)
    throws IOException, SOAPException, InvalidKeySpecException, NoSuchProviderException,
    	NoSuchAlgorithmException,
    	XMLSecurityException
    {
        MessageFactory messageFactory = null;
        SOAPMessage soapMessage = null;

        // The text is encoded back to UTF-8 bytes for parsing, so the parser always sees UTF-8
        // regardless of any encoding declared in the XML.
        messageFactory = newInstanceMessageFactory(szSignedSoap);
        soapMessage = messageFactory.createMessage(mMimeHeaders,
                new ByteArrayInputStream(szSignedSoap.getBytes("UTF-8")));
        checkSoapMessageAttachment(soapMessage);

        return handleMessage(soapMessage);
    }

    @SuppressWarnings("unchecked")
    private SOAPMessage _verifySignSOAPMessage(byte[] binSignedSoap)
    throws IOException, SOAPException, InvalidKeySpecException, NoSuchProviderException,
    	NoSuchAlgorithmException,
    	XMLSecurityException
    {
        MessageFactory messageFactory = null;
        SOAPMessage soapMessage = null;

        // Decoded only to detect the SOAP version; the parse below uses the original bytes, so the
        // parser still sees the input's own encoding.
        String szSignedSoapMessage = new String(binSignedSoap, "UTF-8");

        messageFactory = newInstanceMessageFactory(szSignedSoapMessage);
        // Drops the decoded copy before parsing so it can be collected.
        szSignedSoapMessage = null;
        soapMessage = messageFactory.createMessage(mMimeHeaders,
                new ByteArrayInputStream(binSignedSoap));
        checkSoapMessageAttachment(soapMessage);

        return handleMessage(soapMessage);
    }

    /**
     * Reads each attachment's bytes into mProp, sets attachmentAllowed and signature parts by
     * attachment presence and SOAP namespace, then reloads the base properties from mProp. Throws
     * WSSecurityException for an attachment content object of an unhandled class.
     */
    private void checkSoapMessageAttachment(SOAPMessage soapMessage)
    throws SOAPException, IOException {
    	Iterator<AttachmentPart> iterator = soapMessage.getAttachments();

        List<Map<String, Object>> attachmentsList = null;
        Map<String, Object> attachMap = null;
        WSSecProperties props = mProp;
        if (props == null) return; // Map 설정으로 만든 경우 첨부는 설정의 "attachments"를 쓴다
        AttachmentPart attached = null;
        String contentID = null;
        String contentType = null;
        String contentInstance = null;

        while(iterator.hasNext()) {
            // Created only when at least one attachment exists, so with no attachments it stays
            // null and the no-attachment branch below is taken.
            if (attachmentsList == null) {
                attachmentsList = new ArrayList<Map<String, Object>>();
            }
            attached = iterator.next();
            contentID = attached.getContentId();

            contentType = attached.getContentType().toLowerCase();
            // Strips the first and last character when a '<' is present, e.g. "<att_1>" becomes
            // "att_1"; the brackets are assumed to wrap the id.
            if (contentID != null && contentID.indexOf('<') != -1)
                contentID = contentID.substring(1, contentID.length() - 1);

            Object content = attached.getContent();
            // The content object is classified by its lower-cased simple class name; the
            // comparisons below ignore case.
            contentInstance = content.getClass().getSimpleName().toLowerCase();
            if (log.isDebugEnabled()) {
                log.debug("Attachment " + contentID + " has content type " + contentType);
                log.debug("Content Class Name: " + content.getClass().getName());
            }

            InputStream streamContent = null;
            byte[] binContentBuffer = new byte[0];

            if (contentInstance.equalsIgnoreCase("StreamSource")) {
                // Only the stream is taken here; it is read and closed after the branch.
                streamContent = ((StreamSource)content).getInputStream();
            } else if (contentInstance.equalsIgnoreCase("ByteArrayInputStream")) {
                streamContent = (ByteArrayInputStream)content;
            } else if (contentInstance.equalsIgnoreCase("BASE64DecoderStream")) {
                BASE64DecoderStream base64Content = (BASE64DecoderStream)content;
                // Reads in 1024-byte chunks and grows the buffer by copying on each chunk; for
                // reads of 1024, 1024 and 452 bytes the buffer grows to 1024, 2048 and 2500 bytes.
                byte[] temp = new byte[1024];
                byte[] temp2 = null;
                int read = 0;

                while(true) {
                    read = base64Content.read(temp);
                    // A negative read count marks end of stream, which ends the loop.
                    if (read < 0) break;

                    temp2 = new byte[binContentBuffer.length + read];
                    System.arraycopy(binContentBuffer, 0, temp2, 0, binContentBuffer.length);
                    System.arraycopy(temp, 0, temp2, binContentBuffer.length, read);

                    binContentBuffer = temp2;
                }
            } else if (contentInstance.equalsIgnoreCase("String")) {
                // String content is stored as its UTF-8 bytes.
                binContentBuffer = ((String)content).getBytes("UTF-8");
            } else {
                throw new WSSecurityException("The content(" + content.getClass().getName() + ") is unknown instance.");
            }


            if (streamContent != null) {
                // Reads the rest of the stream into the buffer, replacing the empty default.
                binContentBuffer = streamContent.readAllBytes();
                streamContent.close();
            }
            // Registers the attachment by id, bytes and type in the properties; the returned map
            // is collected so the full list can be set below.
            attachMap = props.setAttach(contentID, binContentBuffer, contentType);
            attachmentsList.add(attachMap);
        }

        // Header가 없는 메시지에도 Header를 만들어, 보안 헤더가 없다는 오류로 끝나게 한다
        if (soapMessage.getSOAPHeader() == null) {
            soapMessage.getSOAPPart().getEnvelope().addHeader();
        }

        // With attachments, only the attachment element and the Body are named as signature parts;
        // without them, the whole-message "All" part is used. The namespace comes from the header,
        // which shares the envelope's namespace.
        if (attachmentsList != null && attachmentsList.size() > 0) {
            props.setAttachmentAllowed("true");
            props.setAttachments(attachmentsList);
            if (soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope"))
                props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}SigAttachment;{Element}{http://www.w3.org/2003/05/soap-envelope}Body");
            else
                props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}SigAttachment;{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
        } else {
            props.setAttachmentAllowed("false");
            if (soapMessage.getSOAPHeader().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope"))
            {
                props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All");
            }
            else{
                props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All");
            }
        }
        // Reloads the base properties from mProp so handleMessage sees the values just written.
        this.setProperties(props.getWSSecProps());
        SOAPHeader header = soapMessage.getSOAPHeader();
        // Declares the xsi prefix on the header before verification.
        header.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    /**
     * Serialises the DOM to text, detects the SOAP version from it, parses it into a new message
     * and verifies that message. Returns its SOAPPart as the Document, without running
     * checkSoapMessageAttachment, so the attachment settings from any earlier call still apply.
     */
    public Document handleMessage(Document mc)
    throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException
    {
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
     * Like the Document overload, but parses the given text directly through a StringReader.
     */
    public Document handleMessage(String mc)
    throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException
    {
        MessageFactory messageFactory = newInstanceMessageFactory(mc);
        SOAPMessage message = messageFactory.createMessage();
        SOAPPart soapPart = message.getSOAPPart();
        soapPart.setContent(new StreamSource(new StringReader(mc)));
        handleMessage(message);
        return message.getSOAPPart();
    }

    @SuppressWarnings("unchecked")
    public SOAPMessage handleMessage(SOAPMessage mc)
    throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException
    {
        // A null message returns null instead of throwing.
        if(mc == null)return null;
        SOAPEnvelope se = mc.getSOAPPart().getEnvelope();
        Attr at = se.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "xmlns");
        // Runs when the envelope carries a default xmlns declaration but has a prefix that is not
        // declared. Example: soap:Envelope with xmlns="X" becomes xmlns:soap="X". The text replace
        // affects every matching xmlns="X in the serialised message, not only the envelope.
        if(at != null && se.getPrefix() != null && !se.hasAttributeNS("http://www.w3.org/2000/xmlns/", se.getPrefix()))
        {
            // Rewrite the default namespace declaration into a declaration of the envelope's undeclared prefix
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Init.init();
            XMLUtils.outputDOM(mc.getSOAPPart(), baos, false);
            String reXml = baos.toString(StandardCharsets.UTF_8);
            String ns = at.getValue();
            String val = reXml.replace("xmlns=\"" + ns, "xmlns:" + se.getPrefix() + "=\"" + ns);
            mc.getSOAPPart().setContent(new StreamSource(new StringReader(val)));
        }
        // Taken after any content replacement above, so the engine works on the rewritten
        // document.
        Document doc = mc.getSOAPPart();
        
        RequestData reqData = new RequestData();
        reqData.setMsgContext(getProperties());

        // Must be set before the KeystorePasswordCallback is constructed, since that constructor
        // reads this field.
        userName = getString("user", getProperties());
        reqData.setUsername(userName);
        reqData.setAttachmentAllowed(getString("attachmentAllowed", getProperties()));
        // The "attachments" property must be an ArrayList of maps, and "serviceType" below an
        // Integer, or these casts fail with ClassCastException.
        reqData.setAttachments((ArrayList<Map<String, Object>>)getProperties().get("attachments"));
        reqData.setServiceType((Integer)getProperties().get("serviceType"));


        Vector actions = new Vector();
        String action;
        // The action property is required; a missing one fails with NO_ACTION.
        action = getString("action", getProperties());
        if (action == null) {
            throw new WSSecurityException("NO_ACTION");
        }
        // Fills actions with the decoded action list used by checkReceiverResults; a result of
        // zero returns null without verifying or removing anything.
        int doAction = WSSecurityUtil.decodeAction(action, actions);
        if (doAction == 0) {
            return null;
        }

        String provider = getString("provider", getProperties());
        // A null or empty provider is rejected before any crypto setup.
        if (provider == null || provider.equals("")) {
            throw new WSSecurityException("NO_PROVIDER");
        }
        reqData.setProvider(provider);
        
        // Runs before the engine call, which takes its signature and decryption crypto from
        // reqData.
        doReceiverAction(doAction, reqData);
        
        Vector wsResult = null;

        //WS Security Engine processing..
        String actor = (String)getOption("actor");
        // The callback is built over the same signature crypto that is passed to the engine.
        wsResult =
            getSecurityEngine().processSecurityHeader(doc, actor, new KeystorePasswordCallback(reqData.getSigCrypto()), reqData.getSigCrypto(),
                                                      reqData.getDecCrypto(), reqData);
        // A null result means no security header was processed, which fails here.
        if (wsResult == null) {
            //no security header found
            if (doAction == 0) {
                return null;
            }
            throw new WSSecurityException("Request does not contain required Security header");
        }

        // Signature confirmation is checked only when the request's WSSConfig enables it.
        if (reqData.getWssConfig().isEnableSignatureConfirmation()) {
            checkSignatureConfirmation(reqData, wsResult);
        }

        WSSecurityEngineResult actionResult =
            WSSecurityUtil.fetchActionResult(wsResult, WSSecurityUtil.SIGN);
        if (actionResult != null) {
            X509Certificate returnCert =
                (X509Certificate) actionResult.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);

            String validateCheck = getString("validateCheck", getProperties());
            if (validateCheck != null && validateCheck.equals("CRL")) {
                reqData.getSigCrypto().validateCertPath(new X509Certificate[] { returnCert });
            }
        }

        // When the result holds a timestamp, it must pass verifyTimestamp with the configured
        // time-to-live, or MESSAGE_EXPIRED is thrown.
        actionResult = WSSecurityUtil.fetchActionResult(wsResult, WSSecurityUtil.TS);
        if (actionResult != null) {
            Timestamp timestamp = (Timestamp) actionResult.get(WSSecurityEngineResult.TAG_TIMESTAMP);
            if (timestamp != null) {
                if(!verifyTimestamp(timestamp, decodeTimeToLive(reqData)))
                   throw new WSSecurityException(WSSecurityException.MESSAGE_EXPIRED);
            }
        }

        // The processed results must match the decoded actions, otherwise INVALID_SECURITY is
        // thrown.
        if (!checkReceiverResults(wsResult, actions)) {
            throw new WSSecurityException(WSSecurityException.INVALID_SECURITY);
        }
        
        WSSecHeader secHeader = new WSSecHeader(null, false);
        // doc is mc's own SOAPPart, so removing the header here also strips it from the message
        // returned below.
        secHeader.removeSecurityHeader(doc, reqData.getServiceType());

        return mc;
    }

    /**
     * Answers engine callbacks: password requests from an identifier-to-password map, and
     * public-key requests by looking up the key in the signature crypto. Non-static, so it reads
     * the outer userName at construction.
     */
    private class KeystorePasswordCallback implements CallbackHandler {

        private Map passwords = new HashMap();
        private Crypto crypto;

        private KeystorePasswordCallback(Crypto crypto) {
            //empty password for the configured user
            passwords.put(userName, "");
            this.crypto = crypto;
        }

        public void handle(Callback[] callbacks)
                throws IOException, UnsupportedCallbackException {
            //
            // Supply the password for the identifier, trust a public key only when
            // the service's crypto holds a certificate with that key
            //
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof WSPasswordCallback) {
                    WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];

                    // An identifier missing from the map leaves the password unset and moves on to
                    // the next callback.
                    String pass = (String) passwords.get(pc.getIdentifier());
                    if (pass != null) {
                        pc.setPassword(pass);
                        // Returns at the first matched password, so later callbacks in the same
                        // array are not handled.
                        return;
                    }
                } else if (callbacks[i] instanceof PublicKeyCallback) {
                    PublicKeyCallback pk = (PublicKeyCallback) callbacks[i];
                    // With no key or no crypto, the callback's verified flag is left as it was.
                    if (pk.getPublicKey() != null && crypto != null) {
                        try {
                            // The subject key identifier computed from the key locates an alias;
                            // the key counts as verified only when the first certificate under
                            // that alias has an equal public key. Any failure is wrapped in
                            // IOException.
                            String alias = crypto.getAliasForX509Cert(
                                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pk.getPublicKey()).getKeyIdentifier());
                            X509Certificate[] certs = alias == null ? null : crypto.getCertificates(alias);
                            pk.setVerified(certs != null && pk.getPublicKey().equals(certs[0].getPublicKey()));
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }
                }
            }
        }

        public void setAliasPassword(String alias, String password) {
            // Adds or replaces the password returned for an identifier.
            passwords.put(alias, password);
        }
    }

    private WSSecurityEngine getSecurityEngine() {
        // The per-instance engine is used whenever it is set; the inherited secEngine is only the
        // fallback.
        if(secEngineOverride != null) {
    		return secEngineOverride;
    	}
    	return secEngine;
    }
    
    private WSSecurityEngine createSecurityEngine() {
    	// Each engine gets its own WSSConfig from getNewInstance.
    	WSSConfig config =  WSSConfig.getNewInstance();
    	WSSecurityEngine ret = new WSSecurityEngine();
    	ret.setWssConfig(config);
    	return ret;
    }
    
}
