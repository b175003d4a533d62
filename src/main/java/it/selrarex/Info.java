package it.selrarex;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
*  <code>Info</code> objects store information about a PKCS#11 library and
*  related cryptographic source&#46;
*
*  @see Version
*/
public class Info implements Externalizable {
	private static final long serialVersionUID = -2422033372206322688L;
	private Version selrarexVersion;
	private int flags;
	private String libraryDescription;
	private Version libraryVersion;
	private String manufacturerID;

	/**
	*  Builds a new <code>Info</code> object
	*/
	public Info() {
		selrarexVersion = null;
		flags = 0;
		libraryDescription = null;
		libraryVersion = null;
		manufacturerID = null;
	}

	/**
	*  Builds a new <code>Info</code> object
	*
	*  @param selrarexVersion Selrarex version
	*  @param flags flags
	*  @param libraryDescription description of library
	*  @param libraryVersion library version
	*  @param manufacturerID manufacturer ID
	*/
	public Info(Version selrarexVersion, int flags, String libraryDescription, Version libraryVersion, String manufacturerID) {
		super();
		this.selrarexVersion = selrarexVersion;
		this.flags = flags;
		this.libraryDescription = libraryDescription;
		this.libraryVersion = libraryVersion;
		this.manufacturerID = manufacturerID;
	}

	public void readExternal(ObjectInput objectinput) throws ClassNotFoundException, IOException {
		selrarexVersion = (Version) objectinput.readObject();
		flags = objectinput.readInt();
		libraryDescription = objectinput.readUTF();
		libraryVersion = (Version) objectinput.readObject();
		manufacturerID = objectinput.readUTF();
	}

	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		objectoutput.writeObject(selrarexVersion);
		objectoutput.writeInt(flags);
		objectoutput.writeUTF(libraryDescription == null ? "" : libraryDescription);
		objectoutput.writeObject(libraryVersion);
		objectoutput.writeUTF(manufacturerID == null ? "" : manufacturerID);
	}

	/**
	*  Retrieves Selrarex version
	*
	*  @return Selrarex version
	*/
	public Version getSelrarexVersion() {
		return selrarexVersion;
	}

	/**
	*  Retrieves flags
	*
	*  @return flags
	*/
	public int getFlags() {
		return flags;
	}

	/**
	*  Retrieves library description
	*
	*  @return library description
	*/
	public String getLibraryDescription() {
		return libraryDescription;
	}

	/**
	*  Retrieves library version
	*
	*  @return library version
	*/
	public Version getLibraryVersion() {
		return libraryVersion;
	}

	/**
	*  Retrieves manufacturer ID
	*
	*  @return manufacturer ID
	*/
	public String getManufacturerID() {
		return manufacturerID;
	}

	/**
	*  Sets Selrarex version
	*
	*  @param version Selrarex version to set
	*/
	public void setSelrarexVersion(Version version) {
		selrarexVersion = version;
	}

	/**
	*  Sets flags
	*
	*  @param newFlags flags to set
	*/
	public void setFlags(int newFlags) {
		flags = newFlags;
	}

	/**
	*  Sets a library description
	*
	*  @param description library description
	*/
	public void setLibraryDescription(String description) {
		libraryDescription = description;
	}

	/**
	* Sets a library version
	*
	* @param version library version
	*/
	public void setLibraryVersion(Version version) {
		libraryVersion = version;
	}

	/**
	*  Sets a manufacturer ID
	*
	*  @param id manufacturer ID
	*/
	public void setManufacturerID(String id) {
		manufacturerID = id;
	}
}
