/*
 * Mutable per-message bag shared by the handler, the engine and the message builders: the handler
 * fills it, then WSSignEnvelope, WSEncryptBody and WSSecurityEngine read certificates, keys,
 * algorithms, Crypto objects and attachments from it. msgContext is typed Object, but the builders
 * cast it to Map, so it must be a Map for signing and encryption.
 */
package com.soltato.ws.security.handler;

import com.soltato.ws.security.WSSConfig;
import com.soltato.ws.security.components.crypto.Crypto;
import com.soltato.ws.security.message.WSSecHeader;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 메시지 하나를 처리하는 동안의 요청 정보: 설정(msgContext), 사용자와 인증서/개인키, 첨부, 서비스 유형, 알고리즘, Crypto
 */
public class RequestData {
	/**
	 * Settings source; WSHandler.getString falls back to it when an option is missing.
	 */
	private Object msgContext;
	private String username;
	private String attachmentAllowed;
	private List attachments;
	/**
	 * Passed on to XMLSignature and to removeSecurityHeader.
	 */
	private int serviceType;
	/**
	 * When set, WSSignEnvelope signs with this certificate and the decrypted userSignPrikey
	 * instead of looking up a Crypto entry by username.
	 */
	private X509Certificate userSignCert;
	/**
	 * When set, WSEncryptBody wraps the content key to this certificate instead of looking up
	 * "encryptionUser".
	 */
	private X509Certificate userKmCert;
	private byte[] userSignPrikey;
	private byte[] userKmPrikey;
	private String xpath;
	private boolean ksc3gAckMsg;
	private String sigAlgorithm;
	private String sigDigestAlgorithm;
	private String provider;
	/**
	 * WSHandler sets sigCrypto and either encCrypto or decCrypto to the same loaded instance.
	 */
	private Crypto sigCrypto;
	private Crypto encCrypto;
	private Crypto decCrypto;
	private WSSConfig wssConfig;
	/**
	 * Set by doSenderAction after the header is inserted, so it is null before sending starts.
	 */
	private WSSecHeader secHeader;

	public Object getMsgContext() {
		return msgContext;
	}

	public void setMsgContext(Object msgContext) {
		this.msgContext = msgContext;
	}

	/**
	 * Alias for the signing certificate and key when no userSignCert is given.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAttachmentAllowed(String attachmentAllowed) {
		this.attachmentAllowed = attachmentAllowed;
	}

	/** 첨부 목록: 각 원소는 "URI"(Content-ID), "VALUE"(DataHandler), "CONTENT-TYPE"을 가진 Map */
	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public X509Certificate getUserSignCert() {
		return userSignCert;
	}

	public void setUserSignCert(X509Certificate userSignCert) {
		this.userSignCert = userSignCert;
	}

	public X509Certificate getUserKmCert() {
		return userKmCert;
	}

	public void setUserKmCert(X509Certificate userKmCert) {
		this.userKmCert = userKmCert;
	}

	/** 암호화된 PKCS#8 서명 개인키 */
	public byte[] getUserSignPrikey() {
		return userSignPrikey;
	}

	public void setUserSignPrikey(byte[] userSignPrikey) {
		this.userSignPrikey = userSignPrikey;
	}

	public void setUserKmPrikey(byte[] userKmPrikey) {
		this.userKmPrikey = userKmPrikey;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public void setKsc3gAckMsg(boolean ksc3gAckMsg) {
		this.ksc3gAckMsg = ksc3gAckMsg;
	}

	/** 서명 알고리즘 URI (null이면 rsa-sha1) */
	public String getSigAlgorithm() {
		return sigAlgorithm;
	}

	public void setSigAlgorithm(String sigAlgorithm) {
		this.sigAlgorithm = sigAlgorithm;
	}

	/** 다이제스트 알고리즘 URI (null이면 sha1) */
	public String getSigDigestAlgorithm() {
		return sigDigestAlgorithm;
	}

	public void setSigDigestAlgorithm(String sigDigestAlgorithm) {
		this.sigDigestAlgorithm = sigDigestAlgorithm;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public Crypto getSigCrypto() {
		return sigCrypto;
	}

	public void setSigCrypto(Crypto sigCrypto) {
		this.sigCrypto = sigCrypto;
	}

	public Crypto getEncCrypto() {
		return encCrypto;
	}

	public void setEncCrypto(Crypto encCrypto) {
		this.encCrypto = encCrypto;
	}

	public Crypto getDecCrypto() {
		return decCrypto;
	}

	public void setDecCrypto(Crypto decCrypto) {
		this.decCrypto = decCrypto;
	}

	public WSSConfig getWssConfig() {
		return wssConfig;
	}

	public void setWssConfig(WSSConfig wssConfig) {
		this.wssConfig = wssConfig;
	}

	public WSSecHeader getSecHeader() {
		return secHeader;
	}

	public void setSecHeader(WSSecHeader secHeader) {
		this.secHeader = secHeader;
	}
}
