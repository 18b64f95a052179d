/*
 * Builds the server side of an encrypted RTMP handshake. generateServerHandshake locates each
 * side's 128-byte Diffie-Hellman public value, writes a fresh server value into the response,
 * reads the client's value from its challenge and agrees a shared secret. setupRc4Encryption then
 * MACs each public value with that secret and installs one RC4 encrypter per direction on the
 * Client. Failures are logged and swallowed, not thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{

    /**
     * Sums the four bytes at 1532..1535 (max 1020), takes it mod 632 and adds 772, giving
     * 772..1403; e.g. bytes 1,2,3,4 sum to 10, giving 782. A 128-byte value placed there ends at
     * 1530 at most, just before the summed bytes.
     */
    private static int computeSecondDigestOffset(byte[] handshakeBytes, int offset)
    {
        int sum = 0;
        for (int i = 1532; i <= 1535; i++)
            sum += handshakeBytes[offset + i] & 0xff;
        int digestOffset = sum % 632;
        digestOffset += 772;
        return digestOffset;
    }

    /**
     * Same scheme over bytes 768..771, giving 8..639; e.g. a sum of 700 gives 68 + 8 = 76. A
     * 128-byte value placed there ends at 766 at most, before byte 768.
     */
    private static int computeFirstDigestOffset(byte[] handshakeBytes, int offset)
    {
        int sum = 0;
        for (int i = 768; i <= 771; i++)
            sum += handshakeBytes[offset + i] & 0xff;
        int digestOffset = sum % 632;
        digestOffset += 8;
        return digestOffset;
    }

    /**
     * Returns the MAC of data under _key, or null after logging if the algorithm or key is
     * rejected.
     */
    private static byte[] computeMac(byte[] data, byte[] _key)
    {
        byte[] buf = null;
        try
        {
            String macAlgorithm = Base64.substring("", 28);
            Mac mac = Mac.getInstance(macAlgorithm);
            SecretKeySpec signingKey = new SecretKeySpec(_key, FileChunk.toString(638 / 151, ""));
            mac.init(signingKey);
            mac.update(data);
            buf = mac.doFinal();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.toString(-17 - 14, "") + e.toString());
        }
        return buf;
    }

    private static void setupRc4Encryption(Client client, byte[] key2, byte[] localDHPubVal, byte[] rtmpDHSharedKey)
    {
        try
        {
            // client -> server
            byte[] key = computeMac(localDHPubVal, rtmpDHSharedKey);

            // Only the first 16 bytes of each MAC become an RC4 key.
            IRTMPEncrypt inEncrypter = new RC4();
            inEncrypter.setKey(key, 0, 16);
            client.setRTMPEncryptHandlerIn(inEncrypter);

            // server -> client
            byte[] keyDigedst = computeMac(key2, rtmpDHSharedKey);

            IRTMPEncrypt outEncrypter = new RC4();
            outEncrypter.setKey(keyDigedst, 0, 16);

            // Encrypting 1536 zero bytes and discarding them advances the outgoing keystream
            // before the encrypter is installed.
            byte[] temp = new byte[1536];
            outEncrypter.encrypt(temp, 0, temp.length);
            client.setRTMPEncryptHandlerOut(outEncrypter);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.substring("",9*49) + e.toString());
        }
    }

    /**
     * Echoes the client's handshake type, so both sides use the same offset scheme.
     */
    @Override
    public byte getServerHandshakeType(byte clientHandshakeType)
    {
        return clientHandshakeType;
    }

    @Override
    public void generateServerHandshake(byte[] serverResponse, Client client, byte[] clientChallenge, int clientOffset, int serverHandshakeType)
    {
        try
        {
            // The type picks one scheme for both buffers: above zero selects the 772-based
            // offsets, otherwise the 8-based ones. clientOffset becomes an absolute index into
            // clientChallenge.
            int serverOffset = (serverHandshakeType > 0) ? computeSecondDigestOffset(serverResponse, 0) : computeFirstDigestOffset(serverResponse, 0);

            if (serverHandshakeType > 0)
                clientOffset += computeSecondDigestOffset(clientChallenge, clientOffset);
            else
                clientOffset += computeFirstDigestOffset(clientChallenge, clientOffset);

            KeyPairGenerator dhKeyPairGen = null;
            KeyFactory dhKeyFac = null;
            KeyAgreement dhAgreement = null;
            DHPublicKeySpec dhPublicKeySpec = null;

            // The third argument caps the random private exponent at 1023 bits.
            DHParameterSpec dhSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
            dhKeyPairGen = KeyPairGenerator.getInstance(Base64.substring("",57 - 58));
            dhKeyPairGen.initialize(dhSpec);
            KeyPair dhKeyPair = dhKeyPairGen.genKeyPair();
            DHPublicKey dhPub = (DHPublicKey)dhKeyPair.getPublic();
            // toString(16) drops leading zeros, so the encoded value can be shorter than 128
            // bytes.
            byte[] serverPubVal = BufferUtils.decodeHexString(dhPub.getY().toString(16));

            if (serverPubVal != null)
            {
                // A short value is right-aligned in a zeroed 128-byte buffer, keeping the field
                // fixed-width.
                if (serverPubVal.length < 128)
                {
                    byte[] tmp = new byte[128];
                    System.arraycopy(serverPubVal, 0, tmp, 128 - serverPubVal.length, serverPubVal.length);
                    serverPubVal = tmp;
                }
                System.arraycopy(serverPubVal, 0, serverResponse, serverOffset, serverPubVal.length);

                // Leading zero bytes of the client's field are skipped before parsing it as a
                // number.
                int len = 0;
                while (clientChallenge[clientOffset + len] == 0) len++;

                byte[] clientPubVal = new byte[128 - len];
                System.arraycopy(clientChallenge, clientOffset + len, clientPubVal, 0, clientPubVal.length);

                dhKeyFac = KeyFactory.getInstance(FileChunk.toString(13 * 35, ""));
                dhPublicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientPubVal), 16),
                        RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
                DHPublicKey dhClientPub;
                dhClientPub = (DHPublicKey)dhKeyFac.generatePublic(dhPublicKeySpec);
                dhAgreement = KeyAgreement.getInstance(Base64.substring("",573 / 105));
                dhAgreement.init(dhKeyPair.getPrivate());
                dhAgreement.doPhase(dhClientPub, true);

                byte[] rtmpDHSharedKey = dhAgreement.generateSecret();

                // If zeros were stripped, the full 128-byte field is copied again, so the MAC
                // below always runs over the fixed-width value as the client sent it.
                if (clientPubVal.length != 128)
                {
                    clientPubVal = new byte[128];
                    System.arraycopy(clientChallenge, clientOffset, clientPubVal, 0, clientPubVal.length);
                }

                // The server's value keys the incoming encrypter and the client's value keys the
                // outgoing one.
                setupRc4Encryption(client, clientPubVal, serverPubVal, rtmpDHSharedKey);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.toString(21 - -7, "") + e.toString());
        }
    }

}
