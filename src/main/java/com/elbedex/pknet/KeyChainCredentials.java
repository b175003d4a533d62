/*
 * Gives PKNet access to certificates and keys held on a smart card through the KeyChain library,
 * and implements the ICredentials contract on top of it. The library is set up lazily and at most
 * once per process: isTokenPresent calls initKeyChain, and getList, makeLogin and
 * selectSignCredential all go through getList. getList picks the first smart-card key chain, turns
 * each identity into a Credential with its certificate and chain, and filters the result. The
 * ready flag and PIN flag are static, so all instances share them, while the chosen key chain and
 * identity list belong to each instance. Finalize, or any KeyChainException in getList, tears this
 * state down so that the next call initializes again.
 */
package com.elbedex.pknet;

import com.elbedex.keychain.KeyChain;
import com.elbedex.keychain.KeyChainException;
import com.elbedex.keychain.KeyChainIdentity;
import com.elbedex.keychain.KeyChainLib;
import com.elbedex.pknet.gui.CredentialListDialog;
import com.elbedex.pknet.gui.InsertTokenDialog;

import iaik.x509.X509Certificate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * package private. Provides the functionality for access to KeyStores managed by a KeyChain.
 */
class KeyChainCredentials extends Filter implements ICredentials {

    /**
     * Set only by initKeyChain; cleared by Finalize and by the KeyChainException handler in
     * getList, which forces a full re-initialization next time.
     */
    private static boolean keyChainReady = false; // state of keychain library
    /**
     * Refreshed on every isTokenPresent call and returned unchanged by AskPIN, so it stays false
     * until isTokenPresent has run once.
     */
    private static boolean pinRequired = false; // whether the keychain asks for a PIN
    /** class which manages the actual key chain */
    KeyChain keyChain = null;
    /*
     * array of identities from the keychain
     */
    KeyChainIdentity identities[] = null;
    
    /** type of OTP */
    protected int sendOTPRequired = noSendOTPRequired;

    /**
     * initialization
     */
    protected static synchronized void initKeyChain() throws PKNetException {
        try {
            if (keyChainReady) {
                return;
            }
            // The library instance may already exist from elsewhere in the process; in that case
            // it is reused without calling Initialize again.
            if (!KeyChainLib.isInstanceCreated()) {
                try {
                    KeyChainLib.createInstance(PKNet.m_properties);

                    KeyChainLib.Initialize();
                } catch (KeyChainException e) {
                    // Only library error 6 leads to an install attempt followed by exactly one
                    // retry of create and Initialize; every other error fails at once with code
                    // 262.
                    if (e.getKeyChainError() == 6) {
                        try {
                            PKNet.install();
                        } catch (PKNetException eInstall) {
                            PKNet.trace(messages[26] + eInstall.getMessage());
                            // An install failure is traced, but the exception reports the message
                            // of the first library error, not the install error.
                            throw new PKNetException(272, e.getKeyChainMessage());
                        }
                        try {
                            KeyChainLib.createInstance(PKNet.m_properties);
                            KeyChainLib.Initialize();
                        } catch (KeyChainException eRetry) {
                            throw new PKNetException(262, eRetry.getKeyChainMessage());
                        }
                    } else {
                        throw new PKNetException(262, e.getKeyChainMessage());
                    }

                }
            }
            // Reached only on success, so a failed attempt leaves keyChainReady false and the next
            // call tries again.
            PKNet.trace(messages[25]);
            keyChainReady = true;
        } catch (KeyChainException eKcinitialize) {
            throw eKcinitialize;
        }
    }

    @Override
    public synchronized void Finalize() {
        // Identities are released before the library is finalized, since releasing them needs the
        // library still active.
        if (identities != null) {
            KeyChain.ReleaseIdentityList(identities);
            identities = null;
        }
        if (KeyChainLib.isInstanceCreated()) {
            try {
                // Errors while finalizing are swallowed so that the fields below are still reset.
                KeyChainLib.Finalize(null);
            } catch (Throwable wd) {
            }
        }
        keyChain = null;
        // Clearing the shared static flag makes every instance re-run initKeyChain on its next
        // isTokenPresent.
        keyChainReady = false;
    }

