package it.selrarex;

/**
*  <code>Mechanism</code> objects name a PKCS#11 mechanism (CKM_ value) and its parameter&#46;
*/
public class Mechanism {
	private long mechanism;
	private Object parameter;

	/**
	*  Builds a new <code>Mechanism</code> object
	*
	*  @param mechanism mechanism type, a CKM_ value
	*  @param parameter mechanism parameter, or <code>null</code>
	*/
	public Mechanism(long mechanism, Object parameter) {
		this.mechanism = mechanism;
		this.parameter = parameter;
	}

	/**
	*  Retrieves the mechanism type
	*
	*  @return mechanism type, a CKM_ value
	*/
	public long getMechanism() {
		return mechanism;
	}

	/**
	*  Retrieves the mechanism parameter
	*
	*  @return mechanism parameter, or <code>null</code>
	*/
	public Object getParameter() {
		return parameter;
	}
}
