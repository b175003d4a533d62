package it.selrarex;

/**
*  <code>TokenInfo</code> objects store information about a token in a slot&#46;
*
*  @see Slot
*/
public class TokenInfo {
	/** the user PIN must be changed before the token is used */
	public static final int CKF_USER_PIN_TO_BE_CHANGED = 0x80000;

	private int flags;

	/**
	*  Builds a new <code>TokenInfo</code> object
	*
	*  @param flags token flags (CKF_ values)
	*/
	public TokenInfo(int flags) {
		this.flags = flags;
	}

	/**
	*  Retrieves the token flags
	*
	*  @return token flags (CKF_ values)
	*/
	public int getFlags() {
		return flags;
	}
}