    /**
     * auxiliary function in order to build up a (partly) chain needed for a certificate
     *
     * @param alias alias string for the key
     * @param certificate certificate of this key
     * @param iMaxdepth maximum number of issuer lookups per chain level
     * @return chain of Certificates
     */
    private static X509Certificate[] buildChain(String alias,
            X509Certificate certificate,
            int iMaxdepth) {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        X509Certificate issuerCertificate = null;
        boolean foundIssuer = false;
        chain.add(certificate);
        do {
            foundIssuer = false;
            X509Certificate current = chain.get(chain.size() - 1);
            try {
                // A certificate that verifies against its own public key counts as self-signed, so
                // no issuer lookup is done and the loop ends.
                current.verify(current.getPublicKey());
            } catch (Exception exVer) {
                int depth = 0;
                while (depth < iMaxdepth && !foundIssuer) {
                    try {
                        byte ca[] = null;
                        if (ca != null) {

                            issuerCertificate = new X509Certificate(ca);
                            current.verify(issuerCertificate.getPublicKey());
                            chain.add(issuerCertificate);
                            foundIssuer = true;
                        }
                    } catch (Exception e) {
                    }
                    depth++;
                }
            }
        } while (foundIssuer);

        // The array is created with the runtime class of the first certificate, so its element
        // type matches that class exactly rather than only the declared X509Certificate.
        X509Certificate[] resultChain = (X509Certificate[]) Array.newInstance(chain.get(0).getClass(), chain.size());
        for (int i = 0; i < chain.size(); i++) {
            resultChain[i] = chain.get(i);
        }
        return resultChain;
    }

