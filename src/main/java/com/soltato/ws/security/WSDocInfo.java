package com.soltato.ws.security;

import java.util.List;

import org.w3c.dom.Document;

/**
 * 보안 헤더를 처리하는 동안 처리기들이 함께 쓰는 문서 정보: 문서와 SOAP 첨부 목록
 */
public class WSDocInfo {
	private final Document document;
	private final List attachments;

	public WSDocInfo(Document document, List attachments) {
		this.document = document;
		this.attachments = attachments;
	}

	public Document getDocument() {
		return document;
	}

	public List getAttachments() {
		return attachments;
	}
}
