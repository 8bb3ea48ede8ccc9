/*
 * Loads signing and key-management credentials into per-thread maps and checks certificate paths
 * for a WS-Security layer. Constructors store configuration properties in the base class, then
 * either parse a certificate-configuration XML file, when the certificates location property is
 * set, or build entries directly from certificate and key objects held in the properties. Both
 * load paths fill the thread-local jcaosMap and then copy it into the inherited cryptoConf holder,
 * which getPrivateKey reads by alias. validateCertPath verifies the first certificate of a chain
 * against a static trust-anchor list, taken from the XML RootCertificates section or else from
 * built-in encoded roots, and turns any verifier failure into a WSSecurityException.
 */
package com.soltato.ws.security.components.crypto;

import com.soltato.jcaos.exception.AlgorithmException;
import com.soltato.jcaos.exception.ConfirmPasswordException;
import com.soltato.jcaos.exception.NoSuchModeException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.RevokedCertException;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.x509.X509CertVerifier;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.ws.security.WSSecurityException;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.XMLSecurityUtil;
import com.soltato.xml.security.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Credential source whose keys and certificates are resolved up front by a constructor;
 * getPrivateKey only looks them up afterwards.
 */
public class JCAOSCrypto extends DSCryptoBase {
	private static DSLog log = DSLog.getLog(JCAOSCrypto.class);
	/**
	 * Shared by every instance and thread. It stays null until an XML RootCertificates section or
	 * the first validateCertPath call fills it, and once non-null it is reused without being
	 * rebuilt.
	 */
	private static ArrayList<com.soltato.jcaos.x509.X509Certificate> _trustAnchors = null;
	
	/**
	 * Static record of the last parsed XML location; it is written on each parse and only read for
	 * debug logging.
	 */
	private static String certsXml = "";
	/**
	 * Static modification time of the last parsed XML file, in milliseconds as returned by
	 * File.lastModified; like certsXml it is only logged.
	 */
	private static long certsXmlModify = 0; 
	
    /**
     * Per-thread alias-to-data map. A thread that already holds a map skips the XML parse
     * entirely, so the first load on a thread decides its credentials.
     */
    private ThreadLocal<Map> jcaosMap = new ThreadLocal<Map>();

	/**
	 * Leaves properties unset, so getCryptoProvider returns null and validateCertPath needs the
	 * overload that takes properties.
	 */
	public JCAOSCrypto() {}

	public JCAOSCrypto(Properties properties) throws   CredentialException,   IOException,
												 InvalidAlgorithmParameterException,
												 ConfirmPasswordException, NoSuchModeException,
												 InvalidKeyException, NoSuchPaddingException,
												 NoSuchProviderException, NoSuchAlgorithmException,
												 AlgorithmException,   ParsingException {
		// A Properties argument matches the Properties overload more specifically than the Map
		// one, so this call goes to the (Properties, ClassLoader) constructor, not the Map
		// constructor.
		this(properties, JCAOSCrypto.class.getClassLoader());
	}

    /**
     * Map-based entry point. Unlike the Properties constructor, it drops null values and honours
     * the bVerifyebXML switch.
     */
    public JCAOSCrypto(Map properties, ClassLoader loader) throws CredentialException,
                                                       IOException,
                                                       InvalidAlgorithmParameterException,
                                                       ConfirmPasswordException,
                                                       NoSuchModeException, InvalidKeyException,
                                                       NoSuchPaddingException,
                                                       NoSuchProviderException,
                                                       NoSuchAlgorithmException,
                                                       AlgorithmException,
                                                       ParsingException {
    	
    	    	
    	// Copy into a fresh Properties so the base class always receives that type, whatever Map
    	// implementation the caller passed.
    	Properties p = new Properties();
    	
    	for(Iterator it = properties.keySet().iterator(); it.hasNext();) {
    		String key = (String)it.next();
    		// password values are masked in the log
    		log.debug("prop key:" + key + "  prop value:" + (key.endsWith("Pwd") || key.endsWith("Password") ? "****" : properties.get(key)));
    		// Properties is a Hashtable, whose put throws NullPointerException on a null value, so
    		// null entries are skipped rather than copied.
    		if(properties.get(key) != null) {
	    		p.put(key, properties.get(key));
    		}
    	}
        super.properties = p;
        if(super.properties == null) return;
        

        // Read from the caller's map, so the value must be a String or the cast fails.
        String certsXmlLocation = (String)properties.get("com.soltato.ws.security.crypto.certificates");
        if (certsXmlLocation != null && certsXmlLocation.length() > 0) {
            loadCrypto(certsXmlLocation, loader);
        } else {
        	// With no XML location, a true bVerifyebXML skips loading altogether. For example, a
        	// map holding only bVerifyebXML=true loads nothing and leaves cryptoConf untouched.
        	// The value must be a Boolean for the cast to succeed.
        	boolean bVerifyebXML = false;
        	if(properties.containsKey("bVerifyebXML")) {
        		bVerifyebXML = (Boolean) properties.get("bVerifyebXML");
        	}
        	if(!bVerifyebXML) {
        		loadCrypto();
        	}
        }
    }

