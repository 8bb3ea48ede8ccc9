/*
 * Holds the settings for one WS-Security signing or encryption run: the action, the crypto
 * provider and the implementation class tied to it, key identifier styles, signed and encrypted
 * parts, algorithms, certificates with their private keys, and attachments. Callers fill it
 * through setters, and getWSSecProps then flattens it into one string-keyed map. Order matters:
 * setProvider must come before setSignCertification or setKMCertification, since those look up the
 * certificate factory by the provider name at call time. Two getBoundary helpers pull a MIME
 * boundary or Content-Type value out of a raw SOAP message.
 */
package com.soltato.ws.security.service.kcs;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.util.HexDump;
import com.soltato.ws.security.service.WSSecServiceType;
import com.soltato.ws.security.util.ByteArrayDataSource;
import com.soltato.xml.security.exceptions.Base64DecodingException;
import com.soltato.xml.security.service.DSLog;
import com.soltato.xml.security.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class WSSecProperties {
    private static DSLog log = DSLog.getLog(WSSecProperties.class);
    /**
     * Read once when the class loads, so a later change of log level does not affect the masked
     * property dump in getWSSecProps, while the getBoundary methods ask the logger on each call.
     */
    private static final boolean doDebug = log.isDebugEnabled();

    public static final String ACTION_SIGNATURE = "Signature";
    public static final String ACTION_ENCRYPT = "Encrypt";
    public static final String PROVIDER_JCAOS = "JCAOS";
    /**
     * Private, yet setProvider still recognises this name and maps it to its own crypto class.
     */
    private static final String PROVIDER_LUNA = "LunaJCAProvider";

    private String actions = ACTION_SIGNATURE;
    private String provider = PROVIDER_JCAOS;
    /**
     * Same class name that setProvider assigns for PROVIDER_JCAOS, so the defaults agree without a
     * setProvider call.
     */
    private String providerClassName = "com.soltato.ws.security.components.crypto.JCAOSCrypto";
    private String keystorePassword = "";
    private String cryptoConfigurationPath = "";
    private String user = "";
    private String encryptionUser = "";
    private String decryptionUser = "";

    private String attachmentAllowed = "false";
    /**
     * Stays null unless setAttachments is called; getWSSecProps then puts a null value under
     * "attachments".
     */
    private java.util.List attachments = null;

    // JCAOS 프로바이더 등록
    static {
        // Runs once at class load, before any instance can look up a CertificateFactory by the
        // "JCAOS" provider name.
        JCAOSProvider.installProvider();
    }

    /**
     * The only constructor always overwrites this initial value.
     */
    private int serviceType = WSSecServiceType.SERVICE_KCS;

    private X509Certificate x509CertSign = null;
    private X509Certificate x509CertKm = null;
    /**
     * Raw decoded key bytes; getWSSecProps passes them on only when the matching certificate is
     * also set.
     */
    private byte binSignPriKey[] = null;
    private byte binKmPriKey[] = null;
    private String sSignPriKeyPassword;
    private String sKmPriKeyPassword;
    /**
     * Boxed but only ever assigned from a primitive, so getVerifySoapMessage's unboxing cannot
     * meet null.
     */
    private Boolean bVerifyebXML = false;

    private String xpath;

    private String signatureKeyIdentifier
            = "DirectReference";
    private String encryptKeyIdentifier
            = "IssuerSerial";
    private String signatureAlgorithm = null;
    private String digestAlgorithm = null;
    /**
     * Part lists use the {modifier}{namespace}localName form: the default signs the whole SOAP
     * Body element, while the encryption default below covers only the Body's content.
     */
    private String signatureParts = "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body";
    private String encryptionParts = "{Content}{http://schemas.xmlsoap.org/soap/envelope/}Body";
    private String encryptionSymAlgorithm = "http://www.tta.or.kr/2001/04/xmlenc#seed-cbc";
    private String confFilePath = "";
    /**
     * Passed through unchanged as "validateCheck" by getWSSecProps.
     */
    private String validateCheck = "NONE";
    private boolean ksc3gAckMsg = false;

    /**
     * 생성자
     *
     * @param svcType 서비스 유형
     */
    public WSSecProperties(int svcType) {
        serviceType = svcType;
    }

    /**
     * 클라이언트의 프로바이더 별 CryptoService 클래스를 로드하기 위한 설정파일 정보를 리턴<br>
     *
     * @return CryptoConfigurationPath 설정파일의 경로정보
     */
    public String getCryptoConfigurationPath() {
        return this.cryptoConfigurationPath;
    }


    /**
     * 클라이언트의 프로바이더 별 CryptoService 클래스를 로드하기 위한 설정파일 정보를 지정
     *
     * @param cryptoConfigurationPath 설정파일의 경로정보
     */
    public void setCryptoConfigurationPath(String cryptoConfigurationPath) {
        this.cryptoConfigurationPath = cryptoConfigurationPath;
    }


    public String getProviderClassName() {
        return this.providerClassName;
    }

    public void setProviderClassName(String providerClassName) {
        this.providerClassName = providerClassName;
    }

    public String getDecryptionUser() {
        return decryptionUser;
    }

    public void setDecryptionUser(String decryptionUser) {
        this.decryptionUser = decryptionUser;
    }

    /**
     * @return Returns the actions.
     */
    public String getActions() {
        return actions;
    }

    public void setSignatureAlgorithm(String szSigAlgorithm) {
        signatureAlgorithm = szSigAlgorithm;
    }

    public void setDigestAlgorithm(String szDigAlgorithm) {
        digestAlgorithm = szDigAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * 전자 서명용 인증서 설정
     *
     * @param b64SignCert Base64 인코딩된 인증서 데이터
     * @see java.security.cert.X509Certificate
     */
    public void setSignCertification(String b64SignCert)
            throws IOException, CertificateException,
            Base64DecodingException, NoSuchProviderException {
        CertificateFactory factory;
        // A null provider falls back to the JDK's default X.509 factory instead of a named one.
        if (provider != null)
            factory = CertificateFactory.getInstance("X.509", provider);
        else
            factory = CertificateFactory.getInstance("X.509");
        byte binCert[] = Base64.decode(b64SignCert);
        InputStream inStream = new ByteArrayInputStream(binCert);
        // The generated Certificate is cast to X509Certificate, since an "X.509" factory is
        // requested above.
        x509CertSign = (X509Certificate) factory.generateCertificate(inStream);
        // Overwrites any user set earlier with a fixed alias, so a custom signing user must be set
        // after this call.
        setUser("forSigning");
    }

    /**
     * @param b64Prikey   Base64 인코딩된 개인키 데이터
     * @param sPassword   PrivateKey 패스워드
     * @throws Base64DecodingException
     */
    public void setSignPrikey(String b64Prikey, String sPassword)
            throws Base64DecodingException {
        // Both fields are assigned before the checks, so when a NullPointerException below is
        // thrown the rejected key or password stays stored.
        binSignPriKey = Base64.decode(b64Prikey);
        sSignPriKeyPassword = sPassword;

        if (binSignPriKey == null || binSignPriKey.length <= 0) {
            log.error((binSignPriKey == null) ? "Prikey is NULL!!" : "Prikey length is " + binSignPriKey.length);
            // Reached only with a null or empty array, so the dump shows nothing of a real key.
            HexDump.dumpByteArray(binSignPriKey);
            throw new NullPointerException("[setSignPrikey] private key is NULL or length zero");
        }

        // An empty password is rejected just like null; setKMPrikey has no such checks.
        if (sSignPriKeyPassword == null || sSignPriKeyPassword.length() <= 0) {
            log.error((sSignPriKeyPassword == null) ? "Prikey password is NULL!!" : "Prikey password length is " + sSignPriKeyPassword.length());
            throw new NullPointerException("[setSignPrikey] private key password is NULL or length zero");
        }
    }

    /**
     * 암호화(KM)용 인증서 설정
     *
     * @param b64KmCert Base64 인코딩된 인증서 데이터
     * @see java.security.cert.X509Certificate
     */
    public void setKMCertification(String b64KmCert)
            throws IOException, CertificateException,
            Base64DecodingException, NoSuchProviderException {
        CertificateFactory factory;
        if (provider != null)
            factory = CertificateFactory.getInstance("X.509", provider);
        else
            factory = CertificateFactory.getInstance("X.509");
        byte binCert[] = Base64.decode(b64KmCert);
        InputStream inStream = new ByteArrayInputStream(binCert);
        x509CertKm = (X509Certificate) factory.generateCertificate(inStream);
        // Overwrites any earlier encryption user with a fixed alias, as setSignCertification does
        // for the signing user.
        setEncryptionUser("forEncryption");
    }

    /**
     * 암호화(KM)용 개인키 설정
     *
     * @param b64Prikey   Base64 인코딩된 개인키 데이터
     * @param sPassword 개인키 패스워드
     */
    public void setKMPrikey(String b64Prikey, String sPassword)
            throws Base64DecodingException {
        // Unlike setSignPrikey, an empty key or a null or empty password is stored without
        // complaint.
        binKmPriKey = Base64.decode(b64Prikey);
        sKmPriKeyPassword = sPassword;
    }

    /**
     * @param bVerifySoap 보안 검증 여부
     */
    public void setVerifySoapMessage(boolean bVerifySoap) {
        bVerifyebXML = bVerifySoap;
    }

    /**
     * @param actions The actions to set.
     */
    public void setActions(String actions) {
        this.actions = actions;
    }

    /**
     * @return Returns the provider.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * @param provider The provider to set.
     */
    public void setProvider(String provider) {
        this.provider = provider;

        // Matching is exact and case-sensitive; any other name, e.g. "BC", keeps the previous
        // providerClassName, so after the Luna name it would stay LUNACrypto.
        if (this.provider.equals(PROVIDER_JCAOS)) {
            providerClassName = "com.soltato.ws.security.components.crypto.JCAOSCrypto";
        } else if (this.provider.equals(PROVIDER_LUNA)) {
            providerClassName = "com.soltato.ws.security.components.crypto.LUNACrypto";
        }
    }

    /**
     * @return Returns the user.
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user The user to set.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public String getEncryptionUser() {
        return encryptionUser;
    }

    public void setEncryptionUser(String encryptionUser) {
        this.encryptionUser = encryptionUser;
    }

    /**
     * @return Returns the signatureKeyIdentifier.
     */
    public String getSignatureKeyIdentifier() {
        return signatureKeyIdentifier;
    }

    /**
     * @param signatureKeyIdentifier The signatureKeyIdentifier to set.
     */
    public void setSignatureKeyIdentifier(String signatureKeyIdentifier) {
        this.signatureKeyIdentifier = signatureKeyIdentifier;
    }

    /**
     * @return Returns the signatureParts.
     */
    public String getSignatureParts() {
        return signatureParts;
    }

    public String getEncKeyIdentifier() {
        return encryptKeyIdentifier;
    }

    public void setEncKeyIdentifier(String encKeyIdentifier) {
        this.encryptKeyIdentifier = encKeyIdentifier;
    }


    /**
     * @param signatureParts The signatureParts to set.
     */
    public void setSignatureParts(String signatureParts) {
        this.signatureParts = signatureParts;
    }

    /**
     * @return Returns the encryptionParts.
     */
    public String getEncryptionParts() {
        return encryptionParts;
    }

    /**
     * @param encryptionParts The encryptionParts to set.
     */
    public void setEncryptionParts(String encryptionParts) {
        this.encryptionParts = encryptionParts;
    }

    /**
     * @return Returns the encryptionSymAlgorithm.
     */
    public String getEncryptionSymAlgorithm() {
        return encryptionSymAlgorithm;
    }

    /**
     * @param encryptionSymAlgorithm The encryptionSymAlgorithm to set.
     */
    public void setEncryptionSymAlgorithm(String encryptionSymAlgorithm) {
        this.encryptionSymAlgorithm = encryptionSymAlgorithm;
    }

    /**
     * @return Returns the confFilePath.
     */
    public String getConfFilePath() {
        return confFilePath;
    }

    /**
     * @param confFilePath The confFilePath to set.
     */
    public void setConfFilePath(String confFilePath) {
        this.confFilePath = confFilePath;
    }

    /**
     * @return Returns the validateCheck.
     */
    public String getValidateCheck() {
        return validateCheck;
    }

    public X509Certificate getSignCertification() {
        return x509CertSign;
    }

    public byte[] getSignPrikey() {
        return binSignPriKey;
    }

    public X509Certificate getKMCertification() {
        return x509CertKm;
    }

    public byte[] getKMPrikey() {
        return binKmPriKey;
    }

    public String getSignPrikeyPassword() {
        return sSignPriKeyPassword;
    }

    public String getKmPrikeyPassword() {
        return sKmPriKeyPassword;
    }

    public boolean getVerifySoapMessage() {
        return bVerifyebXML;
    }

    /**
     * @param validateCheck The validateCheck to set.
     */
    public void setValidateCheck(String validateCheck) {
        this.validateCheck = validateCheck;
    }

    /**
     * @return Returns the keystorePassword.
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * @param keystorePassword The keystorePassword to set.
     */
    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }


    public String getAttachmentAllowed() {
        return attachmentAllowed;
    }

    /**
     * Builds a standalone descriptor with the fixed keys URI, VALUE and CONTENT-TYPE; it does not
     * add it to the attachments list, which only setAttachments changes.
     */
    public Map<String, Object> setAttach(String cId, DataHandler dh, String contentType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("URI", cId);
        map.put("VALUE", dh);
        map.put("CONTENT-TYPE", contentType);
        return map;
    }

    public Map<String, Object> setAttach(String cId, String filePath, String contentType) {
        // The file is only wrapped here and not opened, so a missing path shows up later when the
        // data is read.
        final DataHandler dh = new DataHandler(new FileDataSource(new File(filePath)));
        return this.setAttach(cId, dh, contentType);
    }


    public Map<String, Object> setAttach(String cId, byte[] attach, String contentType) throws IOException {
        // Wraps the byte array with a null second argument and goes through the same three-key map
        // as the other overloads.
        final DataHandler dh = new DataHandler(new ByteArrayDataSource(attach, null));
        return this.setAttach(cId, dh, contentType);
    }

    /**
     * @param attachmentAllowed The attachmentAllowed to set.
     */
    public void setAttachmentAllowed(String attachmentAllowed) {
        this.attachmentAllowed = attachmentAllowed;
    }

    /**
     * @return Returns the attachments.
     * 첨부파일((MultiPart)List 를 Return 한다.
     */
    public java.util.List getAttachments() {
        return attachments;
    }

    /**
     * @return Returns the xpath.
     */
    public String getXpath() {
        return xpath;
    }

    /**
     * @param _xpath The xpath to set.
     */
    public void setXpath(String _xpath) {
        this.xpath = _xpath;
    }


    /**
     * @param attachments The attachments to set.
     *                    첨부파일((MultiPart)List 를 설정할 때 사용한다.
     */
    public void setAttachments(java.util.List attachments) {
        this.attachments = attachments;
    }

    /**
     * @param value KSC 3G ACK 메시지 여부 (기본값 false)
     */
    public void setKsc3gAckMsg(boolean value) {
        ksc3gAckMsg = value;
    }

    /**
     * @return KSC 3G ACK 메시지 여부
     */
    public boolean isKsc3gAckMsg() {
        return ksc3gAckMsg;
    }

    /**
     * @return serviceType
     */
    public int getServiceType() {
        return serviceType;
    }

    /**
     *
     * 표준형: SOAP메시지의 boundary값을 반환한다.<br>
     *
     * @param soapMsg
     * @throws UnsupportedEncodingException
     */
    public String getBoundary(byte soapMsg[])
            throws UnsupportedEncodingException {

        log.debug("getBoundary(byte[])");

        String keyValue = null;
        String kv[] = null;
        String boundary = "";
        int i = 0;
        int start = -1;
        int line_num = 1;

        // Splits the bytes into lines at each CR or LF; start marks the first byte of the current
        // line and is -1 between lines, so empty lines are skipped.
        for (i = 0; i < soapMsg.length; i++) {

            if ((soapMsg[i] == '\r') || (soapMsg[i] == '\n')) {

                if (start != -1) {

                    if (log.isDebugEnabled()) {
                        // line_num advances only inside this debug check, so it counts lines only
                        // while debug logging is on.
                        log.debug("[" + (line_num++) + "]" + new String(soapMsg, start, i - start));
                    }

                    // soapMsg[start + 1] stays in bounds because index i holds a CR or LF, so a
                    // one-byte line like "-" reads that byte and fails the test.
                    if ((soapMsg[start] == '-') && (soapMsg[start + 1] == '-')) {
                        //boundry 문자열 처리
                        boundary = new String(soapMsg, start + 2, i - start - 2);
                        break;

                    } else {//boundary 문자열 처리 가능 여부를 판단하기 위한 처리(boundry를 처리하기 위한 사전단계 처리)
                        keyValue = new String(soapMsg, start, i - start);
                        kv = keyValue.split(":", 2);
                        if (kv.length >= 2) {
                            if (kv[0].trim().equalsIgnoreCase("content-type")) {//boundry 문자열 처리 가능 여부 판단
                                // Returns the whole trimmed header value, not just its boundary
                                // parameter: "Content-Type: multipart/related; boundary=b1" yields
                                // "multipart/related; boundary=b1".
                                boundary = kv[1].trim();
                                break;
                            }
                        }
                    }

                    // Reached only for a non-matching line; the scan then goes on, so the first
                    // "--" line or Content-Type header wins, whichever comes first.
                    start = -1;
                }

            } else {
                if (start == -1) {
                    start = i;
                }
            }
        }

        log.debug("getBoundary (return)=" + boundary);

        // A final line with no trailing CR or LF is never examined, and with no match the result
        // is "".
        return boundary;
    }

    /**
     *
     *
     * 표준형: SOAP메시지의 boundary값을 반환한다.<br>
     *
     * @param soapMsg
     */
    public String getBoundary(String soapMsg) {
        int i;
        int start = -1;
        int end = 0;
        String boundary = "";

        if (log.isDebugEnabled()) {
            try {
                log.debug("getBoundary(String)");
                // The UTF-8 bytes serve only the debug hex dump; a failure here is logged and the
                // parse still runs.
                byte buff[] = soapMsg.getBytes("UTF-8");
                log.debugHexDump(buff, 0, buff.length);
            } catch (Exception e) {
                log.debug("exception record log soapMsg.getBytes(UTF-8)" + " : " + e.getMessage());
            }
        }

        // Unlike the byte[] overload, only the first non-empty line is located here; start and end
        // bound it.
        for (i = 0; i < soapMsg.length(); i++) {

            if ((soapMsg.charAt(i) == '\r') || (soapMsg.charAt(i) == '\n')) {

                if (start != -1) {
                    end = i;
                    break;
                }

            } else {
                if (start == -1) {
                    start = i;
                }
            }
        }

        // end is set only at a line break after some content, and then i > start >= 0, so zero
        // means no first line ended.
        if (end == 0) { // no line break ends a first line, as the byte[] form reads it
            log.debug("getBoundary (return)=" + boundary);
            return boundary;
        }
        boundary = soapMsg.substring(start, end);
        log.debug("getBoundary (firstLine)=" + boundary);

        // Only the first line is tested for "--"; any other first line makes the whole text from
        // there on be read as a header block.
        if (!boundary.startsWith("--")) {

            boundary = "";
            // Cutting at start drops leading blank lines, so the blank line searched for below is
            // the one after the headers.
            soapMsg = soapMsg.substring(start);

            String szLineBreak = "\r\n";
            // CRLF pairs are tried first; the same separator found is then used to split the
            // header lines, and with neither "\r\n\r\n" nor "\n\n" present the result is "".
            int nIndex = soapMsg.indexOf(szLineBreak + szLineBreak);
            if (nIndex < 0) {
                szLineBreak = "\n";
                nIndex = soapMsg.indexOf(szLineBreak + szLineBreak);
                if (nIndex < 0) {
                    log.debug("getBoundary (return)=" + boundary);
                    return boundary;
                }
            }

            // Example: "Content-Type: multipart/related; boundary=b1\r\nMIME-Version:
            // 1.0\r\n\r\n--b1..." gives the two lines before the blank line, and the loop returns
            // "multipart/related; boundary=b1".
            String soapHeader = soapMsg.substring(0, nIndex);
            log.debug("getSoapHeader");
            log.debug(soapHeader);

            String[] szPairs = soapHeader.split(szLineBreak);
            String keyValue = null;
            String[] kv = null;
            String key = null;
            String value = null;
            if (szPairs.length > 0) {
                for (String pair : szPairs) {
                    keyValue = pair;
                    log.debug(keyValue);
                    // Limit 2 keeps colons inside the value, so "Content-Type: a:b" keeps "a:b"
                    // whole.
                    kv = keyValue.split(":", 2);

                    if (kv.length >= 2) {
                        key = kv[0];
                        value = kv[1];
                        if (key.trim().equalsIgnoreCase("content-type")) {
                            boundary = value.trim();
                            break;
                        }
                    }
                }
            }
        } else {
            // A first line such as "--b1" yields "b1".
            boundary = boundary.substring(2);
        }

        log.debug("getBoundary (return)=" + boundary);

        return boundary;
    }

    /**
     * Get the props for the WS-Security API.
     */
    protected Map<String, Object> getWSSecProps() {
        // A new HashMap is built on each call, so changes to the returned map do not reach this
        // object's fields.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("provider", this.getProvider());
        map.put("com.soltato.ws.security.crypto.provider", this.getProviderClassName());

        // Getters here return the fields directly, so the null checks only skip keys whose setter
        // stored null; the empty-string defaults are put as they are.
        if (this.getCryptoConfigurationPath() != null) {
            map.put("com.soltato.ws.security.crypto.certificates", this.getCryptoConfigurationPath());
        }
        map.put("action", this.getActions());
        map.put("user", this.getUser());
        map.put("encryptionUser", this.getEncryptionUser());
        if (this.getDecryptionUser() != null) {
            map.put("decryptionPropRefId", this.getDecryptionUser());
        }

        // The "password" entry is always empty, whatever keystorePassword holds.
        map.put("password", "");
        map.put("signatureKeyIdentifier", this.getSignatureKeyIdentifier());
        map.put("signatureParts", this.getSignatureParts());
        map.put("encryptionParts", this.getEncryptionParts());
        map.put("encryptionSymAlgorithm", this.getEncryptionSymAlgorithm());
        map.put("encryptionKeyIdentifier", this.getEncKeyIdentifier());
        map.put("confFilePath", this.getConfFilePath());
        map.put("validateCheck", this.getValidateCheck());
        map.put("keystorePassword", this.getKeystorePassword());
        // Fixed value that no setter can change.
        map.put("samlPropFile", "saml.properties");
        map.put("attachmentAllowed", this.getAttachmentAllowed());
        map.put("attachments", this.getAttachments());
        // The private key and password go in only alongside a certificate; a key set without
        // setSignCertification is left out.
        if (this.getSignCertification() != null) {
            map.put("signCert", this.getSignCertification());
            map.put("signPriKey", this.getSignPrikey());
            map.put("signPriKeyPwd", this.getSignPrikeyPassword());
        }
        // Same rule for the KM trio: without setKMCertification its key and password are not
        // passed on.
        if (this.getKMCertification() != null) {
            map.put("KmCert", this.getKMCertification());
            map.put("KmPriKey", this.getKMPrikey());
            map.put("KmPriKeyPwd", this.getKmPrikeyPassword());
        }
        map.put("xpath", this.getXpath());
        // Both algorithm entries are null unless their setters were called, and are put as null.
        map.put("signatureAlgorithm", signatureAlgorithm); // for electronic signature algorithm selection
        map.put("signatureDigestAlgorithm", digestAlgorithm); // for electronic signature digest algorithm selection
        if (doDebug) {
            for (String key : map.keySet()) {
                // 패스워드와 개인키 값은 로그에 남기지 않는다
                String lowerKey = key.toLowerCase();
                // The test is on the lowercased key, so "keystorePassword", "signPriKeyPwd" and
                // "KmPriKey" are all masked; HashMap key order makes the log order unspecified.
                Object value = (lowerKey.contains("password") || lowerKey.contains("pwd") || lowerKey.contains("prikey"))
                        ? "****" : map.get(key);
                log.debug("getWSSecProps - prop key:" + key + "  prop value:" + value);
            }
        }
        return map;
    }
}
