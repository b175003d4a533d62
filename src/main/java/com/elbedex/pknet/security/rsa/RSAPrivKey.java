package com.elbedex.pknet.security.rsa;

import com.elbedex.pknet.security.SelrarexKey;

import it.selrarex.Session;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateKey;

/**
 * An RSA private key held on a token: the key material stays on the token and is used through
 * the key's session and handle.
 */
public class RSAPrivKey extends SelrarexKey implements RSAPrivateKey {
  private static final long serialVersionUID = 1L;
  // PKCS#11 attribute types
  private static final int CKA_MODULUS = 0x120;
  private static final int CKA_PRIVATE_EXPONENT = 0x123;

  public RSAPrivKey(Session session, long keyHandle, byte[] keyId, int bitLength, boolean alwaysAuth) {
    super("RSA", session, keyHandle, keyId, alwaysAuth);
    this.bitLength = bitLength;
    this.created = true;
  }

  /**
   * The key already exists on the token; only a key without a handle is refused.
   */
  public void createKey() throws InvalidKeyException {
    if (keyHandle == 0)
      throw new InvalidKeyException("RSA key without a token handle");
    created = true;
  }

  public BigInteger getModulus() {
    return new BigInteger(1, session.J_GetAttributeValue(keyHandle, CKA_MODULUS).getByteValue());
  }

  /**
   * Read from the token, which refuses it for a sensitive key.
   */
  public BigInteger getPrivateExponent() {
    return new BigInteger(1, session.J_GetAttributeValue(keyHandle, CKA_PRIVATE_EXPONENT).getByteValue());
  }
}
