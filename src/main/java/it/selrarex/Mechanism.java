package it.selrarex;

/**
*  <code>Mechanism</code> objects name a PKCS#11 mechanism (CKM_ value)&#46;
*/
public class Mechanism {
	private long mechanism;

	/**
	*  Builds a new <code>Mechanism</code> object
	*
	*  @param mechanism mechanism type, a CKM_ value
	*  @param parameter mechanism parameter, not kept
	*/
	public Mechanism(long mechanism, Object parameter) {
		this.mechanism = mechanism;
	}

	/**
	*  Retrieves the mechanism type
	*
	*  @return mechanism type, a CKM_ value
	*/
	public long getMechanism() {
		return mechanism;
	}
}
