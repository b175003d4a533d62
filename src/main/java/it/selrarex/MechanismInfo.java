package it.selrarex;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
*  <code>MechanismInfo</code> objects store mechanism parameters&#46;
*  <p>
*  Class implements the <code>java.io.Externalizable</code> interface
*  and is fully externalizable&#46;
*
*/
public class MechanismInfo implements Externalizable {

	private int minKeySize;
	private int maxKeySize;
	private int flags;

	/**
	*  Builds a new <code>MechanismInfo</code> object
	*/
	public MechanismInfo() {
		minKeySize = 0;
		maxKeySize = 0;
		flags = 0;
	}

	/**
	*  Builds a new <code>MechanismInfo</code> object
	*
	*  @param minKeySize minimum permissible key size
	*  @param maxKeySize maximum permissible key size
	*  @param flags mechanism flags, specifying the precise capabilities of the mechanism
	*/
	public MechanismInfo(int minKeySize, int maxKeySize, int flags) {
		super();
		this.minKeySize = minKeySize;
		this.maxKeySize = maxKeySize;
		this.flags = flags;
	}

	public void readExternal(ObjectInput objectinput) throws ClassNotFoundException, IOException {
		minKeySize = objectinput.readInt();
		maxKeySize = objectinput.readInt();
		flags = objectinput.readInt();
	}

	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		objectoutput.writeInt(minKeySize);
		objectoutput.writeInt(maxKeySize);
		objectoutput.writeInt(flags);
	}

	/**
	*  Retrieves the minimum permissible key size
	*
	*  @return minimum permissible key size
	*/
	public int getMinKeySize() {
		return minKeySize;
	}

	/**
	*  Retrieves the maximum permissible key size
	*
	*  @return maximum permissible key size
	*/
	public int getMaxKeySize() {
		return maxKeySize;
	}

	/**
	*  Retrieves the mechanism flags, specifying the precise capabilities of the mechanism
	*
	*  @return mechanism flags
	*/
	public int getFlags() {
		return flags;
	}

	/**
	*  Sets the minimum permissible key size
	*
	*  @param size minimum permissible key size
	*/
	public void setMinKeySize(int size) {
		minKeySize = size;
	}

	/**
	*  Sets the maximum permissible key size
	*
	*  @param size maximum permissible key size
	*/
	public void setMaxKeySize(int size) {
		maxKeySize = size;
	}

	/**
	*  Sets the mechanism flags, specifying the precise capabilities of the mechanism
	*
	*  @param newFlags mechanism flags
	*/
	public void setFlags(int newFlags) {
		flags = newFlags;
	}
}
