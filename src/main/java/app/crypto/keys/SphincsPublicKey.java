/*
 * Wraps a SPHINCS-256 public key parsed from an X.509 SubjectPublicKeyInfo. load reads the tree
 * digest identifier from the algorithm parameters and turns the same info into Bouncy Castle key
 * parameters. Both the constructor and deserialization go through load. getEncoded rebuilds a
 * SubjectPublicKeyInfo from those two fields, and Java serialization stores only that encoding.
 */
package app.crypto.keys;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;
import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;

import org.bouncycastle.util.Arrays;

import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPublicKeyParameters;

/**
 * Equality and hash both rest on treeDigest and the raw key bytes, which keeps the two
 * consistent.
 */
public class SphincsPublicKey implements PublicKey, Key {
	/**
	 * Transient: writeObject writes the key's encoding instead, and readObject rebuilds both from it.
	 */
	private transient SPHINCSPublicKeyParameters keyParams;
	/**
	 * Identifier of the tree digest, read from the SPHINCS256KeyParams in the algorithm
	 * parameters. It feeds equality, hashing and the fallback encoding.
	 */
	private transient ASN1ObjectIdentifier treeDigest;

	public SphincsPublicKey(SubjectPublicKeyInfo publicKeyInfo) throws IOException {
		load(publicKeyInfo);
	}

	/**
	 * Sets both fields; every other method reads them, so this must finish before any of them is
	 * called.
	 */
	private void load(SubjectPublicKeyInfo publicKeyInfo) throws IOException {
		SPHINCS256KeyParams sphincsKeyParams = SPHINCS256KeyParams.getInstance(publicKeyInfo.getAlgorithm().getParameters());
		treeDigest = sphincsKeyParams.getTreeDigest().getAlgorithm();
		keyParams = (SPHINCSPublicKeyParameters)PublicKeyFactory.createKey(publicKeyInfo);
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		} else if (object instanceof SphincsPublicKey) {
			SphincsPublicKey other = (SphincsPublicKey)object;
			return (treeDigest.equals(other.treeDigest) && Arrays.areEqual(keyParams.getKeyData(), other.keyParams.getKeyData()));
		}
		return false;
	}

	@Override
	public final String getAlgorithm() {
		return "SPHINCS-256";
	}

	@Override
	public byte[] getEncoded() {
		byte[] result;
		try {
			ASN1Object parametersEncodable;
			// With a tree digest the shared encoder builds the structure. Otherwise the outer
			// algorithm is sphincs256, and treeDigest travels as its parameter.
			if (keyParams.getTreeDigest() != null) {
				parametersEncodable = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyParams);
			} else {
				AlgorithmIdentifier sphincsParams = new AlgorithmIdentifier(treeDigest);

				SPHINCS256KeyParams wrapper = new SPHINCS256KeyParams(sphincsParams);

				AlgorithmIdentifier sphincs256Algorithm = new AlgorithmIdentifier(PQCObjectIdentifiers.sphincs256, wrapper);

				parametersEncodable = new SubjectPublicKeyInfo(sphincs256Algorithm, keyParams.getKeyData());
			}
			result = parametersEncodable.getEncoded();
		} catch (IOException e) {
			// An encoding failure is not thrown; callers get null instead.
			result = null;
		}
		return result;
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public int hashCode() {
		return treeDigest.hashCode() + (Arrays.hashCode(keyParams.getKeyData()) * 37);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads no fields, since both are transient, but keeps the stream layout matching
		// defaultWriteObject in writeObject.
		in.defaultReadObject();
		// The encoding follows the default field data, the same order writeObject uses; load then
		// rebuilds treeDigest and keyParams from it.
		byte[] enc = (byte[])in.readObject();
		load(SubjectPublicKeyInfo.getInstance(enc));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(this.getEncoded());
	}
}
