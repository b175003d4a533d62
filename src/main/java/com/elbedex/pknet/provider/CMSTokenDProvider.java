/*
 * Extends the IAIK CMS provider so that CMS signing goes through TokenDSignature and key-transport
 * decryption goes through RSACipher, while most verification uses the inherited Signature and
 * Cipher lookups. A string table, built once when the class loads, supplies the trace messages,
 * name constants and exception prefixes that every method reads by fixed index. Signing from
 * signed attributes hashes them first and hands the digest to the hash-based path. Verification
 * from signed attributes either takes that same digest route or falls back to a generic Signature
 * engine, depending on the algorithm's implementation name. The shorter decryptKey overload
 * delegates to the full one with a fixed key type.
 */
package com.elbedex.pknet.provider;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.security.TokenDSignature;
import com.elbedex.pknet.security.rsa.RSACipher;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * CMS security provider that computes signatures through TokenDSignature
 * and decrypts content encryption keys with RSACipher.
 */
public class CMSTokenDProvider extends IaikProvider {
/**
 * Read by fixed index from every method; the entries are interned, so they can be compared by
 * identity with other interned strings of equal content.
 */
private static final String[] strings;

static {
   String[] tmp = new String[18];
   // Fills all 18 slots in turn, and each slot keeps one meaning for the whole class: strings[2],
   // for example, is passed to TokenDSignature and is also compared with implementation names.
   for (int state = 0; state < tmp.length; state++) {
      String tmpString = "";
      // each string is XOR-decoded with a repeating five-value key
      char[] tmpCharArr = tmpString.toCharArray();
      char currentByte;
      int i = 0;
      while (i < tmpCharArr.length) {
         currentByte = tmpCharArr[i];
         int currentKey;
         // The key repeats every five characters, so character 7 is XORed with the same value as
         // character 2 (7 % 5 == 2, giving 7).
         switch (i % 5) {
            case 0:
               currentKey = 123;
               break;
            case 1:
               currentKey = 36;
               break;
            case 2:
               currentKey = 7;
               break;
            case 3:
               currentKey = 31;
               break;
            default:
               currentKey = 22;
               break;
         }
         currentByte ^= currentKey;
         tmpCharArr[i] = currentByte;
         i++;
      }
      // Interning lets the == tests against strings[2] match an implementation name that is the
      // same interned instance.
      tmp[state] = new String(tmpCharArr).intern();
   }
   strings = tmp;
}

@Override
public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      PrivateKey key, byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
   
   // Trace calls bracket each step, so the log shows how far signing got before any failure.
   PKNet.trace(strings[14]);

   // Built from a fixed table entry plus the digest algorithm; it is then fed the finished hash
   // rather than the original data.
   TokenDSignature rvSig = new TokenDSignature(strings[2], digestAlgorithm);
   
   PKNet.trace(strings[16]);
   try {
      rvSig.initSign(key);
      PKNet.trace(strings[13]);
      // Only the hash is fed, so the caller must already have hashed the data with
      // digestAlgorithm.
      rvSig.update(hash);
      PKNet.trace(strings[15]);
      byte[] rvSignature = rvSig.sign();
      PKNet.trace(strings[11]);
      PKNet.trace(strings[12]);
      return rvSignature;
   } catch (Exception e) {
      // A failure in initSign, update or sign surfaces as a SignatureException whose message is a
      // fixed prefix followed by the cause's message.
      throw new SignatureException(strings[17] + e.getMessage());
   }
   
}

@Override
public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey key, byte[] encodedSignedAttributes)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
   
   // Hashes the signed attributes with digestAlgorithm, so calculateSignatureFromHash receives a
   // digest rather than the raw attribute bytes.
   byte[] hash = getHash(digestAlgorithm, encodedSignedAttributes);
   
   return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, key, hash);
   
}

@Override
public boolean verifySignatureFromSignedAttributes(AlgorithmID algorithmID,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] encodedSignedAttributes,
      byte[] signatureValue) throws SignatureException, InvalidKeyException,
      NoSuchAlgorithmException {
   
   // the ImplementationName is the IaikProvider specific algorithm name;
   // matching algorithms are verified from the digest
   String algName = algorithmID.getImplementationName();
   
   // Names that match take the digest route through verifySignatureFromHash; any other name gets a
   // Signature engine that checks the raw attributes.
   if ((algName == strings[2]) || (algName.endsWith(strings[3]))) {
      // we need to calculate the digest first         
      byte[] hash = getHash(digestAlgorithm, encodedSignedAttributes);
      return verifySignatureFromHash(algorithmID, digestAlgorithm, publicKey, hash, signatureValue);
   } else {
   
      Signature verifier = null;
      // engine initialized for verifying
      verifier = getSignature(algorithmID, Cipher.DECRYPT_MODE, publicKey);
      
      try {
         // Parameters derived from the algorithm ID, if there are any, must be set before update;
         // both kinds of parameter failure are reported as NoSuchAlgorithmException.
         AlgorithmParameterSpec aps = getAlgorithmParameterSpec(algorithmID);
         if (aps != null) {
            try {
               verifier.setParameter(aps);
            } catch (InvalidAlgorithmParameterException iape) {
               throw new NoSuchAlgorithmException(strings[1] + iape.toString());
            }
         }
      } catch (InvalidParameterSpecException ipse) {
         throw new NoSuchAlgorithmException(strings[4] + ipse.toString());
      }
      
      verifier.update(encodedSignedAttributes);
      
      return verifier.verify(signatureValue);
   }
}

