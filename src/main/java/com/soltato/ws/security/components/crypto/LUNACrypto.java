/*
 * Supplies private keys and certificate path checks from a keystore of type "Luna", opened after
 * logging in through LunaTokenManager. Each constructor fills properties and then calls
 * loadCrypto, which logs in, loads the keystore and parses a certificates XML file into a static
 * map from alias to CryptoXMLConfigureData. That map is shared by every later instance and is set
 * into cryptoConf. getPrivateKey resolves a configured alias through that map to a keystore key
 * alias and caches the key it loads on the map entry. validateCertPath checks the first
 * certificate of an array against CA settings read from a properties file and against a static
 * list of trust anchors built once from embedded base64 certificates.
 */
package com.soltato.ws.security.components.crypto;

import com.chrysalisits.crypto.LunaTokenManager;
import com.soltato.JCAOSProvider;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.x509.X509CRLEntry;
import com.soltato.jcaos.x509.X509CertVerifier;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.XMLSecurityUtil;
import com.soltato.xml.security.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Relies on the inherited properties, keystore and cryptoConf fields, which the constructors and
 * loadCrypto fill before getPrivateKey or validateCertPath read them.
 */
public class LUNACrypto extends DSCryptoBase {

	private static DSLog log = DSLog.getLog(LUNACrypto.class);
	/**
	 * Captured once when the class loads, so later changes to the log level do not affect the
	 * blocks guarded by doDebug. Blocks that call log.isDebugEnabled() see the current level.
	 */
	private static final boolean doDebug = log.isDebugEnabled();

	/**
	 * Holds the String constructor of the BouncyCastle X509Name class, looked up by reflection so
	 * that this class still loads when that library is absent. The field is null in that case.
	 */
	private static final Constructor BC_509CLASS_CONS;
	static {
		Constructor cons = null;
		try {
			Class c = Class.forName("org.bouncycastle.asn1.x509.X509Name");
			// Any failure, including ClassNotFoundException, is swallowed, which leaves cons null.
			cons = c.getConstructor(new Class[]{String.class});
		} catch (Exception ignore) {}

		BC_509CLASS_CONS = cons;
	}

	/**
	 * Object identifier of the X.509 subject key identifier extension.
	 */
	static String SKI_OID = "2.5.29.14";
	/**
	 * Location and modification time of the certificates file, recorded when the shared map is
	 * built.
	 */
	private static String certsXml = "";
	private static long certsXmlModify = 0;

	/*
	 Trust anchors used to verify the certificate chain.
	 */
	private static ArrayList _trustAnchors = null;

	/**
	 * Static, so one parsed configuration serves all instances. It is built by the first
	 * successful loadCrypto and set back to null only when a load fails.
	 */
	private static Map lunaMap = null;

	public LUNACrypto(Properties properties) throws CredentialException, IOException {
		// Uses this class's own class loader.
		this(properties, LUNACrypto.class.getClassLoader());

	}

