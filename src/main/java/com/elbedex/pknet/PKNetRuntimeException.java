/*
 * Unchecked exception that carries a message and an integer error code, either copied from a
 * PKNetException or passed in directly.
 */
package com.elbedex.pknet;

public class PKNetRuntimeException extends RuntimeException 
{
	public PKNetRuntimeException(PKNetException exception)
	{
		super(exception.getMessage());
		message = exception.getMessage();
		errorCode = exception.getErrorCode();
	}
	
	/**
	 * Package-private, so only code in this package can build one from a raw code and message.
	 */
	PKNetRuntimeException(int errorCode, String message)
	{
		super(message);
		
		this.message = message;
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() 
	{ 
		return message;
	}

	private String message;
	private int errorCode;
	private static final long serialVersionUID = -4200089427780008842L;

}
