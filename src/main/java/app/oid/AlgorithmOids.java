/*
 * Declares constant ASN.1 object identifiers, each derived by branch from bsi_de or from another
 * constant, forming a tree under 0.4.0.127.0.7. Interface fields are public, static and final and
 * initialize in textual order, so each parent must be declared above the constants that branch
 * from it.
 */
package app.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Each constant appends its arcs to its parent's. For example, ecdsa_plain_SHA224 is
 * 0.4.0.127.0.7.1.1.4.1.2.
 */
public interface AlgorithmOids {
	ASN1ObjectIdentifier bsi_de = new ASN1ObjectIdentifier("0.4.0.127.0.7");

	/**
	 * Resolves to 0.4.0.127.0.7.1; id_ecc branches from bsi_de directly rather than from this
	 * constant.
	 */
	ASN1ObjectIdentifier algorithm = bsi_de.branch("1");

	ASN1ObjectIdentifier id_ecc = bsi_de.branch("1.1");

	ASN1ObjectIdentifier ecdsa_plain_signatures = id_ecc.branch("4.1");

	ASN1ObjectIdentifier ecdsa_plain_SHA1 = ecdsa_plain_signatures.branch("1");

	ASN1ObjectIdentifier ecdsa_plain_SHA224 = ecdsa_plain_signatures.branch("2");

	ASN1ObjectIdentifier ecdsa_plain_SHA256 = ecdsa_plain_signatures.branch("3");

	ASN1ObjectIdentifier ecdsa_plain_SHA384 = ecdsa_plain_signatures.branch("4");

	ASN1ObjectIdentifier ecdsa_plain_SHA512 = ecdsa_plain_signatures.branch("5");

	ASN1ObjectIdentifier ecdsa_plain_RIPEMD160 = ecdsa_plain_signatures.branch("6");

	/**
	 * The arcs go from 6 to 8 here; no constant in this interface uses 7.
	 */
	ASN1ObjectIdentifier ecdsa_plain_SHA3_224 = ecdsa_plain_signatures.branch("8");

	ASN1ObjectIdentifier ecdsa_plain_SHA3_256 = ecdsa_plain_signatures.branch("9");

	ASN1ObjectIdentifier ecdsa_plain_SHA3_384 = ecdsa_plain_signatures.branch("10");

	ASN1ObjectIdentifier ecdsa_plain_SHA3_512 = ecdsa_plain_signatures.branch("11");

	/**
	 * Resolves to 0.4.0.127.0.7.1.1.5.1, so ecka_eg_X963kdf_SHA256 below is
	 * 0.4.0.127.0.7.1.1.5.1.1.3.
	 */
	ASN1ObjectIdentifier ecka_eg = id_ecc.branch("5.1");

	ASN1ObjectIdentifier ecka_eg_X963kdf = ecka_eg.branch("1");

	ASN1ObjectIdentifier ecka_eg_X963kdf_SHA1 = ecka_eg_X963kdf.branch("1");

	ASN1ObjectIdentifier ecka_eg_X963kdf_SHA224 = ecka_eg_X963kdf.branch("2");

	ASN1ObjectIdentifier ecka_eg_X963kdf_SHA256 = ecka_eg_X963kdf.branch("3");

	ASN1ObjectIdentifier ecka_eg_X963kdf_SHA384 = ecka_eg_X963kdf.branch("4");

	ASN1ObjectIdentifier ecka_eg_X963kdf_SHA512 = ecka_eg_X963kdf.branch("5");

	ASN1ObjectIdentifier ecka_eg_X963kdf_RIPEMD160 = ecka_eg_X963kdf.branch("6");

	ASN1ObjectIdentifier ecka_eg_SessionKDF = ecka_eg.branch("2");

	/**
	 * Resolves to 0.4.0.127.0.7.1.1.5.1.2.1.
	 */
	ASN1ObjectIdentifier ecka_eg_SessionKDF_3DES = ecka_eg_SessionKDF.branch("1");

	ASN1ObjectIdentifier ecka_eg_SessionKDF_AES128 = ecka_eg_SessionKDF.branch("2");

	ASN1ObjectIdentifier ecka_eg_SessionKDF_AES192 = ecka_eg_SessionKDF.branch("3");

	ASN1ObjectIdentifier ecka_eg_SessionKDF_AES256 = ecka_eg_SessionKDF.branch("4");
}
