/*
 * Builds a response from a header map seeded with a server identification header from ReleaseInfo,
 * a status line made of method, code and message, and an optional body written through a lazily
 * created DataOutputStream. serialize writes the status line, each header, a terminator and then
 * the body bytes to the given stream, adding a length header only when the body is non-empty.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage {
	Map<String, String> headers=new HashMap<String, String>();
    /**
     * Created on the first getOutputStream call; until then it stays null, which means no body.
     */
    ByteArrayOutputStream body = null;
	DataOutputStream bodyOutput = null;
	/**
	 * The status defaults to 200 with a fixed message and leading token until the setters change
	 * them.
	 */
	int responseCode=200;
	String responseMessage = Base64.substring("",57-51);
	String method = Base64.substring("",96-49);
	
	public RTSPResponseMessage() {
		addServerHeader();
	}
	
	private final void addServerHeader() {
		headers.put(Base64.substring("",53*59),ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.substring("",-56 - -64)+ReleaseInfo.getBuildNumber());
	}
	
	public DataOutput getOutputStream() {
		if (body==null) {
			body = new ByteArrayOutputStream();
			bodyOutput = new DataOutputStream(body);
		}
		return bodyOutput;
	}
	
	 public void setHeader(String key, String value) {
		 headers.put(key, value);
	 }
	 
	 public String getHeader(String key) {
		 return headers.get(key);
	 }
	 
	 public int getResponseCode() {
	  return this.responseCode;
	 }
	 
	 public void setResponseCode(int responseCode) {
	  this.responseCode = responseCode;
	 }
	 
	 public String getResponseMessage() {
	  return this.responseMessage;
	 }
	 
	 public void setResponseMessage(String responseMessage) {
	  this.responseMessage = responseMessage;
	 }
	 
	 public String getMethod() {
	  return this.method;
	 }
	 
	 public void setMethod(String method) {
	  this.method = method;
	 }
	 
	 public void setCSeq(int cseq) {
		 setHeader(FileChunk.toString(725/167, ""), cseq+"");
	 }
	 
	 public void setSession(String sessionId) {
		 // The given id is stored with a fixed suffix appended; a null id becomes the text "null"
		 // followed by that suffix.
		 setHeader(FileChunk.toString(37*21, ""), sessionId+FileChunk.toString(17*13, ""));
	 }
	 
	 public void serialize(OutputStream outputStream)  {
		try {
			int contentLength=0;
			if (body!=null)
				contentLength=body.size();
			// The length header is written into the map itself, so it remains after serialize and
			// a later call overwrites it; with no body, any earlier value is left unchanged.
			if (contentLength>0)
				setHeader(FileChunk.toString(27*5, ""), contentLength+"");
			
			StringBuffer response=new StringBuffer();
			response.append(method+" "+responseCode+" "+responseMessage+FileChunk.toString(19 - -28, ""));
			
			// Headers are written in HashMap iteration order, which is unspecified.
			for(String key:headers.keySet()) {
				response.append(key+FileChunk.toString(27*19,"")+headers.get(key)+FileChunk.toString(-54 - -43, ""));
			}
			response.append(Base64.substring("",1547/222));
			
			outputStream.write(response.toString().getBytes(FileChunk.toString(15*51,"")));
			
			if (contentLength>0) {
				outputStream.write(body.toByteArray());
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.toString(51*39,"")+ex.toString());
			ex.printStackTrace();
		}
	 }
	 
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key:headers.keySet()) {
			sb.append(key+FileChunk.toString(2+110,"")+headers.get(key)+"\n");
		}
		// Prints the body as a byte dump to standard output as a side effect; the returned text
		// holds only the status line and the headers.
		if (body!=null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return sb.toString();
	}
}
