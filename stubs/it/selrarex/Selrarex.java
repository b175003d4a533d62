/*
 * Stand-in for the native PKCS#11 layer of the Selrarex wrapper (no card or card library here).
 * It is a software token: one slot whose token is a PKCS#12 file, named by the "SelrarexTokenFile"
 * setting in the Properties given to createInstance; the token PIN is the file's password.
 * "SelrarexPINToBeChanged" = true makes the token report that its PIN must be changed, until J_SetPIN.
 * Errors are the SelrarexException codes a card library would return.
 */
package it.selrarex;

import java.io.File;
import java.util.Properties;

public class Selrarex {
	static final int SLOT_ID = 1;

	private static Properties properties;
	private static boolean initialized;
	// token-wide state, shared by every session as in PKCS#11
	static Token token;

	public static boolean isInstanceCreated() {
		return properties != null;
	}

	public static void createInstance(Properties props) {
		properties = props != null ? props : new Properties();
	}

	static void checkInitialized(String function) {
		if (!initialized)
			throw new SelrarexException(function, SelrarexException.CKR_SELRAREX_NOT_INITIALIZED, "library not initialized");
	}

	public static void J_Initialize(Object initArgs) {
		if (properties == null)
			throw new SelrarexException("J_Initialize", SelrarexException.CKR_FUNCTION_FAILED, "no library instance");
		if (initialized)
			throw new SelrarexException("J_Initialize", SelrarexException.CKR_SELRAREX_ALREADY_INITIALIZED, "already initialized");
		initialized = true;
	}

	public static void J_Finalize(Object reserved) {
		checkInitialized("J_Finalize");
		initialized = false;
		if (token != null)
			token.logout();
	}

	/** The token file, or null when the setting is missing. */
	static File tokenFile() {
		String path = properties.getProperty("SelrarexTokenFile");
		return path == null ? null : new File(path);
	}

	/** The token in the slot, or null when no token file is there. */
	static Token currentToken(String function) {
		checkInitialized(function);
		File file = tokenFile();
		if (file == null || !file.isFile())
			return null;
		if (token == null || !token.file.equals(file))
			token = new Token(file, Boolean.parseBoolean(properties.getProperty("SelrarexPINToBeChanged")));
		return token;
	}

	/** The card whose library was loaded: the software token file. */
	public static Card getCardLibrary(Object reserved) {
		File file = tokenFile();
		if (file == null)
			return null;
		HIDCard card = new HIDCard("Software token", file.getName(), file.getAbsoluteFile().getParent());
		card.m_fFullPath = file.getAbsolutePath();
		return card;
	}

	public static Slot J_GetSlot(int slotID) {
		checkInitialized("J_GetSlot");
		if (slotID != SLOT_ID)
			throw new SelrarexException("J_GetSlot", SelrarexException.CKR_SLOT_ID_INVALID, "no slot " + slotID);
		return new Slot();
	}

	public static Slot[] J_GetSlotList(boolean tokenPresent) {
		if (tokenPresent && currentToken("J_GetSlotList") == null)
			return new Slot[0];
		checkInitialized("J_GetSlotList");
		return new Slot[] { new Slot() };
	}

	/** The token needs a login before its private objects are used. */
	public static boolean AskPIN() {
		return true;
	}

	/** Keys may need a context-specific login, so CKA_ALWAYS_AUTHENTICATE is read. */
	public static boolean askSecondandaryAuth() {
		return true;
	}
}
