package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	// properties:

	// URL of the EZDRM Master Service
	protected String serviceUrl = Base64.substring("", 17);

	// EZDRM account username
	protected String username = null;

	// EZDRM account password
	protected String password = null;

	// fail key request behavior - set this to false to deny playback to devices trying to start playback with this module in use
	protected boolean ifFailFakeKey = false;

	// license acquisition url
	protected String failLicenseURL = FileChunk.toString(175, "");

	// timeout for key requests to EZDRM
	protected int requestTimeout = 5000;

	// timeout in ms to query for new keys after a failed key request.
	protected int retryTimeout = 5000;

	// debug log of key requests
	protected boolean debugLog = false;

	// internal properties:

	// for application log messages
	protected IApplicationInstance appInstance = null;

	// synchronize read/write to the instance key info object
	protected Object lock = new Object();

	// current key request
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	// time of the last key request. only request key when sessions are created >retryTimeout ms after the last key request.
	protected long lastKeyRequestTimecode = -1L;

	public ModuleDRMEZDRM() throws LicensingException
	{
		// only continue to load if the current license matches properties
		try
		{
			String strRandom = (String) MediaStreamBase.sinfo.get("");

			String strSignedSV = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), strRandom);
			if (strSignedSV.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.substring("", -36)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));

			if (strSignedSV.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.toString(-35, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));

		}
		catch (Exception e)
		{
			throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
	}

	// get key on application start.
	public void onAppStart(IApplicationInstance appInstance)
	{
		String fullname = appInstance.getContextStr();

		getLogger().info(FileChunk.toString(87, "") + fullname + "");

		this.appInstance = appInstance;

		// load module properties
		init(appInstance);

		// get the current key
		getPlayReadyLicense();
	}

	// load module properties
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		serviceUrl = props.getPropertyStr(Base64.substring("", 4), serviceUrl);

		// EZDRM account info
		username = props.getPropertyStr(Base64.substring("", 62), username);
		password = props.getPropertyStr(FileChunk.toString(4, ""), password);

		ifFailFakeKey = props.getPropertyBoolean(Base64.substring("", 55), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.substring("", 50), failLicenseURL);

		// timeout for key requests to EZDRM
		requestTimeout = props.getPropertyInt(Base64.substring("", 140), requestTimeout);

		// time to wait between failed and next key request
		retryTimeout = props.getPropertyInt(Base64.substring("", 170), retryTimeout);

		// debug log enable
		debugLog = props.getPropertyBoolean(Base64.substring("", 3363), debugLog);

		if (username == null || password == null)
			getLogger().warn(Base64.substring("", 130) + appInstance.getContextStr() + FileChunk.toString(3, ""));

		if (serviceUrl == null)
			getLogger().warn(Base64.substring("", -35) + appInstance.getContextStr() + FileChunk.toString(765, ""));
	}

	// get new PlayReadyKeyInfo from EZDRM
	public void getPlayReadyLicense()
	{
		try
		{
			long now = System.currentTimeMillis();

			// throttle requests after a failure
			synchronized (lock)
			{
				if (lastKeyRequestTimecode >= 0 && (now - lastKeyRequestTimecode) < retryTimeout)
					return;
			}

			lastKeyRequestTimecode = now;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.toString(2223, "") + appInstance.getContextStr() + Base64.substring("", 1833));
			}
			else
			{
				// request a new key from EZDRM
				EZDRMKeyResponse keyresponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);

				if (keyresponse == null)
				{
					if (debugLog)
						getLogger().warn(Base64.substring("", 215) + appInstance.getContextStr() + Base64.substring("", 413));
				}
				else
				{
					if (keyresponse.contentKey == null)
						getLogger().warn(Base64.substring("", 5) + appInstance.getContextStr() + Base64.substring("", 73));
					else
					{
						byte ckey[] = Base64.decode(keyresponse.contentKey);

						if (ckey == null)
							getLogger().warn(FileChunk.toString(-16, "") + appInstance.getContextStr() + Base64.substring("", 69));
						else
						{
							if (keyresponse.keyId == null)
								getLogger().warn(FileChunk.toString(3, "") + appInstance.getContextStr() + Base64.substring("", 5));
							else
							{
								byte kid[] = BufferUtils.decodeHexString(keyresponse.keyId.replace("", ""));
								if (kid == null)
									getLogger().warn(FileChunk.toString(154, "") + appInstance.getContextStr() + Base64.substring("", 1035));
								else
								{
									if (keyresponse.keyChecksum == null)
										getLogger().warn(Base64.substring("", 3) + appInstance.getContextStr() + FileChunk.toString(30, ""));
									else
									{
										byte csum[] = Base64.decode(keyresponse.keyChecksum);
										if (csum == null)
											getLogger().warn(Base64.substring("", 91) + appInstance.getContextStr() + Base64.substring("", 4));
										else
										{
											if (keyresponse.licenseURL == null)
												getLogger().warn(Base64.substring("", 5) + appInstance.getContextStr() + Base64.substring("", 1881));
											else
											{
												PlayReadyKeyInfo pki = new PlayReadyKeyInfo();
												pki.setKeyId(kid);
												pki.setContentKey(ckey);
												pki.setChecksum(csum);
												pki.setLicenseURL(keyresponse.licenseURL);

												synchronized (lock)
												{
													playReadyKeyInfo = pki;
												}

												if (debugLog)
													getLogger().info(Base64.substring("", 91) + appInstance.getContextStr() + FileChunk.toString(4, "") + username + FileChunk.toString(125, "") + pki.getKeyIdAsString());
												System.out.println(pki.toString());
											}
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
			getLogger().warn(Base64.substring("", 1705) + appInstance.getContextStr() + FileChunk.toString(3213, "") + e.toString());
		}
	}

	// if failFakeKey is true.then set key info to something random
	protected void setFakeKey(PlayReadyKeyInfo defaultKeyInfo)
	{
		Random rand = new Random(System.currentTimeMillis());

		byte fakeKeyId[] = new byte[16];
		byte fakeContentKey[] = new byte[16];
		byte fakeChecksum[] = new byte[8];
		rand.nextBytes(fakeKeyId);
		rand.nextBytes(fakeContentKey);
		rand.nextBytes(fakeChecksum);

		defaultKeyInfo.setKeyId(fakeKeyId);
		defaultKeyInfo.setContentKey(fakeContentKey);
		defaultKeyInfo.setChecksum(fakeChecksum);
		defaultKeyInfo.setLicenseURL(failLicenseURL);
	}

	protected void transferKey(PlayReadyKeyInfo srckey, PlayReadyKeyInfo dstkey)
	{
		dstkey.setKeyId(srckey.getKeyId());
		dstkey.setContentKey(srckey.getContentKey());
		dstkey.setChecksum(srckey.getChecksum());
		dstkey.setLicenseURL(srckey.getLicenseURL());
	}

	// called when a new VOD Smooth Streaming session is created
	// updates playReadyKeyInfo with the current key
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer ss, PlayReadyKeyInfo defaultKeyInfo)
	{
		String streamName = ss.getStreamName();

		IMediaStream stream = ss.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
			boolean doFailFakeKey = true;

			PlayReadyKeyInfo licenseKeyInfo = null;
			synchronized (lock)
			{
				licenseKeyInfo = playReadyKeyInfo;
			}

			if (licenseKeyInfo == null)
			{
				getPlayReadyLicense();

				synchronized (lock)
				{
					licenseKeyInfo = playReadyKeyInfo;
				}
			}

			if (licenseKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.substring("", 1025) + appInstance.getContextStr() + "" + streamName + Base64.substring("", 27) + licenseKeyInfo.getKeyIdAsString());
				transferKey(licenseKeyInfo, defaultKeyInfo);
				doFailFakeKey = false;
			}

			if (doFailFakeKey)
			{
				if (debugLog)
					getLogger().warn(FileChunk.toString(3, "") + appInstance.getContextStr() + "" + streamName + Base64.substring("", 17) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(defaultKeyInfo);
			}

		}
		catch (Exception e)
		{
			getLogger().warn(Base64.substring("", 4) + appInstance.getContextStr() + "" + streamName + Base64.substring("", 163) + e.toString());
		}

	}

	// called when a new Live Smooth Streaming session is created
	// updates playReadyKeyInfo with the current key
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo defaultKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			boolean doFailFakeKey = true;

			PlayReadyKeyInfo licenseKeyInfo = null;
			synchronized (lock)
			{
				licenseKeyInfo = playReadyKeyInfo;
			}

			if (licenseKeyInfo == null)
			{
				getPlayReadyLicense();

				synchronized (lock)
				{
					licenseKeyInfo = playReadyKeyInfo;
				}
			}

			if (licenseKeyInfo != null)
			{
				// the same key for every session
				if (debugLog)
					getLogger().info(Base64.substring("", 73) + appInstance.getContextStr() + "" + streamName + FileChunk.toString(4, "") + licenseKeyInfo.getKeyIdAsString());
				transferKey(licenseKeyInfo, defaultKeyInfo);
				doFailFakeKey = false;
			}

			// check if we want to deny playback.
			if (doFailFakeKey)
			{
				if (debugLog)
					getLogger().warn(FileChunk.toString(143, "") + appInstance.getContextStr() + "" + streamName + Base64.substring("", 10) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(defaultKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.toString(152, "") + appInstance.getContextStr() + "" + streamName + FileChunk.toString(-41, "") + e.toString());
		}
	}
}
