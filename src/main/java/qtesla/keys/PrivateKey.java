/*
 * Holds a key byte array whose length must equal the private key size for its security category,
 * rejecting other lengths with IllegalArgumentException; the array is cloned on entry and on each
 * read, so callers never share the stored bytes.
 */
package qtesla.keys;

import app.flag.BooleanFlag;
import org.bouncycastle.util.Arrays;

public final class PrivateKey
    extends BooleanFlag
{
    private byte[] keyBytes;
    private int securityCategory;

    public PrivateKey(int securityCategory, byte[] keyBytes)
    {
        super(true);
        if (keyBytes.length != QTESLASecurityCategory.getPrivateKeySize(securityCategory))
        {
            throw new IllegalArgumentException("invalid key size for security category");
        }
        this.securityCategory = securityCategory;
        this.keyBytes = Arrays.clone(keyBytes);
    }

    public byte[] getKeyBytes()
    {
        return Arrays.clone(keyBytes);
    }

    public int getSecurityCategory()
    {
        return securityCategory;
    }
}
