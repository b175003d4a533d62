/*
 * Stand-in for IAIK-CMS iaik.cms.CMSException: a checked error while building, encoding or reading a CMS
 * structure.
 */
package iaik.cms;

public class CMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public CMSException(String message) {
		super(message);
	}
}
