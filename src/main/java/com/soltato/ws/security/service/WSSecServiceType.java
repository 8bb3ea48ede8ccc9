package com.soltato.ws.security.service;

/**
 * Service-type codes that WSSecProperties.getInstance passes to the properties constructors.
 */
public interface WSSecServiceType {
	/**
	 * <B> 미지정 Service Type 값
	 */
	public static final int SERVICE_NONE = 0;
	
	/**
	 * <B> KCS Type 값
	 */
	public static final int SERVICE_KCS = 1;
	
	/**
	 * <B> NTS 3G SVS Type 값
	 */
	public static final int SERVICE_NTS = 2;
	
	/**
     * <B> CBP Type 값
     */
	public static final int SERVICE_CBP = 5;
	
	/**
	 * <B> PPS Type 값
	 */
	public static final int SERVICE_PPS = 6;
	
}
