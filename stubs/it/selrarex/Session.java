/*
 * Part of the software-token stand-in for the Selrarex PKCS#11 layer (see Selrarex): a session on the
 * token. Signing (CKM_RSA_PKCS, CKM_ECDSA) and decryption (CKM_RSA_PKCS) are done by the JDK with the
 * key from the PKCS#12 file.
 */
package it.selrarex;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public class Session {
	private static final long CKM_RSA_PKCS = 0x1, CKM_ECDSA = 0x1041;
	private static final byte CKU_USER = 1, CKU_CONTEXT_SPECIFIC = 2;
	private static final int CKA_PRIVATE_EXPONENT = 0x123;
	private static long nextHandle = 1;

	private final Token token;
	private final long handle;
	private boolean closed;
	// the pending operation: its mechanism and key, set by J_SignInit or J_DecryptInit
	private long mechanism;
	private PrivateKey operationKey;
	private boolean signing;

	Session(Token token) {
		this.token = token;
		this.handle = nextHandle++;
		token.openSessions++;
	}

	private void check(String function) {
		if (closed)
			throw new SelrarexException(function, SelrarexException.CKR_SESSION_HANDLE_INVALID, "session closed");
		Selrarex.checkInitialized(function);
		// Removal here means currentToken has swapped in a Token for another file. Deleting the
		// file alone leaves Selrarex.token in place, so open sessions keep working, whereas a card
		// library reports a pulled card as CKR_DEVICE_REMOVED.
		if (Selrarex.token != token)
			throw new SelrarexException(function, SelrarexException.CKR_DEVICE_REMOVED, "token removed");
	}

	public long GetSessionHandle() {
		return handle;
	}

	/** Closing the last session logs the user out, as on a card. */
	public void J_CloseSession() {
		check("J_CloseSession");
		closed = true;
		if (--token.openSessions == 0)
			token.logout();
	}

	public void J_Login(byte userType, String pin) {
		check("J_Login");
		if (userType == CKU_USER)
			token.login(pin);
		else if (userType == CKU_CONTEXT_SPECIFIC)
			token.loginContext(pin);
		else
			throw new SelrarexException("J_Login", SelrarexException.CKR_USER_TYPE_INVALID, "user type " + userType);
	}

	public void J_SetPIN(String oldPin, String newPin) {
		check("J_SetPIN");
		token.setPIN(oldPin, newPin);
	}

	/** The objects of the token with the attributes of the template, in its order. */
	public SelrarexObject[] J_FindObjects(Object reserved, int[] attrTypes) {
		check("J_FindObjects");
		List<Token.TokenObject> objects = token.objects();
		SelrarexObject[] found = new SelrarexObject[objects.size()];
		for (int i = 0; i < found.length; i++) {
			Token.TokenObject object = objects.get(i);
			Attribute[] attributes = new Attribute[attrTypes.length];
			for (int j = 0; j < attrTypes.length; j++)
				attributes[j] = new Attribute(attrTypes[j], object.attributes.get(attrTypes[j]));
			found[i] = new SelrarexObject(object.handle, attributes);
		}
		return found;
	}

	public Attribute J_GetAttributeValue(long objectHandle, int type) {
		check("J_GetAttributeValue");
		Token.TokenObject object = token.object("J_GetAttributeValue", objectHandle);
		if (object.key instanceof PrivateKey && (type == CKA_PRIVATE_EXPONENT || type == Token.CKA_VALUE))
			throw new SelrarexException("J_GetAttributeValue", SelrarexException.CKR_ATTRIBUTE_SENSITIVE, "sensitive attribute");
		if (!object.attributes.containsKey(type))
			throw new SelrarexException("J_GetAttributeValue", SelrarexException.CKR_ATTRIBUTE_TYPE_INVALID, "no attribute " + type);
		return new Attribute(type, object.attributes.get(type));
	}

	private void init(String function, Mechanism mech, long keyHandle, boolean sign) {
		check(function);
		token.requireLogin(function);
		Token.TokenObject object = token.object(function, keyHandle);
		if (!(object.key instanceof PrivateKey))
			throw new SelrarexException(function, SelrarexException.CKR_KEY_HANDLE_INVALID, "not a private key");
		long type = mech.getMechanism();
		if (type != CKM_RSA_PKCS && !(sign && type == CKM_ECDSA))
			throw new SelrarexException(function, SelrarexException.CKR_MECHANISM_INVALID, "mechanism " + type);
		if ((type == CKM_ECDSA) != (object.key instanceof ECKey))
			throw new SelrarexException(function, SelrarexException.CKR_KEY_TYPE_INCONSISTENT, "key does not fit mechanism " + type);
		mechanism = type;
		operationKey = (PrivateKey) object.key;
		signing = sign;
	}

	public void J_SignInit(Mechanism mech, long keyHandle) {
		init("J_SignInit", mech, keyHandle, true);
	}

	public byte[] J_Sign(byte[] data, int offset, int length) {
		check("J_Sign");
		if (operationKey == null || !signing)
			throw new SelrarexException("J_Sign", SelrarexException.CKR_OPERATION_NOT_INITIALIZED, "no signing operation");
		PrivateKey key = operationKey;
		operationKey = null;
		try {
			// The JDK signs in software with the key from the PKCS#12 file, where a card signs on
			// the chip. The NONEwith algorithms take the bytes as given, like the raw CKM_RSA_PKCS
			// and CKM_ECDSA mechanisms.
			Signature signature = Signature.getInstance(mechanism == CKM_ECDSA ? "NONEwithECDSA" : "NONEwithRSA");
			signature.initSign(key);
			signature.update(data, offset, length);
			byte[] sig = signature.sign();
			return mechanism == CKM_ECDSA ? rawECDSA(sig, (((ECKey) key).getParams().getOrder().bitLength() + 7) / 8) : sig;
		} catch (Exception e) {
			// Every failure, a bad key included, comes back as CKR_DATA_LEN_RANGE, while a card
			// library returns the code that fits the cause.
			throw new SelrarexException("J_Sign", SelrarexException.CKR_DATA_LEN_RANGE, e.getMessage());
		}
	}

	public int J_Sign(byte[] data, int offset, int length, byte[] out, int outOffset) {
		byte[] sig = J_Sign(data, offset, length);
		if (out.length - outOffset < sig.length)
			throw new SelrarexException("J_Sign", SelrarexException.CKR_BUFFER_TOO_SMALL, "buffer too small");
		System.arraycopy(sig, 0, out, outOffset, sig.length);
		return sig.length;
	}

	// a card returns ECDSA signatures as r||s, each as long as the curve order
	private static byte[] rawECDSA(byte[] der, int size) {
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		return Arrays.concatenate(
				BigIntegers.asUnsignedByteArray(size, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
				BigIntegers.asUnsignedByteArray(size, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
	}

	public void J_DecryptInit(Mechanism mech, long keyHandle) {
		init("J_DecryptInit", mech, keyHandle, false);
	}

	public byte[] J_Decrypt(byte[] data, int offset, int length) {
		check("J_Decrypt");
		if (operationKey == null || signing)
			throw new SelrarexException("J_Decrypt", SelrarexException.CKR_OPERATION_NOT_INITIALIZED, "no decryption operation");
		PrivateKey key = operationKey;
		operationKey = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			throw new SelrarexException("J_Decrypt", SelrarexException.CKR_ENCRYPTED_DATA_INVALID, e.getMessage());
		}
	}
}
