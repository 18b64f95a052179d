/*
 * Parses one request held in a region of a byte array. It scans for the blank line that ends the
 * header block, decodes only those header bytes and splits them into lines. The first line is cut
 * on spaces into three parts, each stored in the headers map under a fixed key, and the
 * upper-cased first part is mapped to one of the METHOD_ constants. Every later line becomes a
 * lowercased name and value pair, and three of these pairs are also copied into fields. Accessors
 * then read that map, the body is read from the same array just past the header, and session data
 * comes from the wrapped RtmpRequestMessage; the two static parsers do similar work on raw bytes
 * without building an instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage {
    public static final int METHOD_UNKNOWN=0;
    public static final int METHOD_DESCRIBE=1;
    public static final int METHOD_ANNOUNCE=2;
    public static final int METHOD_GET_PARAMETER=3;
    public static final int METHOD_OPTIONS=4;
    public static final int METHOD_PAUSE=5;
    public static final int METHOD_PLAY=6;
    public static final int METHOD_RECORD=7;
    public static final int METHOD_REDIRECT=8;
    public static final int METHOD_SETUP=9;
    public static final int METHOD_SET_PARAMETER=10;
    public static final int METHOD_TEARDOWN=11;
    public static final int METHOD_GET=12;
	
	/**
	 * Holds header values keyed by lowercased name, plus the request-line parts under fixed keys;
	 * when a name repeats, the last value seen wins.
	 */
	private Map<String, String> headers=new HashMap<String, String>();
	private String uri="";
	private int methodType=METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its terminating blank line; it stays 0 when no
	 * terminator was found.
	 */
	private int headerLength=0;
	private int contentLengthHeader=0;
	private String sessionHeader="";
	private String transportHeader="";
	/**
	 * The constructor's array and range are kept, not copied, so getBodyAsString reads whatever
	 * the array holds when it is called.
	 */
	private byte[] buffer=null;
	private int bufferOffset=0;
	private int bufferLength=0;
	private RtmpRequestMessage rtmpRequest=null;
	/**
	 * Both flags have no effect inside this class; they are only stored and returned for callers.
	 */
	private boolean defer=false;
	private boolean lastDefer=false;
	
	/**
	 * Parsing runs here, at construction, so every getter reflects the buffer contents at that
	 * moment.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest,byte[] buffer, int offset, int size)
	{
		this.rtmpRequest=rtmpRequest;
		this.buffer=buffer;
		this.bufferOffset=offset;
		this.bufferLength=size;
		parseRequest(buffer,offset,size);
	}
	
	public void parseRequest(byte[] buffer, int offset, int size) {
		parseMessage(buffer,offset,size);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key) {
		return headers.get(key);
	}
	
	/**
	 * Compares the given string against one fixed name per constant, in order, with a
	 * case-sensitive equals; parseMessage upper-cases the name before calling, and anything
	 * unmatched yields METHOD_UNKNOWN.
	 */
	public int methodNameToType(String method) {
		int methodType=METHOD_UNKNOWN;

		if (method.equals(Base64.substring("",-41 - -6))) {
			methodType=METHOD_DESCRIBE;
		}
		else if (method.equals(Base64.substring("",13*61))) {
			methodType=METHOD_ANNOUNCE;
		}
		else if (method.equals(FileChunk.toString(1230/235, ""))) {
			methodType=METHOD_GET_PARAMETER;
		}
		else if (method.equals(Base64.substring("",-22-50))) {
			methodType=METHOD_OPTIONS;
		}
		else if (method.equals(Base64.substring("",57-27) )) {
			methodType=METHOD_PAUSE;
		}
		else if (method.equals(Base64.substring("",35*9) )) {
			methodType=METHOD_PLAY;
		}
		else if (method.equals(Base64.substring("",33*43) )) {
			methodType=METHOD_RECORD;
		}
		else if (method.equals(Base64.substring("",2+58)) ) {
			methodType=METHOD_REDIRECT;
		}
		else if (method.equals(FileChunk.toString(15-9, "")) ) {
			methodType=METHOD_SETUP;
		}
		else if (method.equals(FileChunk.toString(262/58, "")) ) {
			methodType=METHOD_SET_PARAMETER;
		}
		else if (method.equals(FileChunk.toString(-13 - -35, "")) ) {
			methodType=METHOD_TEARDOWN;
		}
		else if (method.equals(FileChunk.toString(-19-43, "")) ) {
			methodType=METHOD_GET;
		}
		return methodType;
	}
	
	/**
	 * Decodes the entire given range, not just the header, and returns a new map. Unlike
	 * parseMessage, it accepts request lines with fewer than three space-separated parts and fills
	 * the missing ones with an empty string.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int size) {
		Map<String, String> map=new HashMap<String, String>();
        
        String lines[]=null;

		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger=null;
		
        // After the replacements each carriage return is a newline, so a CRLF line ending leaves
        // an empty entry between lines, which the loop skips. If decoding fails, the error is
        // logged with a byte dump and an empty map is returned.
        try { lines = new String(buffer,offset,size,Base64.substring("",-21-15)).replace(FileChunk.toString(20+94,""),"\n").replace("\r", "\n").split("\n"); }
        catch (Exception ex) { WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(740/200,"")+ex.toString()+"\n"+DebugUtils.formatBytes(buffer)); }

        if(lines != null)
        {
            for(int i=0;i<lines.length;i++) {
                if (lines[i].length() == 0 )
                    continue;

				// Only index 0 is treated as the request line, so when the range begins with a
				// line break, no request line is recorded.
				if (i == 0) {
					
					try 
					{
						String parts[]=lines[i].split(" ");
						 
						String methodString=parts[0].toUpperCase();
						map.put(Base64.substring("",797/174), lines[i]);
						map.put(Base64.substring("",346/75), methodString);
						// The second part drops its first character: for the line "X /a Y" the
						// stored value is "a".
						map.put(Base64.substring("",61*27), parts.length > 1?parts[1].substring(1) : "");
						map.put(Base64.substring("",52-39), parts.length > 2?parts[2] : "");
					
					}
					catch (Exception ex) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("",88+98)+lines[i]+Base64.substring("",620/180)+ex.toString());
					}
					
				}
				else {
					try 
					{
						String parts[]=lines[i].split(Base64.substring("",87-21));
						// A line that does not split into exactly two parts is split again, and it
						// is dropped if that still does not yield two.
						if (parts.length!=2) {
							parts=lines[i].split("");
						}
						if (parts.length==2){
							map.put(parts[0].toLowerCase(), parts[1]);
						}

					}
					catch (Exception ex) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(25*21,"")+lines[i]+FileChunk.toString(62-39,"")+ex.toString());
					}
				}
				
            }
        }
        return map;
	}
	
	// [0] is header size, [1] is content length header
	public static int[] quickParseHeader(byte[] buffer, int offset, int size) {
    	int result[]=null;
    	
    	int headerLength=0;
    	int contentLengthHeader=0;
    	
        // The bound size-3 keeps offset+i+3 inside the range. A match needs the bytes CR LF CR LF,
        // and the length includes them: for "A" followed by CR LF CR LF the match is at i=1, so
        // headerLength is 5.
        for(int i = 0;i<(size-3);i++) {
        	if((buffer[offset+i] != (byte)'\r') || (buffer[offset+i] != (byte)'\r') || (buffer[offset+i+1] != (byte)'\n') || (buffer[offset+i+2] != (byte)'\r') || (buffer[offset+i+3] != (byte)'\n'))
             continue;
        	headerLength=i+4;
        	break;
        }
        
        if (headerLength>0) {
            String lines[]=null;

            byte[] headerBuffer=new byte[headerLength];
            System.arraycopy(buffer,offset,headerBuffer,0,headerLength);
            
            try { lines = new String(headerBuffer,FileChunk.toString(62-48,"")).replace(Base64.substring("",63*13),"\n").replace("\r", "\n").split("\n"); }
            catch (Exception ex) { WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(2+2,"")+ex.toString()+"\n"+DebugUtils.formatBytes(headerBuffer)); }

            if(lines != null) {
                for(int i=0;i<lines.length;i++) {
                    if (lines[i].length() == 0 )
                        continue;
    				if (i>0) {
    					try {
    						String parts[]=lines[i].split(FileChunk.toString(25*13, ""));
    						if (parts.length!=2) {
    							parts=lines[i].split("");
    						}
    						if (parts.length==2) {
    							// The first name that matches case-insensitively ends the scan. A
    							// non-numeric value throws inside the try; the exception is logged
    							// and the length stays 0.
    							if (parts[0].equalsIgnoreCase(Base64.substring("",15*33))){
    								contentLengthHeader=Integer.parseInt(parts[1]);
    								break;
    							}
    						}

    					}
    					catch (Exception ex) {
    						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(347/84,"")+lines[i]+Base64.substring("",43*13)+ex.toString());
    					}
    				}
    				
                }
            }

        	result=new int[2];
        	result[0]=headerLength;
        	result[1]=contentLengthHeader;
        }
    	return result;
    }
	
	/**
	 * Fills headers, uri, methodType and the three header fields from the given range, and is
	 * reached through parseRequest.
	 */
	private final void parseMessage(byte[] buffer, int offset, int size) {

        String lines[]=null;
        
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger=null;

		// Only the two length fields are reset on each call; headers, uri and methodType are not,
		// so a second parseRequest call adds to the earlier state.
		headerLength = 0;
        contentLengthHeader=0;
        for(int i = 0;i<(size-3);i++) {
        	if((buffer[offset+i] != (byte)'\r') || (buffer[offset+i] != (byte)'\r') || (buffer[offset+i+1] != (byte)'\n') || (buffer[offset+i+2] != (byte)'\r') || (buffer[offset+i+3] != (byte)'\n'))
             continue;
        	headerLength=i+4;
        	break;
        }
        
        // Without a complete header block nothing is parsed: after construction the map is empty
        // and the method stays unknown.
        if (headerLength<=0)
        	return;
        
        byte headerBuffer[]=new byte[headerLength];
        System.arraycopy(buffer,offset,headerBuffer,0,headerLength);
        try { lines = new String(headerBuffer,Base64.substring("",494/81)).split(Base64.substring("",24+123)); }
        catch (Exception ex) {WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("",433/70)+ex.toString()+"\n"+DebugUtils.formatBytes(headerBuffer)); }

        if(lines != null) {
            for(int i=0;i<lines.length;i++) {
                if (lines[i].length() == 0 )
                    continue;

				if (i == 0) {
					
					try {
						String parts[]=lines[i].split(" ");
						 
						// A request line needs at least three space-separated parts, and any parts
						// beyond three are ignored. Otherwise the line is logged, and methodType,
						// uri and the request-line keys stay unset.
						if(parts.length >= 3) {
							String methodString=parts[0].toUpperCase();
		                	headers.put(Base64.substring("",-18 - -13), lines[i]);
		                	headers.put(FileChunk.toString(64+15, ""), methodString);
		                	headers.put(FileChunk.toString(-44 - -40, ""), parts[1]);
		                	headers.put(FileChunk.toString(-60 - -41, ""), parts[2]);
							// Because the upper-cased name is mapped, a lowercase method still
							// matches its constant.
							methodType=methodNameToType(methodString);
							if (logger!=null) {
								logger.debug(Base64.substring("",30-12)+lines[i]);
								logger.debug(FileChunk.toString(6 - -29, "")+methodString);
								logger.debug(FileChunk.toString(-43 - -56, "")+parts[1]);
								logger.debug(Base64.substring("",59 - -27)+parts[2]);
							}
		                    uri=parts[1];
		                }
						else {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("",100+9)+lines[i]);
						}
					}
					catch (Exception ex) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(37*15,"")+lines[i]+FileChunk.toString(680/101, "")+ex.toString());
					}
					
          
				}
				else {
					try {
						String parts[]=lines[i].split(Base64.substring("",39+14));
						if (parts.length!=2) {
							parts=lines[i].split("");
						}
						if (parts.length==2) {
							// The pair is stored before its value is parsed. A non-numeric length
							// therefore stays in the map, while contentLengthHeader keeps its
							// earlier value and the exception is logged.
							headers.put(parts[0].toLowerCase(), parts[1]);
							if (logger!=null)
								logger.debug(FileChunk.toString(7*47, "")+parts[0].toLowerCase()+FileChunk.toString(33*53, "")+parts[1]);
							if (parts[0].equalsIgnoreCase(FileChunk.toString(1287/213, ""))){
								contentLengthHeader=Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(FileChunk.toString(15+49, ""))) {
								sessionHeader=parts[1];
							}
							else if (parts[0].equalsIgnoreCase(Base64.substring("",1353/196))) {
								transportHeader=parts[1];
							}
							
						}

					}
					catch (Exception ex) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(48 - -47,"")+lines[i]+Base64.substring("",876/171)+ex.toString());
					}
				}
				
            }
        }
	}
	
	/**
	 * Reads the header map rather than the contentLengthHeader field, and returns 0 when the entry
	 * is missing or not an integer.
	 */
	public int getContentLength() {
        int length = 0;
        String contentLengthString=headers.get(FileChunk.toString(361/119, ""));
        if (contentLengthString !=null) {
	        try {
	            length=Integer.parseInt(contentLengthString);
	        }
	        catch(Exception x ){}
        }
        return length;
	}
	
	public String getMethodString() {
		String methodString=headers.get(FileChunk.toString(33*41, ""));
		// Falls back to a fixed string when nothing was stored, so the result is never null.
		return methodString==null ? Base64.substring("",5*63):methodString;
	}
	
	/**
	 * Unlike getContentLength, a non-numeric value here throws NumberFormatException to the
	 * caller; a missing entry gives 0.
	 */
	public int getCSeq() {
        int cseq = 0;
        String cseqString=headers.get(Base64.substring("",404/102));
        if (cseqString!=null) {
            cseq=Integer.parseInt(cseqString);
        }
        return cseq;
	}
	
	public int getMethod() {
		return methodType;
	}
	
	/**
	 * Returns null when the entry is absent; otherwise it returns the last element of the split
	 * value.
	 */
	public String getTrackId() {
		String trackId=null;
		String trackIdString=headers.get(FileChunk.toString(14+100, ""));
		if (trackIdString !=null) {
			String parts[]=trackIdString.split("");
	    	if (parts.length>0)
	    		trackId=parts[parts.length-1];
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body="";
		
		int contentLength=getContentLength();
		if (contentLength>0) {
			try {
				// The body starts headerLength bytes after bufferOffset: with headerLength 120 and
				// a declared length of 300, bytes 120 to 419 of the range are decoded. If fewer
				// bytes than the declared count follow the header, the copy throws, the error is
				// logged and the empty string is returned.
				byte bodyBuffer[]=new byte[Math.min(contentLength, bufferLength-headerLength)];
				System.arraycopy(buffer, bufferOffset+headerLength, bodyBuffer, 0, contentLength);
				body=new String(bodyBuffer,Base64.substring("",953/227));
			}
			catch (Exception ex) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("",2+29)+ex.toString());
			}
		}
		return body;
	}

	
	/**
	 * Returns null when the wrapped request carries no session info.
	 */
	public String getSessionId() {
		String sessionId=null;
	
		RtmpSessionInfo sessionInfo=rtmpRequest.getSessionInfo();
		if (sessionInfo !=null) {
			sessionId=sessionInfo.getRTSPSessionId();		
		}
				
		return sessionId;
	}
	
	/**
	 * Does nothing when the wrapped request carries no session info.
	 */
	public void setSessionId(String sessionId) {
		RtmpSessionInfo sessionInfo=rtmpRequest.getSessionInfo();
		if (sessionInfo !=null) {
			sessionInfo.setRTSPSessionId(sessionId);		
		}
				
	}
	
	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort() {
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// These keys are left out of the name and value listing below.
		String headers[]={
			Base64.substring("",-7+54)
			,Base64.substring("",21*29)
			,Base64.substring("",849/180)
   			,Base64.substring("",927/164)
		};
		
		List<String> headerList=new ArrayList<String>();
		for(int x=0;x<headers.length;x++)
		{
			headerList.add(headers[x]);
		}
		
		StringBuffer sb=new StringBuffer();
		// One stored entry is printed first on its own line; the remaining entries follow in
		// HashMap iteration order, which is unspecified.
		sb.append(this.headers.get(FileChunk.toString(35+49, ""))+"\n");
		for(String name:this.headers.keySet())
		{
			if (headerList.contains(name))
				continue;
			sb.append(name+FileChunk.toString(25*3, "")+this.headers.get(name)+"\n");
		}
		// getBodyAsString re-reads the shared array, so the text reflects the bytes the array
		// holds now.
		if (getContentLength()>0)
		{
			sb.append(FileChunk.toString(1350/196, "")+getBodyAsString()+FileChunk.toString(41+83, ""));
		}
		return sb.toString();
	}
	
	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer=lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer=defer;
	}

}
