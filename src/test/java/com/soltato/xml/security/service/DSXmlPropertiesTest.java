/*
 * Checks that DSXmlProperties reads the signing and KM certificate, key and password settings from
 * a properties file and also exposes the raw Properties. It also checks
 * WSSecProperties.getBoundary for the KCS, MAGIC and NTS profiles, giving the same message as a
 * String and as bytes. The KCS profile returns the first line without its leading dashes. Empty,
 * short or single-line messages give an empty string, not an exception.
 */
package com.soltato.xml.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltato.ws.security.service.WSSecProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSXmlPropertiesTest {
	@Test
	void readsCertificateKeyAndPasswordSettings(@TempDir Path dir) throws Exception {
		Path conf = Files.write(dir.resolve("xmlsec.properties"), ("CERTIFICATE_PATH=/keys/signCert.der\nPRIVATEKEY_PATH=/keys/signPri.key\n"
				+ "PASSWORD=pw1\nKM_CERTIFICATE_PATH=/keys/kmCert.der\nKM_PRIVATEKEY_PATH=/keys/kmPri.key\nKM_PASSWORD=pw2\n").getBytes("ISO-8859-1"));
		DSXmlProperties p = new DSXmlProperties(conf.toString());
		assertEquals("/keys/signCert.der", p.getCertPath());
		assertEquals("/keys/signPri.key", p.getPrikeyPath());
		assertEquals("pw1", p.getPassword());
		assertEquals("/keys/kmCert.der", p.getKmCertPath());
		assertEquals("/keys/kmPri.key", p.getKmPrikeyPath());
		assertEquals("pw2", p.getKmPrikeyPassword());
		// getConfig gives the underlying Properties, so keys without a getter can still be read.
		assertEquals("pw2", p.getConfig().getProperty("KM_PASSWORD"));
	}

	@Test
	void kcsBoundaryWithoutDashesInBothForms() throws Exception {
		String msg = "--MIMEBoundary_x\r\nContent-Type: text/xml\r\n\r\n<e/>\r\n--MIMEBoundary_x--\r\n";
		WSSecProperties kcs = WSSecProperties.getInstance(WSSecProperties.KCS_SEC_PROPERTIES);
		// The first line "--MIMEBoundary_x" comes back as "MIMEBoundary_x" without the two dashes,
		// and the byte overload must agree.
		assertEquals("MIMEBoundary_x", kcs.getBoundary(msg));
		assertEquals(kcs.getBoundary(msg), kcs.getBoundary(msg.getBytes("UTF-8")));
	}

	@Test
	void kcsBoundaryOfAnEmptyOrShortMessage() throws Exception {
		WSSecProperties kcs = WSSecProperties.getInstance(WSSecProperties.KCS_SEC_PROPERTIES);
		// The cases are empty, a bare CRLF, a boundary with no line end, and a one-dash line; each
		// gives "" instead of failing on a missing line or a short prefix.
		for (String msg : new String[] { "", "\r\n", "--MIMEBoundary_x", "-\r\n<e/>" }) {
			assertEquals("", kcs.getBoundary(msg));
			assertEquals("", kcs.getBoundary(msg.getBytes("UTF-8")));
		}
	}

	@Test
	void magicBoundaryOfAnEmptyOrOneLineMessage() throws Exception {
		WSSecProperties magic = WSSecProperties.getInstance(WSSecProperties.MAGIC_SEC_PROPERTIES);
		assertEquals("", magic.getBoundary(""));
		assertEquals("", magic.getBoundary("<e/>"));
		assertEquals(magic.getBoundary("<e/>".getBytes("UTF-8")), magic.getBoundary("<e/>"));
	}

	@Test
	void ntsBoundaryOfASingleLineMessage() throws Exception {
		String msg = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body/></soapenv:Envelope>";
		WSSecProperties nts = WSSecProperties.getInstance(WSSecProperties.NTS_SEC_PROPERTIES);
		assertEquals("", nts.getBoundary(msg));
		// A leading CRLF in the byte form still yields "" for the NTS profile.
		assertEquals("", nts.getBoundary(("\r\n" + msg).getBytes("UTF-8")));
	}
}
