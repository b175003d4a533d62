package com.elbedex.pknet;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Test data made with BouncyCastle: a CA, a TSA certificate it issued, time stamps from that TSA,
 * self-signed certificates and PKCS#12 token files.
 */
public final class PkiFixture {
	public static final long HOUR = 3600_000L, DAY = 24 * HOUR;

	public static final KeyPair CA_KEYS = keyPair();
	public static final X509CertificateHolder CA_CERT = issue("CN=Test CA", CA_KEYS.getPublic(), true, null);
	public static final KeyPair TSA_KEYS = keyPair();
	public static final X509CertificateHolder TSA_CERT = issue("CN=Test TSA", TSA_KEYS.getPublic(), false,
			new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));

	private PkiFixture() {
	}

	public static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A certificate signed by the CA key (self-signed for the CA), valid from a day ago for a year, with a
	 * critical extended key usage when given.
	 */
	public static X509CertificateHolder issue(String subject, PublicKey key, boolean ca, ExtendedKeyUsage eku) {
		try {
			long now = System.currentTimeMillis();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(ca ? subject : "CN=Test CA"),
					BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject), key);
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			if (eku != null)
				builder.addExtension(Extension.extendedKeyUsage, true, eku);
			return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A self-signed certificate; keyUsage is a BouncyCastle KeyUsage mask, 0 for none. */
	public static iaik.x509.X509Certificate certificate(KeyPair keys, String subject, Date notBefore, Date notAfter, int keyUsage)
			throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(subject),
				BigInteger.valueOf(4242), notBefore, notAfter, new X500Name(subject), keys.getPublic());
		if (keyUsage != 0)
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		return iaik(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** A self-signed certificate valid from a day ago until now + validFor milliseconds. */
	public static iaik.x509.X509Certificate certificate(KeyPair keys, String subject, long validFor, int keyUsage) throws Exception {
		long now = System.currentTimeMillis();
		return certificate(keys, subject, new Date(now - DAY), new Date(now + validFor), keyUsage);
	}

	/** Writes token.p12 holding the key and its certificate under the alias, protected by the password. */
	public static File tokenFile(File dir, KeyPair keys, Certificate cert, String alias, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), new Certificate[] { cert });
		File file = new File(dir, "token.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, password.toCharArray());
		}
		return file;
	}

	/** The stand-in (iaik) form of a BouncyCastle certificate. */
	public static iaik.x509.X509Certificate iaik(X509CertificateHolder holder) throws Exception {
		return new iaik.x509.X509Certificate(holder.getEncoded());
	}

	public static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (byte[] part : parts)
			digest.update(part);
		return digest.digest();
	}

	/** A time-stamp request for a SHA-256 hash, asking for the TSA certificate. */
	public static TimeStampRequest request(byte[] hash) {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		return generator.generate(NISTObjectIdentifiers.id_sha256, hash);
	}

	/** The TSA's token generator: policy 1.2.3.4, signed with SHA256withRSA, the TSA certificate included. */
	public static TimeStampTokenGenerator tokenGenerator() throws Exception {
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", TSA_KEYS.getPrivate(), TSA_CERT),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		generator.addCertificates(new JcaCertStore(List.of(TSA_CERT)));
		return generator;
	}

	/** A token of the TSA for a SHA-256 hash. */
	public static TimeStampToken token(byte[] hash) throws Exception {
		return tokenGenerator().generate(request(hash), BigInteger.valueOf(42), new Date());
	}

	/** The stand-in (iaik) form of a BouncyCastle token. */
	public static iaik.tsa.asn1.TimeStampToken iaik(TimeStampToken token) throws Exception {
		return new iaik.tsa.asn1.TimeStampToken(iaik.asn1.DerCoder.decode(token.getEncoded()));
	}
}
