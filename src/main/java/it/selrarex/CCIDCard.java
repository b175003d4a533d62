package it.selrarex;

import it.selrarex.util.HexString;

import java.io.File;

/**
*  CCID Driver Card Class
*  <p>
*  Cryptographic Card Info for a token reached through a CCID reader; the card
*  is recognised by its ATR (optionally masked) and by the reader name.
*
*  @see Card
*/
public class CCIDCard extends Card {
	// ATR (Answer To Reset) value, already masked when a mask is set
	protected byte[] m_ATR;
	// ATR mask value, or null when no mask is applied
	protected byte[] m_ATRMask;

	/**
	*  Normal card constructor
	*
	*  @param reader reader type&#46; Its value can be an empty String or <code>null</code>, meaning it should be unspecified
	*  @param atr ATR (Answer To Reset) value
	*  @param atrMask ATR mask value; if this is not <code>null</code> or empty, then the
	*  <code>atr</code> value is referred only after having applied this mask
	*  @param library PKCS#11 library name
	*  @param libraryPath PKCS#11 library path
	*/
	public CCIDCard(String reader, String atr, String atrMask, String library, String libraryPath) {
		init(reader, atr, atrMask, library, libraryPath);
	}

	/**
	*  Normal card constructor
	*
	*  @param reader reader type&#46; Its value can be an empty String or <code>null</code>, meaning it should be unspecified
	*  @param atr ATR (Answer To Reset) value
	*  @param atrMask ATR mask value; if this is not <code>null</code> or empty, then the
	*  <code>atr</code> value is referred only after having applied this mask
	*  @param libraryPath full PKCS#11 library path
	*/
	public CCIDCard(String reader, String atr, String atrMask, String libraryPath) {
		File libraryFile = new File(libraryPath);
		String path = libraryFile.getParent();
		String library = libraryFile.getName();
		init(reader, atr, atrMask, library, path);
	}

	protected void init (String reader, String atr, String atrMask, String library, String libraryPath) {
		m_Reader = reader;
		if (atr!=null && atr.length()>0)
			m_ATR = HexString.parseHexString(atr);
		if (atrMask==null || atrMask.length()==0)
			m_ATRMask = null;
		else {
			m_ATRMask = HexString.parseHexString(atrMask);
		}
		// apply the ATR mask in advance
		if (m_ATRMask!=null && m_ATR!=null) {
			for (int i=0; i<m_ATRMask.length; i++) {
				m_ATR[i] = (byte)(m_ATR[i] & m_ATRMask[i]);
			}
		}
		m_Library = library;
		m_LibraryPath = libraryPath;
		m_askPIN = true;
		m_freeLib = true;
		m_fFullPath = null;
	}

	/**
	*  Normal card constructor
	*
	*  @param reader reader type&#46; Its value can be an empty String or <code>null</code>, meaning it should be unspecified
	*  @param atr ATR (Answer To Reset) value
	*  @param atrMask ATR mask value; if this is not <code>null</code> or empty, then the
	*  <code>atr</code> value is referred only after having applied this mask
	*  @param library PKCS#11 library name
	*  @param askPIN value for the "ask PIN" setting: <code>true</code> means "ask for PIN", <code>false</code> means "don't"
	*  @param freeLib value for the "free library" setting: <code>true</code> means "free library", <code>false</code> means "keep loaded"
	*/
	public CCIDCard(String reader, String atr, String atrMask, String library, boolean askPIN, boolean freeLib) {
		init(reader, atr, atrMask, library, askPIN, freeLib, null);
	}

