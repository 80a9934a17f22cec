/*
 * Adapts the JDK's MessageDigest to the Digest interface by passing every call straight through to
 * one MD5 instance held for the object's lifetime. Input is fed with update, and doFinal then
 * writes the 16-byte result and leaves the instance ready for new input.
 */
package CheckPoint.ICS.Crypto.Digests;

import CheckPoint.ICS.Crypto.Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as a Digest; the hashing itself is done by the JDK's MessageDigest.
 */
public class MD5Digest implements Digest
{
    /**
     * MessageDigest keeps running state, so one MD5Digest must not be fed from two threads at
     * once.
     */
    private final MessageDigest _md5;

    public MD5Digest()
    {
        try
        {
            _md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform is required to provide MD5
            throw new IllegalStateException(e);
        }
    }

    public String getAlgorithmName()
    {
        return "MD5";
    }

    public int getDigestSize()
    {
        return _md5.getDigestLength();
    }

    public void update(byte in)
    {
        _md5.update(in);
    }

    public void update(byte[] in, int inOff, int len)
    {
        _md5.update(in, inOff, len);
    }

    /**
     * Writes the digest at outOff, returns its length and resets for new input.
     */
    public int doFinal(byte[] out, int outOff)
    {
        // digest() also resets the instance, which is what leaves doFinal ready for new input. out
        // needs at least 16 free bytes from outOff, or arraycopy throws.
        byte[] result = _md5.digest();
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }

    public void reset()
    {
        _md5.reset();
    }
}