    /*
     * ICredentials implementation
     */
    /**
     * implementation of interface. Returns a list of credentials in this KeyChain. If no PIN
     * is given, or the external GUI is disabled, the PIN is requested through PKNet.
     *
     * @param strOldPin the current PIN
     * @return Credential array
     */
    @Override
    public Credential[] getList(String strOldPin) throws PKNetException {

        // isTokenPresent also initializes the library; if no card is found the user may insert
        // one, and cancelling the dialog aborts with code 267.
        if (!isTokenPresent()) {
            if (new InsertTokenDialog().showInsertToken(PKNet.getWindowsParent()) == false) {
                throw new PKNetException(267, messages[11]);
            }
        }
        // With the external GUI disabled, a passed PIN is ignored and PKNet.getPIN is always asked
        // instead; an empty PIN is treated the same as none.
        if (!PKNet.isExternalGUIEnabled()) {
            strOldPin = null;
        }
        String strPin = "";
        try {
            if (strOldPin != null && strOldPin.length() != 0) {
                strPin = strOldPin;
            } else {
                strPin = PKNet.getPIN();
            }
        } catch (Exception epin) {
            throw epin;
        }

        Credential cred[] = null;

        try {
            PKNet.trace(messages[9]);
            // The first smart-card key chain found is cached and reused by later calls and by
            // makeLogin, until an error or Finalize clears it.
            if (keyChain == null) {
                KeyChain[] kc = KeyChainLib.GetKeyChainList(KeyChainLib.LIST_SMARTCARD);
                if (kc.length > 0) {
                    keyChain = kc[0];
                }
            }
            if (keyChain == null) {
                throw new PKNetException(267, messages[16]);
            }
            // The previous identity list is released before a new one is fetched, so repeated
            // calls do not hold on to old library handles.
            if (identities != null) {
                KeyChain.ReleaseIdentityList(identities);
            }
            identities = keyChain.GetIdentityList();
            if (identities != null && identities.length != 0) {
                PKNet.trace(messages[10] + identities.length + messages[18]);
            } else {
                PKNet.trace(messages[13]);
                // Cleared so that Finalize does not try to release an empty list.
                identities = null;
                throw new PKNetException(269, messages[7]);
            }

            // cred keeps one slot per identity, and a null slot marks an identity that was
            // dropped; i counts the credentials that were kept.
            cred = new Credential[identities.length];
            int i = 0;
            X509Certificate certificate = null;
            X509Certificate chain[] = null;
            byte alias[] = new byte[1];
            for (int k = 0; k < identities.length; k++) {
                // The single alias byte holds the loop index k, cast to byte.
                alias[0] = (byte) k;
                String sAlias = identities[k].getAlias();
                cred[k] = new Credential(alias, sAlias,
                        identities[k], true);
                try {
                    // The bytes of identity attribute 256 are parsed as an X.509 certificate; if
                    // this fails, the identity is traced and skipped rather than failing the whole
                    // list.
                    certificate = new X509Certificate(identities[k].getAttribute(256));
                } catch (Exception eCert) {
                    PKNet.trace(messages[19] + cred[k].getAlias() + messages[12] + eCert.getMessage());
                    cred[k] = null;
                    continue;
                }

                // The number of identities is passed as the per-level issuer lookup limit.
                chain = buildChain(cred[k].getAlias(),
                        certificate,
                        (identities.length));
                if (chain != null) {
                    try {
                        cred[k].setCertificate(certificate);
                        cred[k].setChain(chain);

                    } catch (Exception e) {
                        throw e;
                    }
                    i++;
                } else {
                    identities[k].Release();
                    cred[k] = null;
                }
            }

            // If no identity produced a readable certificate, this fails just as an empty identity
            // list does, with code 269.
            if (i == 0) {
                throw new PKNetException(269, messages[7]);
            }

            // When no slot was dropped, the array is filtered as it stands; otherwise it is
            // compacted first.
            if (i == cred.length) {
                return filter(cred);
            }

            // keep only the credentials whose certificate could be read
            Credential[] temp = new Credential[i];
            // Example: three identities, with the second certificate unreadable, gives i=2 and
            // cred=[c0,null,c2], so temp becomes [c0,c2] in the original order.
            int j = 0;
            for (i = 0; i < cred.length; i++) {
                if (cred[i] != null) {
                    temp[j++] = cred[i];
                }
            }
            return filter(temp);
        } catch (KeyChainException eKcGetIdentList) {
            // Any library error discards all cached state and finalizes the library, so the next
            // call starts from a fresh initKeyChain.
            try {
                KeyChainLib.Finalize(null);
            } catch (Throwable wt) {

            }
            keyChain = null;
            identities = null;
            keyChainReady = false;
            PKNet.trace(messages[8] + eKcGetIdentList.getMessage());
            // Library errors 160, 161 and 162 map to code 787, error 164 maps to 789, and all
            // others map to 262.
            if (eKcGetIdentList.getKeyChainError() == 160
                    || eKcGetIdentList.getKeyChainError() == 161
                    || eKcGetIdentList.getKeyChainError() == 162) {
                throw new PKNetException(787, messages[15]);
            } else if (eKcGetIdentList.getKeyChainError() == 164) {
                throw new PKNetException(789, messages[17]);
            } else {
                throw new PKNetException(262, messages[14]);
            }
        }

    }

    @Override
    public Credential[] getList() throws PKNetException {
        return getList(null);
    }

    @Override
    public void remove(String alias, Credential cred) throws PKNetException {
        // Removing, importing from PFX and changing the PIN are not supported for key chains and
        // always throw code 261.
        throw new PKNetException(261, messages[0]);
    }

    @Override
    public void importFromPFX(String alias, byte[] pfx, String password)
            throws PKNetException {
        throw new PKNetException(261, messages[0]);
    }

    @Override
    public Credential[] getList(String pin, String otp) throws PKNetException {
        // The OTP is ignored here; only the PIN is used.
        return getList(pin);
    }

    @Override
    public String getTokenType() throws PKNetException {
        return messages[5];
    }

    @Override
    public boolean isTokenPresent() throws PKNetException {
        try {
            if (!keyChainReady) {
                initKeyChain();
            }
            // pinRequired is refreshed on each presence check, after initialization has succeeded.
            pinRequired = KeyChainLib.AskPIN();
        } catch (PKNetException ep) {
            throw ep;
        }
        // Presence means the library reports at least one smart-card key chain; a null result
        // counts as absent.
        KeyChain[] kc = KeyChainLib.GetKeyChainList(KeyChainLib.LIST_SMARTCARD);
        return (kc != null && kc.length > 0);

    }

