package com.elbedex.pknet.security;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.security.rsa.RSAPrivKey;

import it.selrarex.SelrarexException;
import it.selrarex.Mechanism;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

// SelrarexSignature computes a signature with a private key held on a PKCS #11 token.
// It is generally used as follows:
// 0. SelrarexSignature(algorithm, opSelrarexMech, alwaysAuth) - constructor
// 1. engineInitSign() - set the signing key, start the signing operation
//    on the token and reset the internal buffer.
// 2. engineUpdate() - adds data to the signature buffer.
// 3. engineSign() - sign the buffered data on the token, reset the
//    internal buffer and return the signature.
// Verification is not supported.

public class SelrarexSignature extends Signature {
  protected RSAPrivKey privateKey;
  protected int mechanism;                                  // Integer encoded Selrarex mechanism
  protected ByteArrayOutputStream buffer;
  protected boolean authRequired;

  // Messages are stored encoded and decoded at class load
  private static final String[] strings;
  static {
    String[] s = new String[13];
    for(int i = 0; i < s.length; i++) {
      char[] b = "".toCharArray();
      for(int a = 0; a < b.length; a++) {
        switch(a % 5) {
          case 0: b[a] ^= 110; break;
          case 1: b[a] ^= 60; break;
          case 2: b[a] ^= 101; break;
          case 3: b[a] ^= 119; break;
          default: b[a] ^= 106; break;
        }
      }
      s[i] = (new String(b)).intern();
    }
    strings = s;
  }

  // The pkcs#11 mechanism is assigned here (e.g. CKM_MD5_RSA_PKCS)
  // The private key is assigned later, in the engineInitSign
  public SelrarexSignature(String algorithm, int opSelrarexMech, boolean alwaysAuth) {
    super(algorithm);
    mechanism = opSelrarexMech; 
    authRequired = alwaysAuth;
    buffer = new ByteArrayOutputStream(512); 
  }

  protected Object engineGetParameter(String key) throws InvalidParameterException {
    throw(new InvalidParameterException(strings[11]));
  }
  
  protected void engineInitSign(PrivateKey privateKeyArg) throws InvalidKeyException {
    // This method calls J_SignInit on the key's session and, for keys that
    // require it, logs in again before the signing operation.

    state = SIGN;
    try {

    if(privateKeyArg instanceof RSAPrivKey) {
      privateKey = (RSAPrivKey) privateKeyArg;
    } else if(privateKeyArg == null) {
      throw(new InvalidKeyException(strings[6]));
    } else {
      throw(new InvalidKeyException(strings[8]+(privateKeyArg.getClass().getName())+""));
    }

    privateKey.session.J_SignInit((new Mechanism(mechanism, null)), privateKey.keyHandle);

    int lockID = PKNet.getProperty(strings[7], 0);

    if(privateKey.isAlwaysAuth() && (lockID >= 0)) {
      privateKey.session.J_Login((byte) 2, privateKey.pin);  // CKU_CONTEXT_SPECIFIC
    }

    buffer.reset();

    } catch(SelrarexException e) {
      switch(e.getSelrarexError()) {
        case SelrarexException.CKR_KEY_HANDLE_INVALID:
        case SelrarexException.CKR_KEY_TYPE_INCONSISTENT:
          throw(new InvalidKeyException(e.getMessage()));
        case SelrarexException.CKR_PIN_LOCKED:
          throw(new InvalidKeyException(strings[5]));
        case SelrarexException.CKR_PIN_INCORRECT:
        case SelrarexException.CKR_PIN_INVALID:
          throw(new InvalidKeyException(strings[4]));
        default:
          throw(e);
      }
    }
  }
  
  protected void engineInitSign(PrivateKey privateKeyArg, SecureRandom random) throws InvalidKeyException {
    engineInitSign(privateKeyArg);
  } // The SecureRandom object is not used

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    throw(new InvalidKeyException(strings[3]));
  }

  protected void engineSetParameter(String key, Object value) throws InvalidParameterException {
    throw(new InvalidParameterException(strings[12]));
  }

  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    throw(new InvalidAlgorithmParameterException(strings[9]));
  }

  // This method returns the signature of the buffered data
  protected byte[] engineSign() throws SignatureException {
    PKNet.trace(strings[2]);
    
    if((buffer.size()) == 0) {
      throw(new SignatureException(strings[1]));
    }

    byte[] sig = privateKey.session.J_Sign(buffer.toByteArray(), 0, buffer.size());
    buffer.reset();
    PKNet.trace(strings[0]);
    return(sig);
  }

  protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
    int sigLen; 

    if((buffer.size()) == 0) {
      throw(new SignatureException(strings[1]));
    }

    byte[] sig = privateKey.session.J_Sign(buffer.toByteArray(), 0, buffer.size());
    buffer.reset();
    if((sigLen = sig.length) > len) {
      throw(new SignatureException(strings[10]));
    }

    System.arraycopy(sig, 0, outbuf, offset, sigLen);
    return(sigLen);
  }

  protected void engineUpdate(byte b) throws SignatureException {
    buffer.write(b);
  }

  protected void engineUpdate(byte[] buf, int offset, int len) throws SignatureException {
    buffer.write(buf, offset, len);
  }
  
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    throw(new SignatureException(strings[3]));
  }
}
