package app.crypto.keys;

import x509.AlgorithmIdentifier;
import x509.PublicKeyInfo;

import keyutil.KeyReader;
import keyutil.PublicKeyEncoder;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

import asn1.AsnEncodable;
import asn1.ObjectIdentifier;

import pqc.KeyParamsParser;
import pqc.PqcObjectIds;

import util.ByteArrays;

import params.SphincsParams;

/**
 * Equality and hash both rest on algorithmOid and the raw key bytes, which keeps the two
 * consistent.
 */
public class SphincsPublicKey implements PublicKey, Key {
	/**
	 * Transient, so default serialization writes neither field.
	 */
	private transient SphincsParams keyParams;
	private transient ObjectIdentifier algorithmOid;

	public SphincsPublicKey(PublicKeyInfo publicKeyInfo) throws IOException {
		load(publicKeyInfo);
	}

	private void load(PublicKeyInfo publicKeyInfo) throws IOException {
		KeyParamsParser keyParamsParser = KeyParamsParser.getInstance(publicKeyInfo.getAlgorithm().getParameters());
		// The OID comes from the parameters nested inside the algorithm identifier, not from the
		// outer algorithm.
		algorithmOid = keyParamsParser.getAlgorithmIdentifier().getAlgorithm();
		keyParams = (SphincsParams)KeyReader.createKey(publicKeyInfo);
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		} else if (object instanceof SphincsPublicKey) {
			SphincsPublicKey other = (SphincsPublicKey)object;
			return (algorithmOid.isSameAs(other.algorithmOid) && ByteArrays.areEqual(keyParams.getKeyData(), other.keyParams.getKeyData()));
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
			AsnEncodable parametersEncodable;
			// With a tree digest the shared encoder builds the structure. Otherwise the outer
			// algorithm is sphincs256, and algorithmOid travels as its parameter.
			if (keyParams.getTreeDigest() != null) {
				parametersEncodable = PublicKeyEncoder.createPublicKeyInfo(keyParams);
			} else {
				AlgorithmIdentifier sphincsParams = new AlgorithmIdentifier(algorithmOid);

				KeyParamsParser wrapper = new KeyParamsParser(sphincsParams);

				AlgorithmIdentifier sphincs256Algorithm = new AlgorithmIdentifier(PqcObjectIds.sphincs256, wrapper);

				parametersEncodable = new PublicKeyInfo(sphincs256Algorithm, keyParams.getKeyData());
			}
			result = parametersEncodable.getEncoded();
		} catch (IOException e) {
			// An encoding failure yields null instead of an exception, so callers must check for
			// it.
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
		return algorithmOid.hashCode() + (ByteArrays.hashCode(keyParams.getKeyData()) * 37);
	}
}