	/**
	 * Copies the map into a new Properties object before loading the configuration.
	 */
	public LUNACrypto(Map map, ClassLoader loader) throws CredentialException, IOException {

		Properties p = new Properties();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			// Keys are cast to String, so a map with a non-String key fails here with
			// ClassCastException.
			String key = (String) it.next();
			// password values are masked in the log
			if (doDebug)
				log.debug("map key:" + key + "  map value:" + (key.endsWith("Pwd") || key.endsWith("Password") ? "****" : map.get(key)));
			// Properties is a Hashtable and rejects null values, so null-valued entries are
			// skipped instead of copied.
			if (map.get(key) != null) {
				p.put(key, map.get(key));
				if (doDebug) {
					log.debug("prop key:" + key + "  prop value:" + (key.endsWith("Pwd") || key.endsWith("Password") ? "****" : map.get(key)));
				}
			}
		}
		properties = p;
		if (properties == null) {
			return;
		}
		// The certificates location is read from the original map. A null value here means the key
		// was also left out of properties.
		String certsXmlLocation = (String) map.get("com.soltato.ws.security.crypto.certificates");
		loadCrypto(certsXmlLocation, loader);
	}

	public LUNACrypto(Properties properties, ClassLoader loader) throws CredentialException, IOException {

		this.properties = properties;

		// With no properties, the constructor returns before loadCrypto, so this instance opens no
		// keystore and sets no configuration.
		if (this.properties == null) {
			return;
		}
		String certsXmlLocation = this.properties.getProperty("com.soltato.ws.security.crypto.certificates");
		loadCrypto(certsXmlLocation, loader);
	}

	private void loadCrypto(String certsXmlLocation, ClassLoader loader) throws CredentialException, IOException {

		// The keystore password is used as the token login password, not as a keystore load
		// password (load passes null).
		String keyStorePassword = properties.getProperty("keystorePassword");

		File file = new File(certsXmlLocation);
		// The existence check runs before the cache test, so the file must be present even when
		// the already-parsed map is reused.
		if (!file.exists()) {
			throw new FileNotFoundException("File Not Found ." + certsXmlLocation);
		}

		log.debug("L certsXmlModify:" + certsXmlModify);
		log.debug("L file.lastModified():" + file.lastModified());
		log.debug("L certsXml:" + certsXml);
		log.debug("L certsXmlLocation:" + certsXmlLocation);

		// Once lunaMap exists, later calls skip login, keystore load and parsing entirely, even if
		// the location differs or the file has a newer lastModified.
		if (lunaMap == null) {

			lunaMap = new Hashtable();
			certsXmlModify = file.lastModified();
			certsXml = certsXmlLocation;

			long XX_Certificates_start = System.currentTimeMillis();
			long XX_Certificates_end = 0;

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required because getLocalName, used below to match elements,
			// returns null for nodes built by a parser that is not namespace aware.
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);

			FileInputStream fis = null;

			try {
				LunaTokenManager tokenManager = LunaTokenManager.getInstance();
				// Login happens before the keystore is loaded. load calls KeyStore.load(null,
				// null), so credentials reach the token only through this login.
				tokenManager.Login(keyStorePassword);
				keystore = load("Luna");

				if (log.isDebugEnabled()) {
					Enumeration e = this.keystore.aliases();
					while (e.hasMoreElements()) {
						log.debug("Certificate alias   :   " + e.nextElement());
					}
				}

				// Do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The builder is created only after the features are set, so it inherits them.
				DocumentBuilder db = dbf.newDocumentBuilder();
				fis = new FileInputStream(file);
				Document doc = db.parse(fis);
				Node config = doc.getFirstChild();

				// Scans the top-level nodes for the Configuration element. Comments and processing
				// instructions have a null local name and are passed over, because equals is
				// called on the constant.
				while (config != null) {
					if ("Configuration".equals(config.getLocalName()))
						break;
					config = config.getNextSibling();
				}

				// Certificates
				Node el = config.getFirstChild();

				// If no Configuration element was found, config is null and the line before this
				// throws NullPointerException. The generic catch below reports that as
				// cryptoConfigurationError.
				while (el != null) {
					// Text and whitespace nodes have a null local name, so only element nodes
					// reach tag.equals.
					if (el != null && Node.ELEMENT_NODE == el.getNodeType()) {
						String tag = el.getLocalName();

						// Elements other than Certificates are ignored. Several Certificates
						// elements are all processed, and their entries go into the same map.
						if (tag.equals("Certificates")) {
							CryptoXMLConfigureData data = null;
							// Certificate elements are looked up starting from the first child of
							// Certificates, in the configuration-certificates namespace.
							Element[] certsElem = XMLUtils.selectNodes(el.getFirstChild(), "http://www.soltato.com/NS/#xml-configuration-certificates", "Certificate");

							// Certificates Element parsing
							log.debug(" Certificate XML Configure Alias length : " + certsElem.length);

							for (int i = 0; i < certsElem.length; i++) {

								// getAttributeNS returns an empty string for a missing attribute,
								// so a Certificate without Alias is stored under "" rather than a
								// null key, which Hashtable would reject.
								String alias = certsElem[i].getAttributeNS(null, "Alias");
								String certInfo = certsElem[i].getAttributeNS(null, "CertificateInfo");
								String keyInfo = certsElem[i].getAttributeNS(null, "PrivateKeyInfo");
								if (log.isDebugEnabled()) {
									log.debug(" Certificate XML Configure Alias[" + i + "] : " + alias);
									log.debug("             keystore password : ****");
									log.debug(" \t\t\tCertificateInfo : " + certInfo);
									log.debug(" \t\t\tPrivateKeyInfo : " + keyInfo);

								}
								data = new CryptoXMLConfigureData();
								data.setAlias(alias);

								// The keystore is passed in so each entry can resolve its
								// certificate, which is why the keystore must be loaded before
								// this loop.
								data.setCertificateInfo(certInfo, this.keystore);

								data.setPrivateKeyInfo(keyInfo);

								// Hashtable.put replaces an earlier entry, so with a duplicate
								// Alias the last Certificate element in document order wins.
								this.lunaMap.put(alias, data);

							}
						}
					}
					el = el.getNextSibling();
				}

				// Any previous value is removed before the new map is set.
				this.cryptoConf.remove();
				this.cryptoConf.set(this.lunaMap);

				// Recorded again after a successful parse, overwriting the values set before
				// parsing.
				certsXmlModify = file.lastModified();
				certsXml = certsXmlLocation;
				XX_Certificates_end = System.currentTimeMillis();

				if (log.isDebugEnabled()) {

					log.debug("Certificate load memory            " + (int) (XX_Certificates_end - XX_Certificates_start) + " ms");
				}

			} catch (SAXException e) {
				// Resetting lunaMap on failure makes the next construction retry the whole load
				// instead of reusing a partial map.
				this.cryptoConf.remove();
				this.lunaMap = null;
				// Parse errors carry the file location. Other failures, such as login, keystore or
				// a missing Configuration element, carry the exception message.
				throw new CredentialException(3, "xmlParseError", new Object[] { certsXmlLocation }, e);
			} catch (Exception e) {
				this.cryptoConf.remove();
				this.lunaMap = null;
				throw new CredentialException(3, "cryptoConfigurationError", new Object[] { e.getMessage() }, e);
			} finally {
				// The stream is closed on success and on failure. A close error propagates as
				// IOException.
				if (null != fis) {
					fis.close();

				}
				fis = null;
			}
		} else {
			// loaded once: each thread's configuration is the shared one
			this.cryptoConf.set(this.lunaMap);
		}
	}

	/**
	 * Builds a BouncyCastle X509Name when that constructor was found. The name is a distinguished
	 * name such as "CN=a, O=b".
	 */
	private Object createBCX509Name(String name) {
		if (BC_509CLASS_CONS != null)
			try {
				return BC_509CLASS_CONS.newInstance(name);
			} catch (Exception ignore) {
			}

		// Reached when the library is absent or its constructor throws. The result is then an
		// X500Principal, so callers receive Object and must handle either type.
		return new X500Principal(name);
	}

	public KeyStore getKeyStore() {
		return this.keystore;
	}

	/**
	 * Looks up alias in the configuration map, not in the keystore. The entry's PrivateKeyInfo is
	 * the keystore alias, and its stored password is used. For example, config alias "signer" with
	 * PrivateKeyInfo "k1" leads to keystore.getKey("k1", ...).
	 */
	public PrivateKey getPrivateKey(String alias, String password) throws Exception {
		String keyAlias = "";
		String keyPassword = "";
		String msg = null;

		if (alias == null) {

			throw new Exception("alias is null");
		}

		// Fails when no configuration is set, for example after construction with null properties
		// or a failed load.
		if (this.cryptoConf.get() == null) {
			throw new Exception("Crypto XML ConfigureData is null");
		}

		if (doDebug) {
			log.debug("getPrivateKey - alias:" + alias);
			log.debug("getPrivateKey - password:****");
			log.debug("getPrivateKey - cryptoConf :" + this.cryptoConf);
			log.debug("getPrivateKey - cryptoConf size:" + this.cryptoConf.get().size());
		}

		if (this.cryptoConf.get().containsKey(alias)) {

			CryptoXMLConfigureData data = this.cryptoConf.get().get(alias);

			keyAlias = data.getPrivateKeyInfo();
			keyPassword = data.getPrivateKeyPassword();

			if (doDebug) {
				log.debug("getPrivateKey - data.getPrivateKeyInfo():" + data.getPrivateKeyInfo());
				log.debug("getPrivateKey - data.getPrivateKeyInfo():" + data.getPrivateKeyInfo());
			}

			// The keystore must hold a key entry under the mapped name. If it does not, the logged
			// message lists every keystore alias to help match names.
			boolean b = this.keystore.isKeyEntry(keyAlias);

			if (!b) {
				msg = "Cannot find key for alias: [" + keyAlias + "]";
				String logMsg = createKeyStoreErrorMessage(this.keystore);
				log.error(msg + logMsg);
				throw new Exception(msg);
			}

			Key keyTmp = null;

			// The first lookup loads the key and stores it on the shared CryptoXMLConfigureData,
			// so later calls for the same alias, from any instance, reuse it without touching the
			// keystore. A null configured password becomes an empty char array.
			if (data.getPrikey() == null) {
				keyTmp = this.keystore.getKey(keyAlias, (keyPassword == null) ? "".toCharArray() : keyPassword.toCharArray());
				data.setPrikey((PrivateKey) keyTmp);
			} else {
				keyTmp = data.getPrikey();
			}

			// Also catches a null result from getKey, which is reported with KeyType "NULL".
			if (!(keyTmp instanceof PrivateKey)) {
				msg = "Key is not a private key, alias: [" + alias + "] " + "KeyType: [" + ((keyTmp == null) ? "NULL]" : keyTmp.getClass().getName()) + "]";

				String logMsg = createKeyStoreErrorMessage(this.keystore);
				log.error(msg + logMsg);
				throw new Exception(msg);
			}

			return (PrivateKey) keyTmp;
		}

		// Reached only when the alias is not a key in the configuration map.
		msg = "Cannot find key for alias: [" + alias + "]";
		log.error(msg);
		throw new Exception(msg);

	}

	/**
	 * Returns true when verification succeeds. Every failure throws WSSecurityException instead of
	 * returning false.
	 */
	public boolean validateCertPath(final X509Certificate[] certs) throws WSSecurityException {

		// Installs the JCAOS provider before any certificate parsing or verification through that
		// library.
		JCAOSProvider.installProvider();

		Properties prop = this.properties;
		String confFilePath = null;
		prop.getProperty("validateCheck");
		confFilePath = prop.getProperty("confFilePath");

		if (log.isDebugEnabled()) {
			if (certs != null && certs[0] != null) {
				log.debug(certs[0].getSubjectDN().getName());
			}
			log.debug("confFilePath:" + confFilePath);
		}

		Properties _cainfo = new Properties();

		File file = null;
		try {
			file = new File(confFilePath);
			try (FileInputStream in = new FileInputStream(file)) {
				// The CA settings are reloaded from confFilePath on every call. An unreadable file
				// is reported as FAILED_CHECK with "noCaInfoConfFile".
				_cainfo.load(in);
			}
		} catch (IOException e) {
			throw new WSSecurityException(WSSecurityException.FAILED_CHECK, "noCaInfoConfFile", null, e);
		}

		X509CertVerifier certPathValiditor = null;

		// The verifier receives the CA settings and the directory holding the settings file.
		certPathValiditor = new X509CertVerifier(_cainfo, file.getParent());

		// The trust anchor list is static and filled only on the first call. Later calls reuse it
		// unchanged.
		if (this._trustAnchors == null) {
			this._trustAnchors = new ArrayList();

			String[] sRootCerts = {
							"MIIDmTCCAoGgAwIBAgIQPMKBSwDnUk2bqke34WH1DjANBgkqhkiG9w0BAQUFADBM"

							+ "MQswCQYDVQQGEwJLUjEcMBoGA1UEChMTR292ZXJubWVudCBvZiBLb3JlYTENMAsG"

							+ "A1UECxMER1BLSTEQMA4GA1UEAxMHUm9vdCBDQTAeFw0wMjA0MjEwOTA3MjNaFw0x"

							+ "MjA0MjEwOTA3MjNaMEwxCzAJBgNVBAYTAktSMRwwGgYDVQQKExNHb3Zlcm5tZW50"

							+ "IG9mIEtvcmVhMQ0wCwYDVQQLEwRHUEtJMRAwDgYDVQQDEwdSb290IENBMIIBITAN"

							+ "BgkqhkiG9w0BAQEFAAOCAQ4AMIIBCQKCAQBA1qFCFyxVQN+aesOR9OO9kSv121xm"

							+ "L4lc/XjUCUw9p8ScLvrwWba9tNKNKAirrxNBroBC9OtcLV9+Q3o1ta8/3MQ9NkWS"

							+ "srh+Dbysx8Fk2N5tzrOkjlB+SPStjtmGGTUDincodS2CW0rspctxAvREMYNKeezO"

							+ "Zf8coTNmr1syZf7mrYcnTP1PGAmYZH4/zjdW88LgxpmbAEs3mO8cYyqVrq0Dzzpc"

							+ "Ig492fVwcXb7RM8rACEmcDrhquvNSfs7Yrh0Wlal8iySPrUAvIS/YONCbo2j4GS2"

							+ "raVDmPdh38Xo4PDVpr2gaW9ybo6ND8v2+Ov2zFtzndUt8c4X294If9yNAgMBAAGj"

							+ "eDB2MB8GA1UdIwQYMBaAFAIT7q4cIDgsqfBv6l+fBzqT70d0MB0GA1UdDgQWBBQC"

							+ "E+6uHCA4LKnwb+pfnwc6k+9HdDAOBgNVHQ8BAf8EBAMCAQYwEwYDVR0gBAwwCjAI"

							+ "BgRVHSAAMAAwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEAAaip"

							+ "yCZ8rD6097aSwX7zqJBtfRfMaAxEwuUMUvixAk/KOTtXWObfv2QKjUa01Nmy54MH"

							+ "rUv9Eb/v55nAid24xKfoLYSSzR/XGMd7hk/ruV5eydWw4PT69qTBkOZt3PYOS+Hv"

							+ "3TU5/vHGbJBBpGGJI+akP2NnuvGed+MO7Sp743olc0g3f3nlKlMG2YyyCG80BFuJ"

							+ "dgerLKMoAf8TUnSgE1ORZjjCiaUZSEowuMS+ZNzsnzBZmmbFlh99EzDqfQrf1r2C"

							+ "MCjoTY3acMqAmxxoFXxDs4r1L2kEhhcPMKKP0TbXjRlKams4F2QruwnSq9YRrvan"

							+ "uSuQZ4oqBNo2kxt8Pg=="
							,

							"MIIDmTCCAoGgAwIBAgIQPMKBSwDnUk2bqke34WH1DjANBgkqhkiG9w0BAQUFADBM"

							+ "MQswCQYDVQQGEwJLUjEcMBoGA1UEChMTR292ZXJubWVudCBvZiBLb3JlYTENMAsG"

							+ "A1UECxMER1BLSTEQMA4GA1UEAxMHUm9vdCBDQTAeFw0wOTEyMjMxMTEzMjRaFw0x"

							+ "NDEyMjMxMTEzMjRaMEwxCzAJBgNVBAYTAktSMRwwGgYDVQQKExNHb3Zlcm5tZW50"

							+ "IG9mIEtvcmVhMQ0wCwYDVQQLEwRHUEtJMRAwDgYDVQQDEwdSb290IENBMIIBITAN"

							+ "BgkqhkiG9w0BAQEFAAOCAQ4AMIIBCQKCAQBA1qFCFyxVQN+aesOR9OO9kSv121xm"

							+ "L4lc/XjUCUw9p8ScLvrwWba9tNKNKAirrxNBroBC9OtcLV9+Q3o1ta8/3MQ9NkWS"

							+ "srh+Dbysx8Fk2N5tzrOkjlB+SPStjtmGGTUDincodS2CW0rspctxAvREMYNKeezO"

							+ "Zf8coTNmr1syZf7mrYcnTP1PGAmYZH4/zjdW88LgxpmbAEs3mO8cYyqVrq0Dzzpc"

							+ "Ig492fVwcXb7RM8rACEmcDrhquvNSfs7Yrh0Wlal8iySPrUAvIS/YONCbo2j4GS2"

							+ "raVDmPdh38Xo4PDVpr2gaW9ybo6ND8v2+Ov2zFtzndUt8c4X294If9yNAgMBAAGj"

							+ "eDB2MB8GA1UdIwQYMBaAFAIT7q4cIDgsqfBv6l+fBzqT70d0MB0GA1UdDgQWBBQC"

							+ "E+6uHCA4LKnwb+pfnwc6k+9HdDAOBgNVHQ8BAf8EBAMCAQYwEwYDVR0gBAwwCjAI"

							+ "BgRVHSAAMAAwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEAQMU2"

							+ "Bxjwtm1nicq3lrnWpgZY103dSWKcsGyg6N69iPHIJpVMEZO7S7x2bey9QzT712KQ"

							+ "vOOtGbw4j5wGc9hLABCZp88IPqAzU19v6m20rulOmc5OKpLVkgt3JbxVlXiuhF2y"

							+ "Eu1ND2qpU9lJ11K7CYQd0u5URt2giB6pKOG+F/98yvMz8uVBr3dwFX2gxIF10Rmo"

							+ "nxpvpNJ2ch8OQxujtva1c17Sl/0v81YEqRPMEqcW0W2yIgzxBjVjRZPKifr9HglP"

							+ "J7VUdxEEcxTc6Z67D5vhwiVTxPM34c0tJhMguIy27XF2X0/B/xgbs4fDL40LUtrE"

							+ "vbNGBaKokSfM+AGmMg=="
							,

			"MIIDijCCAnKgAwIBAgIQSEeSCQNMtm8QBVJWUEWLezANBgkqhkiG9w0BAQUFADBP"

					+ "MQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsG"

					+ "A1UECwwER1BLSTETMBEGA1UEAwwKR1BLSVJvb3RDQTAeFw0wODA2MDUwNzEzMTNa"

					+ "Fw0yODA2MDUwNzEzMTNaME8xCzAJBgNVBAYTAktSMRwwGgYDVQQKDBNHb3Zlcm5t"

					+ "ZW50IG9mIEtvcmVhMQ0wCwYDVQQLDARHUEtJMRMwEQYDVQQDDApHUEtJUm9vdENB"

					+ "MIIBITANBgkqhkiG9w0BAQEFAAOCAQ4AMIIBCQKCAQBaK0EVm9t2JgHwVHILhxMf"

					+ "oNA/lqoNszSB3khan/NwWsLxOp4E8E6UeZfh9LUUTNdvxIsYt9wSKx0Km+4gDFuP"

					+ "//mvgp6YRtA9XSjzlxbBXOVWv0SkAKF6y5t6W9zU7fvyoAJnAB5E5YoB3KWjTv7W"

					+ "DGfKSbnw0KD5TR8D04bvDYV1TfPt+81qZgRX9FebrGaKT8KoT3GJCd1MAN+Wu9WQ"

					+ "CrS2am3Gv9OZKf9i8BDaRawJcguCEOgVqItf4qJaeR7CZ/3pRFcLA9AhFVGwAPOP"

					+ "beIj8Ekh2W3PYj3s6/0okgE/eqNyfOvzruf4CuxurXqbVckwS5y2YUZrWBr+n0gd"

					+ "AgMBAAGjYzBhMB8GA1UdIwQYMBaAFBZnMvRoXmgxR9vt7M5hLpokRsR9MB0GA1Ud"

					+ "DgQWBBQWZzL0aF5oMUfb7ezOYS6aJEbEfTAOBgNVHQ8BAf8EBAMCAa4wDwYDVR0T"

					+ "AQH/BAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEABzOlcwZfQZ8CfIOVuKXM0wc/"

					+ "iMqaFbyrgoxyipMpL8nNejR590Ax2KSBpIYbDiPY7SoKZTd83S0mhUJwRQJ6Rqh9"

					+ "Wp+AGzfKGarKJUzewn+cB8uRYFwTKFNLObCEvJHfV726sZmUJVv2qo4hNjJJwpmL"

					+ "glCmaEDxqJMIv5CLc7zjGRhsb7eUPXv8v2nWjTBsE+SlJ1GfbP+RyBwjWNqgpbet"

					+ "mSrJYEQD/O2oFGKburCY7q8MD/IDEqThWSZ8cNIXc3xjeNnZuxQngHBgOuyTth1C"

					+ "ubiLdHqRVAREI0t7gSq5nw/nGDWfUQOqDjUrtgjXlec/sRuyf9/dmFTv/8Wv9g=="

					,


					// KISA RootCA 1
					"MIIDczCCAlugAwIBAgIBBDANBgkqhkiG9w0BAQUFADBkMQswCQYDVQQGEwJLUjEN"
					+ "MAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRo"
					+ "b3JpdHkgQ2VudHJhbDEWMBQGA1UEAwwNS0lTQSBSb290Q0EgMTAeFw0wNTA4MjQw"
					+ "ODA1NDZaFw0yNTA4MjQwODA1NDZaMGQxCzAJBgNVBAYTAktSMQ0wCwYDVQQKDARL"
					+ "SVNBMS4wLAYDVQQLDCVLb3JlYSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBDZW50"
					+ "cmFsMRYwFAYDVQQDDA1LSVNBIFJvb3RDQSAxMIIBIDANBgkqhkiG9w0BAQEFAAOC"
					+ "AQ0AMIIBCAKCAQEAvATk+hM58DSWIGtsaLv623f/J/es7C/n/fB/bW+MKs0lCVsk"
					+ "9KFo/CjsySXirO3eyDOE9bClCTqnsUdIxcxPjHmc+QZXfd3uOPbPFLKc6tPAXXdi"
					+ "8EcNuRpAU1xkcK8IWsD3z3X5bI1kKB4g/rcbGdNaZoNy4rCbvdMlFQ0yb2Q3lIVG"
					+ "yHK+d9VuHygvx2nt54OJM1jT3qC/QOhDUO7cTWu8peqmyGGO9cNkrwYV3CmLP3WM"
					+ "vHFE2/yttRcdbYmDz8Yzvb9Fov4Kn6MRXw+5H5wawkbMnChmn3AmPC7fqoD+jMUE"
					+ "CSVPzZNHPDfqAmeS/vwiJFys0izgXAEzisEZ2wIBA6MyMDAwHQYDVR0OBBYEFL+2"
					+ "J9gDWnZlTGEBQVYx5Yt7OtnMMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEF"
					+ "BQADggEBABOvUQveimpb5poKyLGQSk6hAp3MiNKrZr097LuxQpVqslxa/6FjZJap"
					+ "aBV/JV6K+KRzwYCKhQoOUugy50X4TmWAkZl0Q+VFnUkq8JSV3enhMNITbslOsXfl"
					+ "BM+tWh6UCVrXPAgcrnrpFDLBRa3SJkhyrKhB2vAhhzle3/xk/2F0KpzZm4tfwjeT"
					+ "2KM3LzuTa7IbB6d/CVDv0zq+IWuKkDsnSlFOa56ch534eJAx7REnxqhZvvwYC/uO"
					+ "fi5C4e3nCSG9uRPFVmf0JqZCQ5BEVLRxm3bkGhKsGigA35vB1fjbXKP4krG9tNT5"
					+ "UNkAAk/bg9ART6RCVmE6fhMy04Qfybo="
					,

					// KISA RootCA 4
					"MIIDdTCCAl2gAwIBAgIBATANBgkqhkiG9w0BAQsFADBkMQswCQYDVQQGEwJLUjEN"
					+ "MAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRo"
					+ "b3JpdHkgQ2VudHJhbDEWMBQGA1UEAwwNS0lTQSBSb290Q0EgNDAeFw0xMDA3MTIw"
					+ "OTI2MjFaFw0zMDA3MTIwOTI2MjFaMGQxCzAJBgNVBAYTAktSMQ0wCwYDVQQKDARL"
					+ "SVNBMS4wLAYDVQQLDCVLb3JlYSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBDZW50"
					+ "cmFsMRYwFAYDVQQDDA1LSVNBIFJvb3RDQSA0MIIBIjANBgkqhkiG9w0BAQEFAAOC"
					+ "AQ8AMIIBCgKCAQEAxepOYmiYpxFdu6SCSVgMCrAgswLbRSYg/+0tah/CjIHMn2Ja"
					+ "506fpsyfhyN/pX4nfEFXhQsVtTaGNAkB+/cfrPOaupueh4pbwZc7KYo4maUtK7tD"
					+ "j3F6iuxaa7jwAWW2/FKY0jQfBkVV9V+jfPVDJokEFGNn63zYiLcIQBaoPcQ/mJ8P"
					+ "KR+gGBhgUFxIWKQvi+5croilzcu+Igm/nv93uqdBUCroBo3ttTo+IfUHuj13nOO8"
					+ "VbABGRA53JPV4V3iDQBG3WPgSVjak/AQf7MP8F7HyGr42/oFI8Lb+O9W4MWGMamy"
					+ "YkidxGBdrcb61qcjQQnDNWrbFsOrmKwJYv28MwIDAQABozIwMDAdBgNVHQ4EFgQU"
					+ "yNCOx0muHyBCskt/E8l3WAyhzcEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0B"
					+ "AQsFAAOCAQEAm/GuDMpPb886Fk8nTUHVaG8gWq8JwN2sONS84IrQOn0KqM1zYGXu"
					+ "Xhv8H2HKeBahLKRBQKfXqfo9WSdtdTLw3Awo1EGVQDnMYpaNMHI3fulEJ8ZCWwPC"
					+ "zu4BsG583iYnG+54Oatjr5AUU0vZGMNBsMVkZf0aFg9PCJ0PSKg/iFQb48prJ0Iy"
					+ "5k7KXllIisQNuZlyreATdtNU0ajYW9WHXFYC/warjyd7bSz9KmUuMjQ3xA5LW3dk"
					+ "C1QLa+RHgg5lNlMNMr+sq3+cFY8LncxMby9jqL7Wx37fjdqbQ5kwjHcnSHFe9AHu"
					+ "6GSd/425e2ApHFXDYnh6+m0bGkNNrg8/GQ=="
					,

					// KISA RootCA 4
					"MIIDdTCCAl2gAwIBAgIBATANBgkqhkiG9w0BAQsFADBkMQswCQYDVQQGEwJLUjEN"
					+ "MAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRo"
					+ "b3JpdHkgQ2VudHJhbDEWMBQGA1UEAwwNS0lTQSBSb290Q0EgNDAeFw0xMDA3MTIw"
					+ "OTI2MjFaFw0zMDA3MTIwOTI2MjFaMGQxCzAJBgNVBAYTAktSMQ0wCwYDVQQKDARL"
					+ "SVNBMS4wLAYDVQQLDCVLb3JlYSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBDZW50"
					+ "cmFsMRYwFAYDVQQDDA1LSVNBIFJvb3RDQSA0MIIBIjANBgkqhkiG9w0BAQEFAAOC"
					+ "AQ8AMIIBCgKCAQEAxepOYmiYpxFdu6SCSVgMCrAgswLbRSYg/+0tah/CjIHMn2Ja"
					+ "506fpsyfhyN/pX4nfEFXhQsVtTaGNAkB+/cfrPOaupueh4pbwZc7KYo4maUtK7tD"
					+ "j3F6iuxaa7jwAWW2/FKY0jQfBkVV9V+jfPVDJokEFGNn63zYiLcIQBaoPcQ/mJ8P"
					+ "KR+gGBhgUFxIWKQvi+5croilzcu+Igm/nv93uqdBUCroBo3ttTo+IfUHuj13nOO8"
					+ "VbABGRA53JPV4V3iDQBG3WPgSVjak/AQf7MP8F7HyGr42/oFI8Lb+O9W4MWGMamy"
					+ "YkidxGBdrcb61qcjQQnDNWrbFsOrmKwJYv28MwIDAQABozIwMDAdBgNVHQ4EFgQU"
					+ "yNCOx0muHyBCskt/E8l3WAyhzcEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0B"
					+ "AQsFAAOCAQEAm/GuDMpPb886Fk8nTUHVaG8gWq8JwN2sONS84IrQOn0KqM1zYGXu"
					+ "Xhv8H2HKeBahLKRBQKfXqfo9WSdtdTLw3Awo1EGVQDnMYpaNMHI3fulEJ8ZCWwPC"
					+ "zu4BsG583iYnG+54Oatjr5AUU0vZGMNBsMVkZf0aFg9PCJ0PSKg/iFQb48prJ0Iy"
					+ "5k7KXllIisQNuZlyreATdtNU0ajYW9WHXFYC/warjyd7bSz9KmUuMjQ3xA5LW3dk"
					+ "C1QLa+RHgg5lNlMNMr+sq3+cFY8LncxMby9jqL7Wx37fjdqbQ5kwjHcnSHFe9AHu"
					+ "6GSd/425e2ApHFXDYnh6+m0bGkNNrg8/GQ=="
					,

					// GPKI RootCA1
					"MIIDXTCCAkWgAwIBAgIBATANBgkqhkiG9w0BAQsFADBQMQswCQYDVQQGEwJLUjEc"
					+ "MBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTEUMBIG"
					+ "A1UEAwwLR1BLSVJvb3RDQTEwHhcNMTEwODAzMDY1MjMwWhcNMzEwODAzMDY1MjMw"
					+ "WjBQMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTEN"
					+ "MAsGA1UECwwER1BLSTEUMBIGA1UEAwwLR1BLSVJvb3RDQTEwggEiMA0GCSqGSIb3"
					+ "DQEBAQUAA4IBDwAwggEKAoIBAQCh/m8EBbDJhGQyN2+g5dTlsgjtaRKqhgj3gkYK"
					+ "BgtuXsXkaTVxbf99AvbN3QE8+WCIaPJUd0091UGmLzaBVyW4ct+iUNrX/FXyzjaf"
					+ "bNbbl1nfHhaZhkiOTVQhmY5zuj96evEtJMevnxe6iRADOPWnqp+CxT2IzcSFkQCq"
					+ "7L2qn8hU2/LpXUvnAYglJZi8t6Ef+r03P1r8dA5OzZ8yV3qhD1R1wsNQtCzMgwcE"
					+ "rFRZhFZYuxpfmS5y0fZW0seeTjcdxHiR3whYI5U6AI7DjdWIrT9Cd9ByV4aevkBh"
					+ "qkePPIYGmUPXnnqCkdHdnzkMH0WP9TBhD2jTXZKdcFtTyEJrAgMBAAGjQjBAMB0G"
					+ "A1UdDgQWBBR4A+sMjKbTVXWkh7Tr0ZpmD0xzizAOBgNVHQ8BAf8EBAMCAQYwDwYD"
					+ "VR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEARGJWATwo81x7UEQugNbi"
					+ "cL8IWXoV51SZVH3kz49fNUjVoq1n2yzfaMddlblbflDNObp/68DxTlSXCeqFHkgi"
					+ "/WvyVHERRECXnF0WeeelI+Q8XdF3IJZLT3u5Ss0VAB2loCuC+4hBWSRQu2WZu2Yk"
					+ "s9eBN0x6NmtopRmnf2d6VrcFA+WOgUeTjXiDkG52IaPw0w1uTfmRw5epky5idyY2"
					+ "bfJ1JeVUINMJnOWpgLkOH3xxakoD8F1Fbi6C3t7MmKupojUq/toUDms6zTk3DIkc"
					+ "wd7PALNWL5U8TxNLoroTHSf/lzaOv3o9KDRa0FQo58bPI7MdbRWE4F3mS/ZIrnv7"
					+ "jQ=="
			};

			// Each entry is base64-decoded and parsed. An entry that throws IOException is logged
			// and left out, so the anchor list can be shorter than the array.
			for (int i = 0; i < sRootCerts.length; i++) {
				try {
					this._trustAnchors.add(com.soltato.jcaos.x509.X509Certificate.getInstance(Base64.decode(sRootCerts[i])));
				} catch (IOException e) {
					log.error(e);
				}
			}
		}

		// Passed unchanged to setRevocationCheckMethod.
		int iCheckOption = 2;

		certPathValiditor.setTrustedAnchors(this._trustAnchors);
		certPathValiditor.setRevocationCheckMethod(iCheckOption);
		com.soltato.jcaos.x509.X509Certificate x509 = null;
		try {
			// Only the first certificate of the array is converted and verified. A null or empty
			// array throws here, and the catch below turns that into WSSecurityException.
			x509 = com.soltato.jcaos.x509.X509Certificate.getInstance(certs[0].getEncoded());
			certPathValiditor.verify(x509);
			return true;
		} catch (Exception e) {
			String errorMsg = "";
			// For a revoked certificate, the CRL entry is read from the verifier to add the reason
			// code and the revocation time, formatted as yyyy-MM-dd HH:mm:ss. If reading it fails,
			// both parts stay empty.
			if (e instanceof RevokedCertException) {
				String revokedCode = "";
				String revocationDate = "";
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				try {
					X509CRLEntry entry = (X509CRLEntry) certPathValiditor.getRevocationInfo();
					revocationDate = dateFormat.format(entry.getRevocationDate());
					revokedCode = XMLSecurityUtil.revokedCode(entry.getReasonCode());
				} catch (Exception ex) {
				}
				errorMsg = e.getMessage() + ". revoked code:" + revokedCode + ". revoked date:" + revocationDate;
			} else if (e instanceof CertificateExpiredException) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String expiredDate = "";
				try {
					expiredDate = dateFormat.format(x509.getNotAfter());
				} catch (ParseException ex) {
				}
				errorMsg = e.getMessage() + ". expiredDate:" + expiredDate;
			} else
				errorMsg = e.getMessage();
			// Every failure kind is reported as FAILED_CERT_VERIFY, with the built message as its
			// argument and the original exception as its cause.
			throw new WSSecurityException(WSSecurityException.FAILED_CERT_VERIFY, "certificateVerify", new Object[] { errorMsg }, e);
		}

	}

	/**
	 * Returns the trimmed "provider" property, so " p1 " yields "p1". Returns null when properties
	 * or the property is absent.
	 */
	@Override
	protected String getCryptoProvider() {
		if (properties == null) {
			return null;
		}
		String provider = properties.getProperty("provider");
		if (provider != null) {
			provider = provider.trim();
		}
		return provider;
	}

	/**
	 * The argument is used as a keystore type for KeyStore.getInstance. Loading with a null stream
	 * and password opens the keystore without a file.
	 */
	public KeyStore load(String provider) throws CredentialException {
		KeyStore ks = null;

		try {
			ks = KeyStore.getInstance(provider);
			ks.load(null, null);

			log.debug("keystore Load : " + provider);

			return ks;

		} catch (IOException e) {
			if (doDebug) {
				log.debug(e.getMessage(), e);
			}
			// Failures map to CredentialException codes: IOException gives 3,
			// GeneralSecurityException (including KeyStoreException from getInstance) gives 4,
			// anything else gives -1.
			throw new CredentialException(3, "ioError00", e);
		} catch (GeneralSecurityException e) {
			if (doDebug) {
				log.debug(e.getMessage(), e);
			}
			throw new CredentialException(4, "secError00", e);
		} catch (Exception e) {
			if (doDebug) {
				log.debug(e.getMessage(), e);
			}
			throw new CredentialException(-1, "error00", e);
		}

	}

	/**
	 * No default alias is configured here, so this always returns null.
	 */
	@Override
	public String getDefaultX509Alias() {
		return null;
	}

	/**
	 * Builds the diagnostic suffix used in getPrivateKey errors. For aliases "a" and "b" the list
	 * part is "a, b", and the result ends with "with size [2] and aliases: {a, b}".
	 */
	protected static String createKeyStoreErrorMessage(KeyStore keystore) throws KeyStoreException {
		Enumeration aliases = keystore.aliases();
		// The initial capacity of seven characters per alias is only a sizing hint. The buffer
		// grows if the names are longer.
		StringBuffer sb = new StringBuffer(keystore.size() * 7);

		boolean firstAlias = true;
		while (aliases.hasMoreElements()) {
			// The separator goes before every alias except the first, so there is no trailing
			// comma.
			if (!firstAlias) {
				sb.append(", ");
			}
			sb.append(aliases.nextElement());
			firstAlias = false;
		}

		String msg = " in keystore of type [" + keystore.getType() + "]" + " from provider [" + keystore.getProvider() + "]" + " with size [" + keystore.size() + "]" + " and aliases: {" + sb.toString() + "}";

		return msg;

	}

	public static void main(String[] args) throws CredentialException, IOException {
	}
}
