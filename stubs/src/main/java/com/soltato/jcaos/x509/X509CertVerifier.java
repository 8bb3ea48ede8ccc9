// Stand-in for the JCAOS toolkit's X509CertVerifier: the JDK's PKIX validator against the trusted certificates
// given, and a CRL fetched from the certificate's distribution point (http) and kept in the CRL folder.
package com.soltato.jcaos.x509;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import com.soltato.jcaos.exception.RevocationCheckException;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.exception.TrustRootException;
import com.soltato.jcaos.exception.ValidateCertPathException;

public class X509CertVerifier {
	/** Revocation check by the CRL, a cached CRL being used while current */
	public static final int CHECK_CRL = 0;
	/** No revocation check */
	public static final int CHECK_NONE = 1;
	/** Revocation check by a CRL fetched anew from the distribution point */
	public static final int CHECK_CRL_FRESH = 2;

	private final File crlDir;
	private ArrayList<X509Certificate> anchors = new ArrayList<X509Certificate>();
	private int revocationCheckMethod = CHECK_CRL;
	private String certType;
	private X509CRLEntry revocationInfo;

	public X509CertVerifier(String crlDir) {
		this.crlDir = crlDir == null ? null : new File(crlDir);
	}

	/** The real toolkit reads CA directory settings from caInfo; the stand-in fetches CRLs over http only. */
	public X509CertVerifier(Properties caInfo, String crlDir) {
		this(crlDir);
	}

	public void setTrustedAnchors(ArrayList<X509Certificate> anchors) {
		this.anchors = anchors;
	}

	public void setRevocationCheckMethod(int method) {
		this.revocationCheckMethod = method;
	}

	/** "sign": the certificate must allow signatures; "km": key encipherment. */
	public void setCertType(String certType) {
		this.certType = certType;
	}

	/** The CRL entry of the certificate found revoked by the last verify. */
	public X509CRLEntry getRevocationInfo() {
		return revocationInfo;
	}

	public void verify(X509Certificate target) throws CertificateExpiredException, CertificateNotYetValidException,
			TrustRootException, ValidateCertPathException, RevokedCertException, RevocationCheckException {
		revocationInfo = null;
		java.security.cert.X509Certificate cert = target.cert;
		cert.checkValidity();
		java.security.cert.X509Certificate issuer = validatePath(cert);
		boolean[] ku = cert.getKeyUsage();
		if (ku != null && ("sign".equalsIgnoreCase(certType) && !(ku[0] || ku[1]) || "km".equalsIgnoreCase(certType) && !ku[2]))
			throw new ValidateCertPathException("The certificate is not for " + certType + " use.");
		if (revocationCheckMethod != CHECK_NONE)
			checkRevocation(cert, issuer);
	}

	private java.security.cert.X509Certificate validatePath(java.security.cert.X509Certificate cert)
			throws TrustRootException, ValidateCertPathException {
		String failure = null;
		for (X509Certificate anchor : anchors) {
			if (!anchor.cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				continue;
			try {
				PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor.cert, null)));
				params.setRevocationEnabled(false);
				CertPathValidator.getInstance("PKIX").validate(
						CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)), params);
				return anchor.cert;
			} catch (GeneralSecurityException e) {
				failure = e.getMessage();
			}
		}
		if (failure == null)
			throw new TrustRootException("No trusted root for " + cert.getIssuerX500Principal().getName());
		throw new ValidateCertPathException("Certificate path validation failed: " + failure);
	}

	private void checkRevocation(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate issuer)
			throws RevokedCertException, RevocationCheckException {
		String url = crlUrl(cert);
		if (url == null)
			throw new RevocationCheckException("The certificate names no CRL distribution point (http).");
		File cached = crlDir == null ? null : new File(crlDir, url.replaceAll("[^A-Za-z0-9.-]", "_"));
		try {
			X509CRL crl = null;
			if (revocationCheckMethod == CHECK_CRL && cached != null && cached.isFile()) {
				crl = parse(Files.readAllBytes(cached.toPath()));
				if (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date()))
					crl = null;
			}
			if (crl == null) {
				URLConnection con = new URL(url).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				byte[] data;
				try (InputStream in = con.getInputStream()) {
					data = in.readAllBytes();
				}
				crl = parse(data);
				if (cached != null) {
					crlDir.mkdirs();
					Files.write(cached.toPath(), data);
				}
			}
			if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
				throw new RevocationCheckException("The CRL is not issued by the certificate's issuer.");
			crl.verify(issuer.getPublicKey());
			java.security.cert.X509CRLEntry entry = crl.getRevokedCertificate(cert);
			if (entry != null) {
				revocationInfo = new X509CRLEntry(entry);
				throw new RevokedCertException("The certificate is revoked");
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new RevocationCheckException("CRL check failed (" + url + "): " + e.getMessage());
		}
	}

	private static X509CRL parse(byte[] data) throws GeneralSecurityException {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new java.io.ByteArrayInputStream(data));
	}

	private static String crlUrl(java.security.cert.X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (ext == null)
			return null;
		for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getDistributionPoints()) {
			DistributionPointName name = dp.getDistributionPoint();
			if (name == null || name.getType() != DistributionPointName.FULL_NAME)
				continue;
			for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames())
				if (gn.getTagNo() == GeneralName.uniformResourceIdentifier && gn.getName().toString().startsWith("http"))
					return gn.getName().toString();
		}
		return null;
	}
}
