/*
 * Wraps one public key as an XML signature key selector result, so getKey returns that key.
 */
package com.elbedex.pknet;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class PublicKeySelectorResult implements KeySelectorResult {
    private PublicKey publicKey;

    PublicKeySelectorResult(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public Key getKey() {
        return publicKey;
    }
}
