/*
 * Holds the settings for signing and encrypting a SOAP message and turns them into one property
 * map for the security processing. Callers fill the object through setters; the certificate
 * setters parse Base64 X.509 data with the chosen JCA provider and also set a fixed user alias.
 * The private-key setters store the decoded bytes together with their passwords. getWSSecProps
 * then copies every setting into a HashMap under string keys, and adds the certificate and key
 * entries only when a certificate was set. Two getBoundary variants read the MIME boundary or
 * Content-Type value from the first lines of a raw message.
 */
package com.soltato.ws.security.service.magic;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class WSSecProperties {

    /**
     * The logger is static and shared by every instance; getWSSecProps logs each property through
     * it.
     */
    private static DSLog log = DSLog.getLog(WSSecProperties.class);
    /**
     * Read once when the class loads, so turning debug logging on later does not change what
     * getWSSecProps logs.
     */
    private static final boolean doDebug = log.isDebugEnabled();

    static {
        // Runs before any instance exists, so a CertificateFactory lookup with the default
        // provider name "JCAOS" can find a registered provider instead of failing with
        // NoSuchProviderException.
        JCAOSProvider.installProvider();
    }

    public static final String ACTION_SIGNATURE = "Signature";
    public static final String ACTION_ENCRYPT = "Encrypt";

    public static final String PROVIDER_JCAOS = "JCAOS";
    private static final String PROVIDER_LUNA = "LunaJCAProvider";

    // 기본 속성
    private String actions = ACTION_SIGNATURE;
    /**
     * Used both as the JCA provider name for certificate parsing and as the key that setProvider
     * maps to a crypto class name.
     */
    private String provider = PROVIDER_JCAOS;
    private String providerClassName = "com.soltato.ws.security.components.crypto.JCAOSCrypto";
    private String keystorePassword = "";
    private String cryptoConfigurationPath = ""; // crypto 설정 파일 경로

    // 서명용/ 암호화용
    private String user = "";
    private String encryptionUser = "";
    private String decryptionUser = "";

    // 첨부파일
    private String attachmentAllowed = "false";
    /**
     * Stays null until setAttachments is called; getWSSecProps puts it into the map even when it
     * is null.
     */
    private List attachments = null;

    // 서비스 유형
    private int serviceType = WSSecServiceType.SERVICE_KCS;

    /**
     * Set only by setSignCertification; when it is non-null, getWSSecProps adds the sign
     * certificate, key and password entries.
     */
    private X509Certificate x509CertSign = null;
    private X509Certificate x509CertKm = null;

    /**
     * Raw bytes from Base64 decoding, stored as decoded with no parsing into a key object.
     */
    private byte[] binSignPriKey = null;
    private byte[] binKmPriKey = null;

    private String sSignPriKeyPassword;
    private String sKmPriKeyPassword;

    /**
     * The setter takes a primitive boolean, so after construction this never holds null and
     * getVerifySoapMessage can unbox it.
     */
    private Boolean bVerifyebXML = false;

    public String getCryptoConfigurationPath() {
        return cryptoConfigurationPath;
    }


    public void setCryptoConfigurationPath(String cryptoConfigurationPath) {
        this.cryptoConfigurationPath = cryptoConfigurationPath;
    }


    public String getProviderClassName() {
        return providerClassName;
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

    public String getActions() {
        return actions;
    }


    /**
     * 서명 시 사용하는 KeyIdentifier 타입
     */
    private String signatureKeyIdentifier = "DirectReference";

    /**
     * 암호화 시 사용하는 KeyIdentifier 타입
     */
    private String encryptKeyIdentifier = "IssuerSerial";

    private String signatureAlgorithm = null;
    private String digestAlgorithm = null;

    /**
     * 서명 대상 Part 목록. 기본값은 SOAP Body.
     */
    private String signatureParts = "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body";

    /**
     * 암호화 대상 Part 목록. 기본값은 SOAP Body의 내용.
     */
    private String encryptionParts = "{Content}{http://schemas.xmlsoap.org/soap/envelope/}Body";

    /**
     * 대칭키 알고리즘 URI. 기본값은 SEED-CBC.
     */
    private String encryptionSymAlgorithm = "http://www.tta.or.kr/2001/04/xmlenc#seed-cbc";

    private String confFilePath = "";

    private String validateCheck = "NONE";

    /**
     * The service type is set only here, because no setter exists; the field initializer value is
     * always replaced.
     */
    public WSSecProperties(int svcType) {
        this.serviceType = svcType;
    }

    private String xpath;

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

    public void setSignCertification(String b64SignCert) throws IOException, CertificateException,
            Base64DecodingException, NoSuchProviderException {
        // Base64로 인코딩된 서명용 X.509 인증서를 설정한다.
        CertificateFactory factory;
        // With a null provider the factory comes from the default JCA provider list instead of a
        // named one.
        if (provider != null)
            factory = CertificateFactory.getInstance("X.509", provider);
        else
            factory = CertificateFactory.getInstance("X.509");

        // The whole certificate is decoded into memory; input that is not valid DER X.509 fails in
        // generateCertificate with CertificateException.
        byte[] binCert = Base64.decode(b64SignCert);
        InputStream inStream = new ByteArrayInputStream(binCert);
        x509CertSign = (X509Certificate) factory.generateCertificate(inStream);
        // Sets the signing user to the fixed alias "forSigning". Any earlier setUser value is
        // replaced, so call setUser after this method if another alias is needed.
        setUser("forSigning");
    }

    public void setSignPrikey(String b64Prikey, String sPassword) throws Base64DecodingException {
        // 개인키를 설정한다.
        binSignPriKey = Base64.decode(b64Prikey);
        sSignPriKeyPassword = sPassword;

        // Both fields are assigned before these checks, so a rejected key or password stays stored
        // after the NullPointerException.
        if (binSignPriKey == null || binSignPriKey.length <= 0) {
            log.error(binSignPriKey == null ? "Prikey is NULL!!" : "Prikey length is " + binSignPriKey.length);
            HexDump.dumpByteArray(binSignPriKey);
            throw new NullPointerException("[setSignPrikey] private key is NULL or length zero");
        }

        // An empty password is rejected the same way as a null one, because length() <= 0 is true
        // for "".
        if (sSignPriKeyPassword == null || sSignPriKeyPassword.length() <= 0) {
            log.error(sSignPriKeyPassword == null ? "Prikey password is NULL!!" : "Prikey password length is "
                    + sSignPriKeyPassword.length());
            throw new NullPointerException("[setSignPrikey] private key password is NULL or length zero");
        }
    }

    public void setKMCertification(String b64KmCert) throws IOException, CertificateException, Base64DecodingException,
            NoSuchProviderException {
        // Base64로 인코딩된 암호화용 X.509 인증서를 설정한다.
        CertificateFactory factory;
        if (provider != null)
            factory = CertificateFactory.getInstance("X.509", provider);
        else
            factory = CertificateFactory.getInstance("X.509");

        byte[] binCert = Base64.decode(b64KmCert);
        InputStream inStream = new ByteArrayInputStream(binCert);
        x509CertKm = (X509Certificate) factory.generateCertificate(inStream);
        // Sets encryptionUser to the fixed alias "forEncryption" and replaces any earlier value,
        // the same way the signing variant sets user.
        setEncryptionUser("forEncryption");
    }

    /**
     * 암호화용도 개인키를 설정한다.
     */
    public void setKMPrikey(String b64Prikey, String sPassword) throws Base64DecodingException {
        // Unlike setSignPrikey, this stores the decoded key and the password without any null or
        // length checks.
        binKmPriKey = Base64.decode(b64Prikey);
        sKmPriKeyPassword = sPassword;
    }

    /**
     * SOAP Message 검증 여부를 설정한다.
     */
    public void setVerifySoapMessage(boolean bVerifySoap) {
        bVerifyebXML = bVerifySoap;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
        // Only "JCAOS" and "LunaJCAProvider" change providerClassName. Any other name, or null,
        // keeps the previous class name, while the new name is still used for certificate parsing.
        if (PROVIDER_JCAOS.equals(this.provider))
            this.providerClassName = "com.soltato.ws.security.components.crypto.JCAOSCrypto";
        else if (PROVIDER_LUNA.equals(this.provider))
            this.providerClassName = "com.soltato.ws.security.components.crypto.LUNACrypto";
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }


    public String getEncryptionUser() {
        return this.encryptionUser;
    }

    public void setEncryptionUser(String encryptionUser) {
        this.encryptionUser = encryptionUser;
    }


    public String getSignatureKeyIdentifier() {
        return signatureKeyIdentifier;
    }

    public void setSignatureKeyIdentifier(String signatureKeyIdentifier) {
        this.signatureKeyIdentifier = signatureKeyIdentifier;
    }

    public String getEncKeyIdentifier() {
        return encryptKeyIdentifier;
    }

    public void setEncKeyIdentifier(String encKeyIdentifier) {
        this.encryptKeyIdentifier = encKeyIdentifier;
    }

    public String getSignatureParts() {
        return signatureParts;
    }

    public void setSignatureParts(String signatureParts) {
        this.signatureParts = signatureParts;
    }

    public String getEncryptionParts() {
        return encryptionParts;
    }

    public void setEncryptionParts(String encryptionParts) {
        this.encryptionParts = encryptionParts;
    }

    public String getEncryptionSymAlgorithm() {
        return encryptionSymAlgorithm;
    }

    public void setEncryptionSymAlgorithm(String encryptionSymAlgorithm) {
        this.encryptionSymAlgorithm = encryptionSymAlgorithm;
    }


    public String getConfFilePath() {
        return confFilePath;
    }

    public void setConfFilePath(String confFilePath) {
        this.confFilePath = confFilePath;
    }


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


    public void setValidateCheck(String validateCheck) {
        this.validateCheck = validateCheck;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getAttachmentAllowed() {
        return attachmentAllowed;
    }

    /**
     * Returns a single attachment descriptor with the keys URI, VALUE and CONTENT-TYPE. It does
     * not add the descriptor to attachments; callers collect the maps in a List and pass it to
     * setAttachments.
     */
    public Map<String, Object> setAttach(final String cId, DataHandler dh, String contentType) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("URI", cId);
        map.put("VALUE", dh);
        map.put("CONTENT-TYPE", contentType);
        return map;
    }

    /**
     * Wraps the file path in a FileDataSource, then delegates to the DataHandler overload so all
     * three variants build the same map shape.
     */
    public Map<String, Object> setAttach(final String cId, final String filePath, final String contentType) {
        final DataHandler dh = new DataHandler(new FileDataSource(new File(filePath)));
        return setAttach(cId, dh, contentType);
    }

    /**
     * Wraps the in-memory bytes in a DataHandler and delegates, in the same way as the file
     * variant.
     */
    public Map<String, Object> setAttach(final String cId, final byte[] attach, final String contentType)
            throws IOException {
        final DataHandler dh = new DataHandler(new ByteArrayDataSource(attach, null));
        return setAttach(cId, dh, contentType);
    }

    public void setAttachmentAllowed(String attachmentAllowed) {
        this.attachmentAllowed = attachmentAllowed;
    }

    public List getAttachments() {
        return attachments;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String _xpath) {
        this.xpath = _xpath;
    }

    public void setAttachments(List attachments) {
        this.attachments = attachments;
    }

    private boolean ksc3gAckMsg = false;

    public void setKsc3gAckMsg(boolean value) {
        this.ksc3gAckMsg = value;
    }

    public boolean isKsc3gAckMsg() {
        return this.ksc3gAckMsg;
    }

    public int getServiceType() {
        return this.serviceType;
    }


    /**
     * MIME 메시지 boundary 문자열을 추출하는 함수
     */
    public String getBoundary(byte[] soapMsg) throws UnsupportedEncodingException {
        // Scans the raw bytes line by line. It returns the text after a leading "--" on the first
        // such line, or the trimmed value of the first Content-Type header line, whichever comes
        // first. Otherwise it returns "".
        log.debug("getBoundary(byte[])");

        int i = 0;
        String boundary = "";

        int start = -1;
        // Used only to number the lines in debug output.
        int line_num = 1;

        for (i = 0; i < soapMsg.length; i++) {
            // A CR or LF ends the current line. Consecutive line-break bytes, such as CRLF or
            // blank lines, are skipped because start is still -1.
            if ((soapMsg[i] == '\r') || (soapMsg[i] == '\n')) {
                if (start != -1) {
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuilder("[").append(line_num++).append("]")
                                .append(new String(soapMsg, start, i - start)).toString());
                    }
                    // Example: for "--MIME_abc\r\n", start is 0 and i is 10, so the boundary is
                    // new String(bytes, 2, 8), which gives "MIME_abc".
                    if ((soapMsg[start] == '-') && soapMsg[start + 1] == '-') {
                        boundary = new String(soapMsg, start + 2, i - start - 2);
                        break;
                    } else {
                        String keyValue = new String(soapMsg, start, i - start);
                        String[] kv = null;

                        // A limit of 2 keeps any later colons in the value. For "Content-Type:
                        // multipart/related; boundary=x" the result is "multipart/related;
                        // boundary=x", the whole value and not just the boundary parameter.
                        kv = keyValue.split(":", 2);
                        if (kv.length >= 2) {
                            if (kv[0].trim().equalsIgnoreCase("content-type")) {
                                boundary = kv[1].trim();

                                break;
                            }
                        }
                        // Reset so the next non-break byte starts a new line. A last line with no
                        // trailing CR or LF is never examined.
                        start = -1;
                    }
                }
            } else {
                // Marks the first byte of a line. Bytes after it are only scanned until the next
                // line break.
                if (start == -1)
                    start = i;
            }
        }

        log.debug(new StringBuilder("getBoundary (return)=").append(boundary).toString());

        return boundary;
    }


    /**
     * MIME 메시지의 boundary문자열을 추출하는 함수
     */
    public String getBoundary(String soapMsg) {
        // end defaults to the string length, so a message with no line break after its first text
        // is treated as one whole line.
        int start = -1;
        int end = soapMsg.length();

        String boundary = "";

        if (log.isDebugEnabled()) {
            try {
                log.debug("getBoundary(String)");

                byte[] buff = soapMsg.getBytes("UTF-8");

                log.debugHexDump(buff, 0, buff.length);
            } catch (Exception e) {
                log.debug(new StringBuilder("exception record log soapMsg.getBytes(UTF-8) : ").append(e.getMessage())
                        .toString());
            }
        }

        // Finds the first non-empty line; leading CR/LF characters are skipped because start stays
        // -1 until real text appears.
        for (int i = 0; i < soapMsg.length(); i++) {
            if ((soapMsg.charAt(i) == '\r') || (soapMsg.charAt(i) == '\n')) {
                if (start != -1) {
                    end = i;
                    break;
                }
            } else {
                if (start == -1)
                    start = i;
            }
        }

        // An empty string, or one made only of line breaks, returns "".
        if (start == -1)
            return boundary;

        boundary = soapMsg.substring(start, end);
        log.debug(new StringBuilder("getBoundary (firstLine)=").append(boundary).toString());

        // Example: a first line "--uuid:123" returns "uuid:123".
        if (boundary.startsWith("--")) {
            boundary = boundary.substring(2);
        } else {
            boundary = "";

            String szLineBreak = "";
            int nIndex = -1;
            String soapHeader = "";

            // Drops the leading line breaks so the header search starts at the first header line.
            soapMsg = soapMsg.substring(start);

            // The headers end at the first blank line. CRLFCRLF is tried first and LFLF second,
            // and the split below uses the matching separator.
            szLineBreak = "\r\n"; // CR+LF 체크
            nIndex = soapMsg.indexOf(szLineBreak + szLineBreak);

            // Without a blank line no header block can be found, so "" is returned even if a
            // Content-Type line exists.
            if (nIndex < 0) {
                szLineBreak = "\n"; // LF 체크
                nIndex = soapMsg.indexOf(szLineBreak + szLineBreak);

                if (nIndex < 0) {
                    log.debug(new StringBuilder("getBoundary (return)=").append(boundary).toString());
                    return boundary;
                }
            }

            soapHeader = soapMsg.substring(0, nIndex);
            log.debug("getSoapHeader");
            log.debug(soapHeader);

            // split takes a regex, but "\r\n" and "\n" have no special regex characters, so each
            // splits on the literal break.
            String[] szPairs = soapHeader.split(szLineBreak);

            if (szPairs.length > 0) {
                String keyValue = "";
                String[] kv = null;
                String key = null;
                String value = null;

                // 헤더의 각 라인별 key : value 쌍 추출
                for (String pair : szPairs) {
                    keyValue = pair;
                    log.debug(keyValue);

                    // Only the first colon splits the pair. Lines with no colon give a single
                    // element and are skipped.
                    kv = keyValue.split(":", 2);
                    if (kv.length >= 2) {
                        key = kv[0];
                        value = kv[1];

                        // The header name is matched case-insensitively after trimming. As in the
                        // byte variant, the full trimmed value is returned.
                        if (key.trim().equalsIgnoreCase("content-type")) {
                            boundary = value.trim();

                            break;
                        }
                    }
                }
            }
        }

        log.debug(new StringBuilder("getBoundary (return)=").append(boundary).toString());

        return boundary;
    }

    /**
     * Builds a new map on every call, so changes to the returned map do not affect this object,
     * and later setter calls need a fresh call.
     */
    protected Map<String, Object> getWSSecProps() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("provider", this.getProvider());
        map.put("com.soltato.ws.security.crypto.provider", this.getProviderClassName());

        // The default is "", which is non-null, so this entry is left out only after an explicit
        // setCryptoConfigurationPath(null).
        if (this.getCryptoConfigurationPath() != null)
            map.put("com.soltato.ws.security.crypto.certificates", this.getCryptoConfigurationPath());

        map.put("action", this.getActions());
        map.put("user", this.getUser());
        map.put("encryptionUser", this.getEncryptionUser());
        // The decryption user is stored under "decryptionPropRefId", not under a user-style key.
        if(this.getDecryptionUser() != null) map.put("decryptionPropRefId", this.getDecryptionUser());
        // The password entry is always the empty string; the key passwords travel separately under
        // signPriKeyPwd and KmPriKeyPwd.
        map.put("password", "");
        map.put("signatureKeyIdentifier", this.getSignatureKeyIdentifier());
        map.put("signatureParts", this.getSignatureParts());
        map.put("encryptionParts", this.getEncryptionParts());
        map.put("encryptionSymAlgorithm", this.getEncryptionSymAlgorithm());
        map.put("confFilePath", this.getConfFilePath());
        map.put("validateCheck", this.getValidateCheck());
        map.put("keystorePassword", this.getKeystorePassword());
        map.put("samlPropFile", "saml.properties");

        // attachment 추가
        map.put("attachmentAllowed", this.getAttachmentAllowed());
        map.put("attachments", this.getAttachments());

        // The key and password entries depend only on the certificate being set. A key set without
        // its certificate is left out of the map.
        if (this.getSignCertification() != null) {
            map.put("signCert", this.getSignCertification());
            map.put("signPriKey", this.getSignPrikey());
            map.put("signPriKeyPwd", this.getSignPrikeyPassword());
        }

        if (this.getKMCertification() != null) {
            map.put("KmCert", this.getKMCertification());
            map.put("KmPriKey", this.getKMPrikey());
            map.put("KmPriKeyPwd", this.getKmPrikeyPassword());
        }

        map.put("xpath", this.getXpath());
        // These are read directly from the fields and may be null when the algorithm setters were
        // never called.
        map.put("signatureAlgorithm", this.signatureAlgorithm);
        map.put("signatureDigestAlgorithm", this.digestAlgorithm);

        if (doDebug) {
            String key;
            for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
                key = (String) it.next();
                Object value = map.get(key);
                // 비밀번호 값은 로그에 남기지 않는다.
                if (key.endsWith("Pwd") || key.toLowerCase().contains("password"))
                    value = "****";
                log.debug("getWSSecProps - prop key:" + key + "  prop value:" + value);
            }

            return map;
        } else
            return map;
    }
}
