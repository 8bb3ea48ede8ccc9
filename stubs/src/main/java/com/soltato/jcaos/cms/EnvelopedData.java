// Stand-in for the JCAOS toolkit's EnvelopedData: CMS EnvelopedData opened by BouncyCastle.
package com.soltato.jcaos.cms;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

import com.soltato.jcaos.exception.NotForUserException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;

public class EnvelopedData {
	private final CMSEnvelopedData data;

	EnvelopedData(CMSEnvelopedData data) {
		this.data = data;
	}

	public static EnvelopedData getInstance(byte[] encoded) throws ParsingException {
		try {
			return new EnvelopedData(new CMSEnvelopedData(encoded));
		} catch (CMSException | RuntimeException e) {
			throw new ParsingException("not a CMS EnvelopedData: " + e.getMessage());
		}
	}

	public byte[] getEncoded() throws IOException {
		return data.getEncoded();
	}

	/** The content, opened with the key of the recipient whose certificate is given. */
	public byte[] decrypt(X509Certificate cert, PKCS8PrivateKeyInfo key) throws NotForUserException, InvalidKeyException, IOException {
		try {
			RecipientInformation r = data.getRecipientInfos().get(new JceKeyTransRecipientId(
					new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(cert.getEncoded()))));
			if (r == null)
				throw new NotForUserException("The EnvelopedData is not for this certificate.");
			return r.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(EnvelopedDataGenerator.BC));
		} catch (CertificateException e) {
			throw new InvalidKeyException("bad certificate: " + e.getMessage());
		} catch (CMSException e) {
			throw new InvalidKeyException("cannot open the EnvelopedData: " + e.getMessage(), e);
		}
	}
}
