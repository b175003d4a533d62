/*
 * Stand-in for IAIK-CMS iaik.cms.IaikProvider: the default CMS security provider. The operations are those
 * of SecurityProvider, done through the JDK's JCA providers; the project's CMS providers extend this class.
 */
package iaik.cms;

public class IaikProvider extends SecurityProvider {

	public IaikProvider() {
	}
}