	/**
	*  Normal card constructor
	*
	*  @param reader reader type&#46; Its value can be an empty String or <code>null</code>, meaning it should be unspecified
	*  @param atr ATR (Answer To Reset) value
	*  @param atrMask ATR mask value; if this is not <code>null</code> or empty, then the
	*  <code>atr</code> value is referred only after having applied this mask
	*  @param library PKCS#11 library name
	*  @param askPIN value for the "ask PIN" setting: <code>true</code> means "ask for PIN", <code>false</code> means "don't"
	*  @param freeLib value for the "free library" setting: <code>true</code> means "free library", <code>false</code> means "keep loaded"
	*  @param libraryPath PKCS#11 library path
	*/
	public CCIDCard(String reader, String atr, String atrMask, String library, boolean askPIN, boolean freeLib, String libraryPath) {
		init(reader, atr, atrMask, library, askPIN, freeLib, libraryPath);
	}

	protected void init (String reader, String atr, String atrMask, String library, boolean askPIN, boolean freeLib, String libraryPath) {
		m_Reader = reader;
		m_ATR = HexString.parseHexString(atr);
		if (atrMask==null || atrMask.length()==0)
			m_ATRMask = null;
		else {
			m_ATRMask = HexString.parseHexString(atrMask);
		}
		// apply the ATR mask in advance
		if (m_ATRMask!=null) {
			for (int i=0; i<m_ATRMask.length; i++) {
				m_ATR[i] = (byte)(m_ATR[i] & m_ATRMask[i]);
			}
		}
		m_Library = library;
		m_LibraryPath = libraryPath;
		m_askPIN = askPIN;
		m_freeLib = freeLib;
		m_fFullPath = null;
	}

	// builds a card from a reader name and a raw ATR, without mask or library
	CCIDCard(String reader, byte[] atr) {
		m_Reader = reader;
		m_ATR = atr;
		m_ATRMask = null;
		m_Library = null;
		m_askPIN = true;
		m_freeLib = true;
		m_fFullPath = null;
	}

	/**
	*  Getter for ATR (Answer To Reset) value
	*  @return ATR (Answer To Reset) value
	*/
	public byte[] getATR() {
		return m_ATR;
	}

	/**
	*  Getter for ATR mask value
	*
	*  @return ATR mask value; if this is not <code>null</code>, then the
	*  <code>atr</code> value is referred only after having applied this mask
	*/
	public byte[] getATRMask() {
		return m_ATRMask;
	}

	/**
	* Compares this <code>CCIDCard</code> to another&#46;
	* <p>
	* @param card the card to compare this <code>Card</code> to
	*
	* @return whether the two cards are the same type and the ATR and reader type match
	*/
	public boolean isEqual(Card card) {
		// here the types must compare too
		boolean isEq = card.getClass().equals(this.getClass());
		if (!isEq) {
			return false;
		}
		byte[] oAtr = ((CCIDCard) card).getATR();
		// the ATRs must have the same length; a card without ATR matches any ATR
		int len = (m_ATR==null) ? 0 : m_ATR.length;
		isEq = (m_ATR==null) || (oAtr!=null && len == oAtr.length);
		if (!isEq) {
			// different lengths: return immediately
			return false;
		}
		// the equality is not exact: the ATR mask, if any, is applied
		// to the other card's ATR
		if (m_ATRMask==null) {
			// no mask: compare each byte as it is
			int i=0;
			byte thisByte=0;
			while (i<len) {
				thisByte = m_ATR[i];
				isEq = (thisByte == oAtr[i]);
				if (!isEq) {
					// no match
					return false;
				}
				// let's get the next byte
				i++;
			}
		}
		else {
			// apply the ATR mask
			int i=0;
			byte thisByte=0;
			while (i<len && i<m_ATRMask.length) {
				thisByte = m_ATR[i];
				isEq = (thisByte == (oAtr[i] & m_ATRMask[i]));
				if (!isEq) {
					// no match
					return false;
				}
				// let's get the next byte
				i++;
			}
		}
		// ATR is the same: let's see the readers
		String readerO = card.getReader();
		if ((m_Reader!=null) && (m_Reader.length()>0)) {
			if (readerO==null || readerO.length()==0) {
				// different
				return false;
			}
			isEq = (readerO.indexOf(m_Reader)>=0);
			if (!isEq) {
				// different
				return false;
			}
		}
		// they are equal
		return true;
	}

}
