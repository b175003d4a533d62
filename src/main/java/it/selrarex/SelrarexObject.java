package it.selrarex;

/**
*  <code>SelrarexObject</code> objects hold a PKCS#11 object found on a token:
*  its handle and the attributes read for it, in the order of the search template&#46;
*/
public class SelrarexObject {
	private long handle;
	private Attribute[] attributes;

	/**
	*  Builds a new <code>SelrarexObject</code> object
	*
	*  @param handle object handle
	*  @param attributes attributes read, in the order of the search template
	*/
	public SelrarexObject(long handle, Attribute[] attributes) {
		this.handle = handle;
		this.attributes = attributes;
	}

	/**
	*  Retrieves the object handle
	*
	*  @return object handle
	*/
	public long getHandle() {
		return handle;
	}

	/**
	*  Retrieves the attributes read for the object
	*
	*  @return attributes, in the order of the search template
	*/
	public Attribute[] getAttributes() {
		return attributes;
	}
}
