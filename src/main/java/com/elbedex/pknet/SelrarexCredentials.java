/*
 * Lists the credentials held on a hardware token through the Selrarex library. It pairs the
 * token's key objects with certificate objects by their ID attribute and returns Credential
 * objects that carry a certificate and an issuer chain. The library initialization flag, the slot,
 * the session and the PIN flags are static, so every instance shares them. A listing call checks
 * token presence, which runs init on first use, then closes any old session and opens a new one.
 * Login, PIN change and secondary authentication reuse an open session and open one only when none
 * exists. Library errors become PKNetException codes, with PIN errors kept apart, and most failure
 * paths finalize the library.
 */
package com.elbedex.pknet;

import com.elbedex.pknet.gui.CredentialListDialog;
import com.elbedex.pknet.gui.InsertTokenDialog;
import com.elbedex.pknet.gui.MessageBox;
import com.elbedex.pknet.gui.PINDialog;
import com.elbedex.pknet.security.rsa.RSAPrivKey;

import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import it.selrarex.Attribute;
import it.selrarex.Card;
import it.selrarex.ObjectClass;
import it.selrarex.Selrarex;
import it.selrarex.SelrarexException;
import it.selrarex.SelrarexObject;
import it.selrarex.Session;
import it.selrarex.Slot;
import it.selrarex.TokenInfo;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Smart card credentials.<br>
 * Smart card and usb token credentials manager.
 */
public class SelrarexCredentials extends Filter implements ICredentials {
	/**
	 * Set by init once the library is ready; isTokenPresent and Finalize read it. Being static, it
	 * covers every instance.
	 */
	protected static boolean m_initialized = false;
	/**
	 * Refreshed from Selrarex.AskPIN on each successful isTokenPresent; when false, makeLogin
	 * returns without logging in.
	 */
	protected static boolean m_bAskPIN = true;
	/**
	 * Slot used by every session opened here; isTokenPresent overwrites it with the ID of the
	 * first slot reported with a token present.
	 */
	protected static int m_slotID = 1;
	/**
	 * Single session shared by all instances; null means none is open. closeSession,
	 * isTokenPresent failures and init reset it.
	 */
	protected static Session m_session = null;
	/**
	 * Raised by isTokenPresent when the token info carries CKF_USER_PIN_TO_BE_CHANGED; only a
	 * successful changePin clears it.
	 */
	protected static boolean m_bChangePINRequired = false;
	/**
	 * Per-instance value that this class only stores and returns through the OTP accessors.
	 */
	protected int m_sendOTPRequired = 0;

	/**
	 * Runs at most once per process, guarded by the static flag and the class lock.
	 */
	protected static synchronized void init (String object) throws PKNetException {
		if (m_initialized)
			return;
		// The RequiredDrivers property is written before the instance is created so that creation
		// sees the current setting.
		if (!Selrarex.isInstanceCreated()) {
			try {
				if (PKNet.m_properties != null) {
					if (PKNet.isRequiredDriversEnabled()) 
							PKNet.m_properties.put("RequiredDrivers", "true");
					else
						PKNet.m_properties.put("RequiredDrivers", "false"); 
				}
				Selrarex.createInstance(PKNet.m_properties);
				Selrarex.J_Initialize(null);
			} catch (SelrarexException e0) {
				// Only CKR_FUNCTION_FAILED leads to auto-installation followed by one retry of
				// creation and initialization. Any other library error becomes code 262, a failed
				// install becomes 272, and a second library failure also becomes 262.
				if (e0.getSelrarexError() != SelrarexException.CKR_FUNCTION_FAILED)
					throw new PKNetException (262, e0.getSelrarexMessage());
				//Auto installation
				try {
					PKNet.install();
				} catch (PKNetException e) {
					PKNet.trace("PkNet Java auto installation error: " + e.getMessage());
					throw new PKNetException (272, e.getMessage());				
				}
				try {
					Selrarex.createInstance(PKNet.m_properties);
					Selrarex.J_Initialize(null);
				} catch (SelrarexException e1) {
					throw new PKNetException (262, e1.getSelrarexMessage());				
				}
			}
		}
		// Any earlier session reference is dropped without being closed; the next listing or login
		// opens a new one.
		m_session = null;
		PKNet.trace ("Using hardware token ...");
		m_initialized = true;
	}
	
	/**
	 *	Finalize the underlying smartcard API.<br>
	 */
	public synchronized void Finalize () {
		// Does nothing if init never ran. Otherwise it closes the shared session before
		// finalizing, and ignores errors from finalization.
		if (!m_initialized)
			return;
		closeSession(); 
		if (Selrarex.isInstanceCreated()) {
			try {
				Selrarex.J_Finalize(null);
			} catch (SelrarexException e) {
			}
		}
	}
	
	/**
	 * Returns the name of the library the card layer loaded last, or null when the card layer
	 * gives no Card object.
	 */
	public String getCardLibrary() {
		Card card =  Selrarex.getCardLibrary(null);
		if (card != null) return card.getlastLoadedLib();
		else return null;
	}

