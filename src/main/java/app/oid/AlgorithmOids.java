package app.oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Each constant appends its arcs to its parent's. For example, leaf4_2Oid is
 * 0.4.0.127.0.7.1.1.4.1.2.
 */
public interface AlgorithmOids {
	/**
	 * Interface fields are initialised in declaration order, so a parent must be declared above
	 * its children.
	 */
	ASN1ObjectIdentifier baseOid = new ASN1ObjectIdentifier("0.4.0.127.0.7");

	ASN1ObjectIdentifier rootOneOid = baseOid.branch("1");

	ASN1ObjectIdentifier branch1Oid = baseOid.branch("1.1");

	ASN1ObjectIdentifier branch4Oid = branch1Oid.branch("4.1");

	ASN1ObjectIdentifier leaf4_1Oid = branch4Oid.branch("1");

	ASN1ObjectIdentifier leaf4_2Oid = branch4Oid.branch("2");

	ASN1ObjectIdentifier leaf4_3Oid = branch4Oid.branch("3");

	ASN1ObjectIdentifier leaf4_4Oid = branch4Oid.branch("4");

	ASN1ObjectIdentifier leaf4_5Oid = branch4Oid.branch("5");

	ASN1ObjectIdentifier leaf4_6Oid = branch4Oid.branch("6");

	ASN1ObjectIdentifier leaf4_8Oid = branch4Oid.branch("8");

	ASN1ObjectIdentifier leaf4_9Oid = branch4Oid.branch("9");

	ASN1ObjectIdentifier leaf4_10Oid = branch4Oid.branch("10");

	ASN1ObjectIdentifier leaf4_11Oid = branch4Oid.branch("11");

	ASN1ObjectIdentifier branch5_1Oid = branch1Oid.branch("5.1");

	ASN1ObjectIdentifier leaf5_1_1Oid = branch5_1Oid.branch("1");

	ASN1ObjectIdentifier leaf5_1_1_1Oid = leaf5_1_1Oid.branch("1");

	ASN1ObjectIdentifier leaf5_1_1_2Oid = leaf5_1_1Oid.branch("2");

	ASN1ObjectIdentifier leaf5_1_1_3Oid = leaf5_1_1Oid.branch("3");

	ASN1ObjectIdentifier leaf5_1_1_4Oid = leaf5_1_1Oid.branch("4");

	ASN1ObjectIdentifier leaf5_1_1_5Oid = leaf5_1_1Oid.branch("5");

	ASN1ObjectIdentifier leaf5_1_1_6Oid = leaf5_1_1Oid.branch("6");

	ASN1ObjectIdentifier branch5_1_2Oid = branch5_1Oid.branch("2");

	ASN1ObjectIdentifier leaf5_1_2_1Oid = branch5_1_2Oid.branch("1");

	ASN1ObjectIdentifier leaf5_1_2_2Oid = branch5_1_2Oid.branch("2");

	ASN1ObjectIdentifier leaf5_1_2_3Oid = branch5_1_2Oid.branch("3");

	ASN1ObjectIdentifier leaf5_1_2_4Oid = branch5_1_2Oid.branch("4");
}
