/*
 * Abstract base for a key that stays on a token: it holds the algorithm, the session and the
 * handle by which session calls refer to the key, plus an optional ID, and never hands out key
 * material. Equality and hashing go by the ID bytes alone, so two objects for the same token key
 * compare equal. The PIN given to setPin is read by the signature code, which logs in again before
 * signing when alwaysAuth is true.
 */
package com.elbedex.pknet.security;

import it.selrarex.Session;
import it.selrarex.Slot;

import java.security.InvalidKeyException;
import java.security.Key;

public abstract class SelrarexKey implements Key {
  protected boolean created = false;
  protected String algorithm;  
  protected Slot slot;           
  protected Session session;
  /**
   * Token object handle passed to session calls such as J_SignInit; the Slot-based constructor
   * leaves it at 0.
   */
  protected long keyHandle;     
  protected int bitLength;	
  protected byte[] keyId;
  // The format name is stored encoded and decoded at class load
  private static final String format;
  static {
    char[] b = "".toCharArray();
    for(int a = 0; a < b.length; a++) {
      switch(a % 5) {
        case 0: b[a] ^= 68; break;
        case 1: b[a] ^= 20; break;
        case 2: b[a] ^= 1; break;
        case 3: b[a] ^= 68; break;
        default: b[a] ^= 4; break;
      }
    }
    format = (new String(b)).intern();
  }
  protected int hashCache;           
  protected boolean alwaysAuth;
  /**
   * Null until setPin is called; used only for the context-specific login of alwaysAuth keys.
   */
  protected String pin;
  private static final long serialVersionUID = 3800399235106983790L;

  public SelrarexKey(String algorithm, Session session, long keyHandle, int bitLength, byte[] keyId) {
    this.algorithm = algorithm;
    this.slot = null;
    this.session = session;
    this.keyHandle = keyHandle;
    this.bitLength = bitLength;
    this.keyId = keyId;
    this.hashCache = 0;
  }

  public SelrarexKey(String algorithm, Session session, long keyHandle, byte[] keyId) {
    this.algorithm = algorithm;
    this.slot = null;
    this.session = session;
    this.keyHandle = keyHandle;
    this.bitLength = 0;
    this.keyId = keyId;
    this.hashCache = 0;
  }

  public SelrarexKey(String algorithm, Session session, long keyHandle, byte[] keyId, boolean alwaysAuth) {
    this.algorithm = algorithm;
    this.slot = null;
    this.session = session;
    this.keyHandle = keyHandle;
    this.bitLength = 0;
    this.keyId = keyId;
    this.hashCache = 0;
    this.alwaysAuth = alwaysAuth;
    this.pin = null;
  }

  /**
   * No handle or ID is set here, so hashCode gives 0 and equals matches only the same object.
   */
  public SelrarexKey(String algorithm, Slot slot, Session session) {
    this.algorithm = algorithm;
    this.slot = slot;
    this.session = session;
    this.bitLength = 0;
    this.keyId = null;
    this.hashCache = 0;
  }

  public String getAlgorithm() {
    return(algorithm);
  }

  public Session getSession() {
    return(session);
  }

  public long getKey() {
    return(keyHandle);
  }

  public byte[] getID() {
    return(keyId);
  }

  public byte[] getEncoded() {
    // The key material is not exported
    return(null);
  }

  public String getFormat() {
    return(format);
  }

  public int hashCode() {
    // 0 also means "not computed", so an ID that hashes to 0 is recomputed on every call. For ID
    // {1, 2}: 31*(31*0+1)+2 = 33. Once cached, later changes to the keyId array returned by getID
    // are not seen.
    if(hashCache == 0) {
      if(keyId != null) {
        int i;

        for(i=0; i<keyId.length; i++) {
          hashCache = 31 * hashCache + keyId[i];
        }
      }
    }

    return(hashCache);
  }

  public boolean equals(Object o) {
    if(this == o) {
      return(true);
    }

    // Both IDs must be non-null and of equal length. The loop checks every byte without stopping
    // early, and two keys with null IDs are equal only when they are the same object.
    if((o instanceof SelrarexKey) && (keyId != null) && (((SelrarexKey)o).keyId != null) && (keyId.length == ((SelrarexKey)o).keyId.length)) {
      int i;
      boolean results = true;

      for(i=0; i<keyId.length; i++) {
        results &= (keyId[i] == ((SelrarexKey)o).keyId[i]);
      }
    
      return(results);
    }

    return(false);
  }

  public int getBitLen() {
    return(bitLength);
  }

  public boolean isCreated() {
    return(created);
  }

  public abstract void createKey() throws InvalidKeyException;

  public boolean isAlwaysAuth() {
    return(alwaysAuth);
  }                                                                                
                                                                                   
  public void setPin(String pin) {
    this.pin = pin;
  }
}
