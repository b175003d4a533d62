package com.elbedex.pknet.replaced;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class ESSCertIDv2 extends iaik.smime.ess.ESSCertIDv2 {
	
	private static final String errorMessage;
	private static final AlgorithmID defaultAlgorithm;
	/**
	 * Set when the decoded hash algorithm was encoded explicitly.
	 */
	protected boolean hasIssuerSerial;
	/**
	 * Set when the decoded hash algorithm was encoded without parameters.
	 */
	protected boolean useDefaultHash;
	
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 88;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 22;
				break;
			default:
				key = 70;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		errorMessage = new String(chars).intern();
		defaultAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
	}

	/**
	 * Creates an ESSCertIDv2 for the given certificate using the default hash
	 * algorithm.
	 */
	public ESSCertIDv2(Certificate certificate, boolean useIssuerSerial, SecurityProvider securityProvider)
			throws CertificateException, NoSuchAlgorithmException {
		this((AlgorithmID) defaultAlgorithm.clone(), certificate, useIssuerSerial, securityProvider);
	}

	/**
	 * Creates an ESSCertIDv2 for the given certificate using the default hash
	 * algorithm.
	 */
	public ESSCertIDv2(Certificate certificate, boolean useIssuerSerial)
			throws CertificateException, NoSuchAlgorithmException {
		this(certificate, useIssuerSerial, null);
	}

	/**
	 * Creates an ESSCertIDv2 for the given certificate.
	 * 
	 * @param hashAlgorithm
	 *            the algorithm of the hash to be used
	 */
	public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, boolean useIssuerSerial,
			SecurityProvider securityProvider) throws CertificateException, NoSuchAlgorithmException {
		super(hashAlgorithm, certificate, useIssuerSerial, securityProvider);
		useDefaultHash = hasIssuerSerial = false;
	}

	/**
	 * Creates an ESSCertIDv2 for the given certificate.
	 * 
	 * @param hashAlgorithm
	 *            the algorithm of the hash to be used
	 */
	public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, boolean useIssuerSerial)
			throws CertificateException, NoSuchAlgorithmException {
		this(hashAlgorithm, certificate, useIssuerSerial, null);
	}

	/**
	 * Creates a new instance of ESSCertIDv2 from the given ASN.1 structure.
	 * 
	 * @param essCertIDv2
	 *            a DER encoded ESSCertIDv2 as ASN1Object
	 * @exception CodingException
	 *                if the ASN1Object is not valid.
	 */
	public ESSCertIDv2(ASN1Object essCertIDv2) throws CodingException {
		super(essCertIDv2);
	}

	/**
	 * Construct an empty ESSCertIDv2.
	 */
	public ESSCertIDv2() {
		useDefaultHash = hasIssuerSerial = false;
	}

	/**
	 * Returns this ESSCertIDv2 as ASN.1 object.
	 * 
	 * @return the DER encoded ESSCertIDv2 as ASN1Object
	 * @exception RuntimeException
	 *                if the certificate hash is not set.
	 */
	public ASN1Object toASN1Object() {
		if (getCertHash() == null) {
			throw new RuntimeException(errorMessage);
		}
		SEQUENCE seq = new SEQUENCE();
		AlgorithmID hashAlgor = getHashAlgorithm();
		boolean def = hashAlgor.equals(defaultAlgorithm);
		// the default algorithm is left out unless it was decoded explicitly
		if (!def || hasIssuerSerial) {
			if (useDefaultHash) {
				seq.addComponent(hashAlgor.toASN1Object(false));
			} else {
				seq.addComponent(hashAlgor.toASN1Object());
			}
		}
		seq.addComponent(new OCTET_STRING(getCertHash()));
		if (getIssuerSerial() != null) {
			seq.addComponent(getIssuerSerial().toASN1Object());
		}
		return seq;
	}

	/**
	 * Fills in the information from an ASN.1 structure into this ESSCertIDv2.
	 * 
	 * @param essCertIDv2
	 *            the ASN.1 structure representing an ESSCertIDv2
	 * @exception CodingException
	 *                if the information in the ASN.1 structure could not be decoded.
	 */
	public void decode(ASN1Object essCertIDv2) throws CodingException {
		if (essCertIDv2.countComponents() > 0) {
			ASN1Object firstComp = essCertIDv2.getComponentAt(0);
			if (firstComp.isA(ASN.SEQUENCE)) {
				SEQUENCE hashAlgorithm = (SEQUENCE) firstComp;
				hasIssuerSerial = true;

				if (hashAlgorithm.countComponents() == 1) {
					useDefaultHash = true;
				} else {
					useDefaultHash = false;
				}
			} else {
				useDefaultHash = false;
				hasIssuerSerial = false;
			}
		} else {
			useDefaultHash = false;
			hasIssuerSerial = false;
		}
		super.decode(essCertIDv2);
	}
}
