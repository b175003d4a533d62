package it.selrarex;

import com.elbedex.keychain.KeyChainAttribute;

/**
*  <code>Attribute</code> objects hold a PKCS#11 attribute (CKA_ type and value) read from a token object&#46;
*  <p>
*  The value handling is the one of {@link KeyChainAttribute}, which stores the same attributes for the keychain&#46;
*/
public class Attribute extends KeyChainAttribute {
	private static final long serialVersionUID = 1;

	/**
	*  Builds a new <code>Attribute</code> object
	*
	*  @param type attribute type, a CKA_ value
	*  @param value attribute value: Integer, Boolean, String, byte[] or BigInteger
	*/
	public Attribute(int type, Object value) {
		super(type, value);
	}
}
