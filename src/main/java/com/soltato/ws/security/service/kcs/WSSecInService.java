/*
 * Verifies incoming WS-Security SOAP messages given as a SOAPMessage, a string, raw bytes or a DOM
 * document, and sends every form into handleMessage(SOAPMessage). String and byte input is parsed
 * with MIME headers set beforehand through setSOAPMimeHeader, so that call must come first or
 * those overloads throw. Before verification, checkSoapMessageAttachment copies attachment bytes
 * into the WSSecProperties object, chooses the parts that must be signed and hands the properties
 * back through setProperties. handleMessage then reads action, provider and user settings, runs
 * the security engine over the header, checks the certificate path and timestamp, and removes the
 * security header from the returned message.
 */
package com.soltato.ws.security.service.kcs;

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

public class WSSecInService extends AbstractWSSecService {
	static DSLog log = DSLog.getLog(WSSecInService.class.getName());
	/**
	 * Used when building a SOAPMessage from a string or byte array; both of those overloads throw
	 * NullPointerException while this is null.
	 */
	private MimeHeaders mMimeHeaders = null;
	/**
	 * Overwritten from the "user" property on each handleMessage call, and read by
	 * KeystorePasswordCallback when it registers its empty password.
	 */
	private String userName = null;
	/**
	 * Built once per instance with its own fresh WSSConfig; getSecurityEngine prefers it over the
	 * inherited secEngine.
	 */
	private WSSecurityEngine secEngineOverride;
	/**
	 * Only set by the WSSecProperties constructor; while null, checkSoapMessageAttachment returns
	 * at once and handleMessage uses SERVICE_KCS as the service type.
	 */
	private WSSecProperties mProp = null;

	private WSSecInService() {
		this.secEngineOverride = this.createSecurityEngine();        
	}

	public WSSecInService(Map<String, Object> props) {
		this();
		// Writes into the caller's map, forcing bVerifyebXML to true before the map is stored as
		// this service's properties.
		props.put("bVerifyebXML", true);
		setProperties(props);
	}

	public WSSecInService(WSSecProperties props) {
		// mProp is assigned only after the delegated constructor finishes, so it is still null
		// while setProperties runs there.
		this(props.getWSSecProps());
		this.mProp = props;
	}

	public void setSOAPMimeHeader(String sKey, String sValue) {
		// Created lazily; setHeader replaces any existing value stored under sKey.
		if (mMimeHeaders == null)
			mMimeHeaders = new MimeHeaders();
		mMimeHeaders.setHeader(sKey, sValue);
	}

	public void setSOAPMimeHeader(MimeHeaders mimeHeader) {
		// Replaces the whole header set; passing null makes the string and byte overloads throw
		// NullPointerException.
		mMimeHeaders = mimeHeader;
	}

	public SOAPMessage verifySignSOAPMessage(SOAPMessage signedSOAPMessage)
			throws NullPointerException, 
			SOAPException, IOException, SOAPException,
			XMLSecurityException, InvalidKeySpecException,
			NoSuchProviderException, NoSuchAlgorithmException {
		if (log.isDebugEnabled()){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signedSOAPMessage.writeTo(baos);
			byte buff[] = baos.toByteArray();  
			
			log.debug("verifySignSOAPMessage(SOAPMessage)");
			log.debugHexDump(buff, 0, buff.length);
		}
		
		if (signedSOAPMessage == null)
			throw new NullPointerException("Input parameter is null");

		// Attachments are handled first because that step rewrites the signature parts and
		// attachment settings that handleMessage reads.
		this.checkSoapMessageAttachment(signedSOAPMessage);
		return handleMessage(signedSOAPMessage);
	}

	private MessageFactory newInstanceMessageFactory(String soapMsg)
			throws SOAPException {
		// Chooses the SOAP version by a plain substring search: any occurrence of the SOAP 1.2
		// envelope namespace, even inside body text, yields a 1.2 factory, and anything else gets
		// 1.1.
		if (soapMsg.indexOf("http://www.w3.org/2003/05/soap-envelope") >= 0)
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
		else
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
	}

