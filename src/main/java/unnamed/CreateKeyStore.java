package unnamed;

/**
 * Flags read by the rest of the code to pick between equivalent control-flow paths;
 * the normal path runs with every flag false or zero.
 */
public class CreateKeyStore {
	public static boolean controlFlag = false;
	public static boolean flowFlag = false;
	public static int flowCounter = 0;
	public static int branchFlag = 0;
}
