/*
 * Checks the key value classes with JUnit: a SPHINCS-256 public key wrapped around the
 * SubjectPublicKeyInfo of a freshly generated Bouncy Castle key, the dotted ids of the algorithm
 * OID constants, and the qTESLA private and public keys with their security categories. The
 * SPHINCS test builds keys through newKeyInfo, which generates a real key pair on each call, so
 * two calls give different keys. The qTESLA tests pass zero-filled arrays whose length must match
 * the category. No state is shared, so the tests can run in any order.
 */
package app.crypto.keys;

import app.oid.AlgorithmOids;
import qtesla.keys.PrivateKey;
import qtesla.keys.PublicKey2;
import qtesla.keys.QTESLASecurityCategory;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA512tDigest;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCS256KeyGenerationParameters;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCS256KeyPairGenerator;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

import static org.junit.Assert.*;

// The README's example for these classes is made of lines of these tests.
public class KeyClassesTest
{
	/**
	 * Seeds the generator from SecureRandom and uses a SHA-512/256 tree digest, then keeps only
	 * the public half as its X.509 SubjectPublicKeyInfo.
	 */
	private static SubjectPublicKeyInfo newKeyInfo() throws Exception
	{
		SPHINCS256KeyPairGenerator generator = new SPHINCS256KeyPairGenerator();
		generator.init(new SPHINCS256KeyGenerationParameters(new SecureRandom(), new SHA512tDigest(256)));
		SubjectPublicKeyInfo info = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(generator.generateKeyPair().getPublic());
		return info;
	}

	@Test
	public void sphincsKeyGivesItsEncodingBackAndComparesByIt() throws Exception
	{
		SubjectPublicKeyInfo info = newKeyInfo();
		SphincsPublicKey key = new SphincsPublicKey(info);
		assertArrayEquals(info.getEncoded(), key.getEncoded());
		assertEquals("SPHINCS-256", key.getAlgorithm());
		assertEquals("X.509", key.getFormat());
		// The key is rebuilt from its re-parsed encoding, a separate object. Equality and hash
		// code must therefore follow the encoded bytes, not object identity.
		SphincsPublicKey same = new SphincsPublicKey(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
		assertEquals(key, same);
		assertEquals(key.hashCode(), same.hashCode());
		// A second generated key has different bytes, so it must compare unequal.
		assertNotEquals(key, new SphincsPublicKey(newKeyInfo()));
		// a key written out by serialization is the same key when read back
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(key);
		}
		// The Java serialization round trip must give back a key that is equal to the original.
		assertEquals(key, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
	}

	@Test
	public void algorithmOidsAppendTheirArcsToTheParents()
	{
		// Each id is its parent's id with further arcs appended, so the algorithm constant is the
		// common prefix of the other three.
		assertEquals("0.4.0.127.0.7.1.1.4.1.2", AlgorithmOids.ecdsa_plain_SHA224.getId());
		assertEquals("0.4.0.127.0.7.1", AlgorithmOids.algorithm.getId());
		assertEquals("0.4.0.127.0.7.1.1.5.1.1.6", AlgorithmOids.ecka_eg_X963kdf_RIPEMD160.getId());
		assertEquals("0.4.0.127.0.7.1.1.5.1.2.4", AlgorithmOids.ecka_eg_SessionKDF_AES256.getId());
	}

	@Test
	public void qteslaKeysCopyTheBytesOfTheirCategorySize()
	{
		byte[] bytes = new byte[5224];
		bytes[0] = 7;
		PrivateKey privateKey = new PrivateKey(5, bytes);
		// The caller's array and the returned array are both changed after construction, yet byte
		// 0 still reads 7. So the key copies the bytes it is given and getKeyBytes returns a copy.
		bytes[0] = 0;
		privateKey.getKeyBytes()[0] = 0;
		assertEquals(7, privateKey.getKeyBytes()[0]);
		// The sizes per category are 14880 public and 5224 private bytes for category 5, and 38432
		// public and 12392 private bytes for category 6.
		assertEquals(38432, new PublicKey2(6, new byte[38432]).getKeyBytes().length);
		assertEquals(12392, new PrivateKey(6, new byte[12392]).getKeyBytes().length);
		assertEquals(14880, new PublicKey2(5, new byte[14880]).getKeyBytes().length);
		assertEquals("qTESLA-p-I", QTESLASecurityCategory.getCategoryName(5));
		assertEquals("qTESLA-p-III", QTESLASecurityCategory.getCategoryName(6));
	}

	@Test
	public void qteslaKeysRefuseAWrongSizeOrCategory()
	{
		// Each size here belongs to the other category, and 4 and 7 are not accepted as
		// categories, so all four calls throw.
		assertThrows(IllegalArgumentException.class, () -> new PrivateKey(6, new byte[5224]));
		assertThrows(IllegalArgumentException.class, () -> new PublicKey2(5, new byte[38432]));
		assertThrows(IllegalArgumentException.class, () -> new PublicKey2(4, new byte[14880]));
		assertThrows(IllegalArgumentException.class, () -> QTESLASecurityCategory.getCategoryName(7));
	}
}
