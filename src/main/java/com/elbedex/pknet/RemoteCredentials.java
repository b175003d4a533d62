/*
 * Supplies signing credentials that a remote service holds. A configured list of service URLs is
 * read once into a static list. getList then tries each URL in turn until one returns a usable
 * certificate chain, and wraps that chain, optional policy fields and an optional key field into a
 * single Credential whose private key object carries the service URL, user name and PIN.
 * fetchCredentialData and fetchCredentialDataWithPins each post a request body built around a
 * freshly generated session key and PINs protected with that key, then turn a result header on the
 * response into PKNetException codes. changePin walks the same entry list with the PIN-change
 * request, and makeCredentialLogin collects the signer PIN, optionally sending an OTP request
 * first. Entries must be loaded by getList, isTokenPresent or changePin before makeLogin finds
 * any, and Finalize empties them so the next call loads them again.
 */
package com.elbedex.pknet;

import com.elbedex.pknet.gui.CredentialListDialog;
import com.elbedex.pknet.gui.MessageBox;
import com.elbedex.pknet.gui.PINDialog;
import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class RemoteCredentials extends Filter implements ICredentials
{
    /**
     * The user name.
     */
    private String userName = null;

    /**
     * Shared by every instance because it is static; it holds the service entries as Strings in
     * property order, is filled by loadEntries and is emptied by Finalize.
     */
    private static List entries = new ArrayList();
    /**
     * Set only after a successful load and reset by Finalize; while it is true, loadEntries
     * returns at once and leaves the list untouched.
     */
    private static boolean credentialsLoaded;

    /**
     * Read from the properties on each getList call and handed to the RemoteRSAPrivKey built
     * there; it may be null when the property is absent.
     */
    private String sessionToken = null;

    /**
     * Package-private, so instances can only be created from within this package.
     */
    RemoteCredentials() {
        super();
    }

    /**
     * Loads the remote service entries from the properties, once.
     *
     * @param pin
     * @throws com.elbedex.pknet.PKNetException
     */
    protected static synchronized void loadEntries(String pin)
            throws PKNetException {
        if (credentialsLoaded) {
            return;
        }

        String credentials = null;

        // Starting from an empty list means a reload after Finalize, or a retry after a failed
        // load, holds only the entries read in this pass.
        entries.clear();

        // Property names are a fixed prefix followed by a counter starting at 1, and the loop
        // stops at the first number that is missing or empty. With entries 1, 2 and 4 defined,
        // only 1 and 2 are loaded.
        int n = 1;
        do {
            credentials = PKNet.getProperty(strings[46] + n, null);

            if (credentials == null || credentials.length() == 0) {
                // at least the first entry is required
                if (n == 1) {
                    // A missing first entry fails with code 276 and leaves credentialsLoaded
                    // false, so the next caller tries the load again.
                    PKNet.errorTrace(strings[47]);
                    throw new PKNetException(276, strings[47]);
                }
                break;
            }

            PKNet.errorTrace(strings[49] + n + strings[45] + credentials);
            entries.add(credentials);
            n++;
        } while (true);

        PKNet.trace(strings[48]);
        // Reached only when at least one entry was read, so the rest of the class can assume the
        // list is non-empty once this flag is set.
        credentialsLoaded = true;
    }

    @Override
    public synchronized void Finalize() {

        if (!credentialsLoaded) { // may be never loaded
            return;
        }

        // Because entries is static, clearing it here affects every instance and not just this
        // one.
        entries.clear();

        credentialsLoaded = false; // records no longer valid
    }

    /**
     * Return a list of signing credentials using the given PIN
     *
     * @param pin
     * @param signerName
     * @return
     * @throws com.elbedex.pknet.PKNetException
     */
    @Override
    public Credential[] getList(String pin, String signerName)
            throws PKNetException {

        // Lazy load; loadEntries checks the flag again under the class lock, so a second caller
        // arriving here returns at once.
        if (!credentialsLoaded) {
            loadEntries(null);
        }

        // without the external GUI the PIN is always requested
        if (PKNet.isExternalGUIEnabled() == false) {
            // When the external GUI is disabled, the caller's PIN is dropped, so the dialog below
            // always asks for it.
            pin = null;
        }

        // if no PIN was given, ask for it
        if (pin == null || pin.length() == 0) {
            pin = PKNet.getPIN(PINDialog.tokenPIN);
        }

        try {

            // Both values are re-read from the properties on every call. userName must be present
            // and is also used by fetchCredentialData when building the body.
            sessionToken = PKNet.getProperty(strings[64], null);
            userName
                    = PKNet.getProperty(strings[43], null);

            if (userName == null || userName.length() == 0) {
                throw new PKNetException(276, strings[50]);
            }

            PKNet.trace(strings[53] + userName + strings[59]);

            X509Certificate[] certificateChain = null;
            int lifeTime = 0;
            int authType = 0;
            int authCond = 0;
            String certName = null;
            String rawSessionKey = null;
            String email = null;

            String[] certificateArray = null;
            String[] rawMapInfo = null;
            String[] rawCertificates = null;

            String errorMsg = null;

            String entry = null;

            SecretKey sessionKey = null;

            // Each entry gets a fresh session key just before its request, so the key used below
            // to decrypt the policy part, and later handed to the private key, is the one sent to
            // the entry that answered. A PKNetException from fetchCredentialData ends the whole
            // call; only a malformed response moves the loop on to the next entry.
            for (int i = 0; i < entries.size(); i++) {
                sessionKey = SecurePIN.generateSessionKey();
                String certificateData = new String(fetchCredentialData(sessionKey, (String) entries.get(i), pin, null, null, strings[63]));

                rawCertificates = certificateData.split("");

                // A response with no parts or more than three parts is traced and skipped. If
                // every entry is skipped, the last message recorded is thrown with code 277 after
                // the loop.
                if (rawCertificates.length < 1
                    || rawCertificates.length > 3) {
                    errorMsg = strings[55] + entries.get(i);
                    PKNet.errorTrace(errorMsg);
                    continue;
                }

                certificateArray = rawCertificates[0].split("");

                if (certificateArray.length < 1) {
                    errorMsg = strings[58] + entries.get(i);
                    PKNet.errorTrace(errorMsg);
                    continue;
                }

                // Remembers which service URL produced the accepted response; it becomes the first
                // argument of RemoteRSAPrivKey.
                entry = (String) entries.get(i);
                errorMsg = null;
                break;
            }

            if (errorMsg != null) {
                throw new PKNetException(277, errorMsg);
            }

            certificateChain = new X509Certificate[certificateArray.length];

            for (int j = 0; j < certificateChain.length; j++) {
                // Each part is turned into bytes with the charset named in the table, Base64
                // decoded and parsed as a certificate. A part that fails to decode or parse
                // throws, and the outer catch turns that into code 261.
                certificateChain[j] = new X509Certificate(Util.Base64Decode(certificateArray[j].getBytes(strings[57])));
            }

            // Each certificate is verified with the next one's public key and the last with its
            // own key. For a chain 0, 1, 2, certificate 0 is checked against 1, certificate 1
            // against 2, and certificate 2 against itself. Failures are only traced.
            if (certificateChain.length > 1) {
                for (int j = 0; j < certificateChain.length; j++) {
                    X509Certificate subjectCert = certificateChain[j];
                    X509Certificate issuerCert = j == certificateChain.length - 1 ? certificateChain[j] : certificateChain[j + 1];

                    try {
                        subjectCert.verify(issuerCert.getPublicKey());
                    } catch (Exception e) {
                        PKNet.trace(strings[61] + e.getMessage());
                    }
                }
            }

            // The optional second part holds the policy record. It is Base64 decoded and decrypted
            // with the session key sent to the answering entry, using the key's algorithm plus a
            // mode suffix and a provider name, both taken from the table.
            if (rawCertificates.length >= 2) {
                Cipher cipher = null;
                String decryptedData = null;

                try {
                    byte[] infoData = Util.Base64Decode(rawCertificates[1].getBytes(strings[57]));
                    byte[] iv = new byte[16];

                    cipher = Cipher.getInstance(sessionKey.getAlgorithm() + strings[56], strings[62]);
                    cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
                    decryptedData = new String(cipher.doFinal(infoData));
                } catch (Base64Exception x) {
                    // data that is not encoded is used as it is
                    if (x.getMessage().indexOf(strings[54]) > 0) {
                        decryptedData = rawCertificates[1];
                    } else {
                        throw x;
                    }
                }

                // The record is split into fields in a fixed order: lifetime, auth type, auth
                // condition, certificate name and email. Fewer than two fields is an error that
                // becomes code 261.
                rawMapInfo = decryptedData.split("");

                if (rawMapInfo.length < 2) {
                    throw new Exception(strings[60]);
                }

                lifeTime = Integer.parseInt(rawMapInfo[0]);
                // Only a lifetime of 0 is accepted. Any other value, or a field that is not a
                // number (NumberFormatException), fails through the outer catch with code 261.
                if (lifeTime != 0) {
                    throw new Exception(strings[51]);
                }

                if (rawMapInfo.length > 1) {
                    authType = Integer.parseInt(rawMapInfo[1]);
                }

                // The remaining fields are optional. A three-field record sets authType and
                // authCond and leaves certName and email null; without a second part at all,
                // authType and authCond both stay 0.
                if (rawMapInfo.length > 2) {
                    authCond = Integer.parseInt(rawMapInfo[2]);
                }

                if (rawMapInfo.length > 3) {
                    certName = rawMapInfo[3];
                }

                if (rawMapInfo.length > 4) {
                    email = rawMapInfo[4];
                }
            }

            // The optional third part is passed to RemoteRSAPrivKey as text, without decoding.
            if (rawCertificates.length >= 3) {
                rawSessionKey = rawCertificates[2];
            }


            // The first certificate of the chain is taken as the signer's certificate, and the
            // same session key and PIN used for the request go into the key object.
            RemoteRSAPrivKey rsaPrivateKey = new RemoteRSAPrivKey(
                    entry,
                    sessionToken,
                    userName,
                    pin,
                    signerName,
                    certificateChain[0],
                    lifeTime,
                    authType,
                    authCond,
                    sessionKey,
                    rawSessionKey);

            // The id is the user name's bytes in the platform default charset. The boolean before
            // email is true whenever a non-zero auth type came back in the policy record.
            Credential credential
                    = new Credential(userName.getBytes(),
                            userName,
                            rsaPrivateKey, false, authType != 0, email, certName);
            credential.setCertificate(certificateChain[0]);
            credential.setChain(certificateChain);

            Credential[] credencials = new Credential[1];
            credencials[0] = credential;

            // The single credential passes through the inherited filter before it is returned.
            return filter( credencials );

        } catch (Exception x) {
            // PKNetExceptions keep their own code, such as 276, 277, 278 or a code mapped from the
            // result header; every other exception is wrapped as 261 with the message text
            // appended.
            PKNet.errorTrace(strings[52] + x.getMessage(), x);
            if (x instanceof PKNetException) {
                throw (PKNetException) x;
            } else {
                throw new PKNetException(261, strings[52] + x.getMessage());
            }

        }
    }

    /**
     * Not implemented.
     *
     * @param signerName
     * @param credential
     * @throws com.elbedex.pknet.PKNetException
     */
    @Override
    public void remove(String signerName, Credential credential)
            throws PKNetException {
        throw new PKNetException(261, strings[44]);
    }

    /**
     * Not implemented.
     *
     * @param signerName
     * @param pkcs12
     * @param p12Password
     * @throws com.elbedex.pknet.PKNetException
     */
    @Override
    public void importFromPFX(String signerName, byte[] pkcs12, String p12Password)
            throws PKNetException {
        throw new PKNetException(261, strings[44]);
    }

    /**
     * Return a list of signing credentials
     *
     * @return
     * @throws com.elbedex.pknet.PKNetException
     */
    @Override
    public Credential[] getList() throws PKNetException {
        return getList(null, null);
    }

    /**
     * Get list with PIN
     *
     * @param pin
     * @return
     * @throws com.elbedex.pknet.PKNetException
     */
    @Override
    public Credential[] getList(String pin) throws PKNetException {
        return getList(pin, null);
    }

    /**
     * Sends a request to the remote service and returns the response body.
     *
     * @return
     */
    protected byte[] fetchCredentialData(SecretKey sessionKey, String serviceURL, String PIN, String OTPId, String OTPProvider, String cmd) throws PKNetException {
        try {
            //setup connection
            String requestBody = strings[13] + SecurePIN.getSessionKey(sessionKey) + strings[23];

            PKNet.trace(strings[35] + cmd + strings[36] + serviceURL);
            URL webServiceURL = new URL(serviceURL);
            URLConnection connection = webServiceURL.openConnection();
            // Caching is off and both directions are enabled because the body is written before
            // the response is read on the same connection.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);


            // userName is still null when this runs on an instance that never ran getList or
            // changePin. It is then read from the same property getList uses.
            if (userName == null) {
                userName = PKNet.getProperty(strings[43], null);
            }

            requestBody += strings[40] + userName + strings[23];

            // add secure pin to the request
            requestBody += strings[32] + SecurePIN.getSecurePIN(sessionKey, PIN, null) + strings[23];

            // Only for the command that makeCredentialLogin sends are the OTP id and provider
            // appended; for any other command, both arguments are ignored.
            if (cmd.equals(strings[38])) {
                // add OTP data to the request
                requestBody += strings[41] + OTPId + strings[23]
                        + strings[33] + OTPProvider + strings[23];
            }

            // send the configured cookie, if any
            String cookie = PKNet.getProperty(strings[18], null);
            if (cookie != null && cookie.length() > 0) {
                connection.setRequestProperty(strings[18], cookie);
                PKNet.trace(strings[31]);
            }

            //write request and headers
            connection.setRequestProperty(strings[3], cmd);
            connection.setRequestProperty(strings[1], Integer.toString(requestBody.length()));

            OutputStream out = connection.getOutputStream();
            out.write(requestBody.getBytes(strings[21]));
            out.flush();
            out.close();


            //get outputStream and InputStream
            InputStream in = connection.getInputStream();
            PKNet.updateCookie(connection);

            int length = connection.getContentLength();


            // The buffer is sized from Content-Length, so a missing (-1) or zero length is
            // rejected with code 277 before any read.
            if (length <= 0) {
                PKNet.errorTrace(strings[39] + serviceURL);
                //throw exception
                throw new PKNetException(277, strings[39] + serviceURL);
            }


            PKNet.trace(strings[17] + length + strings[30]);
            byte[] result = new byte[length];

            int offset = 0;
            int len = 0;

            // Reads until the buffer is full or the stream ends, with length counting the bytes
            // still missing. If 100 bytes are expected and reads return 60 and 30 before the
            // stream ends, length is left at 10.
            while (length > 0) {
                len = in.read(result, offset, length);
                if (len <= 0) {
                    break;
                }
                offset += len;
                length -= len;
            }


            // A non-empty result header marks a failure reported by the service, and the body is
            // then taken as its message. Each known header value maps to its own code, and any
            // other value gives 278.
            String remoteAccessResult = connection.getHeaderField(strings[26]);


            if (remoteAccessResult != null && remoteAccessResult.length() > 0
                && remoteAccessResult.compareTo("") != 0) {

                String message = new String(result);

                PKNet.errorTrace(strings[15] + remoteAccessResult + strings[11] + message);
                if (remoteAccessResult.compareTo(strings[20]) == 0) {
                    throw new PKNetException(787, message);
                }
                if (remoteAccessResult.compareTo(strings[25]) == 0) {
                    throw new PKNetException(769, message);
                }
                if (remoteAccessResult.compareTo(strings[22]) == 0) {
                    throw new PKNetException(781, message);
                }
                if (remoteAccessResult.compareTo(strings[4]) == 0) {
                    throw new PKNetException(784, message);
                }
                if (remoteAccessResult.compareTo(strings[24]) == 0) {
                    throw new PKNetException(785, message);
                }
                if (remoteAccessResult.compareTo(strings[7]) == 0) {
                    throw new PKNetException(789, message);
                }

                if (remoteAccessResult.compareTo(strings[27]) == 0) {
                    throw new PKNetException(808, message);
                }

                if (remoteAccessResult.compareTo(strings[29]) == 0) {
                    throw new PKNetException(809, message);
                }

                if (remoteAccessResult.compareTo(strings[9]) == 0) {
                    throw new PKNetException(816, message);
                }

                throw new PKNetException(278, message);
            }

            // the response was not read completely
            if (length > 0) {
                PKNet.errorTrace(strings[0] + serviceURL);
                throw new PKNetException(277, strings[0] + serviceURL);

            }
            PKNet.trace(strings[34] + webServiceURL.toString());

            try {
                // Failures on close are ignored because the full body has already been read into
                // result.
                in.close();
            } catch (Exception e) {
            }

            return result;
        } catch (Exception x) {
            PKNet.errorTrace(strings[42] + x.getClass().getName() + strings[6] + x.getMessage());
            // Other exceptions, such as a malformed URL or an I/O failure, become code 277 with
            // the exception's class name and message.
            if (x instanceof PKNetException) {
                throw (PKNetException) x;
            } else {
                throw new PKNetException(277, strings[37] + x.getClass().getName() + strings[6] + x.getMessage());
            }

        }
    }

    /**
     * Sends a PIN change request to the remote service.
     *
     * @param sessionKey
     * @param serviceURL
     * @param PIN
     * @param newPIN
     * @param PUK
     * @return
     * @throws com.elbedex.pknet.PKNetException
     */
    protected byte[] fetchCredentialDataWithPins(SecretKey sessionKey, String serviceURL, String PIN, String newPIN, String PUK) throws PKNetException {
        // Follows the same connect, write, read and header-mapping steps as fetchCredentialData,
        // but always sends one fixed command from the table and carries four protected fields.
        try {
            //setup connection
            String requestBody = strings[13] + SecurePIN.getSessionKey(sessionKey) + strings[23];

            URL webServiceURL = new URL(serviceURL);
            PKNet.trace(strings[19] + webServiceURL.toString());
            URLConnection connection = webServiceURL.openConnection();
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Uses the userName field as it stands, with no fallback to the properties; changePin
            // sets the field before it calls this method.
            requestBody += strings[10] + userName + strings[23];

            // add secure pin to the request
            requestBody += strings[14] + SecurePIN.getSecurePIN(sessionKey, PIN, PUK) + strings[23];

            // add secure new pin to the request
            requestBody += strings[12] + SecurePIN.getSecurePIN(sessionKey, newPIN, PUK) + strings[23];

            requestBody += strings[2] + SecurePIN.getSecurePIN(sessionKey, PUK, null) + strings[23];

            // send the configured cookie, if any
            String cookie = PKNet.getProperty(strings[18], null);
            if (cookie != null && cookie.length() > 0) {
                connection.setRequestProperty(strings[18], cookie);
                PKNet.trace(strings[31]);
            }

            //write request and headers
            connection.setRequestProperty(strings[3], strings[5]);
            connection.setRequestProperty(strings[1], Integer.toString(requestBody.length()));

            OutputStream out = connection.getOutputStream();
            out.write(requestBody.getBytes(strings[21]));
            out.flush();
            out.close();


            //get outputStream and InputStream
            InputStream in = connection.getInputStream();
            PKNet.updateCookie(connection);

            // There is no length check here. A reported length of 0 skips the read loop and
            // returns an empty array unless the result header reports an error.
            int length = connection.getContentLength();

            PKNet.trace(strings[17] + length + strings[30]);
            byte[] result = new byte[length];

            int offset = 0;
            int len = 0;
            while (length > 0) {
                len = in.read(result, offset, length);
                if (len <= 0) {
                    break;
                }
                offset += len;
                length -= len;
            }

            String remoteAccessResult
                    = connection.getHeaderField(strings[26]);


            if (remoteAccessResult != null && remoteAccessResult.length() > 0
                && remoteAccessResult.compareTo("") != 0) {
                String message = new String(result);

                PKNet.errorTrace(strings[15] + remoteAccessResult + strings[11] + message);
                if (remoteAccessResult.compareTo(strings[20]) == 0) {
                    throw new PKNetException(787, message);
                }
                if (remoteAccessResult.compareTo(strings[25]) == 0) {
                    throw new PKNetException(769, message);
                }
                if (remoteAccessResult.compareTo(strings[22]) == 0) {
                    throw new PKNetException(781, message);
                }
                if (remoteAccessResult.compareTo(strings[4]) == 0) {
                    throw new PKNetException(784, message);
                }
                if (remoteAccessResult.compareTo(strings[24]) == 0) {
                    throw new PKNetException(785, message);
                }
                if (remoteAccessResult.compareTo(strings[7]) == 0) {
                    throw new PKNetException(789, message);
                }

                if (remoteAccessResult.compareTo(strings[27]) == 0) {
                    throw new PKNetException(808, message);
                }

                if (remoteAccessResult.compareTo(strings[29]) == 0) {
                    throw new PKNetException(809, message);
                }

                if (remoteAccessResult.compareTo(strings[9]) == 0) {
                    throw new PKNetException(816, message);
                }

                throw new PKNetException(278, message);


            }

            // the response was not read completely
            if (length > 0) {
                PKNet.errorTrace(strings[0] + serviceURL);
                throw new PKNetException(277, strings[0] + serviceURL);
            }
            PKNet.trace(strings[16] + webServiceURL.toString());

            try {
                in.close();
            } catch (Exception x) {
            }

            return result;


        } catch (Exception x) {
            PKNet.errorTrace(strings[28] + x.getClass().getName() + strings[6] + x.getMessage());
            if (x instanceof PKNetException) {
                throw (PKNetException) x;
            } else {
                throw new PKNetException(277, strings[8] + x.getClass().getName() + strings[6] + x.getMessage());
            }
        }

    }

    /**
     * @see com.elbedex.pknet.ICredentials#getTokenType()
     */
    @Override
    public String getTokenType() throws PKNetException {
        // A fixed text from the table, the same for every instance.
        return strings[72];
    }

    /**
     * @see com.elbedex.pknet.ICredentials#isTokenPresent()
     */
    @Override
    public boolean isTokenPresent() throws PKNetException {
        // Once loading succeeds the answer is always true; a missing first entry surfaces as code
        // 276 instead of false.
        if (!credentialsLoaded) {
            loadEntries(null);
        }

        return true;
    }

    /**
     * @see com.elbedex.pknet.ICredentials#makeLogin(String)
     */
    @Override
    public void makeLogin(String PIN) throws PKNetException {

        // Does not load entries itself, so calling this before getList, isTokenPresent or
        // changePin fails with 276 even when entries are configured.
        if (entries == null || entries.size() == 0) {
            throw new PKNetException(276,
                    strings[74]);
        }

        if (PIN == null) {
            PIN = PKNet.getPIN();
        }

    }

    /**
     * @see com.elbedex.pknet.ICredentials#changePin(String, String, String)
     */
    @Override
    public void changePin(String oldPIN, String newPIN, String puk)
            throws PKNetException {
        if (!credentialsLoaded) {
            loadEntries(null);
        }

        // without the external GUI the PINs are always requested
        if (PKNet.isExternalGUIEnabled() == false) {
            // As in getList, a disabled external GUI drops the caller's PINs so both are requested
            // through dialogs.
            oldPIN = null;
            newPIN = null;
        }

        if (oldPIN == null) {
            oldPIN = PKNet.getPIN(PINDialog.oldTokenPIN);
        }

        if (newPIN == null) {
            newPIN = PKNet.getPIN(PINDialog.newTokenPIN);

            // a requested new PIN must be confirmed
            while (PKNet.getPIN(PINDialog.confirmNewTokenPIN).compareTo(newPIN) != 0) {
                ResourceBundle messageBundle = PKNet.getBundle(strings[70]);
                new MessageBox().showMessage(PKNet.getWindowsParent(), messageBundle.getString(strings[67]), messageBundle.getString(strings[69]));
            }
        }


        try {
            int error = 0;
            String message = null;
            // Stored in the field because fetchCredentialDataWithPins reads userName from it
            // rather than taking it as a parameter.
            this.userName = PKNet.getProperty(strings[43], null);
            if (userName == null || userName.length() == 0) {
                throw new PKNetException(276, strings[50]);
            }

            PKNet.trace(strings[65] + userName + strings[68]);

            SecretKey sessionKey = null;

            // stops at the first entry that accepts the change
            for (int i = 0; i < entries.size(); i++) {
                sessionKey = SecurePIN.generateSessionKey();

                try {

                    fetchCredentialDataWithPins(sessionKey, (String) entries.get(i), oldPIN, newPIN, puk);
                    error = 0;

                }
                catch (PKNetException x) {
                    error = x.getErrorCode();
                    message = x.getMessage();
                    PKNet.errorTrace(strings[71] + x.getMessage(), x);
                    continue;

                }
                break;
            }

            if (error != 0) {
                throw new PKNetException(error, message);
            }

            PKNet.trace(
                    strings[66]
                    + userName + strings[68]);

        } catch (Exception x) {
            PKNet.errorTrace(strings[71] + x.getMessage(), x);
            if (x instanceof PKNetException) {
                throw (PKNetException) x;
            } else {
                // PKNetExceptions, including one built from the last recorded entry failure, are
                // rethrown unchanged; anything else becomes 261.
                throw new PKNetException(261, strings[71] + x.getMessage());
            }
        }
    }

    /**
     * @see com.elbedex.pknet.ICredentials#makeCredentialLogin(Credential credential)
     */
    @Override
    public void makeCredentialLogin(Credential credential) throws PKNetException {

        // Only credentials whose key is a RemoteRSAPrivKey, such as those built by getList, can be
        // used here; any other key fails with 261.
        if (!(credential.m_key instanceof RemoteRSAPrivKey)) {
            throw new PKNetException(261, strings[83]);
        }

        RemoteRSAPrivKey remoteKey = (RemoteRSAPrivKey) credential.m_key;
        boolean useOTP = false;

        // A PIN is collected only when the key has a policy auth type and its condition is not 1;
        // otherwise the method returns without setting a signer PIN.
        if (remoteKey.getPolicyAuthType() != Credential.noPolicy && remoteKey.getPolicyAuthCond() != 1) {
            PKNet.trace(strings[84] + credential.getSendOTPRequired());
            // A stored value of 2 sends an OTP request before the first prompt, and getPIN's
            // second argument is true for stored values 1 and 2.
            useOTP = credential.getSendOTPRequired() == 2;
            while (true) {
                if (useOTP) {
                    PKNet.trace(strings[81]);
                    try {
                        // The request reuses the session key, service URL and PIN kept in the key
                        // object. A failure is only traced, so the prompt still appears.
                        fetchCredentialData(remoteKey.getSessionKey(), remoteKey.getPkBoxURL(), remoteKey.getPIN(), credential.getOtpId(), credential.getOtpProvider(), strings[38]);
                    } catch (PKNetException x) {
                        PKNet.errorTrace(strings[80] + x.getErrorCode() + strings[11] + x.getMessage(), x);
                    }
                }

                String PIN = PKNet.getPIN(remoteKey.getPolicyAuthType(), credential.getSendOTPRequired() == 1 || credential.getSendOTPRequired() == 2);
                // Entering the special table text loops back to send another OTP request and
                // prompt again; any other input becomes the signer PIN and ends the method.
                useOTP = strings[82].equals(PIN);
                if (useOTP) {
                    continue;
                }

                remoteKey.setSignerPIN(PIN);
                return;
            }
        }
    }

    /**
     * @see com.elbedex.pknet.ICredentials#AskPIN()
     */
    @Override
    public boolean AskPIN() throws PKNetException {
        return true;
    }

    @Override
    public Credential selectSignCredential(String PIN)
            throws PKNetException {
        return selectSignCredential(PIN, null);
    }

    /**
     * @see com.elbedex.pknet.ICredentials#selectSignCredential(String, String)
     */
    @Override
    public Credential selectSignCredential(String PIN, String index)
            throws PKNetException {

        Credential credential = null;

        Credential[] scList = null;

        // Integer.decode accepts forms such as "0x1", and the default "0" applies when the
        // property is absent. Text that is not a number throws NumberFormatException, not
        // PKNetException.
        int option = Integer.decode(
                PKNet.getProperty(strings[78], "0"));

        if (option != 0 && option != 1) {
            throw new PKNetException(266, strings[76]);
        }

        switch (option) {
            case 0:
                // Option 0 clears a property and then always shows the selection dialog, even when
                // only one credential is found.
                PKNet.setProperty(strings[75], "");

                // A non-blank index is passed on as the signer name for getList; a null or blank
                // index uses the PIN-only overload.
                if (index != null && !"".equals(index.trim())) {
                    scList = getList(PIN, index);
                } else {
                    scList = getList(PIN);
                }
                break;

            case 1:
                if (index != null && !"".equals(index.trim())) {
                    scList = getList(PIN, index);
                } else {
                    scList = getList(PIN);
                }

                if (scList == null) {
                    throw new PKNetException(269, strings[77]);
                }

                // Option 1 skips the dialog when exactly one credential is found; with any other
                // count, the dialog below is shown.
                if (scList.length == 1) {
                    return scList[0];
                }
                break;
        }


        credential = new CredentialListDialog().selectCredential(PKNet.getWindowsParent(), scList);

        // A null result from the dialog, meaning nothing was chosen, is reported as code 769.
        if (credential == null) {
            throw new PKNetException(769, strings[79]);
        }

        return credential;
    }

    /**
     * make use of 2nd server auth factor
     *
     * @see com.elbedex.pknet.ICredentials#make2ndAuthLogin(Credential)
     */
    @Override
    public void make2ndAuthLogin(Credential cred)
            throws PKNetException {
        // Always fails with code 262, whatever credential is passed.
        throw new PKNetException(262, strings[73]);

    }

    @Override
    public boolean isChangePINRequired() throws PKNetException {
        return false;
    }

    public int getSendOTPRequired() {
        return sendOTPRequired;
    }

    @Override
    public void setSendOTPRequired(int sendOTPRequired) {
        this.sendOTPRequired = sendOTPRequired;
    }

    /* utility member*/
    protected int sendOTPRequired;

    /**
     * Encoded string table, decoded on class load.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", // 0
            "", // 1
            "", // 2
            "", // 3
            "", // 4
            "", // 5
            "", // 6
            "", // 7
            "", // 8
            "", // 9
            "", // 10
            "", // 11
            "", // 12
            "", // 13
            "", // 14
            "", // 15
            "", // 16
            "", // 17
            "", // 18
            "", // 19
            "", // 20
            "", // 21
            "", // 22
            "", // 23
            "", // 24
            "", // 25
            "", // 26
            "", // 27
            "", // 28
            "", // 29
            "", // 30
            "", // 31
            "", // 32
            "", // 33
            "", // 34
            "", // 35
            "", // 36
            "", // 37
            "", // 38
            "", // 39
            "", // 40
            "", // 41
            "", // 42
            "", // 43
            "", // 44
            "", // 45
            "", // 46
            "", // 47
            "", // 48
            "", // 49
            "", // 50
            "", // 51
            "", // 52
            "", // 53
            "", // 54
            "", // 55
            "", // 56
            "", // 57
            "", // 58
            "", // 59
            "", // 60
            "", // 61
            "", // 62
            "", // 63
            "", // 64
            "", // 65
            "", // 66
            "", // 67
            "", // 68
            "", // 69
            "", // 70
            "", // 71
            "", // 72
            "", // 73
            "", // 74
            "", // 75
            "", // 76
            "", // 77
            "", // 78
            "", // 79
            "", // 80
            "", // 81
            "", // 82
            "", // 83
            "", // 84
        };
        // Every use in the class refers to this table by index, so inserting or reordering entries
        // in the encoded list shifts the meaning of every later index.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * XOR-decodes one entry of the string table.
     */
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so the
        // keys repeat every five characters; position 7, for example, uses the key from case 2.
        // Because XOR with the same key undoes itself, applying decode to its own output gives
        // back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance across the table.
        return new String(chars).intern();
    }

}
