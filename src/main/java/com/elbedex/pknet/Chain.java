package com.elbedex.pknet;

import iaik.x509.X509Certificate;

/**
 * A certificate chain built by {@link PathValidator}: the certificate first, then its issuers up to the
 * trusted certificate, and the status of the path (0 when it is valid; see {@link Signer#getStatusDesc(int)}).
 */
public class Chain
{
	private final X509Certificate[] chain;
	private final int certStatus;
	private final String certStatusInfo;

	Chain(X509Certificate[] chain, int certStatus, String certStatusInfo) {
		this.chain = chain;
		this.certStatus = certStatus;
		this.certStatusInfo = certStatusInfo;
	}

	/** The certificates of the chain, the validated certificate first and the trusted one last. */
	public X509Certificate[] getChain() {
		return chain;
	}

	public int getCertStatus() {
		return certStatus;
	}

	public String getCertStatusInfo() {
		return certStatusInfo;
	}
}