	public SOAPMessage verifySignSOAPMessage(String signedSOAPMessage)
	throws SOAPException, XMLSecurityException, InvalidKeySpecException,
	NoSuchProviderException, NoSuchAlgorithmException, IOException,
	UnsupportedEncodingException {
		if (log.isDebugEnabled()){
			log.debug("verifySignSOAPMessage(String)");
			byte buff[] = signedSOAPMessage.getBytes("UTF-8"); 
			log.debugHexDump(buff, 0, buff.length);
		}
		
		// The header check comes before the content check, so a null message with null headers
		// raises NullPointerException rather than IllegalArgumentException.
		if (this.mMimeHeaders == null)
			throw new NullPointerException("SOAP Mime Header is null");
		if (signedSOAPMessage != null && !signedSOAPMessage.isEmpty()) {
			SOAPMessage retSoapMessage = null;
			try {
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

	private SOAPMessage _verifySignSOAPMessage(String szSignedSoap)
	throws IOException, SOAPException, InvalidKeySpecException,
	NoSuchProviderException, NoSuchAlgorithmException,
	XMLSecurityException {
		MessageFactory messageFactory = null;
		SOAPMessage soapMessage = null;
		messageFactory = newInstanceMessageFactory(szSignedSoap);
		// The string is encoded as UTF-8 and parsed with the stored MIME headers, whose
		// Content-Type decides how the factory reads the stream.
		soapMessage = messageFactory.createMessage(this.mMimeHeaders,
				new ByteArrayInputStream(szSignedSoap.getBytes("UTF-8")));
		this.checkSoapMessageAttachment(soapMessage);
		return handleMessage(soapMessage);
	}

	public SOAPMessage verifySignSOAPMessage(byte binSignedSOAPMessage[])
	throws NullPointerException, UnsupportedEncodingException,
	SOAPException, IOException, SOAPException,
	XMLSecurityException, InvalidKeySpecException,
	NoSuchProviderException, NoSuchAlgorithmException {
		if (log.isDebugEnabled()){
			log.debug("verifySignSOAPMessage(byte[])");
			log.debugHexDump(binSignedSOAPMessage, 0, binSignedSOAPMessage.length);
		}
		
		if (this.mMimeHeaders == null)
			throw new NullPointerException("SOAP Mime Header is null");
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

	private SOAPMessage _verifySignSOAPMessage(byte binSignedSoap[])
	throws IOException, SOAPException, InvalidKeySpecException,
	NoSuchProviderException, NoSuchAlgorithmException,
	XMLSecurityException {
		MessageFactory messageFactory = null;
		SOAPMessage soapMessage = null;
		// Decoded only to pick the SOAP version; the parse below reads the original bytes, so no
		// re-encoding takes place.
		String szSignedSoapMessage = new String(binSignedSoap, "UTF-8");
		messageFactory = newInstanceMessageFactory(szSignedSoapMessage);
		szSignedSoapMessage = null;

		soapMessage = messageFactory.createMessage(this.mMimeHeaders,
				new ByteArrayInputStream(binSignedSoap));
		this.checkSoapMessageAttachment(soapMessage);
		return handleMessage(soapMessage);
	}

	// -----------------------------------------------------------------------
	// module private. for MSG attachment
	// -----------------------------------------------------------------------
	/**
	 * Attachement 부분 이진 Data 로 변환
	 * 
	 * @param soapMessage
	 * @throws SOAPException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void checkSoapMessageAttachment(SOAPMessage soapMessage)
	throws SOAPException, IOException {
		// Reads every attachment into bytes and registers it in mProp, then selects signature
		// parts: SigAttachment plus Body when there are attachments, otherwise All for
		// SERVICE_KCS, or Body plus the wsu Timestamp for other service types. Each entry uses the
		// namespace of the header's SOAP version.
		Iterator<AttachmentPart> iterator = soapMessage.getAttachments();
		List<Map<String, Object>> attachmentsList = null;
		Map<String, Object> attachMap = null;
		WSSecProperties props = this.mProp;
		// Returning here also skips creating a missing header and declaring the xsi prefix further
		// down.
		if (props == null) return; // Map 설정으로 만든 경우 첨부는 설정의 "attachments"를 쓴다
		AttachmentPart attached = null;
		String contentID = null;
		String contentType = null;
		String contentInstance = null;

		while (iterator.hasNext()) {
			if (attachmentsList == null)
				attachmentsList = new ArrayList<Map<String, Object>>();

			attached = iterator.next();
			contentID = attached.getContentId();
			contentType = attached.getContentType().toLowerCase();

			// When an angle bracket appears, the first and last characters are dropped, so
			// "<part1>" becomes "part1".
			if (contentID.indexOf('<') != -1) {
				contentID = contentID.substring(1, contentID.length() - 1);
			}

			Object content = attached.getContent();
			// The branch is chosen by the lower-cased simple class name, so any class whose simple
			// name matches one of the cases takes that branch.
			contentInstance = content.getClass().getSimpleName()
			.toLowerCase();

			if (log.isDebugEnabled()) {
				log.debug("Attachment "
						+ contentID
						+ " has content type " + contentType);
				log.debug("Content Class Name: "
						+ content.getClass().getName());
			}

			InputStream streamContent = null;
			// Starts empty so the base64 loop can grow it by copying, and stays empty if that
			// stream yields nothing.
			byte[] binContentBuffer = new byte[0];

			if (contentInstance.equalsIgnoreCase("StreamSource")) {
				streamContent = ((StreamSource) content).getInputStream();
			} else if (contentInstance
					.equalsIgnoreCase("ByteArrayInputStream")) {
				streamContent = (ByteArrayInputStream) content;
			} else if (contentInstance
					.equalsIgnoreCase("BASE64DecoderStream")) {
				BASE64DecoderStream base64Stream = (BASE64DecoderStream) content;
				byte[] temp = new byte[1024];
				byte[] temp2 = null;
				int read = 0;

				// Each read grows the buffer by exactly the bytes read: reads of 1024 and then 300
				// bytes take it from 0 to 1024 to 1324, and a negative count ends the loop.
				while (true) {
					read = base64Stream.read(temp);
					if (read < 0)
						break;

					temp2 = new byte[binContentBuffer.length + read];
					System.arraycopy(binContentBuffer, 0, temp2, 0,
							binContentBuffer.length);
					System.arraycopy(temp, 0, temp2,
							binContentBuffer.length, read);
					binContentBuffer = temp2;
				}

			} else if (contentInstance.equalsIgnoreCase("String")) {
				binContentBuffer = ((String) content).getBytes("UTF-8");
			} else {
				// Any other content class aborts the whole check, so no attachment settings are
				// stored.
				throw new WSSecurityException("The content("
						+ content.getClass().getName()
						+ ") is unknown instance.");
			}

			if (streamContent != null) {
				// Both stream branches end up here, where the content is read to the end and the
				// stream is closed.
				binContentBuffer = streamContent.readAllBytes();
				streamContent.close();
			}

			// The map returned by setAttach for this id, bytes and type is what the attachments
			// list keeps.
			attachMap = props.setAttach(contentID,
					binContentBuffer, contentType);

			attachmentsList.add(attachMap);
		}

		// A header is created if missing because the code below reads its namespace URI and adds a
		// declaration to it.
		if (soapMessage.getSOAPHeader() == null)
			soapMessage.getSOAPPart().getEnvelope().addHeader();
		// attachmentsList is only created inside the loop, so it stays null when the message has
		// no attachments.
		if (attachmentsList != null && attachmentsList.size() > 0) {
			props.setAttachmentAllowed("true");
			props.setAttachments(attachmentsList);

			if (soapMessage.getSOAPHeader().getNamespaceURI().equals(
			"http://www.w3.org/2003/05/soap-envelope")) {
				props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}SigAttachment;"
						+ "{Element}{http://www.w3.org/2003/05/soap-envelope}Body");
			} else {
				props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}SigAttachment;"
						+ "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
			}
			
		} else {
			// Without attachments, SERVICE_KCS signs the whole message ("All"); every other
			// service type signs Body and Timestamp.
			if (props.getServiceType() == WSSecServiceType.SERVICE_KCS){
				
				props.setAttachmentAllowed("false");
				if (soapMessage.getSOAPHeader().getNamespaceURI().equals(
				"http://www.w3.org/2003/05/soap-envelope")) {
					props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}All");
				} else {
					props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}All");
				}
				
			} else {
				
				props.setAttachmentAllowed("false");
				
				if (soapMessage.getSOAPHeader().getNamespaceURI().equals(
				"http://www.w3.org/2003/05/soap-envelope")) {
					props.setSignatureParts("{Element}{http://www.w3.org/2003/05/soap-envelope}Body"
							+ ";{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
				} else {
					props.setSignatureParts("{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body"
							+ ";{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp");
				}
				
			}

		}

		// Hands the props map back to the base class, whose getProperties is what handleMessage
		// reads.
		this.setProperties(props.getWSSecProps());
		SOAPHeader header = soapMessage.getSOAPHeader();
		// Declares the xsi prefix on the header, which always exists at this point.
		header.addNamespaceDeclaration("xsi",
		"http://www.w3.org/2001/XMLSchema-instance");
	}

	// -----------------------------------------------------------------------
	// handleMessage
	// -----------------------------------------------------------------------

	public Document handleMessage(Document mc) throws WSSecurityException,
	SOAPException, XMLSecurityException, InvalidKeySpecException,
	NoSuchProviderException, NoSuchAlgorithmException {
		// The DOM is serialised so the SOAP version can be chosen from its text and a new message
		// can be parsed from the same bytes.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLUtils.outputDOM(mc, os, true);

		MessageFactory messageFactory = newInstanceMessageFactory(os
				.toString());

		SOAPMessage message = messageFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();
		soapPart.setContent(new StreamSource(new ByteArrayInputStream(os
				.toByteArray())));
		// The result of the SOAPMessage overload is discarded, so this method returns the new
		// message's SOAP part even when that call returned null; the input document itself is not
		// returned.
		this.handleMessage(message);

		return message.getSOAPPart();
	}

	public Document handleMessage(String mc) throws WSSecurityException,
	SOAPException, XMLSecurityException, InvalidKeySpecException,
	NoSuchProviderException, NoSuchAlgorithmException {
		MessageFactory messageFactory = newInstanceMessageFactory(mc);

		SOAPMessage message = messageFactory.createMessage();
		SOAPPart soapPart = message.getSOAPPart();
		// Same path as the Document overload, without the serialisation step.
		soapPart.setContent(new StreamSource(new StringReader(mc)));
		this.handleMessage(message);

		return message.getSOAPPart();
	}

	public SOAPMessage handleMessage(SOAPMessage mc)
	throws WSSecurityException, SOAPException, XMLSecurityException,
	InvalidKeySpecException, NoSuchProviderException,
	NoSuchAlgorithmException {

		// Null input yields null, with no exception.
		if (mc == null)
			return null;

		SOAPEnvelope se = mc.getSOAPPart().getEnvelope();
		Attr at = se.getAttributeNodeNS(
				"http://www.w3.org/2000/xmlns/", "xmlns");

		// When the envelope has a default xmlns declaration and a prefix but no xmlns:prefix
		// declaration, the message is serialised and each xmlns="ns" is rewritten to
		// xmlns:prefix="ns". For example, prefix soapenv with xmlns="A" becomes xmlns:soapenv="A",
		// and the rewritten text is loaded back into the SOAP part.
		if (at != null && se.getPrefix() != null
				&& !se.hasAttributeNS("http://www.w3.org/2000/xmlns/", se.getPrefix())) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Initialises the XML security library before XMLUtils serialises the part.
			Init.init();
			XMLUtils.outputDOM(mc.getSOAPPart(), baos, true);

			String reXml = baos.toString(StandardCharsets.UTF_8);
			String ns = at.getValue();
			String val = reXml.replace("xmlns=\"" + ns + "\"", "xmlns:"
					+ se.getPrefix() + "=\"" + ns + "\"");
			mc.getSOAPPart().setContent(
					new StreamSource(new StringReader(val)));
		}

		// Taken after any reload above, so the engine works on the rewritten content.
		Document doc = mc.getSOAPPart();
		RequestData reqData = new RequestData();

		// The properties map serves as the message context for the request data.
		reqData.setMsgContext(this.getProperties());
		this.userName = this.getString("user", this.getProperties());
		reqData.setUsername(this.userName);
		reqData.setAttachmentAllowed(this.getString("attachmentAllowed",
				this.getProperties()));
		reqData.setAttachments((ArrayList) this.getProperties().get(
		"attachments"));
		reqData.setServiceType(this.mProp != null ? this.mProp.getServiceType() : WSSecServiceType.SERVICE_KCS);

		// 로우레벨에서의 작업을 수행한다.(Action에 따라 구현부가 달라진다)
		// 1. decode the action string.

		Vector actions = new Vector();
		String action = this.getString("action", this.getProperties());

		if (action == null) {
			throw new WSSecurityException("NO_ACTION");
		}

		// decodeAction fills the actions vector and returns a combined action value; 0 means there
		// is nothing to verify, and null is returned.
		int doAction = WSSecurityUtil.decodeAction(action, actions);

		if (doAction == 0) {
			return null;
		}

		String provider = this.getString("provider", this.getProperties());

		// A provider is required; both null and the empty string are rejected.
		if (provider == null || provider.equals("")) {
			throw new WSSecurityException("NO_PROVIDER");
		}

		reqData.setProvider(provider);

		// Prepares reqData for the receiving side; its signature and decryption crypto objects are
		// passed to the engine right after.
		this.doReceiverAction(doAction, reqData);

		String actor = (String) this.getOption("actor");
		Vector wsResult = null;
		// The "actor" option selects which security header is processed, and the callback is built
		// now, so it registers the userName set above.
		wsResult = this.getSecurityEngine().processSecurityHeader(doc,
				actor, new KeystorePasswordCallback(),
				reqData.getSigCrypto(), reqData.getDecCrypto(), reqData);

		// A missing security header is an error whenever an action was configured.
		if (wsResult == null) { // no security header found
			if (doAction == 0) {
				return null;
			} else {
				throw new WSSecurityException(
						"Request does not contain required Security header");
			}
		}

		// Signature confirmation is checked only when the request's WSSConfig enables it.
		if (reqData.getWssConfig().isEnableSignatureConfirmation()) {
			this.checkSignatureConfirmation(reqData, wsResult);
		}
		// verify certificate (signature action result)
		WSSecurityEngineResult actionResult = WSSecurityUtil
		.fetchActionResult(wsResult,
				WSSecurityUtil.SIGN);
		if (actionResult != null) {
			String validateCheck = this.getString("validateCheck",
					this.getProperties());
			// The signer certificate's path is validated only when validateCheck is exactly "CRL";
			// any other value skips it.
			if (validateCheck != null && validateCheck.equals("CRL")) {
				X509Certificate returnCert = (X509Certificate) actionResult
				.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
				X509Certificate[] certs = new X509Certificate[] { returnCert };
				reqData.getSigCrypto().validateCertPath(certs);
			}
		}

		// for timestamp
		actionResult = WSSecurityUtil.fetchActionResult(wsResult,
				WSSecurityUtil.TS);

		if (actionResult != null) {
			Timestamp timestamp = (Timestamp) actionResult
			.get(WSSecurityEngineResult.TAG_TIMESTAMP);
			// Verify the timestamp
			if (timestamp != null) {
				// The timestamp is checked against the time-to-live decoded from reqData, and a
				// failed check is reported as an expired message.
				boolean verified = this.verifyTimestamp(timestamp,
						decodeTimeToLive(reqData));
				if (!verified) {
					throw new WSSecurityException(
							WSSecurityException.MESSAGE_EXPIRED);
				}
			}
		}

		// The security header is removed before returning, so the caller gets the verified message
		// without it.
		WSSecHeader secHeader = new WSSecHeader(null, false);
		secHeader.removeSecurityHeader(doc, reqData.getServiceType());
		return mc;
	}

	/**
	 * Falls back to the inherited secEngine only if the per-instance engine is null.
	 */
	private WSSecurityEngine getSecurityEngine() {
		if (this.secEngineOverride != null) {
			return this.secEngineOverride;
		} else {
			return secEngine;
		}
	}

	/**
	 * Each engine gets its own new WSSConfig, so configuration changes on one instance do not
	 * reach others.
	 */
	private WSSecurityEngine createSecurityEngine() {
		WSSConfig config = WSSConfig.getNewInstance();
		WSSecurityEngine ret = new WSSecurityEngine();
		ret.setWssConfig(config);
		return ret;
	}

	/**
	 * Keystore password callback class
	 */
	private class KeystorePasswordCallback implements CallbackHandler {
		/**
		 * Maps a key alias or user identifier to the password handed to the engine.
		 */
		private Map<String, String> passwords = new HashMap<String, String>();

		/**
		 * Constructor. Registers an empty password for the current user.
		 */
		private KeystorePasswordCallback() {
			// Reads userName when the callback is constructed, which handleMessage does after
			// setting the field, so the current user maps to an empty password.
			this.passwords.put(userName, "");
		}

		/**
		 * Looks up the password for the callback identifier and sets it on
		 * the first callback that has a known identifier.
		 */
		public void handle(Callback[] callbacks) throws IOException,
		UnsupportedCallbackException {
			// Every callback is cast to WSPasswordCallback; the loop stops after the first one
			// whose identifier has a password, and callbacks with unknown identifiers are left
			// unset.
			for (int i = 0; i < callbacks.length; i++) {

				WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
				String pass = this.passwords.get(pc.getIdentifier());

				if (pass != null) {
					pc.setPassword(pass);
					return;

				}

			}

		}

		/**
		 * Set the alias password
		 * 
		 * @param alias
		 *            Alias
		 * @param password
		 *            Password
		 */
		public void setAliasPassword(String alias, String password) {
			// Adds the alias or replaces its existing password.
			this.passwords.put(alias, password);
		}

	}
}
