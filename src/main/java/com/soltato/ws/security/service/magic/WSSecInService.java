/*
 * Verifies the WS-Security header of an incoming SOAP message and returns the message with that
 * header removed. Input arrives as a SOAPMessage, a String, bytes or a DOM Document; text and
 * bytes are first parsed with the stored MIME headers and a SOAP 1.1 or 1.2 factory. When the
 * instance was built from a WSSecProperties object, attachments are read into that configuration
 * and the signed parts are chosen before processing. handleMessage(SOAPMessage) then builds
 * RequestData from the configuration map, runs the security engine, and checks the signing
 * certificate and the timestamp where the results hold them.
 */
package com.soltato.ws.security.service.magic;

import com.soltato.ws.security.WSPasswordCallback;
import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.WSSecurityEngine;
import com.soltato.ws.security.WSSecurityEngineResult;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.message.WSSecHeader;
import com.soltato.ws.security.message.token.Timestamp;
import com.soltato.ws.security.service.WSSecServiceType;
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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;

/**
 * This class describes a signature verification operation.
 */
public class WSSecInService extends AbstractWSSecService {
    /**
     * Shared by all instances; the hex dumps below are produced only when debug logging is on.
     */
    static DSLog log = DSLog.getLog(WSSecInService.class.getName());

    /**
     * Needed by the String and byte[] entry points to parse raw text; the SOAPMessage and Document
     * paths do not read it.
     */
    private MimeHeaders mMimeHeaders = null;

    /**
     * Set in handleMessage from the "user" property and read by the KeystorePasswordCallback
     * constructor, so it must be assigned before that callback is created.
     */
    private String userName = null;

    /**
     * Private engine with its own WSSConfig, preferred over the inherited engine by
     * getSecurityEngine.
     */
    private WSSecurityEngine secEngineOverride;

    /**
     * Null when the Map constructor was used directly; checkSoapMessageAttachment then skips its
     * work and handleMessage assumes SERVICE_KCS.
     */
    private WSSecProperties mProp = null;

    /**
     * Every public constructor chains here, so each instance gets a fresh engine before its
     * properties are stored.
     */
    private WSSecInService() {
        secEngineOverride = createSecurityEngine();
    }

    /**
     * @param conf : (Key=String, Value=Object) Map
     */
    public WSSecInService(Map<String, Object> conf) {
        this();

        // Writes into the caller's own map before it is stored, so the caller sees the added flag
        // too.
        conf.put("bVerifyebXML", true);

        this.setProperties(conf);
    }

    /**
     * @param wsp : class of WSSecProperties
     */
    public WSSecInService(WSSecProperties wsp) {
        this(wsp.getWSSecProps());
        // Assigned only after the Map constructor finishes, so mProp is still null while that
        // constructor runs.
        this.mProp = wsp;
    }

    /**
     * setting a MIME(Multipurpose Internet Mail Extensions) Header
     *
     * @param sKey   MIME Header ["Content-ID" | "Content-Type" | "Content-Encoding" | ... | "SOAPAction"]
     * @param sValue The value of MIME Header
     */
    public void setSOAPMimeHeader(String sKey, String sValue) {
        // Created on first use; setHeader replaces any earlier value stored under the same name.
        if (mMimeHeaders == null)
            mMimeHeaders = new MimeHeaders();
        mMimeHeaders.setHeader(sKey, sValue);
    }

    /**
     * setting a MIME(Multipurpose Internet Mail Extensions) Header
     *
     * @param mimeHeader javax.xml.soap.MimeHeaders 클래스
     */
    public void setSOAPMimeHeader(MimeHeaders mimeHeader) {
        // Replaces the whole header set, including headers added one by one through the other
        // overload; passing null makes the String and byte[] paths throw.
        mMimeHeaders = mimeHeader;

    }//setSOAPMimeHeader

