/*
 * Leveled logger that prints timestamped lines to standard output and, once a log directory is
 * configured, also appends them to a per-day file in that directory. Level, directory and date
 * stamp are static, so every instance returned by getLog shares one configuration and setLogMode
 * affects all of them. Every level method funnels into one of two print overloads, which drop
 * messages whose level is below the current mode, build a date, tag and header prefix, and then
 * write text or a hex dump. The file name's date is fixed when setLogMode receives a path, not
 * when each line is written.
 */
package com.soltato.xml.security.service;

import com.soltato.jcaos.util.HexDump;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DSLog {

	public static final int __LOG_TRACE__ = 1;
	public static final int __LOG_DEBUG__ = 2;
	public static final int __LOG_INFO__  = 3;
	public static final int __LOG_WARN__ = 4; 
	public static final int __LOG_ERROR__ = 5;
	public static final int __LOG_FATAL__ = 6;
	public static final int __LOG_FORCE__ = 7;
	
	/**
	 * Set to a yyyyMMdd stamp only when setLogMode gets a nonempty path; later writes reuse it
	 * until the next such call.
	 */
	private static String today =  null;
	private static boolean bForceOutput = false;
	/**
	 * Defaults to FATAL, so until configured only FATAL and FORCE messages get through.
	 */
	private static int  iLogMode = __LOG_FATAL__; 
	private static String sHeader = "[MagicXMLSecurity]";
	/**
	 * Stays null until setLogMode gets a nonempty path; while it is null, print writes to the
	 * console only.
	 */
	private static String logBasePath = null;
	public static void setLogMode(String sLogMode)
	{
		// Passing an empty path changes the level but keeps any earlier directory and date.
		setLogMode(sLogMode,"");
	}
	/**
	 * Instance method over static state; true only when the mode is exactly ERROR, not below it.
	 */
	public boolean isErrorLogMode() {
	    return (iLogMode == __LOG_ERROR__);
	}
	
	public static void setErrorForceOutput(boolean isLog)
	{
	    bForceOutput = isLog;
	}
	public static boolean isErrorForceOutput() {
	    return bForceOutput;
	}
	public static String getFileLogName() {
	    return (logBasePath + "/magicxmlsec_" + today + ".log");
	}
	public static void setLogMode(String sLogMode, String path)
	{
		// Resetting first means both null and unknown names end at FATAL, e.g. " debug " trims and
		// matches DEBUG (2) while "verbose" gives 6. A null name returns before the path step, so
		// the file settings stay as they were.
		iLogMode = __LOG_FATAL__;
		if (sLogMode == null) return;
		if ("TRACE".equalsIgnoreCase(sLogMode.trim()))iLogMode = __LOG_TRACE__;
		else if ("DEBUG".equalsIgnoreCase(sLogMode.trim()))iLogMode = __LOG_DEBUG__;
		else if ("INFO".equalsIgnoreCase(sLogMode.trim()))iLogMode = __LOG_INFO__;
		else if ("WARN".equalsIgnoreCase(sLogMode.trim()))iLogMode = __LOG_WARN__;
		else if ("ERROR".equalsIgnoreCase(sLogMode.trim()))iLogMode = __LOG_ERROR__;
		else iLogMode = __LOG_FATAL__;
		
		if (path != null && path.length() != 0) {
			long time = System.currentTimeMillis(); 
			SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd");
			today = dayTime.format(new Date(time));
			logBasePath = path;		
		}		
	}

	public static void setLogMode(int nLogLevel)
	{
		setLogMode(nLogLevel,"");
	}
	public static void setLogMode(int nLogLevel, String path)
	{
		// Values outside 1–6 become FATAL, so setLogMode(7) with FORCE gives 6, not 7.
		if (nLogLevel < __LOG_TRACE__ || nLogLevel > __LOG_FATAL__)
			iLogMode = __LOG_FATAL__;
		else 
			iLogMode = nLogLevel;
		if (path != null && path.length() != 0) {
			long time = System.currentTimeMillis(); 
			SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd");
			today = dayTime.format(new Date(time));
			logBasePath = path;		
		}		
	}
	public void debugResource(Object obj)
	{
		print(__LOG_DEBUG__,getResource(obj));		
	}
	public String getResource(Object obj)
	{
		String className="";
		URL classUrl = null;
		
		try
		{
			// Builds a classpath resource name from the runtime class, e.g. com.a.B becomes
			// "/com/a/B.class". A null obj throws here and ends in the catch below.
			className = obj.getClass().getName();
			className = className.replace(".","/").trim();
			className = "/" + className + ".class";
			classUrl = obj.getClass().getResource(className);
			if (classUrl == null) return className + "  not found.";
			// The URL's file part is decoded so escapes such as %20 become readable characters.
			return "Class Resource = "+className.replace("/",".")+" : \n[ "+java.net.URLDecoder.decode(classUrl.getFile())  + " ]";
		}
		catch(Exception e)
		{
			return "exception in getResource : " + e.getMessage();
		}
	}

	public void debugHexDump(byte[] buff, int offset, int len)
	{
		// Logs at the ERROR level, so the dump appears in any mode up to ERROR.
		print(__LOG_ERROR__,buff, offset, len);
	}	
	
	/**
	 * Opens the file in append mode for each call and adds a newline. Any failure is reported on
	 * stdout and swallowed, so logging never throws to the caller.
	 */
	void RecordLog(String today,String log) {
	    String filePath = logBasePath + "/magicxmlsec_" + today + ".log";
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filePath, true);
            byte buff[] = log.getBytes();
            byte bNewLine[] = "\n".getBytes();

            fos.write(buff, 0, buff.length);
            fos.write(bNewLine);
        } catch (Exception e) {
            System.out.println(filePath + "can't create.");
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception e) { }
        }
	}

    void RecordLog(String today,byte[] log, int offset, int len) {
        String filePath = logBasePath + "/magicxmlsec_" + today + ".log";
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filePath, true);
 
            HexDump.dumpByteArray(log, offset, len, fos);       
        } catch (Exception e) {
            System.out.println(filePath + "can't create.");
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception e) { }
        }
    }
	

	public void print(int iTag, byte[] message, int offset, int len) {
		String sTag = null;
		// Skips messages below the mode, e.g. mode WARN (4) drops DEBUG (2). FORCE (7) always
		// passes here, since the mode is at most 6.
		if (iLogMode > iTag) {
			return;
		}		
		switch (iTag) {
		case __LOG_TRACE__:
			sTag = "[TRACE]";
			break;
		case __LOG_DEBUG__:
			sTag = "[DEBUG]";
			break;
		case __LOG_INFO__:
			sTag = "[INFO ]";
			break;
		case __LOG_WARN__:
			sTag = "[WARN ]";
			break;
		case __LOG_ERROR__:
			sTag = "[ERROR]";
			break;
		case __LOG_FATAL__:
			sTag = "[FATAL]";
			break;
		default:
			sTag = "[ETC  ]";
			break;
		}
		long time = System.currentTimeMillis(); 
		SimpleDateFormat dayTime = new SimpleDateFormat ("[yyyy-MM-dd HH:mm:ss]", Locale.KOREA); 
		String sNowDate = dayTime.format(new Date(time));
		String header = sNowDate+sTag+sHeader + " ";

		System.out.println(header);
		HexDump.dumpByteArray(message, offset, len);
		// The file gets the header line and then the hex dump, written through two separate
		// open-and-close cycles.
		if (logBasePath != null) {
		    RecordLog(today,header);
	        RecordLog(today,message,offset,len);		    
		}
	}
	public void print(int iTag, Object message) {
		String sTag = null;
		// the force level is printed regardless of the current log mode
		if (iLogMode > iTag && iTag != __LOG_FORCE__) {
			return;
		}		
		// FORCE and any other unlisted level fall to the default tag.
		switch (iTag) {
		case __LOG_TRACE__:
			sTag = "[TRACE]";
			break;
		case __LOG_DEBUG__:
			sTag = "[DEBUG]";
			break;
		case __LOG_INFO__:
			sTag = "[INFO ]";
			break;
		case __LOG_WARN__:
			sTag = "[WARN ]";
			break;
		case __LOG_ERROR__:
			sTag = "[ERROR]";
			break;
		case __LOG_FATAL__:
			sTag = "[FATAL]";
			break;
		default:
			sTag = "[DSLOG]";
			break;
		}
		
		long time = System.currentTimeMillis(); 
		SimpleDateFormat dayTime = new SimpleDateFormat ("[yyyy-MM-dd HH:mm:ss]", Locale.KOREA); 
		String sNowDate = dayTime.format(new Date(time));
		String header = sNowDate+sTag+sHeader + " ";

		// String concatenation turns a null message into "null" instead of failing.
		System.out.println(header + message);
		if (logBasePath != null)
		    RecordLog(today,header + message);
	}

	public boolean isDebugEnabled()
	{
		// True for TRACE and DEBUG modes.
		if (iLogMode <= __LOG_DEBUG__)
			return true;
		return false;
	}	
	public boolean isTraceEnabled()
	{
		return isDebugEnabled();
	}
	
	public void debug(String message) {
		print(__LOG_DEBUG__, message);
	}
	public void trace(String message) {
		// Trace output uses the DEBUG level and tag; there is no separate TRACE path.
		debug(message);
	}		
	public void debug(String message,Throwable t) {
		// Needs a non-null t; only its message text is kept, not the stack trace.
		print(__LOG_DEBUG__,message + " [Execption:"+t.getMessage()+"]");
	}
	public void debug(Exception message) {
	        // Ignores the log level and the file; the stack trace always goes straight to standard
	        // error.
	        message.printStackTrace();
	}
	public void info(String message) {
		print(__LOG_INFO__,message);
	}	
	
	public void info(String message,Throwable t) {
		print(__LOG_INFO__,message + " [Execption:"+t.getMessage()+"]");
	}
	
	public void warn(String message) {
		print(__LOG_WARN__,message);	
	}	
	public void warn(String message,Throwable t) {
		print(__LOG_WARN__,message + " [Execption:"+t.getMessage()+"]");		
	}	

	public void error(String message) {		
		print(__LOG_ERROR__,message);	
	}		
	public void error(Exception message) {
        // Captures the full stack trace as text so it passes the level check and reaches the file
        // like any other message.
        StringWriter errors = new StringWriter();
        message.printStackTrace(new PrintWriter(errors));
                
        print(__LOG_ERROR__,errors.toString());
	}

	public void error(String message,Throwable t) {
		print(__LOG_ERROR__,message + " [Execption:"+t.getMessage()+"]");		
	}

	public void fatal(String message) {
		print(__LOG_FATAL__,message);
	}
	public void fatal(String message,Throwable t) {		
		print(__LOG_FATAL__,message + " [Execption:"+t.getMessage()+"]");	
	}	

	static public DSLog getLog(String name) {
		// The name is ignored and a fresh instance is returned each time; since all state is
		// static, these instances behave the same.
		return new DSLog();
	}	

	static public DSLog getLog(Object name) {
		return new DSLog();
	}
}
