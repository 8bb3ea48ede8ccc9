// Stand-in for the JCAOS toolkit's PKCS8PrivateKeyInfo: a plain PKCS#8 private key and the KISA random kept in it.
package com.soltato.jcaos.pkcs;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class PKCS8PrivateKeyInfo {
	/** KISA's random value for the identification (VID) check, kept as a PKCS#8 attribute */
	private static final ASN1ObjectIdentifier RANDOM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

	private final byte[] encoded;
	private final PrivateKey key;
	private final byte[] random;

	PKCS8PrivateKeyInfo(PrivateKeyInfo info) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		encoded = info.getEncoded();
		ASN1ObjectIdentifier oid = info.getPrivateKeyAlgorithm().getAlgorithm();
		String alg = oid.equals(PKCSObjectIdentifiers.rsaEncryption) ? "RSA" : oid.equals(X9ObjectIdentifiers.id_ecPublicKey) ? "EC" : oid.getId();
		byte[] keyOnly = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey()).getEncoded();
		key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(keyOnly));
		random = findRandom(info.getAttributes());
	}

	/** From a plain (not encrypted) PKCS#8 DER. */
	public static PKCS8PrivateKeyInfo getInstance(byte[] der) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		try {
			return new PKCS8PrivateKeyInfo(PrivateKeyInfo.getInstance(der));
		} catch (IllegalArgumentException e) {
			throw new IOException("not a PKCS#8 private key: " + e.getMessage(), e);
		}
	}

	private static byte[] findRandom(ASN1Set attributes) {
		if (attributes == null)
			return null;
		for (ASN1Encodable a : attributes) {
			Attribute attr = Attribute.getInstance(a);
			if (RANDOM.equals(attr.getAttrType()))
				return DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
		}
		return null;
	}

	/** The plain PKCS#8 DER. */
	public byte[] getEncoded() {
		return encoded.clone();
	}

	public PrivateKey getPrivateKey() {
		return key;
	}

	/** Key size in bits (RSA modulus), 0 for other keys. */
	public int getKeySize() {
		return key instanceof RSAKey ? ((RSAKey) key).getModulus().bitLength() : 0;
	}

	/** The KISA random value, null when the key has none. */
	public byte[] getRandom() {
		return random == null ? null : random.clone();
	}
}
