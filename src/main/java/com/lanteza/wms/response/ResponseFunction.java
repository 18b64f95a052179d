package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction 
{
	private AMFDataList body = null;
	private byte[] messageBytes = null;
	private ByteBuffer bufferedBytes = null;
	
	private long timecode=0;
	private int src=0;
	private int type=20;	// defaults to function
	
	private int retAMFNumber = 3;
	public boolean doBreak = false;
	
	private AMFObj amfObj = null;
	private IClient client = null;
	private INetConnection netConnection = null;
	private boolean forceAMF0 = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}
	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		super();

		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.netConnection = netConnection;
	}
	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		super();

		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
	}
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		super();

		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		
		if (stream.getClient() != null)
			this.client = stream.getClient();
		else if (stream.getNetConnection() != null)
			this.netConnection = stream.getNetConnection();
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
	
	public void createDefaultMessage(String method, double invokeID)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(method));
		this.body.add(new AMFDataItem(invokeID));
		this.body.add(new AMFDataItem());
		if(requiresAMF0(method))
			setForceAMF0(true);
	}

	public void createConnectMessage(String method, double invokeID)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(method));
		this.body.add(new AMFDataItem(invokeID));
		if(requiresAMF0(method))
			setForceAMF0(true);
	}
	
	public void createSeekMessage(String method)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(method));
		if(requiresAMF0(method))
			setForceAMF0(true);
	}
	
	public void createPlayStatusMessage(String method)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(method));
		if(requiresAMF0(method))
			setForceAMF0(true);
	}
	
	public void setMessageBytes(byte[] messageBytes) {
		this.messageBytes = messageBytes;
	}
	
	public void createBroadcastMessage(ByteBuffer bb)
	{
		this.messageBytes = bb.array();
	}
	
	public void createSOMessage(byte data[], int version)
	{
		this.messageBytes = data;
		src = 0;
		type = (version == 0) ? 19 : 16;
		timecode = 0;
		retAMFNumber = 4;
	}

	public void createEnhancedSeekMessage(byte data[], int timeCode, int streamId)
	{
		this.messageBytes = data;
		src = streamId;
		type = 0x09;
		timecode = timeCode;
		retAMFNumber= 3;
	}
	
	public void addBody(AMFData amfData)
	{
		this.body.add(amfData);
	}
	
	public void setBody(int inx, AMFData amfData)
	{
		this.body.set(inx, amfData);
	}
	
	public void addBytes(byte[] bytes)
	{
		this.bufferedBytes =  ByteBuffer.wrap(bytes);
	}
	
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}
	
	public long getTimecode() {
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
	
	public int write(OutputStream output, int outputChunkSize) {
		return write(output, false, outputChunkSize);
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}
	
	private final boolean requiresAMF0(String method)
	{
		return method.equals(FileChunk.toString(59 - -54, "><\0 4\"\"+")) || method.equals(Base64.substring("hfYfju^zndda", -9 - -48)) || method.equals(FileChunk.toString(-61 - -52, "+\n-7+\u000f<3/ldC`g`ut"));
	}

	public int write(OutputStream output, boolean forceHeaderWrite, int outputChunkSize) 
	{
		int rc = 0;
		int bytesInFrame, bytePos;
		
		try 
		{		
			if (bufferedBytes != null)
			{
				byte[] msgBytes = bufferedBytes.array();
				output.write(msgBytes);
				rc += msgBytes.length;
			}
			else if (body != null || messageBytes != null)
			{
				AMFDataList rootNodeList = body;
				long tc = timecode;
				int curRetAMFNumber = amfObj == null ? retAMFNumber : amfObj.getId();
				int streamSrc = src;
				int ct = getType();

				byte contents[] = null;
				int contentsLength = 0;

				if (messageBytes != null)
				{
					contents = this.messageBytes;
					contentsLength = contents.length;		
				}
				else if (rootNodeList != null)
				{
					int objectEncoding = 0;
					if(!this.isForceAMF0())
					{
						if(client != null)
							objectEncoding = client.getObjectEncoding();
						else if(netConnection != null)
							objectEncoding = netConnection.getObjectEncoding();
						else if(amfObj != null)
							objectEncoding = amfObj.getObjectEncoding();
					}
				
					// Serialize output chunks
					byte targetHeader[] = null;
					AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
					if(objectEncoding > 0)
					{
						if (ct == 20)
						{
							ct = 17;
							targetHeader = new byte[1];
							targetHeader[0] = (byte)0;
							serializeContext.setTargetEncoding(objectEncoding);
						}
						else if (ct == 19)
						{
							ct = 16;
							targetHeader = new byte[1];
							targetHeader[0] = (byte)0;
							serializeContext.setTargetEncoding(objectEncoding);
						}
					}
					contents = rootNodeList.serialize(serializeContext, targetHeader);
					contentsLength = contents.length;
				}

				byte data[] = new byte[12];
				boolean writeExtraTimecode = false;
				if (this.amfObj != null)
				{
					boolean writeHeader = amfObj.isNew() || forceHeaderWrite;
					amfObj.setNew(false);

					int rc2 = 1;	// count of the header	
					
					data[0] = (byte)(curRetAMFNumber & 0xff);
					
					if (writeHeader || amfObj.getSrc() != streamSrc)
					{
						data[8] = (byte)(streamSrc & 0xff);
						data[9] = (byte)((streamSrc >>8) & 0xff);
						data[10] = (byte)((streamSrc >>16) & 0xff);
						data[11] = (byte)((streamSrc >>24) & 0xff);

						amfObj.setSrc(streamSrc);
						rc2+=4;
					}
					
					// size
					data[4] = (byte)((contentsLength >>16) & 0xff);
					data[5] = (byte)((contentsLength >>8) & 0xff);
					data[6] = (byte)(contentsLength & 0xff);					
					// type
					data[7] = (byte)(ct);
					
					amfObj.setSize(contentsLength);
					amfObj.setType(ct);
					rc2+=4;
					
					// timecode is always written
					if (tc >= 16777215)
					{
						writeExtraTimecode = true;
						data[1] = (byte)255;
						data[2] = (byte)255;
						data[3] = (byte)255;
					}
					else
					{
						data[1] = (byte)((tc >>16) & 0xff);
						data[2] = (byte)((tc >>8) & 0xff);
						data[3] = (byte)(tc & 0xff);
					}
					
					amfObj.setTimecode(tc);
					rc2+=3;
					
					if (AMFObj.AMFDEBUGHEADERSIZE)
					{
						String msg = FileChunk.toString(16 + 114, "CNBACE]NBNMIK]CXHVOGsdhvthy[kqcuklj?77go;9Q7.")+rc2;
						if (rc2<=1+3)
							WMSLoggerFactory.getLogger(null).error(msg); 
						else 
							WMSLoggerFactory.getLogger(null).info(msg);
					}

					if (curRetAMFNumber >= 0x40) {
						int newRetAMFNumber = curRetAMFNumber - 64;
						int headerIDBytes = newRetAMFNumber > 255 ? 3 : 2;
						
						byte[] newHeader = new byte[headerIDBytes];
						switch(rc2)
						{
							case 1:	// 11 - no header fields
								newHeader[0] = (byte) ((0xc0) + (headerIDBytes-2));
								break;
							case 4:	// 10 - timecode only
								newHeader[0] = (byte) ((0x80) + (headerIDBytes-2));
								break;
							case 8:	// 01 - no src update
								newHeader[0] = (byte) ((0x40) + (headerIDBytes-2));
								break;
							case 12: // 00 - all changes
								newHeader[0] = (byte) ((0x00) + (headerIDBytes-2));
								break;
						}
			
						newHeader[1] = (byte) (newRetAMFNumber & 0xff);
						
						if (headerIDBytes == 3)
							newHeader[2] = (byte) ((newRetAMFNumber >> 8) & 0xff);
						
						output.write(newHeader, 0, newHeader.length);
						
						output.write(data, 1, rc2-1);	// de-dupe the default header
						rc += (rc2-1) + newHeader.length;
					}
					else
					{
						switch(rc2)
						{
							case 1:	// 11 - no header fields
								data[0] |= (byte) (0xc0);
								break;
							case 4:	// 10 - timecode only
								data[0] |= (byte) (0x80);
								break;
							case 8:	// 01 - no src update
								data[0] |= (byte) (0x40);
								break;
						}
						output.write(data, 0, rc2);
						rc += rc2;
					}
					
					if(writeExtraTimecode) {						
						data[0] = (byte)((tc >>24) & 0xff);
						data[1] = (byte)((tc >>16) & 0xff);
						data[2] = (byte)((tc >>8) & 0xff);
						data[3] = (byte)(tc & 0xff);
						output.write(data, 0, 4);
						rc += 4;
					}
				}
				else
				{
					AMFObj respObj = null;
					if (client != null)
						respObj = client.getResponseAMFObj(curRetAMFNumber);
				    else if (netConnection != null)
					    respObj = netConnection.getResponseAMFObj(curRetAMFNumber);
					
					if (respObj != null)
					{
						respObj.setSrc(streamSrc);
						respObj.setSize(contentsLength);
						respObj.setType(ct);
						respObj.setTimecode(tc);
					}

					if (tc >= 16777215)
					{
						writeExtraTimecode = true;
						data[1] = (byte)255;
						data[2] = (byte)255;
						data[3] = (byte)255;
					}
					else
					{
						data[1] = (byte)((tc >>16) & 0xff);
						data[2] = (byte)((tc >>8) & 0xff);
						data[3] = (byte)(tc & 0xff);
					}
									
					data[4] = (byte)((contentsLength >>16) & 0xff);
					data[5] = (byte)((contentsLength >>8) & 0xff);
					data[6] = (byte)(contentsLength & 0xff);					
					data[7] = (byte)(ct & 0xff);				
					data[8] = (byte)(streamSrc & 0xff);
					data[9] = (byte)((streamSrc >>8) & 0xff);
					data[10] = (byte)((streamSrc >>16) & 0xff);
					data[11] = (byte)((streamSrc >>24) & 0xff);
					
					if(curRetAMFNumber >= 0x40) {
						int newRetAMFNumber = curRetAMFNumber - 64;
						int headerIDBytes = newRetAMFNumber > 255 ? 3 : 2;
						
						byte[] newHeader = new byte[headerIDBytes];
						newHeader[0] = (byte) ((0x00) + (headerIDBytes-2));
						newHeader[1] = (byte) (newRetAMFNumber & 0xff);
						
						if (headerIDBytes == 3)
							newHeader[2] = (byte) ((newRetAMFNumber >> 8) & 0xff);
						
						output.write(newHeader, 0, newHeader.length);
						
						output.write(data, 1, data.length-1);	// de-dupe the default header
						rc += (data.length-1) + newHeader.length;
					}
					else
					{
						data[0] = (byte) (curRetAMFNumber & 0xff);
						output.write(data);
						rc += data.length;
					}

					if(writeExtraTimecode) {
						data[0] = (byte)((tc >>24) & 0xff);
						data[1] = (byte)((tc >>16) & 0xff);
						data[2] = (byte)((tc >>8) & 0xff);
						data[3] = (byte)(tc & 0xff);
						output.write(data,0, 4);
						rc += 4;
					}
				}
								
				bytePos=0;
				do {
					if (bytePos > 0) 
					{
						if (curRetAMFNumber >= 0x40)
						{
							int headerIDBytes = 2;
							
							int newRetAMFNumber = curRetAMFNumber - 64;
							if(newRetAMFNumber > 255)
								headerIDBytes = 3;
														
							byte[] newHeader = new byte[headerIDBytes];
							newHeader[0] = (byte) ((0xc0) + (headerIDBytes-2));
							newHeader[1] = (byte) (newRetAMFNumber & 0xff);
							
							if (headerIDBytes == 3)
								newHeader[2] = (byte) ((newRetAMFNumber >> 8) & 0xff);

							output.write(newHeader, 0, newHeader.length);							
							rc += newHeader.length;
						}
						else
						{
							byte newHeader[] = new byte[1];
							newHeader[0] = (byte) ((curRetAMFNumber & 0xff) | 0xc0);
							output.write(newHeader);
							rc+=newHeader.length;
						}
						
						if(writeExtraTimecode) 
						{
							data[0] = (byte)((tc >>24) & 0xff);
							data[1] = (byte)((tc >>16) & 0xff);
							data[2] = (byte)((tc >>8) & 0xff);
							data[3] = (byte)(tc & 0xff);
							output.write(data, 0, 4);						
							rc += 4;
						}
					}

					// get bytes in this packet
					bytesInFrame = outputChunkSize;
					if (bytesInFrame > (contentsLength-bytePos))
						bytesInFrame = contentsLength-bytePos;

					output.write(contents, bytePos, bytesInFrame);
					rc+=bytesInFrame;

					bytePos+=bytesInFrame;
					
				} while (bytePos != contentsLength);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.toString(-58 - 24, "y}yew3")+ex.toString());
			ex.printStackTrace();
		}

		return rc;
	}				
}
