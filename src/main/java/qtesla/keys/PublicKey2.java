/*
 * Holds a key byte array checked against the public key size for its security category and cloned
 * both when stored and when returned; it passes false to its superclass where PrivateKey passes
 * true.
 */
package qtesla.keys;

import app.flag.BooleanFlag;
import org.bouncycastle.util.Arrays;

public final class PublicKey2
    extends BooleanFlag
{
    private byte[] keyBytes;
    private int securityCategory;

    public PublicKey2(int securityCategory, byte[] keyBytes)
    {
        super(false);
        if (keyBytes.length != QTESLASecurityCategory.getPublicKeySize(securityCategory))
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
