/*
 * Maps a security category number to its display name and to the byte sizes of its private and
 * public keys. All three methods switch on the same two cases and throw for every other value, so
 * a category that passes one lookup passes the others.
 */
package qtesla.keys;

/**
 * Only categories 5 and 6 are known; every lookup throws IllegalArgumentException for any other
 * value. Sizes are the exact byte lengths the key constructors require.
 */
public class QTESLASecurityCategory
{
    /**
     * Package-private, so only code in qtesla.keys can ask for key sizes.
     */
    static int getPrivateKeySize(int securityCategory)
    {
        switch (securityCategory)
        {
        case 5:
            return 5224;
        case 6:
            return 12392;
        default:
            throw new IllegalArgumentException("unknown security category: " + securityCategory);
        }
    }

    static int getPublicKeySize(int securityCategory)
    {
        switch (securityCategory)
        {
        case 5:
            return 14880;
        case 6:
            return 38432;
        default:
            throw new IllegalArgumentException("unknown security category: " + securityCategory);
        }
    }

    /**
     * The one lookup that code outside the package can reach.
     */
    public static String getCategoryName(int securityCategory)
    {
        switch (securityCategory)
        {
        case 5:
            return "qTESLA-p-I";
        case 6:
            return "qTESLA-p-III";
        default:
            throw new IllegalArgumentException("unknown security category: " + securityCategory);
        }
    }
}