	/**
	 * Uses the given Properties object as is, with no null filtering and no bVerifyebXML check, so
	 * an empty location always leads to the property-based load.
	 */
	public JCAOSCrypto(Properties properties, ClassLoader loader) throws CredentialException,
												   IOException,
		                                           InvalidAlgorithmParameterException,
		                                           ConfirmPasswordException,
		                                           NoSuchModeException, InvalidKeyException,
		                                           NoSuchPaddingException,
		                                           NoSuchProviderException,
		                                           NoSuchAlgorithmException,
		                                           AlgorithmException,
		                                           ParsingException {
		
			super.properties = properties;
			if(super.properties == null) return;

            // getProperty returns null when the value is missing or is not a String, and both
            // cases fall through to the property-based load.
            String certsXmlLocation = super.properties.getProperty("com.soltato.ws.security.crypto.certificates");
            if (certsXmlLocation != null && certsXmlLocation.length() > 0) {

                loadCrypto(certsXmlLocation, loader);

            } else {
                loadCrypto();
            }
		
	}

    /**
     * Builds at most two entries, under the aliases forSigning and forEncryption, from objects
     * stored in properties. The existing map is reused when this thread already has one, so these
     * entries overwrite entries of the same alias and leave other aliases in place.
     */
    private void loadCrypto() throws InvalidAlgorithmParameterException,
                                     ConfirmPasswordException, NoSuchModeException,
                                     InvalidKeyException, NoSuchPaddingException,
                                     NoSuchProviderException, NoSuchAlgorithmException,
                                     AlgorithmException, ParsingException, IOException {

    	if(jcaosMap.get() == null) {
			jcaosMap.set(new Hashtable<String,CryptoXMLConfigureData>());
    	}

		// -Start- sign
        Object cert = properties.get("signCert");
        
        // Without signCert no forSigning entry is made, and getPrivateKey("forSigning") later
        // fails with "Cannot find key".
        if(cert != null) {
			CryptoXMLConfigureData data = new CryptoXMLConfigureData();
			data.setAlias("forSigning");
			// signCert must be a java.security.cert.X509Certificate and signPriKey a byte array;
			// any other type raises ClassCastException here.
			data.setCertificateInfo((java.security.cert.X509Certificate)cert);
			// The password comes through getProperty, so a non-String value arrives as null.
			data.setPrivateKey((byte[])properties.get("signPriKey"), properties.getProperty("signPriKeyPwd"));
			
			jcaosMap.get().put("forSigning", data);
        }
		// -End- sign
		
		// -Start- KM
        cert = properties.get("KmCert");
        
        if(cert != null) {
			CryptoXMLConfigureData data = new CryptoXMLConfigureData();
			data.setAlias("forEncryption");
			// Looks KmCert up again; it is the same object already held in cert.
			data.setCertificateInfo((java.security.cert.X509Certificate)properties.get("KmCert"));
			data.setPrivateKey((byte[])properties.get("KmPriKey"), properties.getProperty("KmPriKeyPwd"));

			jcaosMap.get().put("forEncryption", data);
		}        
		// -End- KM

		cryptoConf.remove();
		// cryptoConf receives a fresh HashMap copy of this thread's map, so later changes to
		// jcaosMap are not seen until the next load copies it again.
		cryptoConf.set(new HashMap<String, CryptoXMLConfigureData>());
		cryptoConf.get().putAll(jcaosMap.get());		
    }


