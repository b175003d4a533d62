/*
 * Decrypts RSA PKCS#1 v1.5 with a key that never leaves its store. init accepts only decrypt mode
 * with a SelrarexKey or a KeyChainIdentity. doFinal hands a keychain identity to its own Decrypt,
 * or runs J_DecryptInit and then J_Decrypt with CKM_RSA_PKCS on the token session, translating two
 * PKCS#11 errors into JCE exceptions.
 */
package com.elbedex.pknet.security.rsa;

import com.elbedex.keychain.KeyChainIdentity;
import com.elbedex.pknet.security.SelrarexKey;

import it.selrarex.Mechanism;
import it.selrarex.SelrarexException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * RSA PKCS#1 v1.5 decryption with a key that stays on its token: a smart card key
 * ({@link RSAPrivKey}) or a keychain identity.
 */
public class RSACipher {
  // PKCS#11 mechanism CKM_RSA_PKCS
  private static final long CKM_RSA_PKCS = 0x1;

  private Key key;

  public RSACipher() {
  }

  /**
   * @param mode only Cipher.DECRYPT_MODE
   * @param key the token key
   * @param random not used
   */
  public void init(int mode, Key key, SecureRandom random) throws InvalidKeyException {
    // Encryption modes are refused, because an encryption would need only the public key.
    if (mode != Cipher.DECRYPT_MODE)
      throw new InvalidKeyException("Token keys only decrypt");
    if (!(key instanceof SelrarexKey) && !(key instanceof KeyChainIdentity))
      throw new InvalidKeyException("Not a token key: " + (key == null ? null : key.getClass().getName()));
    this.key = key;
  }

  public byte[] doFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
    // Calling doFinal before a successful init fails here.
    if (key == null)
      throw new IllegalStateException("RSACipher not initialized");
    if (key instanceof KeyChainIdentity)
      return ((KeyChainIdentity) key).Decrypt(input, offset, length);
    SelrarexKey tokenKey = (SelrarexKey) key;
    try {
      // Each doFinal starts a new decrypt operation, so one init can serve any number of
      // single-shot decryptions.
      tokenKey.getSession().J_DecryptInit(new Mechanism(CKM_RSA_PKCS, null), tokenKey.getKey());
      return tokenKey.getSession().J_Decrypt(input, offset, length);
    } catch (SelrarexException e) {
      // An invalid ciphertext is reported as BadPaddingException and a wrong length as
      // IllegalBlockSizeException; every other token error is rethrown as it is.
      if (e.getSelrarexError() == SelrarexException.CKR_ENCRYPTED_DATA_INVALID)
        throw new BadPaddingException(e.getSelrarexMessage());
      if (e.getSelrarexError() == SelrarexException.CKR_ENCRYPTED_DATA_LEN_RANGE)
        throw new IllegalBlockSizeException(e.getSelrarexMessage());
      throw e;
    }
  }
}
