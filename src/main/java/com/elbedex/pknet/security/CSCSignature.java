/*
 * Implements a signing-only JCA Signature engine that delegates the private-key operation to a
 * remote CSC service. engineInitSign accepts only a CSCRSAPrivKey and calls authorizeKey, which
 * obtains a SAD through credentialsAuthorize and stores it on the key unless one is already set.
 * Update calls collect bytes in a buffer, and those bytes must be an encoded DigestInfo. A sign
 * call hands them to signHash, which extracts the hash algorithm OID and the digest, sends the
 * Base64 digest to signaturesSignHash and decodes the first returned signature. Verification and
 * parameter calls always throw, and every message comes from a string table built in the static
 * initializer.
 */
package com.elbedex.pknet.security;

import com.elbedex.CSCClient;
import com.elbedex.pknet.Credential;
import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;

import iaik.cms.DigestInfo;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Signature engine that signs hashes through a remote CSC credential.
 *
 */
public class CSCSignature extends Signature {
  protected Signature innerSignature;
  /**
   * Holds every byte passed to update since init or the last successful sign; signHash parses it
   * as a DigestInfo, so it must hold that encoding rather than raw data.
   */
  protected ByteArrayOutputStream buffer=new ByteArrayOutputStream(512);
  /**
   * Set by engineInitSign and reused by every sign call until the next init; authorizeKey may fill
   * in its SAD.
   */
  protected CSCRSAPrivKey cscKey;
  private static final String[] STRINGS;
  static {
    //string table, each entry decoded with a five-char rolling XOR key
    String[] encoded={"","","","","","","","","","","","","","","","",
                      "","","","","","","","","","","","","","","",""};
    char[] xorKey={22,117,12,80,111};
    STRINGS=new String[encoded.length];
    for (int i=0;i<encoded.length;i++){
      char[] chars=encoded[i].toCharArray();
      for (int n=0;n<chars.length;n++)
        chars[n]=(char)(chars[n]^xorKey[n%5]);
      STRINGS[i]=new String(chars).intern();
    }
  }
  public CSCSignature(String algorithm){
    super(algorithm);

    this.innerSignature=null;
  }
  @Override
  protected void engineInitVerify(PublicKey p) throws InvalidKeyException {
    throw new InvalidKeyException(STRINGS[24]);
  }
  @Override
  protected void engineInitSign(PrivateKey p) throws InvalidKeyException {
    // state is the field inherited from Signature, and SIGN marks this engine as initialized for
    // signing.
    state=SIGN;
    this.innerSignature=null;
    if (p!=null && p instanceof CSCRSAPrivKey)
      cscKey=(CSCRSAPrivKey)p;
    else if (p!=null)
      throw new InvalidKeyException(STRINGS[0]+p.getClass().getName()+"");
    // Neither branch above runs for null, so a null key is rejected only here.
    if (p==null){
      throw new InvalidKeyException(STRINGS[1]);
    }
    // Authorizing at init time ensures the key carries a SAD before signHash, which refuses a key
    // without one.
    authorizeKey(cscKey);
    // Discards bytes left from an earlier signing that never reached engineSign.
    buffer.reset();
  }
  protected static void authorizeKey(CSCRSAPrivKey k) throws InvalidKeyException{
    //nothing to do when a SAD is already set
    if (k.getSad()!=null && !"".equals(k.getSad().trim()))
      return;
    int policyAuthType=k.getPolicyAuthType();
    //a policy auth type above 0 needs a PIN, type 2 also needs an OTP
    if (policyAuthType>0){
      if (k.getPIN()==null || "".equals(k.getPIN().trim())){
        PKNet.errorTrace(STRINGS[30]);
        throw new InvalidKeyException(STRINGS[30]);
      }
    }
    if (k.getPolicyAuthType()==Credential.otpPolicy){
      if (k.getOTP()==null || "".equals(k.getOTP().trim())){
        PKNet.errorTrace(STRINGS[26]);
        throw new InvalidKeyException(STRINGS[26]);
      }
    }
    JSONObject json;
    try{
      // Any exception from the client is turned into an InvalidKeyException; the cause is only
      // traced.
      json=k.getCSCClient().credentialsAuthorize(k.getBearer(), k.getCredentialID(), PKNet.getProperty(STRINGS[28], 1), null, k.getPIN(), k.getOTP(), null, k.getCustomerInfo());
    }catch(Exception e){
      //ERROR
      PKNet.errorTrace(STRINGS[27],e);
      throw new InvalidKeyException(STRINGS[27]);
    }
    // Success needs a non-error response with a non-blank value under STRINGS[25], which is then
    // stored as the SAD.
    if (json==null || CSCClient.isErrorResponse(json) || json.get(STRINGS[25])==null || "".equals(((String)json.get(STRINGS[25])).trim()) ){
      //ERROR
      PKNet.errorTrace((STRINGS[29]+json+""));

      // One specific error code in the response selects STRINGS[20], and every other failure
      // selects STRINGS[31].
      throw new InvalidKeyException(json!=null && CSCClient.isErrorResponse(json) && STRINGS[12].equals((String)json.get(STRINGS[9])) ?
                                    STRINGS[20] :
                                    STRINGS[31]
                                   );
    }
    k.setSad((String)json.get(STRINGS[25]));
  }
  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    buffer.write(b);
  }
  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    buffer.write(b,off,len);
  }
  @Override
  protected byte[] engineSign() throws SignatureException {
    PKNet.trace(STRINGS[4]);
    // An empty buffer means update was never called since init or since the last signature.
    if (buffer.size()==0){
      throw new SignatureException(STRINGS[3]);
    }
    byte[] signature=signHash(cscKey,buffer.toByteArray());
    // Reset only after success; if signHash throws, the buffered bytes stay for a retry.
    buffer.reset();
    PKNet.trace(STRINGS[2]);
    return signature;
  }
 @Override
  protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
    if (buffer.size()==0){
      throw new SignatureException(STRINGS[3]);
    }
    byte[] signature=signHash(cscKey,buffer.toByteArray());
    // The buffer is not reset on this failure, so retrying with a larger array makes another
    // remote signing call.
    if (signature.length>len)
      throw new SignatureException(STRINGS[5]);
    System.arraycopy(signature, 0, outbuf, offset, signature.length);
    buffer.reset();
    PKNet.trace(STRINGS[2]);
    return signature.length;
  }
  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    throw new SignatureException(STRINGS[24]);
  }
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new InvalidParameterException(STRINGS[23]);
  }
  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new InvalidParameterException(STRINGS[23]);
  }
  /**
   * Signs the hash held in an encoded DigestInfo with the remote credential.
   *
   * @param clearEncodedDigest a DigestInfo.encoded(finalDigest, algo)
   */
  protected  static byte[] signHash(CSCRSAPrivKey cscKey,byte[] clearEncodedDigest) throws SignatureException{
    // The checks run in order of cost, and all of them come before any parsing or network call.
    if (clearEncodedDigest==null || clearEncodedDigest.length==0){
      PKNet.errorTrace(STRINGS[10]);
      throw new SignatureException(STRINGS[10]);
    }
    if (cscKey.getCredentialID()==null || "".equals(cscKey.getCredentialID().trim())){
        PKNet.errorTrace(STRINGS[8]);
        throw new SignatureException(STRINGS[8]);
    }
    if (cscKey.getSad()==null || "".equals(cscKey.getSad().trim())){
        PKNet.errorTrace(STRINGS[18]);
        throw new SignatureException(STRINGS[18]);
    }
    if (cscKey.getCSCClient() ==null){
      PKNet.errorTrace(STRINGS[22]);
      throw new SignatureException(STRINGS[22]);
    }
    String algo; 
    String[] sigHash;
    try{
      DigestInfo digestInfo=new DigestInfo(clearEncodedDigest);
      // Yields the hash OID in dotted form, for example 2.16.840.1.101.3.4.2.1 for SHA-256.
      algo = digestInfo.getDigestAlgorithm().getAlgorithm().getID();
      // A 32-byte SHA-256 digest becomes 44 Base64 characters, with every match of the STRINGS[14]
      // pattern removed, and is sent as a one-element array.
      sigHash=new String[]{new String(Util.Base64Encode(digestInfo.getDigest())).replaceAll(STRINGS[14],"")};
    }catch(Exception e){
      //convert error
      PKNet.errorTrace(STRINGS[17],e);
      throw new SignatureException(STRINGS[7]);
    }
    // getSignAlgo maps the hash OID to the signing algorithm; a null result means the hash is not
    // supported.
    if (algo==null || CSCRSAPrivKey.getSignAlgo(algo)==null){
      PKNet.errorTrace(STRINGS[11]);
      throw new SignatureException(STRINGS[11]);
    }
    JSONObject json;
    try{
      json=cscKey.getCSCClient().signaturesSignHash(cscKey.getBearer(), cscKey.getCredentialID(), cscKey.getSad(), sigHash, algo,CSCRSAPrivKey.getSignAlgo(algo), null, cscKey.getCustomerInfo());
    }catch(Exception e){
      PKNet.errorTrace(STRINGS[19],e);
      throw new SignatureException(STRINGS[19]);
    }
    // The response must carry a JSONArray under STRINGS[16] with at least one entry.
    if (json==null || CSCClient.isErrorResponse(json) || json.get(STRINGS[16])==null || ((JSONArray)json.get(STRINGS[16])).size()<1 ){
        //ERROR
        PKNet.errorTrace((STRINGS[13]+json+""));
        throw new SignatureException(json!=null && CSCClient.isErrorResponse(json) && STRINGS[12].equals((String)json.get(STRINGS[9])) ?
                                      STRINGS[20] :
                                      STRINGS[21]
                                     );
    }
    try{
      // Only the first entry is used, and its Base64 text is decoded to the raw signature bytes.
      return Util.Base64Decode(((String)((JSONArray)json.get(STRINGS[16])).get(0)).replaceAll(STRINGS[15],"").getBytes());
    }catch(Exception e){
      PKNet.errorTrace(STRINGS[6],e);
      throw new SignatureException(STRINGS[6]);
    }
  }
}
