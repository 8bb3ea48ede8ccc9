/*
 * Keeps a per-instance option map and reads values out of a message context that has to be a Map,
 * with the "password" key backing getPassword.
 */
package com.soltato.ws.security.service.magic;

import com.soltato.ws.security.handler.DSHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWSSecService extends DSHandler {
	
	/**
	 * getProperties returns this live map and setProperties swaps in the caller's own map, so
	 * later changes on either side are seen by getOption.
	 */
	private Map properties = new HashMap();
	
	public Object getOption(String key){
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
	
	public String getPassword(Object msgContext){
		if(msgContext instanceof Map){
			return (String)((Map)msgContext).get("password");
		}else{
			return null;
		}
	}
	
	public Object getProperty(Object msgContext, String key) {
		if(msgContext instanceof Map){
			return ((Map)msgContext).get(key);
		}else{
			return null;
		}
	}
	
	public void setPassword(Object msgContext, String password) {
		// Intentionally does nothing.
	}
	
	/**
	 * A context that is not a Map throws ClassCastException here, while the getters above return
	 * null for it.
	 */
	public void setProperty(Object msgContext, String key, Object value) {
		((Map)msgContext).put(key, value);
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

}
