package com.elbedex.pknet;

/**
 * This class contains a string that represents a started session and the Signer object related to the current session.
 */
public class SessionInfo 
{
	private String session = null;
	private Signer signer = null;

	SessionInfo(String session, Signer signer)
	{
		this.session = session;  
		this.signer = signer;
	}

	
	/**
	 * Session identifier.
	 * @return Session identifier of a signature procedure.
	 */
	public String getSession() 
	{
		return session;
	}

	
	/**
	 * Signer object related to the current session.
	 * @return A Signer object related to the signature session.
	 */
	public Signer getSigner() {
		return signer;
	}

}
