package com.elbedex.pknet;

/**
 * Checked error of the library: an error code and its message.
 *
 * @see PKNetRuntimeException
 */
public class PKNetException extends Exception
{
	public PKNetException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Maps an error code to the status code of a {@link CertificateStatus}: the OCSP errors
	 * 1040-1047 become 20-27 in the same order, any other error the generic 28.
	 */
	public static int toStatusCode(int errorCode) {
		if (errorCode >= 1040 && errorCode <= 1047)
			return errorCode - 1020;
		return 28;
	}

	private int errorCode;
	private static final long serialVersionUID = 1L;
}
