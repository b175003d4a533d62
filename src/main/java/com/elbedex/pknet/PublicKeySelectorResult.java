package com.elbedex.pknet;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class PublicKeySelectorResult implements KeySelectorResult {
    private PublicKey k;

    PublicKeySelectorResult(PublicKey k) {
        this.k = k;
    }

    @Override
    public Key getKey() {
        return k;
    }
}
