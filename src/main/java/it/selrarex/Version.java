package it.selrarex;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
*  <code>Version</code> objects store a version number as major and minor parts&#46;
*  <p>
*  Class implements the <code>java.io.Externalizable</code> interface
*  and is fully externalizable&#46;
*
*  @see Info
*/
public class Version implements Externalizable {
	private byte major;
	private byte minor;

	/**
	*  Builds a new <code>Version</code> object
	*/
	public Version() {
		major = 0;
		minor = 0;
	}

	/**
	*  Builds a new <code>Version</code> object
	*
	*  @param major major version number
	*  @param minor minor version number
	*/
	public Version(byte major, byte minor) {
		this.major = major;
		this.minor = minor;
	}

	public void readExternal(ObjectInput objectinput) throws ClassNotFoundException, IOException {
		major = objectinput.readByte();
		minor = objectinput.readByte();
	}

	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		objectoutput.writeByte(major);
		objectoutput.writeByte(minor);
	}

}