	/**
	 * Build the certificate chain using the certificate entries in the selrarex store.
	 * 
	 * @param alias  the entry's name
	 * @param cert  the end-entity certificate
	 * @param certlist  the selrarex objects searched for issuer certificates
	 * @return chain, the build certificate chain.<br>
	 * 
	 */
	private static X509Certificate[] getSelrarexCertificateChain (String alias,
			X509Certificate cert, SelrarexObject[] certlist) {
		
		ArrayList chain = new ArrayList();					
		boolean issuerFound = false;
		byte[] certValue;
		X509Certificate loadedx509Certcert = null;
		
		try {
			
			chain.add(cert);	
			for(;;) {
				// The certificate whose issuer is being looked for is always the last one added.
				X509Certificate x509Cert = (X509Certificate)chain.get(chain.size() - 1);
					try {
						// A certificate that verifies with its own public key is treated as the
						// root and ends the walk.
						x509Cert.verify(x509Cert.getPublicKey());
						break;	// Found self issuing certificate
					} catch (java.lang.Exception aException) { 
						issuerFound = false; 						
							for(int i=0; i < certlist.length; i++) {								
								// Attribute 0 is the object class and attribute 4 the DER value,
								// following the search template built in getList.
								if(certlist[i].getAttributes()[0].getIntValue() == ObjectClass.CKO_CERTIFICATE){
									certValue = null;
									loadedx509Certcert = null;									
									try {
										certValue = certlist[i].getAttributes()[4].getByteValue();	
										if (certValue == null || certValue.length == 0) {
											PKNet.errorTrace("Certicate object "+certlist[i].getHandle()+ " has an empty value");
											continue;
										}
										loadedx509Certcert = new X509Certificate(certValue);									
									}catch (Exception ec) {
										PKNet.errorTrace("Certicate parsing error: "+ec.getMessage());			
										continue;
									}
									try {
										// The candidate's key must verify the current
										// certificate's signature; candidates that fail this are
										// skipped without a trace.
										x509Cert.verify(loadedx509Certcert.getPublicKey());
									}catch (Exception ec){						
										continue;
									}
									try {
										// An issuer that is expired or not yet valid is traced and
										// skipped, and the search moves on to the following
										// objects.
										loadedx509Certcert.checkValidity();
									}catch (Exception ec){										
										PKNet.errorTrace("Issuer certificate '"+loadedx509Certcert.getSubjectDN()+"' is not time valid: "+ec.getMessage());
										continue;
									}
									chain.add(loadedx509Certcert);
									issuerFound = true;
									// The first qualifying certificate in token order is taken,
									// even if other objects would also verify.
									break;
								}							
							}							
						// No issuer for the current element ends the walk, and the partial chain
						// is returned.
						if (issuerFound == false) break; //no issuer found
					}				
			}				
		}catch (Exception ec) {
			PKNet.trace("Error creating certificate chain of '" + alias + "' : " + ec.getMessage());						
		}
		// The array's element type is the runtime class of the end-entity certificate, so every
		// element must be of that class.
		X509Certificate[] chain_ = (X509Certificate[]) Array.newInstance(((X509Certificate)(chain.get(0))).getClass(), chain.size());   		         
		for (int i = 0; i < chain.size(); i++) {
			chain_[i] = (X509Certificate)chain.get(i);
		}
		return(chain_);
	}

