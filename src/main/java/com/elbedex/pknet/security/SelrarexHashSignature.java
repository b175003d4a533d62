/*
 * Implements a JCA Signature for signing only. Updates feed a local MessageDigest; engineSign
 * takes the digest and signs it on the token through the key's session: J_SignInit, then a
 * context-specific login for always-authenticate keys, then J_Sign. Calls must follow the order
 * initSign, update, sign. Verification and parameters always throw.
 */
package com.elbedex.pknet.security;

import com.elbedex.pknet.PKNet;

import iaik.asn1.structures.AlgorithmID;

import it.selrarex.Mechanism;
import it.selrarex.SelrarexException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signature that digests the data here and signs the digest on the token with the given
 * PKCS#11 mechanism (e.g. CKM_ECDSA), returning the token's signature value.
 */
public class SelrarexHashSignature extends Signature {
  protected MessageDigest messageDigest;
  protected AlgorithmID algorithmId;
  protected int mechanism;
  protected SelrarexKey privateKey;

  public SelrarexHashSignature(String name, int mechanism, AlgorithmID hashAlgorithm) {
    super(name);
    this.mechanism = mechanism;
    this.algorithmId = hashAlgorithm;
    try {
      // An unknown or null hash algorithm leaves messageDigest null. Construction still succeeds,
      // but every later update or sign fails in checkDigest.
      messageDigest = hashAlgorithm == null ? null : MessageDigest.getInstance(hashAlgorithm.getName());
    } catch (NoSuchAlgorithmException e) {
      messageDigest = null;
    }
  }

  /**
   * Only SelrarexKey is accepted, and the digest is reset so that data from an earlier, unfinished
   * signature is dropped.
   */
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof SelrarexKey))
      throw new InvalidKeyException("Not a token key: " + (key == null ? null : key.getClass().getName()));
    privateKey = (SelrarexKey) key;
    if (messageDigest != null)
      messageDigest.reset();
  }

  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    throw new InvalidKeyException("Verification is not supported");
  }

  private void checkDigest() throws SignatureException {
    if (messageDigest == null)
      throw new SignatureException("No digest algorithm for " + getAlgorithm());
  }

  protected void engineUpdate(byte b) throws SignatureException {
    checkDigest();
    messageDigest.update(b);
  }

  protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
    checkDigest();
    messageDigest.update(data, offset, length);
  }

  protected byte[] engineSign() throws SignatureException {
    return signOnToken();
  }

  private byte[] signOnToken() throws SignatureException {
    checkDigest();
    // digest() also resets the MessageDigest, so the next signature starts from empty data.
    byte[] digest = messageDigest.digest();
    try {
      privateKey.session.J_SignInit(new Mechanism(mechanism, null), privateKey.keyHandle);
      // For an always-authenticate key the login must come after J_SignInit and before each
      // J_Sign, so it is repeated for every signature.
      if (privateKey.isAlwaysAuth())
        privateKey.session.J_Login((byte) 2, privateKey.pin);  // CKU_CONTEXT_SPECIFIC
      return privateKey.session.J_Sign(digest, 0, digest.length);
    } catch (SelrarexException e) {
      // The token's own error message goes to the trace, and the caller receives a
      // SignatureException.
      PKNet.errorTrace("Token signature error: " + e.getSelrarexMessage());
      throw new SignatureException(e.getMessage());
    }
  }

  /**
   * The signature is computed before the size check. For example, a 64-byte signature with length
   * 48 throws, and outbuf is left unchanged.
   */
  protected int engineSign(byte[] outbuf, int offset, int length) throws SignatureException {
    byte[] sig = signOnToken();
    if (sig.length > length)
      throw new SignatureException("Signature buffer too small");
    System.arraycopy(sig, 0, outbuf, offset, sig.length);
    return sig.length;
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    throw new SignatureException("Verification is not supported");
  }

  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new InvalidParameterException("No parameters");
  }

  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new InvalidParameterException("No parameters");
  }
}
