/*
 * Represents a wsu:Timestamp in two directions: the element constructor parses Created from a
 * received header, and the other constructor builds a new element with Created and Expires for
 * sending. Only the creation time is kept as a Calendar; Expires is written but not read back.
 */
package com.soltato.ws.security.message.token;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.util.WSSecurityUtil;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * wsu:Timestamp (wsu:Created, wsu:Expires)
 */
public class Timestamp {
	private final Element element;
	private final Calendar created;

	/** 받은 메시지의 wsu:Timestamp 요소를 읽는다 */
	public Timestamp(Element element) throws WSSecurityException {
		this.element = element;
		Element e = WSSecurityUtil.getChild(element, WSSecurityUtil.WSU_NS, "Created");
		try {
			// A missing Created child or malformed xsd:dateTime text ends up as INVALID_SECURITY.
			created = DatatypeFactory.newInstance().newXMLGregorianCalendar(e.getTextContent().trim()).toGregorianCalendar();
		} catch (Exception ex) {
			throw new WSSecurityException(WSSecurityException.INVALID_SECURITY, "invalidTimestamp", null, ex);
		}
	}

	/** 지금 시각(UTC)과 timeToLive초 뒤 만료로 새 wsu:Timestamp를 만든다 */
	public Timestamp(boolean milliseconds, Document doc, int timeToLive) {
		// Truncation sets the precision; with milliseconds off, 12:00:00.734Z is written as
		// 12:00:00Z.
		Instant now = Instant.now().truncatedTo(milliseconds ? ChronoUnit.MILLIS : ChronoUnit.SECONDS);
		created = GregorianCalendar.from(now.atZone(ZoneOffset.UTC));
		element = WSSecurityUtil.createElement(doc, WSSecurityUtil.WSU_NS, "wsu:Timestamp");
		WSSecurityUtil.getWsuId(element, "Timestamp");
		append(doc, "wsu:Created", now);
		// Expires uses the same truncated instant, so a timeToLive of 300 gives exactly five
		// minutes after Created.
		append(doc, "wsu:Expires", now.plusSeconds(timeToLive));
	}

	private void append(Document doc, String name, Instant time) {
		Element e = doc.createElementNS(WSSecurityUtil.WSU_NS, name);
		e.appendChild(doc.createTextNode(time.toString()));
		element.appendChild(e);
	}

	public Element getElement() {
		return element;
	}

	public Calendar getCreated() {
		return created;
	}
}
