/*
 * Reports a failed library call as an unchecked exception holding the calling function's name, a
 * numeric result code and a detail text. The class-wide constants give names to those codes. The
 * three-argument constructor joins the name, a prefix string, the code in hex and the detail into
 * one full message. The prefix is built once in the static initializer, which runs when the class
 * is first initialized and so before any constructor can use it. The getters expose the code, the
 * function and the full message, while getMessage returns only the detail text.
 */
package it.selrarex;

/**
 * <code>SelrarexException</code> objects are used for error handling
 */
public class SelrarexException extends RuntimeException {
	/**
	 * Result code passed to the constructor; it stays 0, equal to CKR_OK, when the no-argument
	 * constructor is used.
	 */
	private int errorCode;
	private String functionName;
	/**
	 * Built only in the three-argument constructor; it stays null after the no-argument
	 * constructor.
	 */
	private String fullMessage;

	/**
	 * Assigned only by the static initializer; being final, it must be set exactly once there.
	 */
	private static final String errorPrefix;
	private static final long serialVersionUID = 8279694374540913846L;
	/**
	 * Result codes are plain decimal ints, but messages show them in lowercase hex, so
	 * CKR_PIN_INCORRECT, 160, appears as a0.
	 */
	public static final int CKR_OK = 0;
	public static final int CKR_CANCEL = 1;
	public static final int CKR_HOST_MEMORY = 2;
	public static final int CKR_SLOT_ID_INVALID = 3;
	public static final int CKR_GENERAL_ERROR = 5;
	public static final int CKR_FUNCTION_FAILED = 6;
	public static final int CKR_ARGUMENTS_BAD = 7;
	public static final int CKR_NO_EVENT = 8;
	public static final int CKR_NEED_TO_CREATE_THREADS = 9;
	public static final int CKR_CANT_LOCK = 10;
	public static final int CKR_ATTRIBUTE_READ_ONLY = 16;
	public static final int CKR_ATTRIBUTE_SENSITIVE = 17;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID = 18;
	public static final int CKR_ATTRIBUTE_VALUE_INVALID = 19;
	public static final int CKR_DATA_INVALID = 32;
	public static final int CKR_DATA_LEN_RANGE = 33;
	public static final int CKR_DEVICE_ERROR = 48;
	public static final int CKR_DEVICE_MEMORY = 49;
	public static final int CKR_DEVICE_REMOVED = 50;
	public static final int CKR_ENCRYPTED_DATA_INVALID = 64;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 65;
	public static final int CKR_FUNCTION_CANCELED = 80;
	public static final int CKR_FUNCTION_NOT_PARALLEL = 81;
	public static final int CKR_FUNCTION_NOT_SUPPORTED = 84;
	public static final int CKR_KEY_HANDLE_INVALID = 96;
	public static final int CKR_KEY_SIZE_RANGE = 98;
	public static final int CKR_KEY_TYPE_INCONSISTENT = 99;
	public static final int CKR_KEY_NOT_NEEDED = 100;
	public static final int CKR_KEY_CHANGED = 101;
	public static final int CKR_KEY_NEEDED = 102;
	public static final int CKR_KEY_INDIGESTIBLE = 103;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 104;
	public static final int CKR_KEY_NOT_WRAPPABLE = 105;
	public static final int CKR_KEY_UNEXTRACTABLE = 106;
	public static final int CKR_MECHANISM_INVALID = 112;
	public static final int CKR_MECHANISM_PARAM_INVALID = 113;
	public static final int CKR_OBJECT_HANDLE_INVALID = 130;
	public static final int CKR_OPERATION_ACTIVE = 144;
	public static final int CKR_OPERATION_NOT_INITIALIZED = 145;
	public static final int CKR_PIN_INCORRECT = 160;
	public static final int CKR_PIN_INVALID = 161;
	public static final int CKR_PIN_LEN_RANGE = 162;
	public static final int CKR_PIN_EXPIRED = 163;
	public static final int CKR_PIN_LOCKED = 164;
	public static final int CKR_SESSION_CLOSED = 176;
	public static final int CKR_SESSION_COUNT = 177;
	public static final int CKR_SESSION_HANDLE_INVALID = 179;
	public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 180;
	public static final int CKR_SESSION_READ_ONLY = 181;
	public static final int CKR_SESSION_EXISTS = 182;
	public static final int CKR_SESSION_READ_ONLY_EXISTS = 183;
	public static final int CKR_SESSION_READ_WRITE_SO_EXISTS = 184;
	public static final int CKR_SIGNATURE_INVALID = 192;
	public static final int CKR_SIGNATURE_LEN_RANGE = 193;
	public static final int CKR_TEMPLATE_INCOMPLETE = 208;
	public static final int CKR_TEMPLATE_INCONSISTENT = 209;
	public static final int CKR_TOKEN_NOT_PRESENT = 224;
	public static final int CKR_TOKEN_NOT_RECOGNIZED = 225;
	public static final int CKR_TOKEN_WRITE_PROTECTED = 226;
	public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID = 240;
	public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE = 241;
	public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 242;
	public static final int CKR_USER_ALREADY_LOGGED_IN = 256;
	public static final int CKR_USER_NOT_LOGGED_IN = 257;
	public static final int CKR_USER_PIN_NOT_INITIALIZED = 258;
	public static final int CKR_USER_TYPE_INVALID = 259;
	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 260;
	public static final int CKR_USER_TOO_MANY_TYPES = 261;
	public static final int CKR_WRAPPED_KEY_INVALID = 272;
	public static final int CKR_WRAPPED_KEY_LEN_RANGE = 274;
	public static final int CKR_WRAPPING_KEY_HANDLE_INVALID = 275;
	public static final int CKR_WRAPPING_KEY_SIZE_RANGE = 276;
	public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 277;
	public static final int CKR_RANDOM_SEED_NOT_SUPPORTED = 288;
	public static final int CKR_RANDOM_NO_RNG = 289;
	public static final int CKR_BUFFER_TOO_SMALL = 336;
	public static final int CKR_SAVED_STATE_INVALID = 352;
	public static final int CKR_INFORMATION_SENSITIVE = 368;
	public static final int CKR_STATE_UNSAVEABLE = 384;
	public static final int CKR_SELRAREX_NOT_INITIALIZED = 400;
	public static final int CKR_SELRAREX_ALREADY_INITIALIZED = 401;
	public static final int CKR_MUTEX_BAD = 416;
	public static final int CKR_MUTEX_NOT_LOCKED = 417;
	/**
	 * Only the sign bit is set, so as an int it is negative; Integer.toHexString treats it as
	 * unsigned and prints 80000000.
	 */
	public static final int CKR_VENDOR_DEFINED = 0x80000000;