    /**
     * Parses the certificates XML once per thread. Entries under Certificates become alias
     * entries, and entries under RootCertificates replace the static trust-anchor list.
     */
    private void loadCrypto(String certsXmlLocation, ClassLoader loader) throws CredentialException, ConfirmPasswordException, IOException {
        File file = new File(certsXmlLocation);
        // Existence is checked before the per-thread guard, so a missing file fails even on a
        // thread that has already loaded.
        if (!file.exists()) {
            throw new FileNotFoundException("File Not Found ." + certsXmlLocation);
        }

        log.debug("J certsXmlModify:" + certsXmlModify);
        log.debug("J file.lastModified():" + file.lastModified());
        log.debug("J certsXml:" + certsXml);
        log.debug("J certsXmlLocation:" + certsXmlLocation);
        
        // When this thread already holds a map, nothing below runs. A changed file or a different
        // location is then ignored, and cryptoConf keeps whatever it held.
        if(jcaosMap.get() == null) {
			jcaosMap.set(new Hashtable<String,CryptoXMLConfigureData>());
			// These two static fields are overwritten by whichever thread parses last.
			certsXmlModify = file.lastModified();
			certsXml = certsXmlLocation;
			long XX_Certificates_start = System.currentTimeMillis(), XX_Certificates_end = 0;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getLocalName: without it the parser can return
			// null local names, and the Configuration and section names below would never match.
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);
        
			FileInputStream fis = null;
			try {
				// no external entities or DTDs are resolved
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				fis = new FileInputStream(file);
				
				Document doc = db.parse(fis);
				// Walk the top-level siblings to the first node whose local name is Configuration,
				// so comments or processing instructions before it are skipped.
				Node config = doc.getFirstChild();
				
				String tag = null;
                while (config != null) {
					if ("Configuration".equals(config.getLocalName())) {
						break;
					}
					config = config.getNextSibling();
				}
				
				// Iterates over the direct children of Configuration; each matching section is
				// handled in document order.
				Node el = config.getFirstChild();
				
				while (el != null) {
					// Only element children are handled; whitespace text and comments between
					// sections are passed over.
					if (el != null && Node.ELEMENT_NODE ==el.getNodeType()) {
						tag = el.getLocalName();

                        if (tag.equals("Certificates")) {
                            CryptoXMLConfigureData data = null;
                            // Collects Certificate elements in the given namespace, starting from
                            // the first child of the Certificates section.
                            Element[] certsElem = XMLUtils.selectNodes(
                                    el.getFirstChild(),
                                    "http://www.soltato.com/NS/#xml-configuration-certificates",
                                    "Certificate");
                            log.debug(" Certificate XML Configure Alias length : " +
                                      certsElem.length);
                            for (int i = 0; i < certsElem.length; i++) {
                                // All four attributes are read without a namespace; under DOM
                                // rules a missing attribute yields an empty string rather than
                                // null.
                                String alias =
                                    certsElem[i].getAttributeNS(null, "Alias");
                                String certPath =
                                    certsElem[i].getAttributeNS(null,
                                                                "CertificateInfo");
                                String keyPath =
                                    certsElem[i].getAttributeNS(null,
                                                                "PrivateKeyInfo");
                                String keyPassword =
                                    certsElem[i].getAttributeNS(null,
                                                                "PrivateKeyPassword");
                                if (log.isDebugEnabled()) {
                                    log.debug(" Certificate XML Configure Alias[" +
                                              i + "] : " + alias);
                                    log.debug(" \t\t\tCertificatePath : " +
                                              certPath);
                                    log.debug(" \t\t\tPrivateKeyPath : " +
                                              keyPath);
                                    log.debug(" \t\t\tPrivateKeyPassword : " +
                                              "****");
                                }

                                data = new CryptoXMLConfigureData();
                                data.setAlias(alias);
                                data.setCertificateInfo(certPath);
                                // Loading the key with the configured password may throw
                                // ConfirmPasswordException, which the handler below rethrows
                                // unchanged.
                                data.setPrivateKey(keyPath, keyPassword);

                                // Keyed by alias, so a repeated alias keeps only the last
                                // Certificate element that uses it.
                                jcaosMap.get().put(alias, data);
                            }
                        }

                        if (tag.equals("RootCertificates")) {
                            Element[] certsElem = XMLUtils.selectNodes(
                                    el.getFirstChild(),
                                    "http://www.soltato.com/NS/#xml-configuration-certificates",
                                    "RootCert");
                            log.debug(" RootCertificate XML Configure Alias length : " +
                                      certsElem.length);
                            // Each RootCertificates section starts a new list, so a second section
                            // replaces the anchors of the first.
                            _trustAnchors = new ArrayList<X509Certificate>();
                            for (int i = 0; i < certsElem.length; i++) {
                                try {
                                    // RCertInfo holds a Base64-encoded certificate. An entry that
                                    // fails with IOException is logged and skipped; for example,
                                    // three RootCert elements with one undecodable value give two
                                    // anchors.
                                    _trustAnchors.add(com.soltato.jcaos.x509.X509Certificate.getInstance(Base64.decode(certsElem[i].getAttributeNS(null,
                                                                                                                                                        "RCertInfo"))));
                                } catch (IOException e) {
                                    log.error(e);
                                }
                            }
                        }
					}					
					el = el.getNextSibling();
				}
				
				
				
				cryptoConf.remove();
				cryptoConf.set(new HashMap<String, CryptoXMLConfigureData>());
				// Publish a copy of this thread's parsed entries only after the whole file has
				// been read without error.
				cryptoConf.get().putAll(jcaosMap.get());
				XX_Certificates_end = System.currentTimeMillis();
				
    			if (log.isDebugEnabled()) {
    			    log.debug("Certificate load memory            " +
    			     (int) (XX_Certificates_end - XX_Certificates_start) + " ms");
    			}
			} catch (SAXException e) {
				// Each failure path clears cryptoConf so getPrivateKey reports missing
				// configuration. jcaosMap stays set, though, so a later call on the same thread
				// does not parse again.
				cryptoConf.remove();
				// Malformed XML is reported with error code 3 and the file location as the message
				// argument.
				throw new CredentialException(3,	"xmlParseError", new Object[]{certsXmlLocation}, e);
			} catch (ConfirmPasswordException e) {
				cryptoConf.remove();
				throw e;
			} catch (Exception e) {
				cryptoConf.remove();
				// Any other failure, including I/O and parser-configuration errors, is wrapped
				// with the exception's own message.
				throw new CredentialException(3, "cryptoConfigurationError", new Object[]{e.getMessage()}, e);
			} finally {
				// The stream is closed on success and on every failure path.
				if(fis != null) {
					fis.close();
				}
				fis = null;
			}  		
    	}
    }
		
	/**
	 * Credentials are kept in cryptoConf, not in a KeyStore, so callers receive null here.
	 */
	public KeyStore getKeyStore() {
		return null;
	}
	
	/**
	 * Checks in order for a null alias, no loaded configuration on this thread, an unknown alias
	 * and an entry without a private key. Each of these throws a plain Exception; the last two are
	 * also logged.
	 */
	public PrivateKey getPrivateKey(String alias, String password) throws Exception {

        if (alias == null) {
            throw new Exception("alias is null");
        }
        if (cryptoConf.get() == null) {
            throw new Exception("Crypto XML ConfigureData is null");
        }
		if (cryptoConf.get().containsKey(alias)) {
			CryptoXMLConfigureData data = cryptoConf.get().get(alias);
			Key keyTmp = data.getPrikey();
			
			// A null key also fails this instanceof test, and the message then shows KeyType NULL.
			if (!(keyTmp instanceof PrivateKey)) {
				
				String msg =  "Key is not a private key, alias: [" + alias + "] " + "KeyType: [" + (keyTmp == null ? "NULL]" : keyTmp.getClass().getName()) + "]";
				log.error(msg);
				throw new Exception(msg);
			}
			
			return cryptoConf.get().get(alias).getPrikey();
		}
		String msg =  "Cannot find key for alias: [" + alias + "]";
		log.error(msg);
		throw new Exception(msg);
	}
    
    /**
     * Replaces the instance properties before validating, so later calls on this instance also use
     * prop.
     */
    public boolean validateCertPath(java.security.cert.X509Certificate[] certs, Properties prop) throws WSSecurityException {
    	properties = prop;
    
    	return validateCertPath(certs);
    }

	@SuppressWarnings("unchecked")
	public boolean validateCertPath(java.security.cert.X509Certificate[] certs) throws WSSecurityException {

		// Logs the subject of the first certificate only when debug logging is on and that
		// certificate exists.
		if(log.isDebugEnabled() && certs != null && certs[0] != null) {
			log.debug((certs[0]).getSubjectDN().getName());
		}
		Properties prop = properties;
		// The confFilePath property is passed to the verifier as its constructor argument; it is
		// read from the instance properties, which must therefore be set.
		String crlSavedCacheFolder =  prop.getProperty("confFilePath");		
		X509CertVerifier certPathValiditor = new X509CertVerifier(crlSavedCacheFolder);
		
		//If the user has not set the trusted anchors
		if (_trustAnchors == null) {
			// Falls back to the built-in encoded roots. Since the list is static, this runs at
			// most once while no XML RootCertificates section has been loaded first.
			_trustAnchors = new ArrayList<com.soltato.jcaos.x509.X509Certificate>();
			String[] sRootCerts = new String[] {
					"MIIEhDCCA2ygAwIBAgICJxYwDQYJKoZIhvcNAQELBQAwUzELMAkGA1UEBhMCS1IxHDAaBgNVBAoME0dvdmVybm1lbnQgb2YgS29yZWExDTALBgNVBAsMBEdQS0kxFzAVBgNVBAMMDkdQS0kgUm9vdENBIDFUMB4XDTExMDEyMjE1NTQ0OFoXDTExMTIzMDE1NTQ0OFowUTELMAkGA1UEBhMCS1IxHDAaBgNVBAoME0dvdmVybm1lbnQgb2YgS29yZWExDTALBgNVBAsMBEdQS0kxFTATBgNVBAMMDENBMTMxMDAwMDMxVDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALDakTp/5WjT9CHELoI3ZUi7Ce+6gKBU9yNRGZzp5pGsftTLJ2hV9+u/5hH7ONsyQvE3sfB2GAk28bKlVkeWsH0uGYSni3AT1IfFQMQLzceENowqJFzJZ9QQlBRynOnIyprLndezUINAGK2jvcp1VKXBhJ01aQJNzcX78AuIDmroooCJFeYQPe+N+hHcUwiXUAAlSEhXOLo22gDE4wCCP6e25IQdmiPVvxSQKrv2lzw52BN22NMWYTuoXvEMmO4NK9kFIC9yMcH8qUOg1zu7bjAFOpg4gJOPQX8aEDIWY1GKKVMRycwmyT2yVcRHdaUBpyjIKfXGwskxwnZw6zF47SMCAwEAAaOCAWIwggFeMHsGA1UdIwR0MHKAFFBZXwqgz45rcrHK7QNH5bV3N68JoVekVTBTMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTEXMBUGA1UEAwwOR1BLSSBSb290Q0EgMVSCAQEwHQYDVR0OBBYEFEXOdbLgQQakB89nFcK61ZIgEAleMA4GA1UdDwEB/wQEAwIBBjARBgNVHSAECjAIMAYGBFUdIAAwDwYDVR0TAQH/BAUwAwEB/zAMBgNVHSQEBTADgAEAMH4GA1UdHwR3MHUwc6BxoG+GbWxkYXA6Ly9jZW4uZGlyLmdvLmtyOjM4OS9jbj1HUEtJIFJvb3QgQ0EgMVQsb3U9R1BLSSxvPUdvdmVybm1lbnQgb2YgS29yZWEsYz1LUj9hdXRob3JpdHlSZXZvY2F0aW9ubGlzdDtiaW5hcnkwDQYJKoZIhvcNAQELBQADggEBAIg0xMiVYgZCXx7PZw1y39FXukMxnS8Sh6HQIQMXuw+sRazVq5i2aB2dld7J7pDpLEbD5AhrV7PBVCrCntltKxCJvANdc8pR2oq7qJyGOCCgbFANaZNX2nhpMFRGGotZJ2wjnt2N6K93/q2cGbAZjWJbtuX/meis8DV7HnnZHDH3qqcAtY3jGfI2yAPqAv7fKpjvvaJNPVvrh9XVuOHcOr2cgrPwMnTTOClRliWH4Z+MQ/RU2bzKROmQiMZYlGchs9Dcgf85/1hbHe/kWE4G7C1bJQgpj6DWk78j/+uTnnQ3kp0JdBpXYdbYTWj8kqHg0/W3P1QuGeeZBiO/G70HsJM=",
					
					"MIIDijCCAnKgAwIBAgIQSEeSCQNMtm8QBVJWUEWLezANBgkqhkiG9w0BAQUFADBPMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTETMBEGA1UEAwwKR1BLSVJvb3RDQTAeFw0wODA2MDUwNzEzMTNaFw0yODA2MDUwNzEzMTNaME8xCzAJBgNVBAYTAktSMRwwGgYDVQQKDBNHb3Zlcm5tZW50IG9mIEtvcmVhMQ0wCwYDVQQLDARHUEtJMRMwEQYDVQQDDApHUEtJUm9vdENBMIIBITANBgkqhkiG9w0BAQEFAAOCAQ4AMIIBCQKCAQBaK0EVm9t2JgHwVHILhxMfoNA/lqoNszSB3khan/NwWsLxOp4E8E6UeZfh9LUUTNdvxIsYt9wSKx0Km+4gDFuP//mvgp6YRtA9XSjzlxbBXOVWv0SkAKF6y5t6W9zU7fvyoAJnAB5E5YoB3KWjTv7WDGfKSbnw0KD5TR8D04bvDYV1TfPt+81qZgRX9FebrGaKT8KoT3GJCd1MAN+Wu9WQCrS2am3Gv9OZKf9i8BDaRawJcguCEOgVqItf4qJaeR7CZ/3pRFcLA9AhFVGwAPOPbeIj8Ekh2W3PYj3s6/0okgE/eqNyfOvzruf4CuxurXqbVckwS5y2YUZrWBr+n0gdAgMBAAGjYzBhMB8GA1UdIwQYMBaAFBZnMvRoXmgxR9vt7M5hLpokRsR9MB0GA1UdDgQWBBQWZzL0aF5oMUfb7ezOYS6aJEbEfTAOBgNVHQ8BAf8EBAMCAa4wDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEABzOlcwZfQZ8CfIOVuKXM0wc/iMqaFbyrgoxyipMpL8nNejR590Ax2KSBpIYbDiPY7SoKZTd83S0mhUJwRQJ6Rqh9Wp+AGzfKGarKJUzewn+cB8uRYFwTKFNLObCEvJHfV726sZmUJVv2qo4hNjJJwpmLglCmaEDxqJMIv5CLc7zjGRhsb7eUPXv8v2nWjTBsE+SlJ1GfbP+RyBwjWNqgpbetmSrJYEQD/O2oFGKburCY7q8MD/IDEqThWSZ8cNIXc3xjeNnZuxQngHBgOuyTth1CubiLdHqRVAREI0t7gSq5nw/nGDWfUQOqDjUrtgjXlec/sRuyf9/dmFTv/8Wv9g==",					
	
					"MIID9TCCAt2gAwIBAgIBATANBgkqhkiG9w0BAQsFADBTMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTEXMBUGA1UEAwwOR1BLSSBSb290Q0EgMVQwHhcNMTAxMjIxMDQxMTA4WhcNMTExMjMxMDQxMTA4WjBTMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTEXMBUGA1UEAwwOR1BLSSBSb290Q0EgMVQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC70b7DY58tiLtkBWXab6oT/00vRwNYNm7DU3M4+xD/u0bXa49uFwFrIiRKKq8RRe3w18X52YkWvOZ6UUrJ5NIk0LRVgNP6cMEy9HEKOEkLzbz6z9/HdvKGvqyXn9OPNQg3xxOvkviavOfwGZu3AWqXiTVlaHejcBFyPFeTOEhiiydhFmuXxGx5UAzETFG5ol2i4pSIfDEZt55tl0L1AJrK2V6Mwyw6tbYw16qK9XfnT+TRn7hFFKSWts3QXdI4WqGtXmrfOXXgwCjZd37fQIUlgqUjl5dPHGpTedJGBC6BVURVvUOHc1tYQ8f15lDnaPwhj/7SiRQrZIEORE5l2C6fAgMBAAGjgdMwgdAwewYDVR0jBHQwcoAUUFlfCqDPjmtyscrtA0fltXc3rwmhV6RVMFMxCzAJBgNVBAYTAktSMRwwGgYDVQQKDBNHb3Zlcm5tZW50IG9mIEtvcmVhMQ0wCwYDVQQLDARHUEtJMRcwFQYDVQQDDA5HUEtJIFJvb3RDQSAxVIIBATAdBgNVHQ4EFgQUUFlfCqDPjmtyscrtA0fltXc3rwkwDgYDVR0PAQH/BAQDAgEGMBEGA1UdIAQKMAgwBgYEVR0gADAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQBypkfDgHF6zpiglDaeN5T71WFDWPn3mnIcEniTGcKJfq5cZrG/0yBXQCbDKXEAY+lZl7rqZPCf12420h5YQ73XptrsVQcKU/oE/FhMFAppdBmEO1G57ttKA9xWrpPHdMEKZaFTeSKse2QjUicQcqCkYpgVdP/jeGI4dOGY8PMqjSYnF4aGh5IOT2p99QlLgWflz6874qa8YOrqE+2d5ltTjLfoM4HDAQdvluKcy9gD4RJmBrRx1QgO1Fpi8v6w2K7ujQ6yQZ1edyMO8LO2Y2ZvAHdaNX/II5E+7Fh4OMDskAdLQsOoDYULbvhizkVQlprrupur3NXkI7gIHDlO75l6",
	
					"MIIDXTCCAkWgAwIBAgIBATANBgkqhkiG9w0BAQsFADBQMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTEUMBIGA1UEAwwLR1BLSVJvb3RDQTEwHhcNMTEwODAzMDY1MjMwWhcNMzEwODAzMDY1MjMwWjBQMQswCQYDVQQGEwJLUjEcMBoGA1UECgwTR292ZXJubWVudCBvZiBLb3JlYTENMAsGA1UECwwER1BLSTEUMBIGA1UEAwwLR1BLSVJvb3RDQTEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCh/m8EBbDJhGQyN2+g5dTlsgjtaRKqhgj3gkYKBgtuXsXkaTVxbf99AvbN3QE8+WCIaPJUd0091UGmLzaBVyW4ct+iUNrX/FXyzjafbNbbl1nfHhaZhkiOTVQhmY5zuj96evEtJMevnxe6iRADOPWnqp+CxT2IzcSFkQCq7L2qn8hU2/LpXUvnAYglJZi8t6Ef+r03P1r8dA5OzZ8yV3qhD1R1wsNQtCzMgwcErFRZhFZYuxpfmS5y0fZW0seeTjcdxHiR3whYI5U6AI7DjdWIrT9Cd9ByV4aevkBhqkePPIYGmUPXnnqCkdHdnzkMH0WP9TBhD2jTXZKdcFtTyEJrAgMBAAGjQjBAMB0GA1UdDgQWBBR4A+sMjKbTVXWkh7Tr0ZpmD0xzizAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEARGJWATwo81x7UEQugNbicL8IWXoV51SZVH3kz49fNUjVoq1n2yzfaMddlblbflDNObp/68DxTlSXCeqFHkgi/WvyVHERRECXnF0WeeelI+Q8XdF3IJZLT3u5Ss0VAB2loCuC+4hBWSRQu2WZu2Yks9eBN0x6NmtopRmnf2d6VrcFA+WOgUeTjXiDkG52IaPw0w1uTfmRw5epky5idyY2bfJ1JeVUINMJnOWpgLkOH3xxakoD8F1Fbi6C3t7MmKupojUq/toUDms6zTk3DIkcwd7PALNWL5U8TxNLoroTHSf/lzaOv3o9KDRa0FQo58bPI7MdbRWE4F3mS/ZIrnv7jQ==",
					
					"MIIDczCCAlugAwIBAgIBBDANBgkqhkiG9w0BAQUFADBkMQswCQYDVQQGEwJLUjENMAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgQ2VudHJhbDEWMBQGA1UEAwwNS0lTQSBSb290Q0EgMTAeFw0wNTA4MjQwODA1NDZaFw0yNTA4MjQwODA1NDZaMGQxCzAJBgNVBAYTAktSMQ0wCwYDVQQKDARLSVNBMS4wLAYDVQQLDCVLb3JlYSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBDZW50cmFsMRYwFAYDVQQDDA1LSVNBIFJvb3RDQSAxMIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEAvATk+hM58DSWIGtsaLv623f/J/es7C/n/fB/bW+MKs0lCVsk9KFo/CjsySXirO3eyDOE9bClCTqnsUdIxcxPjHmc+QZXfd3uOPbPFLKc6tPAXXdi8EcNuRpAU1xkcK8IWsD3z3X5bI1kKB4g/rcbGdNaZoNy4rCbvdMlFQ0yb2Q3lIVGyHK+d9VuHygvx2nt54OJM1jT3qC/QOhDUO7cTWu8peqmyGGO9cNkrwYV3CmLP3WMvHFE2/yttRcdbYmDz8Yzvb9Fov4Kn6MRXw+5H5wawkbMnChmn3AmPC7fqoD+jMUECSVPzZNHPDfqAmeS/vwiJFys0izgXAEzisEZ2wIBA6MyMDAwHQYDVR0OBBYEFL+2J9gDWnZlTGEBQVYx5Yt7OtnMMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEFBQADggEBABOvUQveimpb5poKyLGQSk6hAp3MiNKrZr097LuxQpVqslxa/6FjZJapaBV/JV6K+KRzwYCKhQoOUugy50X4TmWAkZl0Q+VFnUkq8JSV3enhMNITbslOsXflBM+tWh6UCVrXPAgcrnrpFDLBRa3SJkhyrKhB2vAhhzle3/xk/2F0KpzZm4tfwjeT2KM3LzuTa7IbB6d/CVDv0zq+IWuKkDsnSlFOa56ch534eJAx7REnxqhZvvwYC/uOfi5C4e3nCSG9uRPFVmf0JqZCQ5BEVLRxm3bkGhKsGigA35vB1fjbXKP4krG9tNT5UNkAAk/bg9ART6RCVmE6fhMy04Qfybo=",

					"MIIDdTCCAl2gAwIBAgIBATANBgkqhkiG9w0BAQsFADBkMQswCQYDVQQGEwJLUjENMAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgQ2VudHJhbDEWMBQGA1UEAwwNS0lTQSBSb290Q0EgNDAeFw0xMDA3MTIwOTI2MjFaFw0zMDA3MTIwOTI2MjFaMGQxCzAJBgNVBAYTAktSMQ0wCwYDVQQKDARLSVNBMS4wLAYDVQQLDCVLb3JlYSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBDZW50cmFsMRYwFAYDVQQDDA1LSVNBIFJvb3RDQSA0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxepOYmiYpxFdu6SCSVgMCrAgswLbRSYg/+0tah/CjIHMn2Ja506fpsyfhyN/pX4nfEFXhQsVtTaGNAkB+/cfrPOaupueh4pbwZc7KYo4maUtK7tDj3F6iuxaa7jwAWW2/FKY0jQfBkVV9V+jfPVDJokEFGNn63zYiLcIQBaoPcQ/mJ8PKR+gGBhgUFxIWKQvi+5croilzcu+Igm/nv93uqdBUCroBo3ttTo+IfUHuj13nOO8VbABGRA53JPV4V3iDQBG3WPgSVjak/AQf7MP8F7HyGr42/oFI8Lb+O9W4MWGMamyYkidxGBdrcb61qcjQQnDNWrbFsOrmKwJYv28MwIDAQABozIwMDAdBgNVHQ4EFgQUyNCOx0muHyBCskt/E8l3WAyhzcEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAm/GuDMpPb886Fk8nTUHVaG8gWq8JwN2sONS84IrQOn0KqM1zYGXuXhv8H2HKeBahLKRBQKfXqfo9WSdtdTLw3Awo1EGVQDnMYpaNMHI3fulEJ8ZCWwPCzu4BsG583iYnG+54Oatjr5AUU0vZGMNBsMVkZf0aFg9PCJ0PSKg/iFQb48prJ0Iy5k7KXllIisQNuZlyreATdtNU0ajYW9WHXFYC/warjyd7bSz9KmUuMjQ3xA5LW3dkC1QLa+RHgg5lNlMNMr+sq3+cFY8LncxMby9jqL7Wx37fjdqbQ5kwjHcnSHFe9AHu6GSd/425e2ApHFXDYnh6+m0bGkNNrg8/GQ==",
					
					"MIIDfzCCAmegAwIBAgIBATANBgkqhkiG9w0BAQsFADBpMQswCQYDVQQGEwJLUjENMAsGA1UECgwES0lTQTEuMCwGA1UECwwlS29yZWEgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgQ2VudHJhbDEbMBkGA1UEAwwSS2lzYSBUZXN0IFJvb3RDQSA1MB4XDTA5MTIyNDA2NDI0NloXDTE5MTIyNDA2NDI0NlowaTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBEtJU0ExLjAsBgNVBAsMJUtvcmVhIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IENlbnRyYWwxGzAZBgNVBAMMEktpc2EgVGVzdCBSb290Q0EgNTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ06ftDN95j1RPWki7PDGVcJ6+de9Ezv2JoIaJ20qcy1ioL8eU3jqkRi0AC+TY2GB8h0sMSrn++9Rh+Hga7ZPRW3BKMLWITVjTZg1TtugMGDoMphVa/tmvn8nghKLYZsRFAHNMkCIR5B9fWaG73QwviXMNudYB/RdTGanV8asPhY6PhnhESY1/GViWiqWnd0KUJ5dww5d7bocimgOxmGOoju2vTJNza0q9C8LHaoXXonQk9WIYhqQHkdyMCPd9KI8U+9VxWDFwQJw86iZoHRz+0tskw9TUt8wxcG9a4lqR4XS2+LOu9TVxyOwfqA3SeBRp3qIX8al8ljOld0enl2UN8CAwEAAaMyMDAwHQYDVR0OBBYEFDR4h2nD9ZszjWqqqi6OD5S+V5EOMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBABr4b3ZIWgdqoxMrL9t/6u+6Gd8InhVS6P+10JiA6tOuUCYUcsRElbsRrlYJiBujGCGFgM4xLxKczBZEIUT19Zpbk2daDG8o2B5E7MoOwnOW2nNWUETsBZlQwrMdpYZf0c1bjHBiPYp24n3YdbprUJpMTYN6+ZDY0H5t+vklw2696UbRr2PGePy3AP5fJRtGUBZZxR1LbcXFhnmMZn4DrGjRJ+376LZXMHLKd/6ZbamOkbjl8R+dE3JxM0aWRiqInduQOAb42a0lXIjhjsGhsqIZb9vaGdXFzg5LxtVjCGgeolSZ7e4FwUvKypcG7Z0B0L+1oI8yZCjbq0GkOu6Bmik="
			};
			
			// As with the XML roots, an entry that fails to decode is logged and left out of the
			// list.
			for (int i = 0; i < sRootCerts.length; i++) {
				try {
					_trustAnchors.add(com.soltato.jcaos.x509.X509Certificate.getInstance(Base64.decode(sRootCerts[i])));
				} catch (IOException e) {
					
					log.error(e);
				}
			}
		}

		// The revocation-check option is fixed here; no property changes it.
		int iCheckOption = 2;
		
		certPathValiditor.setRevocationCheckMethod(iCheckOption);
		// The verifier receives the shared static list itself.
		certPathValiditor.setTrustedAnchors(_trustAnchors);

		com.soltato.jcaos.x509.X509Certificate x509 = null;
		
		try {
			// Only certs[0] is converted to the library's certificate type and verified; any
			// further entries in the array are not examined. A failure here, including a null or
			// empty array, goes to the catch below.
			x509 = com.soltato.jcaos.x509.X509Certificate.getInstance(certs[0].getEncoded());
			certPathValiditor.verify(x509);
		} catch (Exception e) {
			
			String errorMsg = "";
			// For a revoked certificate, the reason code and revocation date from the verifier's
			// revocation info are appended to the message, formatted as yyyy-MM-dd HH:mm:ss.
			if(e instanceof RevokedCertException) {
				String revokedCode = "";
				String revocationDate = "";
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					com.soltato.jcaos.x509.X509CRLEntry entry = (com.soltato.jcaos.x509.X509CRLEntry)certPathValiditor.getRevocationInfo();
					revocationDate = dateFormat.format(entry.getRevocationDate());
					revokedCode = XMLSecurityUtil.revokedCode(entry.getReasonCode());
				} catch(Exception e2) {
					errorMsg = e.getMessage() + " [X509CRLEntry Exception]:";
				}
				
				errorMsg = e.getMessage() + ". revoked code:" + revokedCode + ". revoked date:" + revocationDate;
				
			} else if(e instanceof CertificateExpiredException) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String expiredDate = "";
				try {
					expiredDate = dateFormat.format(x509.getNotAfter());
				} catch (ParseException e1) {
				}
				errorMsg = e.getMessage() + ". expiredDate:" + expiredDate;
			} else {
				errorMsg = e.getMessage();
			}
			
			// Every verification failure leads to one exception type with code FAILED_CERT_VERIFY
			// and the assembled message as its argument.
			throw new WSSecurityException(WSSecurityException.FAILED_CERT_VERIFY, "certificateVerify", new Object[] {errorMsg}, e);
		}
		// Returns true only on success; the method never returns false, since failures are thrown.
		return true;
	}

	@Override
	protected String getCryptoProvider() {
		if(super.properties == null) return null;
        
		String provider = super.properties.getProperty("com.soltato.ws.security.crypto.merlin.cert.provider");
		if (provider != null) {
			provider = provider.trim();
		}
		
		return "JCAOS";
	}

	public static void main(String[] args) throws CredentialException, IOException {		
	}
}
