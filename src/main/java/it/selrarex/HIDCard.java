package it.selrarex;

/**
*  HID Card Class
*  <p>
*  Cryptographic Card Info, recognised by its library path and by the reader name.
*
*  @see Card
*/
public class HIDCard extends Card {

	// builds a card from a reader name and a library
	HIDCard(String reader, String library, String libraryPath) {
		m_Reader = reader;
		m_Library = library;
		m_LibraryPath = libraryPath;
		m_askPIN = true;
		m_freeLib = true;
		m_fFullPath = null;
	}

	/**
	* Compares this <code>HIDCard</code> to another&#46;
	* <p>
	* @param card the card to compare this <code>Card</code> to
	*
	* @return whether the two cards are the same type and the library path and reader type match
	*/
	public boolean isEqual(Card card) {
		// here the types must compare too
		boolean isEq = card.getClass().equals(this.getClass());
		if (!isEq) {
			return false;
		}
		// the library paths must match, ignoring case;
		// still remember that the library path can be null
		String libraryPath = ((HIDCard) card).getLibraryPath();
		if (m_LibraryPath==null || m_LibraryPath.length()==0) {
			// no library path to match
		}
		else {
			if (libraryPath==null || libraryPath.length()==0) {
				return false;
			}
			if (libraryPath.compareToIgnoreCase(m_LibraryPath)!=0) {
				// different paths!
				return false;
			}
		}
		// so switch to the reader matching
		String reader = card.getReader();
		if ((m_Reader!=null) && (m_Reader.length()>0)) {
			if (reader==null || reader.length()==0) {
				// different
				return false;
			}
			isEq = (reader.indexOf(m_Reader)>=0);
			if (!isEq) {
				// different
				return false;
			}
		}
		// they are equal
		return true;
	}

}