	/**
	 * Leaves the message, function name and full message null and the code 0.
	 */
	public SelrarexException() {
	}

	public SelrarexException(String functionName, int errorCode, String detailMessage) {
		super(detailMessage);
		// String.valueOf turns a null function name into the text null instead of throwing, and
		// StringBuffer also appends a null detail as null; for example sign, 160 and "wrong PIN"
		// give sign, then the prefix, then a0 wrong PIN.
		fullMessage = new StringBuffer(String.valueOf(functionName)).append(errorPrefix)
				.append(Integer.toHexString(errorCode)).append(" ").append(detailMessage).toString();
		this.functionName = functionName;
		this.errorCode = errorCode;
	}

	public int getSelrarexError() {
		return errorCode;
	}

	public String getSelrarexMessage() {
		return fullMessage;
	}

	public String getSelrarexFunction() {
		return functionName;
	}

  // decodes the text placed between the function name and the error code
  static {
    // Encoded source text; the loop below replaces it character by character.
    String key = "";
    char[] data = key.toCharArray();

    for (int i = 0;(i < data.length );i++)
    {
      char c = data[i];
      // Each character is XORed with one of five fixed characters picked by its index modulo 5, so
      // indexes 0 and 5 use the first, 1 and 6 the second, and so on.
      switch (i % 5) {
      case 0:
        c = (char) (c ^ 'G');
        break;

      case 1:
        c = (char) (c ^ 'j');
        break;

      case 2:
        c = (char) (c ^ 'w');
        break;

      case 3:
        c = (char) (c ^ 'Q');
        break;

      default:
        c = (char) (c ^ 'P');
      }
      // Writes the result back in place, so the same array ends up holding the decoded text.
      data[i] = c;
    }

    key = new String(data);
    // intern returns the pooled canonical instance of the decoded text, and that instance becomes
    // the final prefix.
    errorPrefix = key.intern();
  }

}
