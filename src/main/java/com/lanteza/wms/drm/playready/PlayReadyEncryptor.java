/*
 * Encrypts media chunks in one of two modes chosen by the key info's algorithm id. With id 1 a
 * block cipher turns counter blocks into a keystream that is XORed over the data; with id 2
 * cipher-block chaining runs over the whole blocks of each chunk. init must be called first to
 * load the content key, seed a random 64-bit counter and create the cipher. Each sample then
 * begins with startEncrypt, which returns the IV and resets the block index, followed by
 * encryptChunk calls. Errors are logged and reported as a null result rather than thrown.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Because this flag is static, provider registration runs once per class loader across all
	 * instances; it is cleared even when registration fails, so a failure is not retried.
	 */
	public static boolean initProvider = true;

    public static final int CTR_IVSIZESMALL = 8;
    public static final int CTR_IVSIZELARGE = 16;

    private SecretKeySpec secretKey = null;
    private Cipher cipher = null;

    private PlayReadyKeyInfo keyInfo = null;

    /**
     * Seeded randomly in init and incremented by startEncrypt, so each sample gets a new IV.
     */
    private long counter = 0;
    /**
     * Counts cipher blocks within the current sample; it carries over between encryptChunk calls
     * and is reset only by startEncrypt.
     */
    private int blockIndex = 0;
    private byte[] iv = null;

    private int algorithmId = 1;
    private int blockSize = 16;
    /**
     * Bytes 0 to 7 hold the sample IV, bytes 8 to 12 stay zero as allocated, and bytes 13 to 15
     * take the block index.
     */
    private byte[] counterBlock = new byte[CTR_IVSIZELARGE];
    private byte[] keyStream = new byte[16];
    
    private final void ensureBouncyCastleProvider()
    {
    	if (initProvider)
    	{
        	try
        	{
        		SystemUtils.addBouncyCastleSecurityProvider();
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(FileChunk.toString(1236 / 251, "")+e.toString());
        	}
        	initProvider = false;
    	}
    }

    public void init(PlayReadyKeyInfo keyInfo)
    {
    	this.keyInfo = keyInfo;
    	this.algorithmId = keyInfo.getAlgorithmId();

    	ensureBouncyCastleProvider();

		SecureRandom r = new SecureRandom();
    	byte[] iv = new byte[8];
    	r.nextBytes(iv);
    	// The eight random bytes become the starting counter, so separate encryptor instances
    	// start from unrelated IVs.
    	counter = BufferUtils.byteArrayToLong(iv);

        byte[] key = keyInfo.getContentKey();

        secretKey = new SecretKeySpec(key, FileChunk.toString(39 - 9, "")); 
        
        try
        {
	        switch (algorithmId)
	        {
	    	    // In counter mode the cipher is initialized once here without an IV, since it only
	    	    // encrypts counter blocks to make keystream.
	    	    case 1:
	    	    	cipher = Cipher.getInstance(FileChunk.toString(-34 - -42, ""), "");
	    	    	cipher.init(Cipher.ENCRYPT_MODE, secretKey);		    	    	
		            break;
	    	    // Chaining mode only creates the cipher here; encryptCbc initializes it on each
	    	    // chunk with the current IV.
	    	    case 2:
	    	    	cipher = Cipher.getInstance(Base64.substring("", 94 + 10), ""); 
	    	    	break;
	    	    // An unknown id is only logged and leaves cipher null; encryptChunk then returns
	    	    // null for that id.
	    	    default:
	    	    	WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.toString(19 + 45, "")+algorithmId);
	    	    	break;    	    	
	        }
        }
	    catch (Exception e)
	    {
    		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.substring("", 17 * 49)+e.toString());	    	
	    }
    }
    
    private final byte[] buildCounterBlock(long counter)
    {
    	byte[] bytes = null;

    	switch (algorithmId)
	    {
	    	case 1:
	    		bytes = new byte[CTR_IVSIZESMALL];
	        	BufferUtils.longToByteArray(counter,bytes,0,8);
	        	break; 
	    	// The 16-byte IV repeats the same 8-byte counter in both halves.
	    	case 2:
	    		bytes = new byte[CTR_IVSIZELARGE];
    	    	BufferUtils.longToByteArray(counter,bytes,0,8);
    	    	BufferUtils.longToByteArray(counter,bytes,8,8);
    	    	break;
        }
    	
    	// Any other id returns null.
    	return bytes;
    }

    public byte[] startEncrypt()
    {
    	iv = buildCounterBlock(this.counter);
    	
    	// Only the first eight IV bytes seed the counter block, whichever mode is used.
    	System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
    	this.counter = this.counter + 1;
    	this.blockIndex = 0;
    	
    	return this.iv;
    }

    public void stopEncrypt()
    {
		;
    }
    
    private final byte[] encryptCbc(byte[] buf, int start, int len)
    {
    	byte[] output = new byte[len];

    	System.arraycopy(buf, start, output, 0, output.length);

        try
        {
        	// Reinitializing with the sample IV on every call makes each chunk start a fresh chain
        	// instead of continuing the previous chunk's chain.
        	cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        	// a trailing partial block stays unencrypted
        	int blockSize = (len/16)*16;
        	// Example: len 40 gives 32, so bytes 0 to 31 are encrypted and bytes 32 to 39 keep the
        	// copied plaintext; a len below 16 encrypts nothing.
        	cipher.doFinal(buf, start, blockSize, output, 0);
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.toString(1279 / 246, "")+e.toString());
    		output = null;
    	}

        return output;
	}
    
    public void startSegment()
    {
    	;
    }

    private final byte[] encryptCtr(byte[] buf, int start, int len)
    {
    	byte[] output = new byte[len];

    	System.arraycopy(buf, start, output, 0, output.length);
  	
        try
        {
            int offset = 0;
            // the low 24 bits of the block index fill the last three counter bytes
            counterBlock[13] = (byte)((blockIndex >> 16) & 255);
            counterBlock[14] = (byte)((blockIndex >> 8) & 255);
            counterBlock[15] = (byte)(blockIndex & 255);
            int cbLen;
            
            // Each pass encrypts the counter block into keyStream and XORs it over up to blockSize
            // bytes. With blockSize 16 and len 20, the passes cover 16 and then 4 bytes, and
            // blockIndex grows by 2.
            do
            {
            	cbLen = blockSize;
                if (offset + cbLen > len)
                {
                	cbLen = len - offset;
                }

                cipher.update(counterBlock, 0, counterBlock.length, keyStream, 0);
                for (int i=0;i<cbLen;i++)
                {
                	output[offset+i] = (byte) (keyStream[i] ^ buf[start+i]);
                }
                blockIndex++;

                counterBlock[13] = (byte)((blockIndex >> 16) & 255);
                counterBlock[14] = (byte)((blockIndex >> 8) & 255);
                counterBlock[15] = (byte)(blockIndex & 255);
                offset += cbLen;
                // start advances with offset so that buf is read at the same position output is
                // written.
                start += cbLen;
            } while (offset < len);
        }
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.substring("", 795 / 147)+e.toString());
    		e.printStackTrace();
    		output = null;
    	}
        
        return output;
    }
    
    public byte[] encryptChunk(byte[] buf, int start, int len)
    {
        byte[] output = null;
    	
	    // Id 1 selects counter mode and id 2 chaining mode; any other id gives null.
	    switch (algorithmId)
	    {
	    	case 1:
	    		output = encryptCtr(buf, start, len); 
	    		break;
	    	case 2:
	    		output = encryptCbc(buf, start, len);
	    		break;
	    	default:
	    		break;
        }
	    return output;
    }

	public PlayReadyKeyInfo getKeyInfo() {
		return keyInfo;
	}

	public int getAlgorithmId() {
		return algorithmId;
	}

	/**
	 * The new id is read by buildCounterBlock and encryptChunk on each call, but the cipher
	 * created in init is not rebuilt.
	 */
	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets the counter-mode step between blocks; chaining mode always works in 16-byte blocks.
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
}
