// Stand-in for the JCAOS toolkit's PKCS8: opens a password-encrypted PKCS#8 private key (PBES2, also with SEED or ARIA,
// and PKCS#5/#12 PBES1 by BouncyCastle; KISA's pbeWithSHA1AndSEED-CBC written here).
package com.soltato.jcaos.pkcs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nsri.NSRIObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultSecretKeySizeProvider;
import org.bouncycastle.operator.SecretKeySizeProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.ParsingException;

public class PKCS8 {
	/** KISA pbeWithSHA1AndSEED-CBC */
	private static final ASN1ObjectIdentifier SEED_PBES1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/** PBES2 key sizes BouncyCastle does not know by itself: SEED and ARIA */
	private static final SecretKeySizeProvider KEY_SIZES = new SecretKeySizeProvider() {
		public int getKeySize(AlgorithmIdentifier alg) {
			return getKeySize(alg.getAlgorithm());
		}

		public int getKeySize(ASN1ObjectIdentifier oid) {
			if (oid.equals(KISAObjectIdentifiers.id_seedCBC) || oid.equals(NSRIObjectIdentifiers.id_aria128_cbc))
				return 128;
			if (oid.equals(NSRIObjectIdentifiers.id_aria192_cbc))
				return 192;
			if (oid.equals(NSRIObjectIdentifiers.id_aria256_cbc))
				return 256;
			return DefaultSecretKeySizeProvider.INSTANCE.getKeySize(oid);
		}
	};

	private final String password;

	public PKCS8(String password) {
		this.password = password;
	}

	public PKCS8(byte[] password) {
		this(new String(password));
	}

	public PKCS8PrivateKeyInfo decrypt(byte[] encrypted) throws IOException, ParsingException, AlgorithmException,
			NoSuchAlgorithmException, ConfirmPasswordException {
		EncryptedPrivateKeyInfo epki;
		try {
			epki = EncryptedPrivateKeyInfo.getInstance(encrypted);
		} catch (IllegalArgumentException e) {
			throw new ParsingException("not an encrypted PKCS#8 private key: " + e.getMessage());
		}
		byte[] plain;
		try {
			if (SEED_PBES1.equals(epki.getEncryptionAlgorithm().getAlgorithm()))
				plain = seedPbes1(PBEParameter.getInstance(epki.getEncryptionAlgorithm().getParameters()), epki.getEncryptedData());
			else
				plain = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).setKeySizeProvider(KEY_SIZES).build(password.toCharArray())
						.get(epki.getEncryptionAlgorithm()).getInputStream(new ByteArrayInputStream(epki.getEncryptedData())).readAllBytes();
		} catch (OperatorCreationException | NoSuchAlgorithmException e) {
			throw new AlgorithmException("Unsupported key encryption " + epki.getEncryptionAlgorithm().getAlgorithm() + ": " + e.getMessage());
		} catch (GeneralSecurityException | IOException e) {
			throw new ConfirmPasswordException("The password is wrong.");
		}
		try {
			return new PKCS8PrivateKeyInfo(PrivateKeyInfo.getInstance(plain));
		} catch (IllegalArgumentException e) {
			throw new ConfirmPasswordException("The password is wrong.");
		} catch (InvalidKeySpecException e) {
			throw new ParsingException("bad private key: " + e.getMessage());
		}
	}

	/** Key = first 16 bytes of PBKDF1-SHA1(password, salt, count); IV = first 16 bytes of SHA1(its last 4 bytes). */
	private byte[] seedPbes1(PBEParameter p, byte[] data) throws GeneralSecurityException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(password.getBytes());
		byte[] dk = sha1.digest(p.getSalt());
		for (int i = 1; i < p.getIterationCount().intValue(); i++)
			dk = sha1.digest(dk);
		byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dk, 0, 16, "SEED"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}
}