@Override
public boolean verifySignatureFromHash(AlgorithmID algorithmID,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] encodedDigestInfo,
      byte[] signatureValue) throws SignatureException, InvalidKeyException,
      NoSuchAlgorithmException {
   
   // the ImplementationName is the IaikProvider specific algorithm name;
   // only matching algorithms are supported here
   String algName = algorithmID.getImplementationName();
   byte[] decodedDigestInfo = null;
   
   // Same name test as in verifySignatureFromSignedAttributes; any other algorithm ends in a
   // NoSuchAlgorithmException that includes the algorithm's name.
   if ((algName == strings[2]) || (algName.endsWith(strings[3]))) {
      try {
         // Decrypting the signature with the public key recovers the encoded DigestInfo; any
         // cipher failure is rethrown as a SignatureException.
         Cipher rsaCipher = getCipher(strings[5], Cipher.DECRYPT_MODE, publicKey, (AlgorithmParameters) null);
         decodedDigestInfo = rsaCipher.doFinal(signatureValue);
      } catch (Exception ce) {
            throw new SignatureException(strings[8] + ce.toString());
      }
   
      // absent digest algorithm parameters are not encoded as NULL
      if (digestAlgorithm.getParameter() == null) {
         // Changes the caller's AlgorithmID object, so the locally built DigestInfo encodes the
         // algorithm without a NULL parameter.
         digestAlgorithm.encodeAbsentParametersAsNull(false);
      }
   
      DigestInfo digestInfo = new DigestInfo(digestAlgorithm, encodedDigestInfo);
      DigestInfo decodedDigestInfoObj;
   
      try {
         // Recovered bytes that do not parse as a DigestInfo end in a SignatureException.
         decodedDigestInfoObj = new DigestInfo(decodedDigestInfo);
      } catch (CodingException ce) {
         throw new SignatureException(strings[7]);
      }
   
      // first compare the whole DigestInfo
      boolean result = CryptoUtils.equalsBlock(digestInfo.toByteArray(), decodedDigestInfo);
   
      // Second attempt compares the re-encoded parsed form of the recovered DigestInfo instead of
      // the raw recovered bytes.
      if (!result) {
         byte[] decodedDigestInfoBytes = decodedDigestInfoObj.toByteArray();
         byte[] digestInfoBytes = digestInfo.toByteArray();
         result = CryptoUtils.equalsBlock(digestInfoBytes, decodedDigestInfoBytes); 
      }
      
      // Last attempt: equal digest algorithm IDs plus equal digest bytes count as a match; if the
      // algorithms differ, the result stays false.
      if (!result) {
         AlgorithmID decodedDigestAlgorithm = decodedDigestInfoObj.getDigestAlgorithm();
         AlgorithmID digestInfoDigestAlgorithm = digestInfo.getDigestAlgorithm();
   
         result = digestInfoDigestAlgorithm.equals(decodedDigestAlgorithm);
   
         if (result) {
            // same digest algorithm: compare the digest values
            byte[] decodedDigest = decodedDigestInfoObj.getDigest();
            byte[] digest = digestInfo.getDigest();
            
            result = CryptoUtils.equalsBlock(digest, decodedDigest);
         }
      }
   
      return result;
   } else {
      throw new NoSuchAlgorithmException(strings[6] + algorithmID.getAlgorithm().getName() + strings[9]);
   }
   
}

@Override
public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm,
      PrivateKey key) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException,
      NoSuchAlgorithmException {

   // Uses a fixed key type from the table for the resulting SecretKeySpec.
   return decryptKey(encryptedKey, keyEncryptionAlgorithm, key, strings[10]);
}

@Override
public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm,
      PrivateKey key, String encryptionKeyType) throws BadPaddingException, NoSuchPaddingException,
      InvalidKeyException, NoSuchAlgorithmException {
   
   // initialize cipher:
   RSACipher rsaCipher = new RSACipher();
   // Decrypt mode with the recipient's private key; a fresh cipher is created for each call, so no
   // cipher state is shared between calls.
   rsaCipher.init(Cipher.DECRYPT_MODE, key, null);
   
   byte[] decryptedKey;
   try {
      // Decrypts the whole encrypted key in one call; IllegalBlockSizeException becomes
      // InvalidKeyException, while BadPaddingException reaches the caller as declared.
      decryptedKey = rsaCipher.doFinal(encryptedKey, 0, encryptedKey.length);
   } catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException (strings[0] + ibse.getMessage());
   }
   
   // at last create new secret key
   return new SecretKeySpec(decryptedKey, encryptionKeyType);
}
}
