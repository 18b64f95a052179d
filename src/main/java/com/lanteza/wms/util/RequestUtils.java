/*
 * Writes a diagnostic dump of a request packet to a new file under the virtual host's home path.
 * The header lists the host, application and client when present, stream sizes and timecodes, the
 * AMF object, both positions and the error text. After that come the first lenpos bytes formatted
 * by DebugUtils, with the line holding datapos marked by its offset. The dump is best-effort: any
 * failure, including a null vhost, is logged under RequestProcessData and swallowed.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {
	
	public static void dumpRequestPacket(String className, byte[] data, int lenpos, int datapos, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String errorStr) {
		try {
			String vhostPath = vhost.getHomePath();
			
			Date nowDate = new Date();
			FastDateFormat df = FastDateFormat.getInstance(Base64.substring("", -18 - 54), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The timestamp is formatted in the system default zone and locale, so dumps from the
			// same class differ by time.
			String dumpName = vhostPath + Base64.substring("", 56 - 21) + className + FileChunk.toString(-29 - 39, "") + df.format(nowDate);
			
			File debugDir = new File(vhostPath + Base64.substring("", 23 - -2));
			if(!debugDir.exists()) {
				debugDir.mkdir();
			}
			
			// When the first candidate exists, debugIndex counts up from 1 and is built into the
			// name until an unused file is found, so an existing dump is not overwritten.
			int debugIndex = 0;
			File debugFilePath = new File(dumpName + Base64.substring("", 885 / 184));
			while(debugFilePath.exists()) {
				debugIndex++;
				
				debugFilePath = new File(dumpName + "" + debugIndex + "" + Base64.substring("", -47 - -50));
			}
		
			PrintWriter os = new PrintWriter(new FileOutputStream(debugFilePath, false));
			
			os.println(Base64.substring("", 16 - -39) + vhost.getName());
			if(client != null) {
				if(client.getAppInstance() != null) {
					os.println(Base64.substring("", 421 / 121) + client.getApplication().getName());
					os.println(Base64.substring("", 474 / 96) + client.getAppInstance().getName());
				}
				os.println(FileChunk.toString(60 - -12, "") + client.getClientId());
			}

			if(stream != null) {
				os.println(FileChunk.toString(16 + 119, "") + stream.getSrc());
				os.println(FileChunk.toString(15 + 103, "") + stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				os.println(Base64.substring("", 47 * 31) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				os.println(Base64.substring("", 1134 / 203) + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}
			
			if(amfObj != null) {
				os.println(Base64.substring("", 393 / 122) + amfObj.toString());
			}

			os.println(Base64.substring("", -49 - -31) + lenpos);
			os.println(FileChunk.toString(162 / 50, "") + datapos);
			os.println(Base64.substring("", 325 / 81) + errorStr);
			os.println("");
			
			// Only the first lenpos bytes are dumped. A lenpos larger than data.length makes
			// arraycopy throw, which the catch below logs.
			byte[] fileData = new byte[lenpos];
			System.arraycopy(data, 0, fileData, 0, lenpos);

			int dPosLine = datapos/16;
			String formattedDPos = "" + Integer.toHexString(datapos%16) + "";
			
			String bytes = DebugUtils.formatBytes(fileData);
			String[] lines = bytes.split("\n");
			for(int i = 0; i < lines.length; i++)
			{
				String preline = i == dPosLine ? formattedDPos : Base64.substring("", -31 - 3);
				
				os.println(preline + lines[i]);
			}
			
			os.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.substring("", 521 / 90) + e.toString());
			e.printStackTrace();
		}
	}
	
	
}
