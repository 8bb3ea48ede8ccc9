package com.soltato.xml.security.service;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * XML Signature 검증
 */
public abstract class DSXmlFATCAService {

	/**
	 * 디버그 출력 여부
	 */
	protected static boolean mbDebug=false;

	/**
	 * The flag is static, so turning debug on or off affects every instance in the JVM, including
	 * ones already created.
	 */
	public static void Debug(boolean bDebug){
		mbDebug=bDebug;
	}

	/**
	 * Callers must pass this exact string; it is matched with equals and does not follow the class
	 * name's spelling.
	 */
	public static String NTS_XML_FATCA_SERVICE="NTSXmlFACTAService";

    /**
     * XML 전자서명 검증 인스턴스를 생성
     * @param szServiceClass xml 전자서명 서비스 클래스 (NTS)
     */
    public static DSXmlFATCAService getInstance(String szServiceClass){
        DSXmlFATCAService xmlService = null;

        if(szServiceClass.equals(NTS_XML_FATCA_SERVICE)){
            // Fully qualified because the nts implementation has the same simple name as this
            // abstract class, so an import would clash.
            xmlService = new com.soltato.xml.security.service.nts.DSXmlFATCAService();
        }else{
            // An Error, so catch (Exception) does not catch it; a null name throws
            // NullPointerException earlier.
            throw new NoClassDefFoundError("No defined service "+"\""+szServiceClass+"\"");
        }
        return xmlService;
    }

	/**
	 * XML 전자 서명 / 검증 등 전자서명에 필요한 xml 파일 설정
	 * @param szSourcePath xml 파일 경로 (wildcard(*),question mark(?) 가능)
	 */
	public abstract void setXMLDocumentPath(String szSourcePath);

	/**
	 * XML 복호화 서비스 사용시 키정보 파일 설정
	 * @param szEncryptionPath 키정보 파일 경로
	 */
	public abstract void setEncryptionFilePath(String szEncryptionPath);

	/**
	 * XML 전자서명 / 복호화 등 전자서명에 필요한 설정(config) 파일 설정
	 * @param szXMLConfigPath 설정(config) 파일 경로
	 */
	public abstract void setXMLConfigPath(String szXMLConfigPath);

	/**
	 * envelop signature
	 * @return 전자서명값
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
	public abstract String envelopingSignature(String szObjectID) throws FileNotFoundException,IOException, Exception;

	/**
	 * Signature 검증
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Exception
	 */
    public abstract void envelopingSignVerify() throws FileNotFoundException,IOException, Exception;
    /**
     * These overloads take the signed XML directly as bytes or as text instead of from a
     * configured path.
     */
    public abstract void envelopingSignVerify(byte[] SourceXML) throws FileNotFoundException,IOException, Exception;
    public abstract void envelopingSignVerify(String SourceXML) throws FileNotFoundException,IOException, Exception;

	/**
	 * AES 암호화
	 * @return 암호화 결과
	 * @throws Exception
	 */
	public abstract byte[] fatcaAESEncryption(int nCryptMode, byte[] key, byte[] encryptionBytes) throws Exception;

	/**
	 * AES 키 암호화
	 * @return 암호화 결과
	 * @throws Exception
	 */
	public abstract byte[] fatcaAESKeyEncryption(int nCryptMode) throws Exception;

}
