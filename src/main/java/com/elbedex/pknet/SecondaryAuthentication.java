package com.elbedex.pknet;

/**
 * PIN Secondary Authentication
 * <br><br>
 * The object stores the secondary authentication PIN. 
 */
public class SecondaryAuthentication {
	static String m_sPinSecAuth;
	
	/**
	 * Set secondary authentication PIN. 
	 * 
	 * @param pinSecAuth
	 *  secondary authentication PIN
	 * 
	 */
	public void setPinSecAuth(String pinSecAuth) {
		m_sPinSecAuth = pinSecAuth;
	}
	
}
