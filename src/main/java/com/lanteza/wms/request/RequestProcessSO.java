/*
 * Decodes one shared-object request payload and hands each event in it to SharedObjectActions. A
 * header comes first: the shared-object name, then three ints, of which only the second is used,
 * as the persistence flag. After the header, events repeat as a one-byte opcode, a four-byte
 * length and a body. The loop reads events until the data runs out. A single deserialization
 * context is shared by every event in the payload.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO 
{
	public RequestProcessSO()
	{
	}

	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] data = function.getData();
		ByteArrayInputStream baInput = new ByteArrayInputStream(data);
		DataInputStream dataInput = new DataInputStream(baInput);
		
		try
		{
			// For any type other than 19, one leading byte sits before the name and is skipped.
			if (function.getType() != 19)
				dataInput.read();
			
			String soName = dataInput.readUTF();

			dataInput.readInt();	// version
			// Only the value 2 marks the object as persistent; any other value gives false.
			boolean persist = dataInput.readInt()==2;
			dataInput.readInt();
			
			byte opCode = 0;
			int soLength = 0;
			
			byte[] contents = null;
				
			// The context is created once per payload, so every event below is decoded with the
			// same object.
			AMFDataContextDeserialize ctxDeserialize = AMFData.createContextDeserialize();
			// The loop has no exit test; reading past the end throws EOFException, which is caught
			// and ignored as normal termination.
			while (true)
			{
				opCode = dataInput.readByte();
	
				// Only setattr and send use this length, to size their value bytes; the other
				// cases ignore it.
				soLength = dataInput.readInt();
	
				switch (opCode)
				{
					case 1:	// connect
						SharedObjectActions.connect(client,soName,persist,ctxDeserialize);
						break;
					case 2:	// disconnect
						SharedObjectActions.disconnect(client,soName,persist,ctxDeserialize);
						break;
					case 3:	// setattr
					{
						// Bytes consumed are measured as the drop in available(), taken before and
						// after the reads.
						int keyStart = dataInput.available();
						String key = dataInput.readUTF();
						// The key was written with a 2-byte length prefix, so the value length is
						// the event length minus the key's encoded bytes and that prefix; e.g.
						// length 10 with key "ab" leaves 6.
						int valLength = soLength-(keyStart-dataInput.available());
						if (valLength > 0)
						{
							// The value is clamped to the bytes left, so a length of 20 with 8
							// bytes remaining reads 8.
							contents = new byte[Math.min(valLength, dataInput.available())];
							dataInput.read(contents);
						}
						else
						{
							contents = null;
						}
	
						SharedObjectActions.setValue(client,soName,persist,key, contents, ctxDeserialize);       
						break;
					}
					case 6:	// send
						int sendStart = dataInput.available();
						// One byte before the method name is read and discarded.
						dataInput.readByte();
						String methodName = dataInput.readUTF();
	
						// Here the skipped type byte plus the 2-byte name prefix and the encoded
						// name bytes are subtracted.
						int valLength = soLength-(sendStart-dataInput.available());
						if (valLength > 0)
						{
							contents = new byte[Math.min(valLength, dataInput.available())];
							dataInput.read(contents);
						}
						else
						{
							contents = null;
						}
	
						SharedObjectActions.send(client,soName,persist,methodName,contents, ctxDeserialize);
						break;
					case 10:	// delete attribute
						String delKey = dataInput.readUTF();
						SharedObjectActions.delete(client, soName, persist, delKey, ctxDeserialize);
						break;
					// Unknown opcodes are logged, and none of their body bytes are consumed.
					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(
										FileChunk.toString(8 + 22, "|~d!c`plii(@N1,")+opCode);
						break;
				}
			}
		}
		catch (EOFException ex)
		{
		}
		catch (Exception ex)
		{
			// Any other failure ends processing after logging; events already dispatched are not
			// undone here.
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.toString(51 * 43, "tjvw`br\"9")+ex.getMessage());
		}	
	}
}
