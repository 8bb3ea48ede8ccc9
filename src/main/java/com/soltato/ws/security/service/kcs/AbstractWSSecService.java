/*
 * Keeps service-wide options in a map, and reads or writes values on a per-call message context
 * treated as a Map; getOption and the two-argument setProperty share the options map.
 */
package com.soltato.ws.security.service.kcs;

import com.soltato.ws.security.handler.DSHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWSSecService extends DSHandler
{
    private Map properties = new HashMap();
    

    public Object getOption(String key)
    {
        return properties.get(key);
    }
    
    public void setProperty(String key, String value)
    {
        properties.put(key, value);
    }
    
    public String getPassword(Object msgContext)
    {
        if(msgContext instanceof Map)
            return (String)((Map)msgContext).get("password");
        return null;
    }
    
    public Object getProperty(Object msgContext, String key)
    {
        if(msgContext instanceof Map)
            return ((Map)msgContext).get(key);
        return null;
    }
    
    public void setPassword(Object msgContext, String password)
    {
        
    }
    
    /**
     * Casts without checking, so a context that is not a Map throws ClassCastException, while the
     * getters above return null for one.
     */
    public void setProperty(Object msgContext, String key, Object value)
    {
        ((Map)msgContext).put(key, value);
    }

    /**
	 * @return the properties
	 */
	public Map getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Map properties) {
		// Replaces the map itself, so later getOption and setProperty calls use the given map.
		this.properties = properties;
	}
}
