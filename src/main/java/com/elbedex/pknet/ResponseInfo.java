package com.elbedex.pknet;

/**
 * This class encapsulates a validation response and the signer it refers to.
 */
public class ResponseInfo 
{
	private String response = null;
	private Signer signer = null;

	ResponseInfo(String response, Signer signer)
	{
		this.response = response;  
		this.signer = signer;
	}
	
	/**
	 * Response string of the validation.
	 * 
	 * @return The response string for the validation of the current envelope.
	 */
	public String getResponse() {
		return response;
	}

	/** 
	 * Current signer the response information is referred to.
	 * 
	 * @return The signer information the response is referred to.
	 */
	public Signer getSigner() {
		return signer;
	}

}
