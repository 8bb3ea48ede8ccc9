// Stand-in for the JCAOS toolkit's X509Certificate: a parsed certificate (JDK) with KISA's VID check.
package com.soltato.jcaos.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import com.soltato.jcaos.exception.IdentifyException;

public class X509Certificate {
	/** id-kisa-identifyData, the subjectAltName otherName that carries the VID */
	private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");

	final java.security.cert.X509Certificate cert;

	private X509Certificate(java.security.cert.X509Certificate cert) {
		this.cert = cert;
	}

	public static X509Certificate getInstance(byte[] der) throws IOException {
		try {
			return new X509Certificate((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der)));
		} catch (CertificateException e) {
			throw new IOException("not an X.509 certificate: " + e.getMessage(), e);
		}
	}

	public byte[] getEncoded() {
		try {
			return cert.getEncoded();
		} catch (CertificateException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The public key, made from the certificate's SubjectPublicKeyInfo by the key factory for its algorithm. */
	public PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		PublicKey key = cert.getPublicKey();
		return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public Date getNotAfter() throws ParseException {
		return cert.getNotAfter();
	}

	/**
	 * KISA identification: the VID in the certificate must be H(H(DER(SEQUENCE { idn PrintableString, random BIT STRING }))),
	 * H the hash named beside it (SHA-1 when none is named).
	 */
	public void verifyVID(String idn, byte[] random) throws IdentifyException {
		ASN1Sequence vid = findVID();
		try {
			AlgorithmIdentifier hashAlg = vid.size() > 1 ? AlgorithmIdentifier.getInstance(vid.getObjectAt(0)) : null;
			MessageDigest md = MessageDigest.getInstance(hashAlg == null ? "SHA-1" : hashAlg.getAlgorithm().getId());
			byte[] content = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getEncoded();
			byte[] expected = ASN1OctetString.getInstance(vid.getObjectAt(vid.size() - 1)).getOctets();
			if (!Arrays.equals(md.digest(md.digest(content)), expected))
				throw new IdentifyException("The IDN does not match the certificate's VID.");
		} catch (NoSuchAlgorithmException | IOException | IllegalArgumentException e) {
			throw new IdentifyException("Cannot check the VID: " + e.getMessage());
		}
	}

	/** IdentifyData ::= SEQUENCE { realName UTF8String, userInfo SEQUENCE { VID } }, VID ::= SEQUENCE { hashAlg, virtualID } */
	private ASN1Sequence findVID() throws IdentifyException {
		byte[] ext = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if (ext != null) {
			for (GeneralName gn : GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getNames()) {
				if (gn.getTagNo() != GeneralName.otherName)
					continue;
				ASN1Sequence other = ASN1Sequence.getInstance(gn.getName());
				if (!IDENTIFY_DATA.equals(other.getObjectAt(0)))
					continue;
				ASN1Sequence identify = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject());
				ASN1Sequence userInfo = ASN1Sequence.getInstance(identify.getObjectAt(1));
				return ASN1Sequence.getInstance(userInfo.getObjectAt(0));
			}
		}
		throw new IdentifyException("The certificate has no VID.");
	}
}
