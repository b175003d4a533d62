package com.elbedex.pknet;

import iaik.x509.X509Certificate;

/**
 * The store of trusted certificates that chains are validated against. List 0 holds the trusted
 * certificates.
 */
public class Certificates
{
	private final X509Certificate[] trusted;

	public Certificates(X509Certificate[] trusted) {
		this.trusted = trusted;
	}

	/** The certificates of the given list: the trusted certificates for 0, none for any other list. */
	public X509Certificate[] getList(int list) {
		if (list == 0)
			return trusted;
		return new X509Certificate[0];
	}
}
