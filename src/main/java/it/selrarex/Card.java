package it.selrarex;

/**
*  Card Class
*  <p>
*  Cryptographic Card Info: the reader, the PKCS#11 library that drives the card
*  and how that library is used&#46; Subclasses say how a card is recognised&#46;
*
*  @see CCIDCard
*  @see HIDCard
*/
public abstract class Card {
	// reader type, or an empty String / null when unspecified
	protected String m_Reader;
	// PKCS#11 library name
	protected String m_Library;
	// PKCS#11 library path
	protected String m_LibraryPath;
	// "ask PIN" setting
	protected boolean m_askPIN;
	// "free library" setting
	protected boolean m_freeLib;
	// full path of the library last loaded for this card, or null
	protected String m_fFullPath;

	/**
	*  Getter for the reader type
	*  @return reader type
	*/
	public String getReader() {
		return m_Reader;
	}

	/**
	*  Getter for the PKCS#11 library path
	*  @return PKCS#11 library path
	*/
	public String getLibraryPath() {
		return m_LibraryPath;
	}

	/**
	*  Getter for the full path of the library last loaded for this card
	*  @return full library path, or <code>null</code> when none was loaded
	*/
	public String getlastLoadedLib() {
		return m_fFullPath;
	}

	/**
	* Compares this <code>Card</code> to another&#46;
	*
	* @param card the card to compare this <code>Card</code> to
	* @return whether the two cards match
	*/
	public abstract boolean isEqual(Card card);
}
