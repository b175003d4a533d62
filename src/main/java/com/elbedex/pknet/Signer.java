package com.elbedex.pknet;

import iaik.x509.X509Certificate;

/**
 * A signer (of a signature or a time stamp): its certificate and the result of the certificate's check.
 */
public class Signer
{
	private final X509Certificate certificate;
	private final int verificationMode;
	private final int certStatus;
	private final String certStatusInfo;

	/**
	 * The signer with its certificate and the certificate's check (verification mode, status and status
	 * text, as in {@link CertificateStatus}). The other arguments are not kept.
	 */
	public Signer(int arg1, Object arg2, X509Certificate certificate, int verificationMode, int certStatus, String certStatusInfo,
	              Object arg7, Object arg8, Object arg9, Object arg10, Object arg11, Object arg12, Object arg13, Object arg14,
	              Object arg15, Object arg16, int arg17, Object arg18, Object arg19, int arg20, Object arg21, int arg22,
	              Object arg23, Object arg24, Object arg25) {
		this.certificate = certificate;
		this.verificationMode = verificationMode;
		this.certStatus = certStatus;
		this.certStatusInfo = certStatusInfo;
	}

	/** A short description of a certificate status (of {@link Chain} or {@link CertificateStatus}). */
	public static String getStatusDesc(int certStatus) {
		switch (certStatus) {
			case 0:
				return "valid";
			case 1:
				return "expired";
			case 2:
				return "not yet valid";
			case 3:
				return "not trusted";
			case 5:
				return "revocation status unknown";
			case 6:
				return "revoked";
			case 7:
				return "suspended";
			default:
				if (certStatus >= 20 && certStatus <= 28)
					return "revocation check failed";
				return "status " + certStatus;
		}
	}
}
