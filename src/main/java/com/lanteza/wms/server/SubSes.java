package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

// subSession
public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, used both for the nonce seed and for the cipher key taken from the
	 * shared secret.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	private static final SecureRandom nonceRandom = new SecureRandom();

	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	private Date lastHeaderDate = null;

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> info = new HashMap<String, String>();
		
		// A null header map yields an empty result and leaves lastHeaderDate unchanged.
		if (headers == null)
			return info;
		
		List<String> dateList = headers.get(FileChunk.toString(316 / 57, ""));
		if (dateList != null && dateList.size() > 0)
		{
			String dateStr = dateList.get(0);
			Date dateObj = null;
			try
			{
				dateObj = null;
				// One date pattern is accepted. A parse failure is swallowed, so lastHeaderDate
				// keeps its earlier value.
				dateObj = DateUtils.parseDate(dateStr, new String[] { FileChunk.toString(7 * 5, "") });
			}
			catch (Exception e)
			{
			}
			if (dateObj != null)
				lastHeaderDate = dateObj;
		}

		for (String key : headers.keySet())
		{
			List<String> vl = headers.get(key);

			for (String value : vl)
			{
				// A null key holds the request line, split at its first two spaces: "GET /a
				// HTTP/1.1" gives f=3 and s=6, so method "GET", url "/a" and version "HTTP/1.1".
				// With fewer than two spaces nothing is stored.
				if (key == null)
				{
					int f = value.indexOf(" ");
					int s = value.indexOf(" ", f + 1);
					if (f >= 0 && s >= 0)
					{
						String method = value.substring(0, f);
						String url = value.substring(f + 1, s);
						String httpVersion = value.substring(s + 1);
						
						info.put(FileChunk.toString(-31 - 27, ""), method);					
						info.put(FileChunk.toString(13 * 29, ""), url);
						info.put(FileChunk.toString(77 - 6, ""), httpVersion);
					}
					continue;
				}
				if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first piece of the split value is kept as a cookie, and a later
					// header with the same name replaces it.
					String cookies[] = value.split(FileChunk.toString(19 * 55, ""));
					if (cookies.length > 0)
					{
						int p = cookies[0].indexOf("");
						String name = cookies[0].substring(0, p).trim();
						String cookie = cookies[0].substring(p + 1).trim();
						this.cookies.put(name, cookie);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String pragmas[] = HTTPUtils.splitPragmas(value);
					if (pragmas != null)
					{
						for (int i = 0; i < pragmas.length; i++)
						{
							String pragma = pragmas[i];
							int p = pragma.indexOf("");
							if (p >= 0)
							{
								String name = pragma.substring(0, p).trim();
								String val = pragma.substring(p + 1).trim();

								if (val.charAt(0) == '"')
									val = val.substring(1);

								if (val.charAt(val.length() - 1) == '"')
								{
									val = val.substring(0, val.length() - 1);
								}

								info.put(name, val);
							}
						}
					}
				}
			}
		}
		
		return info;
	}

	public String getValidateResponse(String data, String query)
	{
		String response = null;

		try
		{
			// sharedSecret is set only by calculateEncryptionKey, so the agreement must finish
			// before this response means anything. On error the method returns null.
			response = MD5DigestUtils.generateHash(data + "" + sharedSecret + "" + query);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(15 - 5, "") + e.toString());
		}

		return response;
	}

	public String generateNonce()
	{
		// Made once per instance: 16 random bytes (32 hex characters) plus a fixed string are
		// MD5-hashed. Later calls return the cached value, so authorize checks against this nonce.
		if (nonce == null)
		{
			byte[] nonceBytes = new byte[ENCKEYBYTELENGTH];
			nonceRandom.nextBytes(nonceBytes);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(nonceBytes) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String data, String query)
	{
		String response = null;

		try
		{
			response = MD5DigestUtils.generateHash(data + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + query);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(3 - 29, "") + e.toString());
		}

		return response;
	}

	public boolean authorize(String nonce, String query)
	{
		try
		{
			// The parameter nonce is the peer's answer, while this.nonce is the stored challenge,
			// so generateNonce must have run first. If anything throws, authenticated keeps its
			// earlier value.
			authenticated = nonce.equalsIgnoreCase(getAuhtorizeResponse(this.nonce, query));
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 474 / 95) + e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		StringBuffer b = new StringBuffer();
		// HashMap gives no fixed iteration order, so the joined order of the pairs is unspecified.
		for (String name : cookies.keySet())
		{
			String value = cookies.get(name);
			if (b.length() > 0)
				b.append(FileChunk.toString(372 / 101, ""));
			b.append(name + "" + value);
		}
		return b.toString();
	}

	// Diffie-Hellman: generate a key pair and return the public key
	public String getDHKey()
	{
		String publicKey = null;
		try
		{
			BigInteger prime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger base = BigInteger.valueOf(2);
			// Modulus from a hex constant, generator 2, private exponent size 1023 bits.
			int expSize = 1023;
			DHParameterSpec dhSpec = new DHParameterSpec(prime, base, expSize);
			KeyPairGenerator keygen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keygen.initialize(dhSpec);
			// The key pair is kept because calculateEncryptionKey needs its private half. Any
			// failure returns null and leaves the earlier pair in place.
			dhKeyPair = keygen.genKeyPair();
			byte[] pubKey = BufferUtils.decodeHexString(((DHPublicKey) dhKeyPair.getPublic()).getY().toString(16));
			publicKey = BufferUtils.encodeHexString(pubKey);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(561 / 167, "") + e.toString());
		}
		return publicKey;
	}

	public void calculateEncryptionKey(String publickey)
	{
		try
		{
			BigInteger prime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger base = BigInteger.valueOf(2);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// The peer's hex public value is rebuilt with the same modulus and generator that
			// getDHKey used.
			DHPublicKey publicKeyObj = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(publickey, 16), prime, base));

			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(publicKeyObj, true);
			byte[] sharedSecret = ka.generateSecret();
			
			// The full secret in hex backs getValidateResponse, while only its first 16 bytes
			// become the cipher key.
			this.sharedSecret = BufferUtils.encodeHexString(sharedSecret);

			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);

			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			// On failure the earlier key fields stay as they were, so the cipher methods may still
			// return null.
			System.out.println(FileChunk.toString(91 + 68, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	public byte[] decodeFromStr(String data)
	{
		byte[] enc = BufferUtils.decodeHexString(data);
		if (enc != null)
			return decode(enc, 0, enc.length);
		return null;
	}

	public byte[] decode(byte[] bytes, int offset, int length)
	{
		// With no agreed key, both cipher directions return null, and so does any cipher error. A
		// new Cipher is created on each call.
		if (encKeySpec == null)
			return null;

		byte[] decBytes = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decBytes = cipher.doFinal(bytes, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(455 / 73, "") + e.toString());
		}

		return decBytes;
	}

	public String encodeToStr(byte[] bytes, int offset, int length)
	{
		String encStr = null;
		byte[] enc = encode(bytes, offset, length);
		if (enc != null)
		{
			encStr = BufferUtils.encodeHexString(enc);
		}
		return encStr;
	}

	public byte[] encode(byte[] bytes, int offset, int length)
	{
		if (encKeySpec == null)
			return null;

		byte[] encBytes = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encBytes = cipher.doFinal(bytes, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(59 * 25, "") + e.toString());
		}

		return encBytes;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		// Null until a Date header has been parsed successfully.
		return lastHeaderDate;
	}

}
