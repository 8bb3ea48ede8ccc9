/*
 * Reads a properties file into six certificate, private key and password values, each exposed by
 * its own getter. With the no-argument constructor those values stay empty strings and getConfig
 * returns null.
 */
package com.soltato.xml.security.service;

import com.soltato.jcaos.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * XML 설정 파일 Properties
 */
public class DSXmlProperties {
	private Properties prop = null;
	
	private String certPath = "";
	private String prikeyPath = "";
	private String pwd = "";
	
	private String kmCertPath = "";
	private String kmPrikeyPath = "";
	private String kmPwd = "";
	
	public DSXmlProperties(){
	}
	
	/**
	 * The stream is closed in the finally block even when load fails. A key missing from the file
	 * makes its field null, not the empty-string default.
	 */
	public DSXmlProperties(String sFile) throws Exception{
		File f = new File(sFile);
		FileInputStream conf = new FileInputStream(f);
		prop = new Properties();
		
		try {
			prop.load(conf);
		} finally {
			conf.close();
		}
		
		certPath = (String)prop.get("CERTIFICATE_PATH");
		prikeyPath = (String)prop.get("PRIVATEKEY_PATH");
		pwd = (String)prop.get("PASSWORD");
		
		kmCertPath = (String)prop.get("KM_CERTIFICATE_PATH");
		kmPrikeyPath = (String)prop.get("KM_PRIVATEKEY_PATH");
		kmPwd = (String)prop.get("KM_PASSWORD");
	}
	
	public Properties getConfig(){
		return prop;
	}
	
	public String getCertPath(){
		return certPath;
	}
	
	public String getPrikeyPath(){
		return prikeyPath;
	}
	
	public String getPassword(){
		return pwd;
	}
	
	public String getKmCertPath(){
		return kmCertPath;
	}
	
	public String getKmPrikeyPath(){
		return kmPrikeyPath;
	}
	
	public String getKmPrikeyPassword(){
		return kmPwd;
	}
	
	/**
	 * Static and not tied to any instance; it only forwards the path to
	 * Environment.setLicensePath.
	 */
	public static void setWorkingPath(String sPath){
		Environment.setLicensePath(sPath);
	}
}
