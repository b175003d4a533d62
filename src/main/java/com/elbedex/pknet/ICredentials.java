package com.elbedex.pknet;

/**
 * <p>Provides all the operations available over the credentials list.</p>
 * 
 * <p>This interface provides the following functions:<br>
 * <ul>
 * <li><b>isTokenPresent</b>: tells whether a cryptographic token is present</li>
 * <li><b>AskPIN</b>: tells whether a PIN is needed</li>
 * <li><b>makeLogin</b>: executes PIN login</li>
 * <li><b>changePin</b>: executes the PIN change of the token</li>
 * <li><b>makeCredentialLogin</b>: executes login for a specific credential in the list</li>
 * <li><b>selectSignCredential</b>: selects the credential to do the sign</li>
 * <li><b>getList</b>: returns the credentials list</li>
 * <li><b>remove</b>: removes the credential from the list</li>
 * <li><b>importFromPFX</b>: imports the PFX</li>
 * </ul>
 * </p>
 */
public abstract interface ICredentials 
{
	/**
	 * Defines that the code OTP sending is not required
	 */
	public final static int noSendOTPRequired = 0;
	
	/**
	 * Defines that the code OTP sending is required
	 */
	public final static int sendOTPRequired = 1;
	
	/**
	 * Defines that the code OTP sending is required and sent automatically
	 */
	public final static int sendOTPRequiredWithAuto = 2;

	/**
	 * Defines the "selrarex" token type
	 */
	public final static int selrarex = 1;
	/**
	 * Defines the "software" token type
	 */
	public final static int software = 2;
	
	public abstract String getTokenType() throws PKNetException;
	
	/**
	 * Checks if a token is attached to the system.
	 * 
	 * @return <i>true</i> if a token is attached
	 * @throws PKNetException
	 */
	public abstract boolean isTokenPresent() throws PKNetException;
	
	/**
	 * Checks if a PIN is needed to obtain the certificates from the token.
	 * 
	 * @return <i>true</i> if PIN is needed, <i>false</i> otherwise 
	 * @throws PKNetException
	 */
	public abstract boolean AskPIN() throws PKNetException;
	
	/**
	 *  Makes the token login with the provided PIN<br>
	 *  
	 * @param pin is the PIN for the token
	 * @throws PKNetException
	 */
	public abstract void makeLogin(String pin) throws PKNetException;
	
	/**
	 * Changes the token PIN
	 * 
	 * @param currentPIN is the current token PIN
	 * @param newPIN is the new token PIN
	 * @param confirmNewPIN is the new token PIN for confirm (must be equal to newPIN)
	 * @throws PKNetException
	 */
	public abstract void changePin(String currentPIN, String newPIN, String confirmNewPIN) throws PKNetException;
	
	/**
	 * Makes login for the specified credential
	 * @param credential is the credential we want to use
	 * @throws PKNetException
	 */
	public abstract void makeCredentialLogin(Credential credential) throws PKNetException;
	
	/**
	 * Selects a credential for digital signing.
	 * 
	 * @param pin is the PIN for the token
	 * @return the credential selected for sign
	 * @throws PKNetException
	 */
	public abstract Credential selectSignCredential(String pin) throws PKNetException;
	 	
	/**
	 * Selects a credential for digital signing, using the given PIN.
	 * 
	 * @param pin is the PIN for the token
	 * @param otp is the one-time password, for credential types that use one
	 * @return the credential selected for sign
	 * @throws PKNetException
	 */
	public abstract Credential selectSignCredential(String pin, String otp) throws PKNetException;
	
	/**
	 * Returns the credentials list.
	 * 
	 * @return the list of credentials found
	 * @throws PKNetException
	 */
	public abstract Credential[] getList() throws PKNetException;
	 	
	/**
	 * Returns the credentials list, using the given PIN.
	 * 
	 * @param pin is the PIN for the token
	 * @return the list of credentials found
	 * @throws PKNetException
	 */
	public abstract Credential[] getList(String pin) throws PKNetException;
	 	
	/**
	 * Returns the credentials list, using the given PIN.
	 * 
	 * @param pin is the PIN for the token
	 * @param otp is the one-time password, for credential types that use one
	 * @return the list of credentials found
	 * @throws PKNetException
	 */
	public abstract Credential[] getList(String pin, String otp) throws PKNetException;
	 	
	/**
   * Removes a credential from the list.
   * 
   * @param fullname is the full name
   * @param credential is the credential to be removed
   * @throws PKNetException
   */
	public abstract void remove(String fullname,Credential credential) throws PKNetException;
	
	/**
	 * Imports a PFX.
	 *  
	 * @param alias is the name of the PFX
	 * @param pfx is the PFX itself
	 * @param password is the password to access PFX data
	 * @throws PKNetException
	 */ 
	public abstract void importFromPFX(String alias, byte[] pfx, String password) throws PKNetException;

	/**
	 * Releases the resources held by the credentials provider.
	 */
	public abstract void Finalize();
	
	/**
	 * Executes the login for the second authentication of the credential.
	 *  
	 * @param credential is the credential we want to use
	 * @throws PKNetException
	 */
	public abstract void make2ndAuthLogin(Credential credential) throws PKNetException;

	/**
	 * Checks if the PIN has to be changed.
	 * 
	 * @return true if the PIN needs to be changed, false otherwise
	 * @throws PKNetException
	 */
	public abstract boolean isChangePINRequired() throws PKNetException;

	/**
	 * <p>Sets whether an OTP code has to be sent. The setting can be:
	 * <ul>
	 * <li>noSendOTPRequired</li>
	 * <li>sendOTPRequired</li>
	 * <li>sendOTPRequiredWithAuto</li>
	 * </ul>
	 * </p>
	 * 
	 * @param aSettingFlag one of the OTP sending flags
	 */
	public abstract void setSendOTPRequired(int aSettingFlag);
}