    /**
     * 디지털 서명된 SOAP 메시지의 서명을 검증한다.
     *
     * @param signedSOAPMessage : 검증할 서명된 SOAP 메시지(SOAPMessage)
     * @return : 검증된 SOAPMessage
     * @throws NullPointerException
     * @throws IOException
     * @throws SOAPException
     * @throws XMLSecurityException
     * @throws SOAPException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     */
    public SOAPMessage verifySignSOAPMessage(SOAPMessage signedSOAPMessage)
            throws NullPointerException, SOAPException, IOException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {


        // writeTo serializes the whole message, attachments included, so the dump shows the bytes
        // exactly as received.
        if (log.isDebugEnabled() && signedSOAPMessage != null) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            signedSOAPMessage.writeTo(baos);

            byte[] buff = baos.toByteArray();

            log.debug("verifySignSOAPMessage(SOAPMessage)");
            log.debugHexDump(buff, 0, buff.length);
        }

        // Checked after the debug block because that block guards against null on its own.
        if (signedSOAPMessage == null)
            throw new NullPointerException("Input parameter is null");

        // Must run before handleMessage, because it sets the attachment list and signature parts
        // that handleMessage reads from the properties.
        checkSoapMessageAttachment(signedSOAPMessage);

        return (handleMessage(signedSOAPMessage));
    }

    /**
     * set SOAP Message Factory According to SOAPVersion. SOAP1.1 or SOAP1.2
     *
     * @param soapMsg the SOAP message text used to detect the SOAP version
     * @return a MessageFactory for the detected SOAP version
     * @throws SOAPException
     */
    private MessageFactory newInstanceMessageFactory(String soapMsg) throws SOAPException {
        // Plain substring search on the text, so the SOAP 1.2 namespace appearing anywhere, even
        // inside the body, selects the 1.2 factory; otherwise 1.1 is used.
        if (soapMsg.indexOf("http://www.w3.org/2003/05/soap-envelope") >= 0) {
            return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
        }

        return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
    }

    /**
     * 디지털 서명된 SOAP 메시지의 서명을 검증한다.
     *
     * @param signedSOAPMessage : 검증할 서명된 SOAP 메시지(String)
     * @return : 검증된 SOAPMessage
     * @throws SOAPException
     * @throws IOException
     * @throws InvalidKeySpecException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws XMLSecurityException
     * @throws UnsupportedEncodingException
     */
    public SOAPMessage verifySignSOAPMessage(String signedSOAPMessage)
            throws SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, IOException, UnsupportedEncodingException {

        if (log.isDebugEnabled() && signedSOAPMessage != null) {
            log.debug("verifySignSOAPMessage(String)");
            byte[] buff = signedSOAPMessage.getBytes("UTF-8");
            log.debugHexDump(buff, 0, buff.length);
        }

        // Raw text cannot be parsed without a content type, so setSOAPMimeHeader must be called
        // before this overload.
        if (mMimeHeaders == null)
            throw new NullPointerException("SOAP Mime Header is null");

        if ((signedSOAPMessage == null) || signedSOAPMessage.isEmpty())
            throw new IllegalArgumentException("Input value(signedSOAPMessage) is null or empty.");

        SOAPMessage retSoapMessage = null;

        // retried once on failure (encoding problems)
        try {
            retSoapMessage = _verifySignSOAPMessage(signedSOAPMessage);
        } catch (Exception e) {
            // The first exception is discarded; if the second attempt also fails, its exception
            // reaches the caller.
            retSoapMessage = _verifySignSOAPMessage(signedSOAPMessage);
        }

        return retSoapMessage;

    }

    /**
     * Parses the text as UTF-8 bytes with the stored MIME headers, then runs the same attachment
     * scan and verification as the SOAPMessage path.
     */
    private SOAPMessage _verifySignSOAPMessage(String szSignedSoap)
            throws IOException, SOAPException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, XMLSecurityException {
        MessageFactory messageFactory = null;
        SOAPMessage soapMessage = null;

        messageFactory = this.newInstanceMessageFactory(szSignedSoap);

        // The MIME headers, for example a multipart Content-Type, decide how the bytes are split
        // into the SOAP part and attachments.
        soapMessage = messageFactory.createMessage(mMimeHeaders,
                new ByteArrayInputStream(szSignedSoap.getBytes("UTF-8")));

        checkSoapMessageAttachment(soapMessage);

        return (handleMessage(soapMessage));
    }

    /**
     * 디지털 서명된 SOAP 메시지의 서명을 검증한다.
     *
     * @param binSignedSOAPMessage : 검증할 서명된 SOAP 메시지(byte[])
     * @throws IOException
     * @throws SOAPException
     * @throws XMLSecurityException
     * @throws InvalidKeySpecException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws NullPointerException
     * @return : 검증된 SOAPMessage
     */
    public SOAPMessage verifySignSOAPMessage(byte[] binSignedSOAPMessage)
            throws NullPointerException, UnsupportedEncodingException, SOAPException, IOException, SOAPException,
            XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {
        if (log.isDebugEnabled() && binSignedSOAPMessage != null) {
            log.debug("verifySignSOAPMessage(byte[])");
            log.debugHexDump(binSignedSOAPMessage, 0, binSignedSOAPMessage.length);
        }

        if (mMimeHeaders == null)
            throw new NullPointerException("SOAP Mime Header is null");

        if ((binSignedSOAPMessage == null) || (binSignedSOAPMessage.length <= 0))
            throw new IllegalArgumentException("Input value(signedSOAPMessage) is null or empty.");

        SOAPMessage retSoapMessage = null;

        // retried once on failure (encoding problems)
        try {
            retSoapMessage = this._verifySignSOAPMessage(binSignedSOAPMessage);
        } catch (Exception e) {
            // As in the String overload, only the second failure propagates to the caller.
            retSoapMessage = this._verifySignSOAPMessage(binSignedSOAPMessage);
        }

        return retSoapMessage;
    }

    private SOAPMessage _verifySignSOAPMessage(byte[] binSignedSoap)
            throws IOException, SOAPException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, XMLSecurityException {
        MessageFactory messageFactory = null;
        SOAPMessage soapMessage = null;

        // Decoded only so the namespace can be searched for; the message itself is built from the
        // original bytes below.
        String szSignedSoapMessage = new String(binSignedSoap, "UTF-8");

        messageFactory = this.newInstanceMessageFactory(szSignedSoapMessage);
        szSignedSoapMessage = null;

        // Using the raw bytes keeps binary attachment content intact instead of passing it through
        // a String.
        soapMessage = messageFactory.createMessage(mMimeHeaders,
                new ByteArrayInputStream(binSignedSoap));

        checkSoapMessageAttachment(soapMessage);

        return (handleMessage(soapMessage));
    }

    /**
     * Attachment 내용을 읽어 설정에 넣고, 서명 대상 부분(SignatureParts)을 설정한다.
     *
     * @param soapMessage
     * @throws SOAPException
     * @throws WSSecurityException
     * @throws IOException
     */
    private void checkSoapMessageAttachment(SOAPMessage soapMessage) throws SOAPException, IOException {
        // Each attachment is read fully into memory and registered in mProp through setAttach.
        Iterator<AttachmentPart> iterator = soapMessage.getAttachments();

        List<Map<String, Object>> attachmentsList = null;
        Map<String, Object> attachMap = null;
        WSSecProperties props = this.mProp;
        // Returning here also leaves the signature parts and the SOAP header unchanged.
        if (props == null) return; // Map 설정으로 만든 경우 첨부는 설정의 "attachments"를 쓴다

        AttachmentPart attached = null;
        String contentID = null;
        String contentType = null;
        String contentInstance = null;

        while (iterator.hasNext()) {
            // Created lazily, so the list stays null when there are no attachments, which selects
            // the else branch below.
            if (attachmentsList == null)
                attachmentsList = new ArrayList<Map<String, Object>>();

            attached = iterator.next();

            contentID = attached.getContentId();
            contentType = attached.getContentType();
            if (contentType != null)
                contentType = contentType.toLowerCase();

            // Strips the first and last characters, so "<part1@host>" becomes "part1@host".
            if (contentID != null && contentID.indexOf('<') != -1)
                contentID = contentID.substring(1, contentID.length() - 1);

            Object content = attached.getContent();

            // Content is told apart by its lowercased simple class name; a class with any other
            // simple name, a subclass included, falls to the last branch and throws.
            contentInstance = content.getClass().getSimpleName().toLowerCase();

            if (log.isDebugEnabled()) {
                log.debug("Attachment " + contentID + " has content type " + contentType);
                log.debug("Content Class Name: " + content.getClass().getName());
            }

            InputStream streamContent = null;
            byte[] binContentBuffer = new byte[0];

            // Stream sources are read after the branch chain; base64 and String content are copied
            // into the buffer directly.
            if (contentInstance.equalsIgnoreCase("StreamSource")) {
                streamContent = ((StreamSource) content).getInputStream();
            } else if (contentInstance.equalsIgnoreCase("ByteArrayInputStream")) {
                streamContent = (ByteArrayInputStream) content;
            } else if (contentInstance.equalsIgnoreCase("BASE64DecoderStream")) {
                BASE64DecoderStream base64Stream = (BASE64DecoderStream) content;

                // Reads 1024 bytes at a time until read returns -1.
                byte[] temp = new byte[1024];
                byte[] temp2 = null;
                int read = 0;

                while (true) {
                    read = base64Stream.read(temp);

                    if (read < 0) break;

                    // Each chunk makes a new array of the old length plus read; for 1500 bytes the
                    // buffer grows 0, 1024, 1500 before -1 ends the loop.
                    temp2 = new byte[binContentBuffer.length + read];
                    System.arraycopy(binContentBuffer, 0, temp2, 0, binContentBuffer.length);
                    System.arraycopy(temp, 0, temp2, binContentBuffer.length, read);
                    binContentBuffer = temp2;
                }
            } else if (contentInstance.equalsIgnoreCase("String")) {
                binContentBuffer = ((String) content).getBytes("UTF-8");
            } else {
                throw new WSSecurityException("The content(" + content.getClass().getName() + ") is unknown instance.");
            }

            // Reads whatever remains in the stream and closes it, so attachment content can be
            // read only once per message.
            if (streamContent != null) {
                binContentBuffer = streamContent.readAllBytes();
                streamContent.close();
            }

            // Returns the map describing this attachment, which is collected for setAttachments.
            attachMap = props.setAttach(contentID, binContentBuffer, contentType);

            attachmentsList.add(attachMap);

        } // end while()

        // With attachments, both the SigAttachment element and the Body are listed as signed, in
        // the namespace of the message's SOAP version.
        if (attachmentsList != null && attachmentsList.size() > 0) {
            // Attachment다. packaging ebMS messageService이다.
            props.setAttachmentAllowed("true");
            props.setAttachments(attachmentsList);        // setting Transform processed contentType of Attachment.
            // envelope namespace(SOAP 버전)를 비교하여 값을 넣는다.
            if (soapMessage.getSOAPPart().getEnvelope().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope"))
                props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}SigAttachment;" +
                        "{Element}{http://www.w3.org/2003/05/soap-envelope}Body");
            else
                props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}SigAttachment;" +
                        "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");

        } else {
            // Without attachments, a SERVICE_KCS configuration expects the "All" element; every
            // other service type expects Body and the WS-Security utility Timestamp.
            if (props.getServiceType() == WSSecServiceType.SERVICE_KCS) {
                // For Web Service Security
                props.setAttachmentAllowed("false");
                if (soapMessage.getSOAPPart().getEnvelope().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope"))
                    props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All");
                else
                    props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All");
            } else {
                props.setAttachmentAllowed("false");
                if (soapMessage.getSOAPPart().getEnvelope().getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope"))
                    props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}Body;" +
                            "{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
                else
                    props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body;" +
                            "{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
            }
        }

        // Pushes the updated attachment settings and signature parts back into the property map,
        // which handleMessage reads through getProperties.
        setProperties(props.getWSSecProps());

        // Adds a header when the envelope has none, so the xsi declaration always has an element
        // to go on.
        SOAPHeader header = soapMessage.getSOAPHeader();
        if (header == null)
            header = soapMessage.getSOAPPart().getEnvelope().addHeader();
        header.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    }

    /**
     * The receiver handles message according to the receiver configuration.
     *
     * @param mc The message to process
     * @throws InvalidKeySpecException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws XMLSecurityException
     * @throws WSSecurityException
     */
    public Document handleMessage(Document mc) throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {
        // Serialized with XMLUtils so the same text can both pick the SOAP version and become the
        // content of a new message.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLUtils.outputDOM(mc, os, true);

        // Version detection uses the same substring search as the other entry points.
        MessageFactory messageFactory = newInstanceMessageFactory(os.toString());
        SOAPMessage message = messageFactory.createMessage();
        SOAPPart soapPart = message.getSOAPPart();
        soapPart.setContent(new StreamSource(new ByteArrayInputStream(os.toByteArray())));

        handleMessage(message);

        // Returns the SOAP part of the newly built message, now without its security header; the
        // Document passed in is not changed.
        return message.getSOAPPart();
    }

    /**
     * The receiver handles message according to the receiver configuration.
     *
     * @param mc The message to process
     * @throws InvalidKeySpecException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws XMLSecurityException
     * @throws WSSecurityException
     */
    public Document handleMessage(String mc) throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {

        // No MIME headers are used here, so this path handles only a bare envelope without
        // attachments.
        MessageFactory messageFactory = newInstanceMessageFactory(mc);

        SOAPMessage message = messageFactory.createMessage();
        SOAPPart soapPart = message.getSOAPPart();
        // Read through a StringReader, so no character encoding is applied.
        soapPart.setContent(new StreamSource(new StringReader(mc)));

        handleMessage(message);

        return message.getSOAPPart();
    }

    /**
     * The receiver handles message according to the receiver configuration.
     *
     * @param mc The message to process
     * @throws InvalidKeySpecException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws XMLSecurityException
     * @throws WSSecurityException
     */
    public SOAPMessage handleMessage(SOAPMessage mc) throws WSSecurityException, SOAPException, XMLSecurityException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {
        // Null input yields null here, while verifySignSOAPMessage throws for null.
        if (mc == null) return null;

        SOAPEnvelope se = mc.getSOAPPart().getEnvelope();
        Attr at = se.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "xmlns");

        // The envelope is rewritten only when it has a default xmlns attribute, has a prefix, and
        // lacks a declaration for that prefix; otherwise it is used as it is.
        if (at == null || se.getPrefix() == null || se.hasAttributeNS("http://www.w3.org/2000/xmlns/", se.getPrefix())) {
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Initializes the XML security library before its serializer is used.
            Init.init();
            XMLUtils.outputDOM(mc.getSOAPPart(), baos, true);

            String reXml = baos.toString(StandardCharsets.UTF_8);
            String ns = at.getValue();
            // Turns the default declaration into one bound to the envelope prefix, for example
            // <soap:Envelope xmlns="ns"> becomes <soap:Envelope xmlns:soap="ns">, then reloads the
            // SOAP part from the edited text.
            String val = reXml.replace("xmlns=\"" + ns, "xmlns:" + se.getPrefix() + "=\"" + ns);
            mc.getSOAPPart().setContent(new StreamSource(new StringReader(val)));
        }

        // Read after any rewrite so the engine works on the reloaded SOAP part.
        Document doc = mc.getSOAPPart();

        RequestData reqData = new RequestData();

        // The whole property map goes in as the message context, so the settings read below come
        // from the same map.
        reqData.setMsgContext(getProperties());

        // Stored in the field because KeystorePasswordCallback reads it when created at the
        // processSecurityHeader call.
        userName = getString("user", getProperties());

        reqData.setUsername(userName);

        reqData.setAttachmentAllowed(getString("attachmentAllowed", getProperties()));
        // Null when no attachments were registered, for example on a Map-built instance whose map
        // has no "attachments" entry.
        reqData.setAttachments((ArrayList) getProperties().get("attachments"));
        // Map-built instances have no WSSecProperties and default to SERVICE_KCS, which also
        // controls how the security header is removed at the end.
        reqData.setServiceType(mProp != null ? mProp.getServiceType() : WSSecServiceType.SERVICE_KCS);

        Vector actions = new Vector();
        // A missing "action" property is an error, while an action string that decodes to zero
        // just ends processing with null.
        String action = getString("action", getProperties());
        if (action == null) {
            throw new WSSecurityException("NO_ACTION");
        }

        // decodeAction fills the actions vector and returns an int; zero means nothing to do, so
        // the message is returned as null without any check.
        int doAction = WSSecurityUtil.decodeAction(action, actions);
        if (doAction == 0) {
            return null;
        }

        // Checked only after the action decodes to a non-zero value, so configurations with no
        // action need no provider.
        String provider = getString("provider", getProperties());
        if ((provider == null) || provider.equals("")) {
            throw new WSSecurityException("NO_PROVIDER");
        }

        reqData.setProvider(provider);
        // The crypto objects passed to the engine below are read from reqData only after this call
        // has run with it.
        doReceiverAction(doAction, reqData);
        // May be null when no "actor" option is configured.
        String actor = (String) getOption("actor");
        Vector wsResult = null;

        // A new callback is made for each message, so it holds the user name set just above.
        wsResult = this.getSecurityEngine().processSecurityHeader(doc, actor, new KeystorePasswordCallback(), reqData.getSigCrypto(), reqData.getDecCrypto(), reqData);

        // A null result means the engine found no security header for this actor, which is
        // reported as an error.
        if ((wsResult == null) && (doAction == 0)) {
            return null;
        } else if (wsResult == null) {
            throw new WSSecurityException("Request does not contain required Security header");
        }

        // Signature confirmation is checked only when the WSSConfig in reqData enables it.
        if (reqData.getWssConfig().isEnableSignatureConfirmation()) {
            checkSignatureConfirmation(reqData, wsResult);
        }

        // signature action result
        WSSecurityEngineResult actionResult =
                WSSecurityUtil.fetchActionResult(wsResult, WSSecurityUtil.SIGN);

        if (actionResult != null) {
            String validateCheck = getString("validateCheck", getProperties());

            // Only the value "CRL" triggers a path check of the signing certificate through the
            // signature crypto; any other value skips it.
            if (validateCheck != null && validateCheck.equals("CRL")) {
                X509Certificate returnCert = (X509Certificate) actionResult.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);

                reqData.getSigCrypto().validateCertPath(new X509Certificate[]{returnCert});
            }
        }

        // timestamp action result
        actionResult =
                WSSecurityUtil.fetchActionResult(wsResult, WSSecurityUtil.TS);

        if (actionResult != null) {
            Timestamp timestamp =
                    (Timestamp) actionResult.get(WSSecurityEngineResult.TAG_TIMESTAMP);

            // Checked against the time-to-live that decodeTimeToLive reads from reqData; a
            // timestamp that fails raises MESSAGE_EXPIRED.
            if (timestamp != null && !verifyTimestamp(timestamp, decodeTimeToLive(reqData))) {
                throw new WSSecurityException(WSSecurityException.MESSAGE_EXPIRED);
            }
        }

        // doc is the message's own SOAP part, so removing the header here changes the returned mc.
        WSSecHeader secHeader = new WSSecHeader(null, false);
        secHeader.removeSecurityHeader(doc, reqData.getServiceType());

        return mc;
    }

    /**
     * The override is set by the private constructor that every public constructor calls, so the
     * inherited secEngine is used only if the override is null.
     */
    private WSSecurityEngine getSecurityEngine() {
        if (secEngineOverride != null) {
            return secEngineOverride;
        } else {
            return this.secEngine;
        }
    }

    /**
     * Each call builds a separate WSSConfig, so one instance's engine settings do not reach other
     * instances.
     */
    private WSSecurityEngine createSecurityEngine() {
        WSSConfig config = WSSConfig.getNewInstance();
        WSSecurityEngine ret = new WSSecurityEngine();
        ret.setWssConfig(config);
        return ret;
    }

    /**
     * Supplies passwords to the engine by looking up each callback's identifier in a map that
     * starts with the current user name.
     */
    private class KeystorePasswordCallback implements CallbackHandler {
        private Map<String, String> passwords = new HashMap<String, String>();

        private KeystorePasswordCallback() {
            // Reads the outer userName at construction, so a later change to that field does not
            // affect this callback.
            passwords.put(userName, "");
        }

        /**
         * Each callback is cast to WSPasswordCallback; the method sets a password on the first one
         * whose identifier is in the map and returns, leaving the rest untouched.
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (int i = 0; i < callbacks.length; i++) {
                WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
                String pass = passwords.get(pc.getIdentifier());
                // Identifiers with no entry get no password, and the loop moves on to the next
                // callback.
                if (pass != null) {
                    pc.setPassword(pass);
                    return;
                }
            }
        }

        /**
         * Adds an entry for the alias or replaces an earlier one.
         */
        public void setAliasPassword(String alias, String password) {
            passwords.put(alias, password);
        }
    }// end class
}
