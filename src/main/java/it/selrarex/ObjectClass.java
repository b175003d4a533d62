/*
 * Integer codes for the kinds of token object, from data and certificates to keys and hardware
 * features, plus a sign-bit-only vendor code.
 */
package it.selrarex;

/**
*  Available object classes used in Selrarex
*/
public abstract interface ObjectClass {
	public static final int CKO_DATA = 0;
	public static final int CKO_CERTIFICATE = 1;
	public static final int CKO_PUBLIC_KEY = 2;
	public static final int CKO_PRIVATE_KEY = 3;
	public static final int CKO_SECRET_KEY = 4;
	public static final int CKO_HW_FEATURE = 5;
	public static final int CKO_VENDOR_DEFINED = 0x80000000;
}
