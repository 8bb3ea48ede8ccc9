// Stand-in for the JCAOS toolkit's EnvelopedDataGenerator: CMS EnvelopedData (BouncyCastle), RSA key transport to
// each recipient certificate, content encrypted by the cipher named (SEED, ARIA, AES, DESede; CBC).
package com.soltato.jcaos.cms;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nsri.NSRIObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.x509.X509Certificate;

public class EnvelopedDataGenerator {
	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final String cipherAlg;
	private byte[] content;
	private final List<X509Certificate> recipients = new ArrayList<X509Certificate>();

	public EnvelopedDataGenerator(String cipherAlg) {
		this.cipherAlg = cipherAlg;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void addRecipient(X509Certificate cert) {
		recipients.add(cert);
	}

	public EnvelopedData generate() throws UseOrderException, NoSuchAlgorithmException, InvalidKeyException, IOException {
		if (content == null || recipients.isEmpty())
			throw new UseOrderException("Set the content and add a recipient before generate().");
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		try {
			for (X509Certificate r : recipients)
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
						new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(r.getEncoded()))).setProvider(BC));
			return new EnvelopedData(gen.generate(new CMSProcessableByteArray(content),
					new JceCMSContentEncryptorBuilder(contentCipher(cipherAlg)).setProvider(BC).build()));
		} catch (CertificateException e) {
			throw new InvalidKeyException("bad recipient certificate: " + e.getMessage());
		} catch (CMSException e) {
			throw new IOException("cannot make the EnvelopedData: " + e.getMessage(), e);
		}
	}

	/** The CBC content cipher for a name such as "SEED", "ARIA", "ARIA256", "AES", "AES256", "DESede" (a "/CBC/..." tail is allowed). */
	private static ASN1ObjectIdentifier contentCipher(String name) throws NoSuchAlgorithmException {
		String n = name == null ? "" : name.split("/")[0].toUpperCase().replace("-", "");
		switch (n) {
		case "SEED":
			return CMSAlgorithm.SEED_CBC;
		case "ARIA":
		case "ARIA128":
			return NSRIObjectIdentifiers.id_aria128_cbc;
		case "ARIA192":
			return NSRIObjectIdentifiers.id_aria192_cbc;
		case "ARIA256":
			return NSRIObjectIdentifiers.id_aria256_cbc;
		case "AES":
		case "AES128":
			return CMSAlgorithm.AES128_CBC;
		case "AES192":
			return CMSAlgorithm.AES192_CBC;
		case "AES256":
			return CMSAlgorithm.AES256_CBC;
		case "DESEDE":
		case "3DES":
		case "TRIPLEDES":
			return CMSAlgorithm.DES_EDE3_CBC;
		default:
			throw new NoSuchAlgorithmException("No content cipher " + name);
		}
	}
}
