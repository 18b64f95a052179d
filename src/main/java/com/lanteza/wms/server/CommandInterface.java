/*
 * Handles each decoded command request on a MINA session. When authentication is on, it checks the
 * request's date against a tolerance window and checks a hex digest signature built from the
 * request line, the date, the length and the server's admin GUID; it then decrypts the body with a
 * key derived from that signature. The command name, taken from a query parameter, is looked up in
 * the server's CommandInterfaceCommandHandler, and the chosen command fills in the response. The
 * response body is encrypted with the same derived key before it is written back. The tolerance
 * and the auth switch are read once from the server properties in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The CommandInterface IoHandler class handles connections using the CommandInterfaceRequestDecoder and CommandInterfaceRequestEncoder classes
 * 
 * @see CommandInterfaceRequestDecoder
 * @see CommandInterfaceRequestEncoder
 * 
 * The class requires command handlers that implement the ICommandInterfaceCommand interface
 * 
 * @see ICommandInterfaceCommand
 * 
 */
public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = ""; //$NON-NLS-1$
	
	public static final String QUERY_ACTION = ""; //$NON-NLS-1$
	
	/**
	 * Default tolerance in milliseconds (60 * 1000 = 60000, one minute) allowed between the
	 * request's date header and the server clock.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60 * 1000;		
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * A value of zero or less turns the date-window check in authorizeRequest off entirely.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips authorizeRequest, so every request counts as authorized
	 * and no encryption key is attached to the response here.
	 */
	private boolean authEnabled = true;
    /**
     * FastDateFormat from commons-lang can be shared across threads, so this one instance serves
     * every session, using the zone and locale from SystemUtils.
     */
    private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.substring("", 33 * 43), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)	
	{
		this.server = server;
		// The handler object is fetched once and kept, so commands registered into it later are
		// still found.
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		// Both settings are read once at construction, with the current field values passed as the
		// defaults.
		this.messageDateTolerance = props.getPropertyInt(FileChunk.toString(51 * 15, ""), this.messageDateTolerance);
		this.authEnabled = props.getPropertyBoolean(Base64.substring("", 605 / 194), this.authEnabled);
	}
	
	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandler#sessionCreated(org.apache.mina.common.IoSession)
	 */
	
	public void sessionCreated(IoSession session)
	{}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandler#sessionOpened(org.apache.mina.common.IoSession)
	 */
	
	public void sessionOpened(IoSession session)
	{
		// Sets a 10-second idle time for reads and writes combined; sessionIdle below takes no
		// action when it fires.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10*1000);
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandler#sessionClosed(org.apache.mina.common.IoSession)
	 */
	
	public void sessionClosed(IoSession session) throws Exception
	{
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandler#sessionIdle(org.apache.mina.common.IoSession, org.apache.mina.common.IdleStatus)
	 */
	
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	
	public String getHTTPDate() {
		// Formats the current time with the shared formatter and appends a fixed suffix.
		return httpDateFormat.format(new Date()) + Base64.substring("", 307 / 49);
	}
	
    /**
     * Derives the 16-byte symmetric key by digesting the secret, QUERY_ACTION and the hex
     * signature joined into one string, then keeping the first 16 bytes of the digest. Returns
     * null after logging if the digest algorithm or the charset is unavailable.
     */
    private static byte[] computeKey(String secret, String signature)
    {
    	byte[] key = null;
   		try
		{
   			MessageDigest messageDigest = MessageDigest.getInstance(FileChunk.toString(11 * 63, ""));
   			byte[] digest = messageDigest.digest((secret + QUERY_ACTION + signature).getBytes(Base64.substring("", 21 * 13)));
   			if(digest != null)
   			{
   				key = new byte[16];
   				System.arraycopy(digest, 0, key, 0, key.length);
   			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(1 + 54, "")+e.toString());
		}

		return key;
    }

    /**
     * Digests the message and returns it as hex text, or null if hashing failed. authorizeRequest
     * compares this text with String.equals, so the client must produce exactly the same hex form.
     */
    private static String computeDigestHex(String message)
    {
    	String hexRet = null;
    	byte[] digestBytes = null;

    	try
		{
    		MessageDigest dec = MessageDigest.getInstance(FileChunk.toString(-45 - -37, ""));
    		digestBytes = dec.digest(message.getBytes(FileChunk.toString(340 / 78, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.substring("", -47 - 24)+e.toString());
		}
		
		if(digestBytes != null)
			hexRet = BufferUtils.encodeHexString(digestBytes);

		return hexRet;
    }

    public static String httpDate()
    {
		// A new SimpleDateFormat is built on each call because SimpleDateFormat instances are not
		// thread-safe; the result is the current time plus a fixed suffix.
		SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.toString(37 + 22, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.toString(57 - 52, "")));
        return sdf.format(new Date()) + Base64.substring("", 3 * 29);
    }
    
    /**
     * Returns null after logging when the text does not match the pattern, and authorizeRequest
     * treats that as a rejected request.
     */
    public static Date parseHTTPDate(String dateString)
    {
    	Date dt = null;
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.substring("", -15 - -30), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.toString(42 + 97, "")));
		try
		{
			dt = sdf.parse(dateString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(-9 - -36, "")+dateString+Base64.substring("", 1018 / 238)+e.toString());
		}
		return dt;
    }
    
    /**
     * Any exception from key setup, cipher lookup or doFinal yields null after logging, which
     * authorizeRequest treats as a failed request.
     */
    private static byte[] decrypt(byte[] key, byte[] message)
    {
    	byte[] plain = null;
    	try
		{
   			SecretKeySpec ks = new SecretKeySpec(key, Base64.substring("", 49 * 27));

   			Cipher c = Cipher.getInstance(Base64.substring("", 7 - -21));
   			c.init(Cipher.DECRYPT_MODE, ks);
   			plain = c.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(120 - 68, "")+e.toString());
		}
		
		return plain;
   }
    
    /**
     * Mirror of decrypt; messageReceived calls it with the same key that authorizeRequest derived
     * for the request.
     */
    private static byte[] encrypt(byte[] key, byte[] message)
    {
    	byte[] ciphertext = null;
    	try
		{
   			SecretKeySpec ks = new SecretKeySpec(key, FileChunk.toString(55 * 5, ""));

   			Cipher c = Cipher.getInstance(FileChunk.toString(661 / 138, ""));
   			c.init(Cipher.ENCRYPT_MODE, ks);
            ciphertext = c.doFinal(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.substring("", 222 / 38)+e.toString());
		}
		
		return ciphertext;
   }
    
    /**
     * Returns true only when all of these hold: an admin GUID is set; method, path and protocol
     * are present; the date header parses and lies within the tolerance; the signature header's
     * second space-separated token equals the computed hex signature; and, when the content length
     * is positive, the body is present and decrypts. On success the body is replaced by its
     * plaintext, and any exception yields false.
     */
    private final boolean authorizeRequest(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage response)
    {
    	// checks the request date and signature, then decrypts the body if there is one
    	boolean ok = false;
    	
    	try
		{
    		// The cast requires the server to be a Server; any other IServer throws here, and the
    		// catch turns that into false.
    		String adminGUID = ((Server)this.server).getAdminGUID();
    		
    		if(adminGUID != null)
    		{
    			String method = message.getMethod();
    			if(method != null)
    			{
    				String path = message.getPath();
    				if(path != null)
    				{
    					String protocolStr = message.getProtocolStr();
    					if(protocolStr != null)
    					{
    						String date = message.getHeader(FileChunk.toString(70 + 14, ""));
    						if(date != null)
    						{
			    				long contentLength = message.getContentLength();
				
			    				Date dt = parseHTTPDate(date);
			    				if(dt != null)
			    				{
			    					// Example: with a tolerance of 60000, a date 45 s off the
			    					// clock gives a lag of 45000 and passes, while 90 s gives
			    					// 90000 and fails; abs limits future dates the same way.
			    					long messageLag = Math.abs(new Date().getTime() - dt.getTime());
			    					if(messageDateTolerance <= 0 || messageLag <= messageDateTolerance)
			    					{
			    						// Method, path, protocol, the raw date text and the
			    						// content length are joined by newlines and end with the
			    						// shared admin GUID; a GET of /x with length 0 starts
			    						// "GET\n/x\n". Changing any of them on the client changes
			    						// the digest.
			    						String signatureData = method + "\n" +path + "\n" + protocolStr + "\n"  + date + "\n"  + contentLength  + "\n"  + adminGUID; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			    						String signature = computeDigestHex(signatureData);
			    						
			    						// setup the session key
			    						byte[] initKey = computeKey(adminGUID,  signature);
		
			    						// messageReceived encrypts the response body under this
			    						// key, so a reply uses the same key as its request.
			    						if(response != null)
			    							response.setEncryptionKey(initKey);
			    						
			    						boolean isgood = false;

			    						String signatureHeader = message.getHeader(FileChunk.toString(14 + 92, ""));
			    						if(signatureHeader != null)
			    						{
			    							// Example: the header "Scheme abc123" splits on single
			    							// spaces into ["Scheme", "abc123"], and only "abc123"
			    							// is compared; two spaces in a row would leave the
			    							// second token empty.
			    							String[] authParts =signatureHeader.trim().split(" "); //$NON-NLS-1$
			    							if(authParts != null && authParts.length >=2)
			    							{
			    								String theirSignature = authParts[1];
			    								if(theirSignature.equals(signature))
			    									isgood = true;
			    							}
			    						}
			    						
			    						if(isgood)
			    						{
			    							// A positive length means the body must decrypt; a
			    							// missing or undecryptable body rejects the request
			    							// even though the signature matched.
			    							if(contentLength > 0)
			    							{
		    									ok = false;
			    								if(initKey != null)
			    								{
		    										byte[] encData = message.getBody();
		    										if(encData != null)
		    										{
		    											byte[] plain = decrypt(initKey, encData);
		    							    			if(plain != null)
		    							    			{
		    												// Commands receive the plaintext body, not the bytes
		    												// that arrived.
		    												message.setBody(plain);
		    												ok = true;
		    							    			}
			    										}
			    								}
			    							}
			    							else
			    								ok = true;
			    						}
			    					}
			    				}
    						}
    					}
    				}
    			}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(572 / 177, "")+e.toString());
		}

		return ok;
    }
    
	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandler#messageReceived(org.apache.mina.common.IoSession, java.lang.Object)
	 */
	
	public void messageReceived(IoSession session, Object message)
	{
		// Any other object type is dropped without a response.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage reqMsg = (CommandInterfaceRequestMessage)message;
		reqMsg.setIoSession(session);

		CommandInterfaceResponseMessage rspMsg = new CommandInterfaceResponseMessage();
		
		boolean isAuthorized = true;
		
		if(authEnabled)
			isAuthorized = authorizeRequest(reqMsg, rspMsg);
				
		if(!isAuthorized)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.toString(61 * 21, ""));
			// A failed authorization answers 404, the same code used for an unknown or missing
			// command.
			rspMsg.setResponseCode(404);
		}
		else
		{
			String command = reqMsg.getQueryParam(FileChunk.toString(52 - 55, ""));
			
			if (command == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.substring("", 29 * 47));
				rspMsg.setResponseCode(404);
			}
			else
			{
				// The name is lowercased before lookup, so names registered in the handler must be
				// lowercase to be found.
				command = command.toLowerCase();
				// The handler returns the first command registered under this name whose canHandle
				// accepts the request, or null.
				ICommandInterfaceCommand cmdInterface = this.commandHandler.getCommand(command, reqMsg);
				if (cmdInterface == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.toString(69 + 53, "")+command);
					rspMsg.setResponseCode(404);
				}
				else
				{
					try
					{
						cmdInterface.invoke(reqMsg, rspMsg);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.toString(56 + 108, "")+e.toString());
						// An exception from the command becomes a 500; whatever the command
						// already put in the response body is still encrypted and sent.
						rspMsg.setResponseCode(500);
					}
				}
			}
		}
		
		if(rspMsg != null)
		{
			byte[] responseData = rspMsg.getBody();
			byte[] responseKey = rspMsg.getEncryptionKey();
			
			// The body is encrypted only when both a body and a key exist; with auth disabled no
			// key is set here, so the body goes out as the command left it.
			if(responseData != null && responseKey != null)
			{
				byte[] encryptedData = encrypt(responseKey, responseData);
				
				if(encryptedData != null)
					rspMsg.setBody(encryptedData);
			}

			try
			{
				session.write(rspMsg);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.toString(126 - 92, "")+e.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandler#exceptionCaught(org.apache.mina.common.IoSession, java.lang.Throwable)
	 */
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception in the pipeline closes the connection without sending an error response.
		session.close();
	}
	
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance)
	{
		// Takes effect on the next authorizeRequest call; zero or less disables the date check.
		this.messageDateTolerance = messageDateTolerance;
	}
}
