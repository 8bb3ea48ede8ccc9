package com.soltato.ws.security.service.nts;

import com.soltato.ws.security.handler.DSHandler;

import java.util.HashMap;
import java.util.Map;

	/**
	 * Options live in one replaceable map. The message-context methods only work on contexts that
	 * are Maps, and setProperty(Object, ...) casts without checking, so it needs a Map.
	 */
	public abstract class AbstractWSSecService extends DSHandler
	{
        private Map properties = new HashMap();
        
	    /**
         * 키-값 형태로 설정된 항목의 값을 반환한다. 
         *
         * @param key   검색할 키 값
         * @return          키에 대한 설정값
         */
        @Override
        public Object getOption(String key)
        {
            // Returns null both for a missing key and for a key stored with a null value.
            return properties.get(key);
        }
        
        
        /**
         * 프로퍼티 정보를 키-값 형태로 저장한다.
         *
         * @param key   설정 항목 키 
         * @param value 키에 대한 설정값
         */
        public void setProperty(String key, String value)
        {
            // Writes into whichever map setProperties last installed, so the caller who supplied
            // that map sees the change.
            properties.put(key, value);
        }
        
        
        /**
         * 메시지 컨텍스트에서 암호값을 얻기 위한 메서드
         *
         * @param msgContext    메시지 컨텍스트 객체
         * @return password     암호 (컨텍스트가 Map이 아니면 null)
         */
		@Override
		public String getPassword(Object msgContext)
		{
		    String password = null;
		    
		    // Any other context type, including null, gives null instead of an error. A "password"
		    // value that is not a String throws ClassCastException.
		    if(msgContext instanceof Map)
		        password = (String)((Map)msgContext).get("password");
		    
		    return password;
		}
		
		
		/**
		 * 메시지 컨텍스트 값을 얻기 위한 메서드
		 *
		 * @param msgContext    메시지 컨텍스트 객체
		 * @param key           조회할 키 값
		 * @return              메시지 컨텍스트 값 (컨텍스트가 Map이 아니면 null)
		 */
		@Override
		public Object getProperty(Object msgContext, String key)
		{
		    Object value = null;
		    
		    if(msgContext instanceof Map)
		        value = ((Map)msgContext).get(key);
		    
		    return value;
		}
		
		
		/**
         * 암호값 설정 (아무 동작도 하지 않는다.)
         *
         * @param msgContext    메시지 컨텍스트 객체
         * @param password      사용자 암호
         */
		@Override
		public void setPassword(Object msgContext, String password)
		{
		    return;
		}
		
		
        /**
         * 메시지 컨텍스트 값을 설정하기 위한 메서드
         *
         * @param msgContext    메시지 컨텍스트 객체
         * @param key           설정할 키 값
         * @param value         설정할 값
         */
		@Override
		public void setProperty(Object msgContext, String key, Object value)
		{
		    ((Map)msgContext).put(key, value);
		    
		    return;
		}


        /**
         * 프로퍼티 설정 정보를 조회한다.
         * 
         * @return 프로퍼티 정보
         */
        public Map getProperties()
        {
            return properties;
        }


        /**
         * 프로퍼티 값을 설정한다.
         * 
         * @param properties 프로퍼티 정보
         */
        public void setProperties(Map properties)
        {
            // The map is kept by reference, not copied. After a null here, getOption and
            // setProperty(String, String) throw NullPointerException.
            this.properties = properties;
            
            return;
        }
	}
