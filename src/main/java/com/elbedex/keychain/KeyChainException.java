/*
 * Unchecked error of the keychain layer that keeps a numeric code and a message prefixed with the
 * failing function and that code.
 */
package com.elbedex.keychain;

/**
 * <code>KeyChainException</code> objects are used for error handling of the keychain layer
 */
public class KeyChainException extends RuntimeException {
	private static final long serialVersionUID = 1;

	private int errorCode;
	private String fullMessage;

	public KeyChainException(String functionName, int errorCode, String detailMessage) {
		super(detailMessage);
		// String.valueOf writes a null function name as the text null; code 255 with detail "busy"
		// gives "name: 0xff busy".
		fullMessage = new StringBuffer(String.valueOf(functionName)).append(": 0x")
				.append(Integer.toHexString(errorCode)).append(" ").append(detailMessage).toString();
		this.errorCode = errorCode;
	}

	public int getKeyChainError() {
		return errorCode;
	}

	public String getKeyChainMessage() {
		return fullMessage;
	}
}