	/**
	 * Lists credentials backed by RSA private keys. The token must be present, or the insert
	 * dialog must confirm it, unless an external GUI is enabled. The session is reopened with the
	 * PIN and all objects are read. Each RSA private key is paired with the first certificate that
	 * shares its ID, parses, has a matching RSA modulus and yields a chain. Keys with no such
	 * certificate produce no credential.
	 */
	public Credential[] getList(String pin) throws PKNetException {
		if(!isTokenPresent()) {
			if(PKNet.isExternalGUIEnabled()){
				throw new PKNetException (267, "Token not present.");
			}else{
				InsertTokenDialog itd = new InsertTokenDialog();
				if(itd.showInsertToken(PKNet.getWindowsParent()) == false) {
					throw new PKNetException (267, "Token not present.");
				}		
			}
		}
		// Without an external GUI the caller's PIN is discarded, so PKNet.getPIN always supplies
		// it.
		if (!PKNet.isExternalGUIEnabled())
			pin = null;
		if ((pin == null) || (pin.length() == 0))
			pin = PKNet.getPIN();
		// Drops any earlier session so that the login below uses this PIN. The session is then
		// null, so token presence is checked again before opening.
		closeSession();
		if ((m_session == null) && !isTokenPresent())
			throw new PKNetException (267, "Token not present.");
		try {
			if (m_session == null)
				try {
					PKNet.trace("Smart card session opening ...");
					// flags: CKF_RW_SESSION | CKF_SERIAL_SESSION
					m_session = Selrarex.J_GetSlot(m_slotID).J_OpenSession(null, 6, (byte)1, pin);
					PKNet.trace("Smart card session opened.");
				} catch (SelrarexException e1) {
					// The library is finalized before the error is examined. Only
					// CKR_TOKEN_NOT_RECOGNIZED gets one more attempt after a new presence check;
					// other errors reach the outer handler.
					try {
						Selrarex.J_Finalize(null);
					} catch (SelrarexException e2) {
					}
					if (e1.getSelrarexError() == SelrarexException.CKR_TOKEN_NOT_RECOGNIZED) {
						m_session = null;
						PKNet.trace("Token not recognized, I retry ...");
						if (!isTokenPresent())
							throw new PKNetException (267, "Token not present.");
						m_session = Selrarex.J_GetSlot(m_slotID).J_OpenSession(null, 6, (byte)1, pin);
						PKNet.trace("Smart card session opened.");
					} else
						throw e1;
				}
			SelrarexObject[] certlist = null;
			// The indexes used with getAttributes() below follow the order of this template: 0
			// class, 1 key type, 2 id, 3 label, 4 value, 5 modulus. Reordering or inserting
			// entries breaks every lookup in this method and in getSelrarexCertificateChain, which
			// receives the same objects.
			int[] attrTmpl = new int[6]; 
			attrTmpl[0] = 0;	// CKA_CLASS
			attrTmpl[1] = 256;	// CKA_KEY_TYPE
			attrTmpl[2] = 258;	// CKA_ID
			attrTmpl[3] = 3;	// CKA_LABEL
			attrTmpl[4] = 17;	// CKA_VALUE
			attrTmpl[5] = 288;	// CKA_MODULUS
			//Search for all objects
			PKNet.trace("Searching smart card objects ...");
			// Each returned object carries the six template attributes in template order.
			certlist = m_session.J_FindObjects(null, attrTmpl);
			if ((certlist == null) || (certlist.length == 0)) {
				PKNet.trace("No smart card keys found.");
				throw new PKNetException(269, "No credentials found.");
			}
			PKNet.trace("Found " + certlist.length + " smart card objects.");
			// rsaPrivkeycount sizes the result array, and ispk is both the next slot to fill and
			// the number of finished credentials.
			int rsaPrivkeycount = 0, ispk = 0, idCompare = 0;
			for(int i=0; i < certlist.length; i++) {
				// CKO_PRIVATE_KEY of type CKK_RSA
				if(certlist[i].getAttributes()[0].getIntValue() == ObjectClass.CKO_PRIVATE_KEY && 
						certlist[i].getAttributes()[1].getIntValue() == 0) {
					PKNet.trace("PK: CK_ID (" + certlist[i].getAttributes()[2].getStringValue()+") CK_LABEL (" + certlist[i].getAttributes()[3].getStringValue()+")");
					rsaPrivkeycount++;
				}
			}
			PKNet.trace("Found " + rsaPrivkeycount + " private RSA objects.");
			// Slots that no key fills stay null and are removed before the array is returned.
			Credential[] allcreds = new Credential[rsaPrivkeycount];
			X509Certificate x509Certcert = null;
			X509Certificate[] chainCRTArray = null;				
			byte[] certValue = null;
			RSAPublicKey loadedPubckey;
			boolean askFor2ndAuth = false;
			PKNet.trace("Analyze Private VS Certificate");
			for(int i=0; i < certlist.length; i++) {				
				if(certlist[i].getAttributes()[0].getIntValue() == ObjectClass.CKO_PRIVATE_KEY && 
						certlist[i].getAttributes()[1].getIntValue() == 0){
					// CKA_ALWAYS_AUTHENTICATE is read only when the library requests secondary
					// authentication; a read error counts as false. The value is handed to
					// RSAPrivKey.
					if (Selrarex.askSecondandaryAuth()) {
						try {
							// CKA_ALWAYS_AUTHENTICATE
							Attribute alwaysAuth = m_session.J_GetAttributeValue(certlist[i].getHandle(), 514);
							if (alwaysAuth != null)
								askFor2ndAuth = alwaysAuth.getBoolValue();
						} catch (SelrarexException e) {
							askFor2ndAuth = false;
						}
					}
					PKNet.trace("loop to match Certificate");
					for(int j=0; j < certlist.length; j++) {
						if(certlist[j].getAttributes()[0].getIntValue() == ObjectClass.CKO_CERTIFICATE){
							PKNet.trace("CK_IDpriv["+Integer.toString(i)+"] (" + certlist[i].getAttributes()[2].getStringValue() + ") VS CK_IDcert["+Integer.toString(j)+"] (" + certlist[j].getAttributes()[2].getStringValue() +")");
							// Compares the full CKA_ID byte arrays of the key and the certificate;
							// a result of 0 counts as a match. Example: a key ID {0x01, 0x02}
							// matches a certificate ID {0x01, 0x02}.
							idCompare = PKNet.arraycompare(certlist[i].getAttributes()[2].getByteValue(), 0, certlist[i].getAttributes()[2].getByteValue().length, certlist[j].getAttributes()[2].getByteValue(), 0, certlist[j].getAttributes()[2].getByteValue().length);
							if (idCompare == 0){
								PKNet.trace("MATCH");
								// The private key receives the shared session and the object
								// handle, so it is tied to the session opened above.
								RSAPrivKey privKey = new RSAPrivKey(m_session, certlist[i].getHandle(), certlist[i].getAttributes()[2].getByteValue(), 1024, askFor2ndAuth);
								// Alias and label come from the certificate object. The credential
								// is stored at slot ispk before any check, so a failed check can
								// null the slot and let the next candidate reuse it.
								allcreds[ispk] = new Credential (certlist[j].getAttributes()[2].getByteValue(), certlist[j].getAttributes()[3].getByteValue(), privKey, false);
								certValue = null;
								x509Certcert = null;
								try {
									certValue = certlist[j].getAttributes()[4].getByteValue();
									if (certValue == null || certValue.length == 0) {
										PKNet.errorTrace("Credential certificate '"+allcreds[ispk].getAlias()+"' has an empty value");
										dumpAttributes(certlist[j].getAttributes());
										allcreds[ispk] = null;
										// continue tries the next certificate for the same key
										// while ispk stays unchanged.
										continue;
									}
									x509Certcert = new X509Certificate(certValue);
								}catch (Exception ec) {
									PKNet.errorTrace("Credential certificate '"+allcreds[ispk].getAlias()+"' error: "+ec.getMessage());
									allcreds[ispk] = null;
									continue;
								}
								// Certificates with a key that is not RSA skip the modulus check
								// and go straight to chain building.
								if(x509Certcert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) { 
									loadedPubckey = null;
									try {
										// Whatever the provider's key class, the key becomes an
										// IAIK RSAPublicKey: by cast, from modulus and exponent,
										// or from its encoding.
										if (x509Certcert.getPublicKey() instanceof RSAPublicKey) {
											loadedPubckey = (RSAPublicKey)(x509Certcert.getPublicKey());
										}else if (x509Certcert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey){
											java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) x509Certcert.getPublicKey();
											loadedPubckey = new RSAPublicKey(pub.getModulus(), pub.getPublicExponent());
										}
										else {
											loadedPubckey = new RSAPublicKey(x509Certcert.getPublicKey().getEncoded());
										}
									}catch(Exception ee) {
										PKNet.errorTrace("Credential '"+allcreds[ispk].getAlias()+"': error decoding RSA public key: "+ee.getMessage());
										loadedPubckey = null;
									}
									if(loadedPubckey == null) {
										PKNet.errorTrace("Credential '"+allcreds[ispk].getAlias()+"': public key not found in certificate: "+x509Certcert.getSubjectDN().getName());
										allcreds[ispk] = null;
										continue;
									}
									// the private key modulus must match the certificate one
									Attribute modulus = certlist[i].getAttributes()[5];
									// The modulus bytes are read as an unsigned big-endian number,
									// so {0x80} means 128 and not -128. A mismatch rejects this
									// certificate for this key. A null modulus attribute skips the
									// check.
									if (modulus != null && loadedPubckey.getModulus().compareTo(new BigInteger(1, modulus.getByteValue())) != 0) {
										PKNet.errorTrace("Credential '"+allcreds[ispk].getAlias()+"' not corresponding to certificate: "+x509Certcert.getSubjectDN().getName());
										allcreds[ispk] = null;
										continue;
									}
								}
								// On success the certificate and chain are attached and ispk
								// advances. The break stops the certificate search, so each key
								// gives at most one credential.
								chainCRTArray = getSelrarexCertificateChain(allcreds[ispk].getAlias(), x509Certcert, certlist);
								
								if(chainCRTArray != null) {
									allcreds[ispk].setCertificate(x509Certcert);
									allcreds[ispk].setChain(chainCRTArray);
									PKNet.trace("Credential["+Integer.toString(ispk)+"] set as '"+allcreds[ispk].getAlias()+"'");
									ispk++;
									break;
								}else {
									PKNet.trace("SelrarexCertificateChain not retrieved");
									allcreds[ispk] = null;
								}
							}else{
								PKNet.trace("DONT MATCH");
							}
						}
					}		
				}
			}			
			// Without a single complete credential the call fails with 269, without finalizing the
			// library.
			if(ispk == 0)				
				throw new PKNetException(269, "No credentials found.");		
			PKNet.trace("checking TokenFilter ...");
			TokenFilter.checkTokenFilter(allcreds);			
			// Filled slots are always contiguous from index 0, because a failed key leaves ispk
			// unchanged. Example: with three keys where the second fails, the slots are [A, C,
			// null] and ispk is 2, so [A, C] is filtered and returned.
			if(ispk == allcreds.length)  {
				return filter(allcreds);
			}else{
				Credential[] certRet = new Credential[ispk];
				int ir =0;
				PKNet.trace("assigning element not null ...");
				for (int i=0; i < allcreds.length; i++){
					if(allcreds[i] != null){
						certRet[ir] = allcreds[i];
						ir++;
					}					
				}
				return filter(certRet);
			}
		} catch (SelrarexException e1) {
			try {
				Selrarex.J_Finalize(null);
			} catch (SelrarexException e2) {
			}
			PKNet.trace("Selrarex error: " + e1.getMessage());
			if ((e1.getSelrarexError() == SelrarexException.CKR_PIN_INCORRECT) || (e1.getSelrarexError() == SelrarexException.CKR_PIN_INVALID) || (e1.getSelrarexError() == SelrarexException.CKR_PIN_LEN_RANGE))
				throw new PKNetException (787, "Invalid PIN.");
			if (e1.getSelrarexError() == SelrarexException.CKR_PIN_LOCKED)
				throw new PKNetException (789, "PIN locked.");
			throw new PKNetException (262, "Token error.");
		} catch (Exception ex) {
			// A PKNetException raised inside, such as no credentials found, passes through
			// unchanged and without finalization. Other exceptions finalize the library and become
			// 262.
			if(ex instanceof PKNetException)
				throw (PKNetException)ex;

			try {
				Selrarex.J_Finalize(null);
			} catch (SelrarexException e2) {
			}
			PKNet.errorTrace("Generic error: " + ex.getMessage(), ex);
			throw new PKNetException (262, "Generic error.");
		}
	}
	
	/**
	 * Lists credentials without a PIN, driven by certificates rather than private keys. A
	 * certificate qualifies when an RSA public key object shares its CKA_ID, the certificate
	 * parses, and a chain is built. The resulting credentials carry no private key. The attribute
	 * indexes follow the same six-entry template as getList(String).
	 */
	public Credential[] getList() throws PKNetException {
		if(!isTokenPresent()) {
			if(PKNet.isExternalGUIEnabled()){
				throw new PKNetException (267, "Token not present.");
			}else{
				InsertTokenDialog itd = new InsertTokenDialog();
				if(itd.showInsertToken(PKNet.getWindowsParent()) == false) {
					throw new PKNetException (267, "Token not present.");
				}		
			}
		}
		closeSession();
		if ((m_session == null) && !isTokenPresent())
			throw new PKNetException (267, "Token not present.");
		try {
			if (m_session == null)
				try {
					PKNet.trace("Smart card session opening ...");
					// flags: CKF_RW_SESSION | CKF_SERIAL_SESSION
					m_session = Selrarex.J_GetSlot(m_slotID).J_OpenSession(null, 6, (byte)1, null);
					PKNet.trace("Smart card session opened.");
				} catch (SelrarexException e1) {
					try {
						Selrarex.J_Finalize(null);
					} catch (SelrarexException e2) {
					}
					if (e1.getSelrarexError() == SelrarexException.CKR_TOKEN_NOT_RECOGNIZED) {
						m_session = null;
						PKNet.trace("Token not recognized, I retry ...");
						if (!isTokenPresent())
							throw new PKNetException (267, "Token not present.");
						m_session = Selrarex.J_GetSlot(m_slotID).J_OpenSession(null, 6, (byte)1, null);
						PKNet.trace("Smart card session opened.");
					} else
						throw e1;
				}
			SelrarexObject[] certlist = null;			
			int[] attrTmpl = new int[6];
			attrTmpl[0] = 0;	// CKA_CLASS
			attrTmpl[1] = 256;	// CKA_KEY_TYPE
			attrTmpl[2] = 258;	// CKA_ID
			attrTmpl[3] = 3;	// CKA_LABEL
			attrTmpl[4] = 17;	// CKA_VALUE
			attrTmpl[5] = 288;	// CKA_MODULUS
			//Search for all objects
			PKNet.trace("Searching smart card objects ...");
			certlist = m_session.J_FindObjects(null, attrTmpl);
			if ((certlist == null) || (certlist.length == 0)) {
				PKNet.trace("No smart card keys found.");
				throw new PKNetException(269, "No credentials found.");
			}
			PKNet.trace("Found " + certlist.length + " smart card objects.");
			// rsaPubkeycount is only traced. iscert first counts certificates to size the array,
			// then is reset and reused as the fill index.
			int rsaPubkeycount = 0, iscert = 0, idCompare = 0;
			for(int i=0; i < certlist.length; i++) {
				// CKO_PUBLIC_KEY of type CKK_RSA
				if(certlist[i].getAttributes()[0].getIntValue() == ObjectClass.CKO_PUBLIC_KEY && 
						certlist[i].getAttributes()[1].getIntValue() == 0) {
					PKNet.trace("PBK: CK_ID (" + certlist[i].getAttributes()[2].getStringValue()+") CK_LABEL (" + certlist[i].getAttributes()[3].getStringValue()+")");
					rsaPubkeycount++;
				} else if(certlist[i].getAttributes()[0].getIntValue() == ObjectClass.CKO_CERTIFICATE){
					PKNet.trace("CRT: CK_ID (" +certlist[i].getAttributes()[2].getStringValue()+") CK_LABEL (" + certlist[i].getAttributes()[3].getStringValue()+")");
					iscert++;
				}
			}
			PKNet.trace("Found " + rsaPubkeycount + " public RSA objects.");
			PKNet.trace("Found " + iscert + " certificate objects.");
			Credential[] allcreds = new Credential[iscert];
			// retrieve all certificates
			iscert = 0;
			X509Certificate x509Certcert = null;
			X509Certificate[] chainCRTArray = null;				
			byte[] certValue = null;
			RSAPublicKey loadedPubckey;
			PKNet.trace("Analyze Certificate VS Public");
			// The certificate supplies the alias, label and value; the public key object only has
			// to share its ID.
			for(int i=0; i < certlist.length; i++) {				
				if(certlist[i].getAttributes()[0].getIntValue() == ObjectClass.CKO_CERTIFICATE){                                  
					PKNet.trace("loop to match public key");
					for(int j=0; j < certlist.length; j++) {
						if(certlist[j].getAttributes()[0].getIntValue() == ObjectClass.CKO_PUBLIC_KEY && 
								certlist[j].getAttributes()[1].getIntValue() == 0){
							PKNet.trace("CK_IDpriv["+Integer.toString(j)+"] (" + certlist[j].getAttributes()[2].getStringValue() + ") VS CK_IDcert["+Integer.toString(i)+"] (" + certlist[i].getAttributes()[2].getStringValue() +")");
							idCompare = PKNet.arraycompare(certlist[j].getAttributes()[2].getByteValue(), 0, certlist[j].getAttributes()[2].getByteValue().length, certlist[i].getAttributes()[2].getByteValue(), 0, certlist[i].getAttributes()[2].getByteValue().length);            											
							if (idCompare == 0){
								PKNet.trace("MATCH");
								// The private key is null, so these credentials carry a
								// certificate and chain only.
								allcreds[iscert] = new Credential (certlist[i].getAttributes()[2].getByteValue(), certlist[i].getAttributes()[3].getByteValue(), null, false);
								certValue = null;
								x509Certcert = null;
								try {
									certValue = certlist[i].getAttributes()[4].getByteValue();
									if (certValue == null || certValue.length == 0) {
										PKNet.errorTrace("Credential certificate '"+allcreds[iscert].getAlias()+"' has an empty value");
										dumpAttributes(certlist[i].getAttributes());
										allcreds[iscert] = null;
										continue;
									}
									x509Certcert = new X509Certificate(certValue);
								}catch (Exception ec) {
									PKNet.errorTrace("Credential certificate '"+allcreds[iscert].getAlias()+"' error: "+ec.getMessage());
									allcreds[iscert] = null;
									continue;
								}
								// The RSA key is decoded only to confirm it exists; its modulus is
								// not compared with the public key object.
								if(x509Certcert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) { 
									loadedPubckey = null;
									try {
										if (x509Certcert.getPublicKey() instanceof RSAPublicKey) {
											loadedPubckey = (RSAPublicKey)(x509Certcert.getPublicKey());
										}else if (x509Certcert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey){
											java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) x509Certcert.getPublicKey();
											loadedPubckey = new RSAPublicKey(pub.getModulus(), pub.getPublicExponent());
										}
										else {
											loadedPubckey = new RSAPublicKey(x509Certcert.getPublicKey().getEncoded());
										}
									}catch(Exception ee) {
										PKNet.errorTrace("Credential '"+allcreds[iscert].getAlias()+"': error decoding RSA public key: "+ee.getMessage());
										loadedPubckey = null;
									}
									if(loadedPubckey == null) {
										PKNet.errorTrace("Credential '"+allcreds[iscert].getAlias()+"': public key not found in certificate: "+x509Certcert.getSubjectDN().getName());
										allcreds[iscert] = null;
										continue;
									}
								}
								chainCRTArray = getSelrarexCertificateChain(allcreds[iscert].getAlias(), x509Certcert, certlist);
								
								if(chainCRTArray != null) {
									allcreds[iscert].setCertificate(x509Certcert);
									allcreds[iscert].setChain(chainCRTArray);
									PKNet.trace("Credential["+Integer.toString(iscert)+"] set as '"+allcreds[iscert].getAlias()+"'");
									iscert++;
									// The break stops the public key search, so each certificate
									// gives at most one credential.
									break;
								}else {
									PKNet.trace("SelrarexCertificateChain not retrieved");
									allcreds[iscert] = null;
								}
							}else{
								PKNet.trace("DONT MATCH");
							}
						}
					}		
				}
			}
			if(iscert == 0)				
				throw new PKNetException(269, "No credentials found.");
			PKNet.trace("checking TokenFilter ...");
			TokenFilter.checkTokenFilter(allcreds);			
			// Filled slots are contiguous from index 0, the same as in getList(String), so
			// compacting keeps their order.
			if(iscert == allcreds.length)  {
				return filter(allcreds);
			}else{
				Credential[] certRet = new Credential[iscert];
				int ir =0;
				PKNet.trace("assigning element not null ...");
				for (int i=0; i < allcreds.length; i++){
					if(allcreds[i] != null){
						certRet[ir] = allcreds[i];
						ir++;
					}					
				}
				return filter(certRet);
			}
		} catch (SelrarexException e1) {
			try {
				Selrarex.J_Finalize(null);
			} catch (SelrarexException e2) {
			}
			PKNet.trace("Selrarex error: " + e1.getMessage());
			if ((e1.getSelrarexError() == SelrarexException.CKR_PIN_INCORRECT) || (e1.getSelrarexError() == SelrarexException.CKR_PIN_INVALID) || (e1.getSelrarexError() == SelrarexException.CKR_PIN_LEN_RANGE))
				throw new PKNetException (787, "Invalid PIN.");
			if (e1.getSelrarexError() == SelrarexException.CKR_PIN_LOCKED)
				throw new PKNetException (789, "PIN locked.");
			throw new PKNetException (262, "Token error.");
		} catch (Exception ex) {
			if(ex instanceof PKNetException)
				throw (PKNetException)ex;

			try {
				Selrarex.J_Finalize(null);
			} catch (SelrarexException e2) {
			}
			PKNet.errorTrace("Generic error: " + ex.getMessage(), ex);
			throw new PKNetException (262, "Generic error.");
		}
	}
	
	/**
	 * Token and session errors are reported before the unsupported-method error 261.
	 */
	public void remove(String alias, Credential cred) throws PKNetException{		
		if (!isTokenPresent())
			throw new PKNetException (267, "Token not present.");
		if (m_session == null)
			throw new PKNetException (262, "No token session opened !");
		throw new PKNetException (261, "Unsupported method");
	}

	/**
	 * Same check order as remove: missing token or session wins over 261.
	 */
	public void importFromPFX(String alias, byte[] pfx, String passwd) throws PKNetException{
		if (!isTokenPresent())
			throw new PKNetException (267, "Token not present.");
		if (m_session == null)
			throw new PKNetException (262, "No token session opened !");
		throw new PKNetException (261, "Unsupported method");
	}

	/**
	 *	Retrieves the credentials of the token; the OTP is not used.
	 *
	 *	@param pin  the token PIN
	 *	@param otp  ignored
	 *	@return list of the credentials
	 *	@throws PKNetException  if the token credentials cannot be read
	 */
	public Credential[] getList(String pin, String otp)	throws PKNetException { 
	  return getList(pin);	
	}
	
	public String getTokenType() throws PKNetException {
		return "Selrarex";
	}

	/**
	 * Runs init on first use, then lists the slots that have a token. With none, it finalizes the
	 * library, drops the session and returns false. Otherwise it takes the first slot and
	 * refreshes the PIN flags. On library errors, CKR_FUNCTION_FAILED triggers auto-installation
	 * (272 if that fails). CKR_SELRAREX_NOT_INITIALIZED initializes the library and retries. Any
	 * other error finalizes, drops the session and returns false.
	 */
	public boolean isTokenPresent() throws PKNetException {
		if (!m_initialized)
			init(null);
		for(;;) {
			try {
				Slot[] slots = Selrarex.J_GetSlotList(true);
				if ((slots == null) || (slots.length <= 0)) {
					try {
						Selrarex.J_Finalize(null);
					} catch (SelrarexException e3) {
					}
					m_session = null;
					PKNet.trace("No token found.");
					return false;
				}
				// Only the first listed slot is used; with several tokens, the one reported first
				// wins.
				m_slotID = slots[0].GetSlotID();
				m_bAskPIN = Selrarex.AskPIN();
				// The flag is only raised here; clearing it is left to changePin.
				if ((slots[0].J_GetTokenInfo().getFlags() & TokenInfo.CKF_USER_PIN_TO_BE_CHANGED) != 0)
					m_bChangePINRequired = true;
				return true;
			} catch (SelrarexException e1) {
				try {
					if (e1.getSelrarexError() == SelrarexException.CKR_FUNCTION_FAILED) {
						//Auto installation
						try {
							PKNet.install();
						} catch (PKNetException e) {
							PKNet.trace("PkNet Java auto installation error: " + e.getMessage());
							throw new PKNetException (272, e1.getSelrarexMessage());				
						}										
					}
					if (e1.getSelrarexError() == SelrarexException.CKR_SELRAREX_NOT_INITIALIZED) {
						// not initialized: initialize and retry
						Selrarex.J_Initialize(null);
						// Loops as long as every attempt reports the library as not initialized.
						continue;
					}
					// Also reached after a successful installation, so that case finalizes the
					// library and returns false.
					Selrarex.J_Finalize(null);
				} catch (SelrarexException e2) {
				}
				m_session = null;
				PKNet.trace("Selrarex error: " + e1.getMessage());
				return false;
			}
		}
	}

	public boolean AskPIN() throws PKNetException {
		return(m_bAskPIN);
	}

	/**
	 * Opens a session without a PIN on the current slot. The insert dialog is shown whenever the
	 * token is absent, without regard to the external GUI setting. One retry follows
	 * CKR_TOKEN_NOT_RECOGNIZED, and errors map to the same PIN and token codes as the listing
	 * methods.
	 */
	protected void openSession() throws PKNetException {
		if (!isTokenPresent()){
			InsertTokenDialog itd = new InsertTokenDialog();
			if(itd.showInsertToken(PKNet.getWindowsParent()) == false)
				throw new PKNetException (267, "Token not present.");
		}
		closeSession();
		if ((m_session == null) && !isTokenPresent())
			throw new PKNetException (267, "Token not present.");
		try {
			if (m_session == null)
				try {
					PKNet.trace("Smart card session opening ...");
					m_session = Selrarex.J_GetSlot(m_slotID).J_OpenSession(null, 6);
					PKNet.trace("Smart card session opened (" + m_session.GetSessionHandle() + ")");
				} catch (SelrarexException e1) {
					try {
						Selrarex.J_Finalize(null);
					} catch (SelrarexException e2) {
					}
					if (e1.getSelrarexError() == SelrarexException.CKR_TOKEN_NOT_RECOGNIZED) {
						m_session = null;
						PKNet.trace("Token not recognized, I retry ...");
						if (!isTokenPresent())
							throw new PKNetException (267, "Token not present.");
						m_session = Selrarex.J_GetSlot(m_slotID).J_OpenSession(null, 6);
						PKNet.trace("Smart card session opened.");
					} else
						throw e1;
				}
		} catch (SelrarexException e1) {
			try {
				Selrarex.J_Finalize(null);
			} catch (SelrarexException e2) {
			}
			PKNet.trace("Selrarex error: " + e1.getMessage());
			if ((e1.getSelrarexError() == SelrarexException.CKR_PIN_INCORRECT) || (e1.getSelrarexError() == SelrarexException.CKR_PIN_INVALID) || (e1.getSelrarexError() == SelrarexException.CKR_PIN_LEN_RANGE))
				throw new PKNetException (787, "Invalid PIN.");
			if (e1.getSelrarexError() == SelrarexException.CKR_PIN_LOCKED)
				throw new PKNetException (789, "PIN locked.");
			throw new PKNetException (262, "Token error.");
		}
	}

	/**
	 * Close errors are ignored and the reference is cleared anyway, so the next open always starts
	 * a new session.
	 */
	protected void closeSession() {
		if (m_session != null) {
			try {
				long sessh = m_session.GetSessionHandle();
				m_session.J_CloseSession();
				PKNet.trace("Smart card session closed (" + sessh + ")");
			} catch (SelrarexException e) {
			}
			m_session = null;
		}
	}

	/**
	 * Opens a session if none exists. It returns without logging in when the token needs no PIN. A
	 * null PIN is prompted for, and an already-logged-in user counts as success; other library
	 * errors become 262.
	 */
	public void makeLogin(String pin) throws PKNetException {
		if (m_session == null)
			openSession();
		if (m_session == null)
			throw new PKNetException (262, "No token session opened !");
		try {
			if (!AskPIN())
				return;
			if (pin == null)
				pin = PKNet.getPIN();
			m_session.J_Login((byte)1, pin);
			PKNet.trace("Smart card session login (" + m_session.GetSessionHandle() + ")");
		} catch (SelrarexException e) {
			if (e.getSelrarexError() == SelrarexException.CKR_USER_ALREADY_LOGGED_IN)
				return;
			throw new PKNetException (262, "Token error: " + e.getMessage());
		}
	}
	/**
	 * Opens a session if needed. Without an external GUI, both PINs are always prompted for. The
	 * confirmation prompt repeats after a message box until it equals the first new PIN entered.
	 * Then the method logs in with the old PIN (already logged in is accepted), sets the new PIN
	 * and clears the change-required flag. Library errors become 261.
	 */
	public void changePin(String oldPin, String newPin, String cardReaderName) throws PKNetException {
		if (m_session == null)
			openSession();
		if (m_session == null)
			throw new PKNetException (262, "No token session opened !");
		try {
			if (!PKNet.isExternalGUIEnabled()) {
				oldPin = null; newPin = null;
			}
			if (oldPin == null)
				oldPin = PKNet.getPIN(PINDialog.oldTokenPIN);
			if (newPin == null) {
				newPin = PKNet.getPIN(PINDialog.newTokenPIN);
				while(PKNet.getPIN(PINDialog.confirmNewTokenPIN).compareTo(newPin) != 0) {
					ResourceBundle bundle = PKNet.getBundle("com.elbedex.pknet.gui.PkNetDialogResourceBundle");
					MessageBox mb = new MessageBox();
					mb.showMessage(PKNet.getWindowsParent(), bundle.getString("pin.title"), bundle.getString("changepin.confirmerror"));
				}
			}
			try {
				m_session.J_Login((byte)1, oldPin);
				PKNet.trace("Smart card session login (" + m_session.GetSessionHandle() + ")");
			} catch (SelrarexException e) {
				if (e.getSelrarexError() == SelrarexException.CKR_USER_ALREADY_LOGGED_IN)	{
					//already logged in
				}else{
					throw e;
				}
			}
			m_session.J_SetPIN(oldPin, newPin);
			m_bChangePINRequired = false;
			PKNet.trace("Smart card changed PIN (" + m_session.GetSessionHandle() + ")");
		} catch (SelrarexException e) {
			PKNet.errorTrace("Change PIN error (" + m_session.GetSessionHandle() + "): " + e.getSelrarexMessage());
			throw new PKNetException(261, "Change PIN error: " + e.getMessage());
		}
	}

	public void makeCredentialLogin(Credential cred) throws PKNetException {
		throw new PKNetException (262, "Credential login: unsupported mechanism");
	}

	/**
	 * A non-blank OTP is rejected with 269; a null or blank OTP goes to selectSignCredential(pin).
	 */
	public Credential selectSignCredential(String pin, String otp) throws PKNetException {
		if(otp != null && !"".equals(otp.trim()))
			throw new PKNetException (269, "Invalid OTP value for Selrarex Credentials type");
		
		return selectSignCredential(pin);
	}

	/**
	 * Integer.decode reads AutoSelCredFilter, so "0x1" counts as 1; values other than 0 and 1 give
	 * 266. With 1 and exactly one credential, that credential is returned without a dialog.
	 * Otherwise the user picks from a dialog, and no selection gives 769.
	 */
	public Credential selectSignCredential(String pin) throws PKNetException {
		int autoSelCredFilter = Integer.decode(PKNet.getProperty("AutoSelCredFilter", "0")).intValue();
		if ((autoSelCredFilter != 0) &&
				(autoSelCredFilter != 1))
			throw new PKNetException (266, "Invalid 'autoSelCredFilter' parameter value");

		Credential[] list = null;
		Credential cred = null;
		switch (autoSelCredFilter) {
		case 0:
			list = getList(pin);
			break;
		case 1:
			list = getList(pin);
			if (list == null)
				throw new PKNetException (269, "No credentials found");
			if (list.length == 1)
				return(list[0]);
			break;
		}

		CredentialListDialog cardDialog = new CredentialListDialog();
		cred = cardDialog.selectCredential(PKNet.getWindowsParent(), list);
		if (cred != null)
			return(cred);
		else
			throw new PKNetException (769, "No sign credential selected");
	}

	/**
	 * Opens a session if needed. Only a credential that asks for secondary authentication gets a
	 * PIN, set on its RSAPrivKey. The source depends on PIN_2NDAUTH_MODE: 0 prompts, 1 reads the
	 * PIN from a URL, and 2 loads the SecAuth class and uses SecondaryAuthentication's static PIN.
	 * Clearing the credential's flag stops later calls from asking again; other modes set nothing.
	 */
	public void make2ndAuthLogin(Credential cred) throws PKNetException {  	
		if (m_session == null)
			openSession();
		if (m_session == null)
			throw new PKNetException (262, "No token session opened !");
		try {	  
			int pinMode = PKNet.getProperty("PIN_2NDAUTH_MODE", 0);
			if((cred != null) && (cred.askFor2ndAuth())){    		
				RSAPrivKey privKey = (RSAPrivKey) (cred.getPrivateKey());
				if(pinMode == 0) {
					privKey.setPin(PKNet.getPIN(PINDialog.credentialPIN));   								   			
					cred.setAskFor2ndAuth(false);
				}else if(pinMode == 1) {
					try {
						privKey.setPin(PKNet.getPINFromURL());			   						
						cred.setAskFor2ndAuth(false);
					} catch (IOException e) { 
						throw new PKNetException(280,"Error retrieving Secondary Authentication PIN: " + e.getMessage());
					}																		
				}	else if (pinMode == 2){
					if(!PKNet.loadClassSecAuth())
						throw new PKNetException(280,"Error retrieving Secondary Authentication PIN: Class [com.elbedex.security.SecAuth] not loaded");
					privKey.setPin(SecondaryAuthentication.m_sPinSecAuth);
					cred.setAskFor2ndAuth(false);
				}						
			}
			PKNet.trace("Secondary Authentication (" + m_session.GetSessionHandle() + ")");
		} catch (SelrarexException e) {
			throw new PKNetException (262, "Token error: " + e.getMessage());
		} 
	}
	public boolean isChangePINRequired() throws PKNetException {
		return(m_bChangePINRequired);
	}

	public int isSendOTPRequired() {
		return m_sendOTPRequired;
	}

	public void setSendOTPRequired(int sendOTPRequired) {
		m_sendOTPRequired = sendOTPRequired;
	}
	
	/**
	 * Traces each attribute with a name for the six template types. Byte values are printed in
	 * full with Arrays.toString, and unknown types are printed by number followed by "???". A null
	 * array traces only the header.
	 */
	private void dumpAttributes(Attribute[] a) {
		PKNet.trace("Attributes :");
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
			String dumpChunk;
			switch (a[i].getType()) {
	    case 0x00000000 : 
	    	dumpChunk = "   [CKA_CLASS] = ";
	    	dumpChunk += Integer.toString(a[i].getIntValue());
	    	break; 
	    case 0x00000100 : 
	    	dumpChunk = "   [CKA_KEY_TYPE] = ";
	    	dumpChunk += Integer.toString(a[i].getIntValue());
	    	break; 
	    case 0x00000003 :
	    	dumpChunk = "   [CKA_LABEL] = ";
	    	dumpChunk += a[i].getStringValue();
	    	break; 
	    case 0x00000120 : 
	    	dumpChunk = "   [CKA_MODULUS] = ";
	    	dumpChunk += Arrays.toString(a[i].getByteValue());
	    	break;
	    case 0x00000011 : 
	    	dumpChunk = "   [CKA_VALUE] = ";
	    	dumpChunk += Arrays.toString(a[i].getByteValue());
	    	break;	    	
	    case 0x00000102 :
	    	dumpChunk = "   [CKA_ID] = ";
	    	dumpChunk += a[i].getStringValue();
	    	break;
	    default :
	    	dumpChunk = "   [" + Integer.toString(a[i].getType()) + "] = ";
	    	dumpChunk += "???";
			}
			PKNet.trace(dumpChunk);
		}
	}
	
}
