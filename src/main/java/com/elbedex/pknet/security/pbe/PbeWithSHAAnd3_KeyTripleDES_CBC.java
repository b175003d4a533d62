package com.elbedex.pknet.security.pbe;

import iaik.security.cipher.SecretKey;
import iaik.security.cipher.TripleDES;
import iaik.security.pbe.PBEGenParameterSpec;
import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeWithSHAAnd3_KeyTripleDES_CBC extends TripleDES {
    
    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        // the padding is fixed in the constructor
    }
    
    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // the mode is fixed in the constructor
    }
    
    /**
     * The PBE parameters used to derive the key and the iv.
     */
    protected AlgorithmParameters algorithmParameters;
    
    public PbeWithSHAAnd3_KeyTripleDES_CBC() throws NoSuchPaddingException, NoSuchAlgorithmException {
        super();
        super.engineSetPadding(strings[13]);
        super.engineSetMode(strings[12]);
        // default parameters, used until others are supplied
        this.algorithmParameters = AlgorithmParameters.getInstance(strings[1]);
    }
    
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if ((params != null) && strings[1].equals(params.getAlgorithm())) {
            algorithmParameters = params;
        } else {
            // the algorithm parameters do not fit, throw exception
            throw new InvalidAlgorithmParameterException(strings[11]);
        }
        
        deriveKeyAndInit(opmode, key, random);
    }
    
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (spec == null) {
            // no algorithm parameters supplied, so we autogenerate them
            engineInit(opmode, key, random);
            return;
        } else if (spec instanceof PBEParameterSpec) {
            // pbe parameter spec supplied
            try {
                // generate parameter algorithm parameters from the parameter spec
                algorithmParameters = AlgorithmParameters.getInstance(strings[1]);
                algorithmParameters.init(spec);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
        } else if (spec instanceof PBEGenParameterSpec) {
            // generate algorithm parameters from random numbers and the parameter spec
            try {
                AlgorithmParameterGenerator algorithmParameterGenerator = AlgorithmParameterGenerator
                        .getInstance(strings[1]);
                algorithmParameterGenerator.init(spec, random);
                algorithmParameters = algorithmParameterGenerator.generateParameters();
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
        } else {
            // invalid parameter spec... throw exception
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
        deriveKeyAndInit(opmode, key, random);
    }
    
    /**
     * Derives the key and initiates the underlying cipher.
     * 
     * @param opmode the operation mode this cipher should be used for encryption, decryption, wrapping, or unwrapping
     * @param key the key
     * @param random a source of randomness
     * @throws InvalidAlgorithmParameterException if the given parameters are inapplicable for this cipher
     * @throws InvalidKeyException if the given key is inapplicable for this cipher
     */
    protected void deriveKeyAndInit(int opmode, Key key, SecureRandom random) throws InvalidAlgorithmParameterException,
            InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(strings[5]);
        }
        // only a key of this algorithm in the expected format is accepted
        if (key.getAlgorithm().equals(strings[1])
                && key.getFormat().equals(strings[10])) {
            // get the raw key data
            byte[] passwordBytes = key.getEncoded();
            // get the pbe parameter spec from the algorithm parameters
            PBEParameterSpec parameterSpec;
            try {
                parameterSpec = algorithmParameters.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            try {
                // derive the key from the given password and the pbe parameter spec
                PBEKeyAndParameterSpec keyAndParameterSpec = new PBEKeyAndParameterSpec(passwordBytes,
                        parameterSpec.getSalt(), parameterSpec.getIterationCount(), /* key length in bytes */24);
                KeyGenerator generator = KeyGenerator.getInstance(strings[8], strings[7]);
                generator.init(keyAndParameterSpec, random);
                SecretKey secretKey = (SecretKey) generator.generateKey();
                secretKey.setAlgorithm(strings[9]);
                generator = KeyGenerator.getInstance(strings[3], strings[7]);
                // derive the 8 byte iv from the same password and parameters
                keyAndParameterSpec = new PBEKeyAndParameterSpec(passwordBytes, parameterSpec.getSalt(),
                        parameterSpec.getIterationCount(), 8);
                generator.init(keyAndParameterSpec, random);
                // create an IvParameterSpec from the generated iv data
                SecretKey iv = (SecretKey) generator.generateKey();
                IvParameterSpec ivSpec = new IvParameterSpec(iv.getEncoded());
                // init the underlying cipher with the derived key and the given random source
                super.engineInit(opmode, secretKey, ivSpec, random);
            } catch (NoSuchProviderException e) {
                throw new InvalidKeyException(strings[4]);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(strings[6] + e.getMessage());
            }
        } else {
            // no pbe key
            throw new InvalidKeyException(strings[5]);
        }
    }
    
    @Override
    public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // decryption and unwrapping need the parameters the data was encrypted with
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(strings[11]);
        }
        try {
            // create an algorithm parameter generator to generate the algorithm parameters
            AlgorithmParameterGenerator algorithmParameterGenerator = AlgorithmParameterGenerator
                    .getInstance(strings[1]);
            // initialize the generator with size 8 and the given random number generator
            algorithmParameterGenerator.init(8, random);
            // generate the algorithms parameters
            algorithmParameters = algorithmParameterGenerator.generateParameters();
            // init this cipher with the created parameters and the given random number generator
            deriveKeyAndInit(opmode, key, random);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
    
    @Override
    public AlgorithmParameters engineGetParameters() {
        return this.algorithmParameters;
    }
    
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 112;
    }
    
    private static final String[] strings;
    
    static {
        // the strings are stored masked and are unmasked once when the class is loaded
        final String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] strings0 = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            strings0[index] = unmask(masked[index]);
        }
        strings = strings0;
    }
    
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        return new String(chars).intern();
    }
    
}