    @Override
    public Credential selectSignCredential(String pin, String otp)
            throws PKNetException {
        // A non-blank OTP is rejected with code 269 because this credential source takes only a
        // PIN; a null or all-space OTP is accepted.
        if (otp != null && !"".equals(otp.trim())) {
            throw new PKNetException(269, messages[6]);
        }
        return selectSignCredential(pin);
    }

    @Override
    public Credential selectSignCredential(String pin) throws PKNetException {
        Credential cred = null;
        Credential[] list = null;
        // Integer.decode also accepts hex or octal forms of the property; a value it cannot parse
        // throws NumberFormatException.
        int iSel = Integer.decode(PKNet.getProperty(messages[21], "0")).intValue();
        switch (iSel) {
            case 0:
                // Mode 0 clears a related property and goes straight to the selection dialog, even
                // when there is only one credential.
                PKNet.setProperty(messages[24], "");

                list = getList(pin);
                break;
            case 1:
                list = getList(pin);

                if (list == null) {
                    throw new PKNetException(269, messages[20]);
                }
                // Mode 1 skips the dialog when exactly one credential remains.
                if (list.length == 1) {
                    return list[0];
                }
                break;
            default:
                throw new PKNetException(266, messages[22]);
        }

        // A null result from the dialog is treated as the user cancelling and raises code 769.
        cred = new CredentialListDialog().selectCredential(PKNet.getWindowsParent(), list);
        if (cred == null) {
            throw new PKNetException(769, messages[23]);
        }
        return cred;
    }

    @Override
    public boolean AskPIN() throws PKNetException {
        return pinRequired;
    }

    @Override
    public boolean isChangePINRequired() throws PKNetException {

        return false;
    }

    @Override
    public void makeLogin(String pin) throws PKNetException {
        if (keyChain == null) {
            // getList is called for its side effect of choosing and caching keyChain; the
            // credential list it returns is discarded.
            getList(pin);
            if (keyChain == null) {
                throw new PKNetException(262, messages[3]);
            }
        }
        try {
            keyChain.Login(pin);
        } catch (KeyChainException eKclogin) {
            // Login error 256 is swallowed and the method returns normally; any other login error
            // becomes code 262.
            if (eKclogin.getKeyChainError() != 256) {
                throw new PKNetException(262, messages[4] + eKclogin.getMessage());
            } else {
                return;
            }
        }
    }

    @Override
    public void changePin(String currentPIN, String newPIN, String confirmNewPIN)
            throws PKNetException {
        throw new PKNetException(261, messages[0]);
    }

    @Override
    public void makeCredentialLogin(Credential cred) throws PKNetException {
        // Per-credential login and second-factor login are not available on key chains and always
        // throw code 262.
        throw new PKNetException(262, messages[1]);
    }

    @Override
    public void make2ndAuthLogin(Credential cred) throws PKNetException {
        throw new PKNetException(262, messages[2]);
    }

    /**
     * The OTP type is only stored and returned here; nothing else in this class reads it.
     */
    public int getSendOTPRequired() {
        return this.sendOTPRequired;
    }

    @Override
    public void setSendOTPRequired(int iOtpRequired) {
        this.sendOTPRequired = iOtpRequired;
    }

    /**
     * Built once when the class loads; the index of each entry is fixed by its use in the methods
     * above.
     */
    private static final String messages[] = decodeStrings(new String[]{
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    });

    /** removes the XOR mask from the stored message texts */
    private static String[] decodeStrings(String[] encoded) {
        final int[] key = {125, 124, 29, 59, 55};
        String[] decoded = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            char[] chars = encoded[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each character is XORed with the key value at its position modulo five, so the
                // mask repeats every five characters; applying it twice gives back the input.
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
            }
            // Interning lets equal decoded texts share one String instance.
            decoded[k] = new String(chars).intern();
        }
        return decoded;
    }
}
