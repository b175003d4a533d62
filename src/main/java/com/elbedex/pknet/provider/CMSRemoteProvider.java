/*
 * Adds remote signing to the IAIK CMS provider. A signature over a hash with a RemoteRSAPrivKey is
 * sent to RemoteSignature.remoteSign as a DigestInfo, and any other key type is handled by the
 * superclass. A signature over signed attributes first hashes them and then takes the same path.
 * Decryption refuses remote keys and leaves all other keys to the superclass.
 */
package com.elbedex.pknet.provider;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.security.RemoteSignature;
import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * CMS SignedData provider that signs with the keys of the remote signing service.
 */
public class CMSRemoteProvider extends iaik.cms.IaikProvider
{
    // the remote service setting PKNetConfig passes (default 2)
    protected int port;

    public CMSRemoteProvider(int port)
    {
        this.port = port;
    }

    @Override
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey signerKey,
                                             byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        // Keys that are not remote are signed by the superclass as usual.
        if (!(signerKey instanceof RemoteRSAPrivKey))
            return super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signerKey, hash);
        PKNet.trace("Remote signature of a " + digestAlgorithm.getName() + " hash");
        // The DigestInfo pairs the digest algorithm with the hash, so the service receives the
        // complete DigestInfo structure to sign rather than the bare hash.
        return RemoteSignature.remoteSign((RemoteRSAPrivKey) signerKey, signatureAlgorithm.getName(),
                                          new DigestInfo(digestAlgorithm, hash).toByteArray());
    }

    @Override
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                                         PrivateKey signerKey, byte[] signedAttributes)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        // getHash digests the encoded signed attributes with the digest algorithm, so both signing
        // entry points end in the same remote or local signing call.
        return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signerKey, getHash(digestAlgorithm, signedAttributes));
    }

    /** The remote service signs only; its keys decrypt nothing. */
    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey key, String keyType)
        throws BadPaddingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException
    {
        if (key instanceof RemoteRSAPrivKey)
            throw new InvalidKeyException("Remote keys do not decrypt");
        return super.decryptKey(encryptedKey, keyEncryptionAlgorithm, key, keyType);
    }
}
