/*
 * Part of the software-token stand-in for the Selrarex PKCS#11 layer (see Selrarex): the one slot,
 * which holds the token file.
 */
package it.selrarex;

public class Slot {
	private static final int CKF_LOGIN_REQUIRED = 0x4, CKF_USER_PIN_INITIALIZED = 0x8, CKF_TOKEN_INITIALIZED = 0x400;
	private static final int CKF_SERIAL_SESSION = 0x4;

	public int GetSlotID() {
		return Selrarex.SLOT_ID;
	}

	private static Token presentToken(String function) {
		Token token = Selrarex.currentToken(function);
		if (token == null)
			throw new SelrarexException(function, SelrarexException.CKR_TOKEN_NOT_PRESENT, "no token in the slot");
		return token;
	}

	public TokenInfo J_GetTokenInfo() {
		Token token = presentToken("J_GetTokenInfo");
		int flags = CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED;
		if (token.pinToBeChanged)
			flags |= TokenInfo.CKF_USER_PIN_TO_BE_CHANGED;
		return new TokenInfo(flags);
	}

	/** Opens a session and logs the user in with the PIN, when one is given. */
	public Session J_OpenSession(Object application, int flags, byte userType, String pin) {
		Session session = J_OpenSession(application, flags);
		if (pin != null) {
			try {
				session.J_Login(userType, pin);
			} catch (SelrarexException e) {
				session.J_CloseSession();
				throw e;
			}
		}
		return session;
	}

	public Session J_OpenSession(Object application, int flags) {
		Token token = presentToken("J_OpenSession");
		if ((flags & CKF_SERIAL_SESSION) == 0)
			throw new SelrarexException("J_OpenSession", SelrarexException.CKR_SESSION_PARALLEL_NOT_SUPPORTED, "serial sessions only");
		return new Session(token);
	}
}
