package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	// The cipher names are hidden (PlayReadyEncryptor.java:73 and :77 "Cipher.getInstance(..., "")"), so no
	// cipher is made and each encryption fails: the sample is refused instead of being passed on in clear.
	@Test
	public void failedEncryptionGivesNoPlaintext()
	{
		byte[] sample = new byte[40];
		for (int algorithmId : new int[] {PlayReadyKeyInfo.ALGORITHMID_CTR, PlayReadyKeyInfo.ALGORITHMID_CBC})
		{
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setContentKey(new byte[16]);
			keyInfo.setAlgorithmId(algorithmId);
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			encryptor.startEncrypt();
			assertNull(encryptor.encryptChunk(sample, 0, sample.length));
		}
	}
}
