/*
 * Supplies a Swing table model that lists credentials, one CredentialsListRow per line, with six
 * columns whose headers come from a resource bundle. Each row reads a Credential once when built,
 * turning its distinguished names, fiscal code, organisation, expiry date and key usage flags into
 * display strings, so the table only hands back stored strings when asked for a cell. Labels, keys
 * and the date pattern are held in STRINGS arrays that XOR routines unmask while each class
 * initialises. Callers fill the model with addRow and clear it with removeAll, and getValueAt
 * passes the column index straight to the row.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.Credential;
import com.elbedex.pknet.DNParser;
import com.elbedex.pknet.PKNet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class CredentialsListTable extends AbstractTableModel{

	private static final long serialVersionUID = -2568344782620728799L;

	/**
	 * Filled once by the constructor and indexed by the CredentialsListRow column constants, so
	 * header order matches the order getCellContent uses.
	 */
	private String[] columnNames = null;

	// the strings are stored masked and are unmasked when the class is loaded
	private static final String[] STRINGS = {
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" )
	};
	
	public CredentialsListTable(){
		
		columnNames = new String[6];
		// Each header is placed by its row constant, not by STRINGS order: bundle keys STRINGS[2],
		// [4], [3], [0], [6] and [5] fill columns 0 to 5 in that order, and STRINGS[1] only names
		// the bundle.
		ResourceBundle rb = PKNet.getBundle( STRINGS[1] );
		columnNames[ CredentialsListRow.ISSUED_TO ] = rb.getString( STRINGS[2] );
		columnNames[ CredentialsListRow.ISSUED_BY ] = rb.getString( STRINGS[4] );
		columnNames[ CredentialsListRow.COD_FIS ] = rb.getString( STRINGS[3] );
		columnNames[ CredentialsListRow.ORG ] = rb.getString( STRINGS[0] );
		columnNames[ CredentialsListRow.INTENDED_PURPOSES ] = rb.getString( STRINGS[6] );
		columnNames[ CredentialsListRow.EXP_DATE ] = rb.getString( STRINGS[5] );
		
	}
	
	
	/**
	 * Holds CredentialsListRow objects in display order; getValueAt casts each element, so any
	 * other type added here fails with ClassCastException when its cell is read.
	 */
	Vector rows = new Vector();
	
	
	public String getColumnName( int col ){
		
		return columnNames[ col ];
	}
	
	
	public int getColumnCount(){
		
		return columnNames.length;
	}

	
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		
		return rows.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

		// A row index past the end makes Vector.get throw ArrayIndexOutOfBoundsException, while a
		// bad column is handled by the row, which falls back to a default string.
		CredentialsListRow row = (CredentialsListRow) rows.get( rowIndex );

		return row.getCellContent( columnIndex );
		
	}
	
	
	public void removeAll(){
		
		rows.removeAllElements();
	}
	
	
	public void addRow( CredentialsListRow row ){
		rows.add( row );
	}
	
	
	// XORs every character with a repeating five value key
	private static String decode( String s ){
		
		char[] chars = s.toCharArray();
		// XOR with the same key undoes itself, so running decode on its own output gives back the
		// input. The key cycles by position: index 7 gives 7 % 5 = 2 and uses 52. Interning makes
		// equal results share one String instance.
		for ( int i = 0; i < chars.length; i++ ){
			int key;
			switch ( i % 5 ){
			case 0:
				key = 95;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 115;
				break;
			default:
				key = 25;
				break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}
		return new String( chars ).intern();
	}
	
	
	/**
	 * Holds one table line as ready-made strings; getCellContent only selects among them, so all
	 * parsing and formatting is done once in the constructors.
	 */
	public static class CredentialsListRow {

		// constants for card names list columns
		public static final int ISSUED_TO = 0;
		public static final int ISSUED_BY = 1;
		public static final int COD_FIS = 2;
		public static final int ORG = 3;
		public static final int INTENDED_PURPOSES = 4;
		public static final int EXP_DATE = 5;
		
		
		private String issuedTo = "";
		private String issuedBy = "";
		private String fiscalCode = "";
		private String org = "";
		private String alias = "";
		private String expiryDate = "";
		private String intendedPurposes = "";
		
		
		private Credential credential;
		
		// the strings are stored masked and are unmasked when the class is loaded
		private static final String[] STRINGS = {
			decodeChars( prepareChars( "" ) ),
			decodeChars( prepareChars( "" ) ),
			decodeChars( prepareChars( "" ) ),
			decodeChars( prepareChars( "" ) ),
			decodeChars( prepareChars( "" ) )
		};
		
		/**
		 * Static fields initialise in text order, so STRINGS must stay above this line or the
		 * pattern would be read from a null array. One formatter instance serves every row.
		 */
		final static DateFormat dateFormat = new SimpleDateFormat( STRINGS[4] );
		static String[] purposeLabels;
		static String defaultPurposes;
		
		static{
			
			// Runs once when the class loads; a missing bundle or key throws here and surfaces as
			// ExceptionInInitializerError, leaving the class unusable.
			ResourceBundle purposesRB = ResourceBundle.getBundle( decodeChars( prepareChars( "" ) ) );
				
			// purposeLabels[i] names keyUsage[i], so the label order must follow the flag order
			// returned by Credential.getKeyUsage.
			purposeLabels = new String[9];
			purposeLabels[ 0 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 1 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 2 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 3 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 4 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 5 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 6 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 7 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			purposeLabels[ 8 ] = purposesRB.getString( decodeChars( prepareChars( "" ) ) );

			defaultPurposes = purposesRB.getString( decodeChars( prepareChars( "" ) ) );
			
			
		}
			

		public CredentialsListRow( Credential credential ) {
			
			// The other constructor runs first and fills the name, fiscal code, organisation and
			// date fields; intendedPurposes is still its empty default when the code below appends
			// to it.
			this( 
					credential.getIssuedToDN(), 
					credential.getIssuedByDN(), 
					credential.getFiscalCode(), 
					credential.getOrg(), 
					credential.getAlias(), 
					credential.getExpDate() );
			
			this.credential = credential;
			

			boolean[] keyUsage= credential.getKeyUsage();
			if ( keyUsage==null ){
				intendedPurposes = STRINGS[0];
			} else {
				
				// The AND over the flags is true only when every flag is set, or when the array is
				// empty, and then the bundle's default text replaces the itemised list.
				boolean allPurposes = true;
				for ( int i = 0; i < keyUsage.length; i++ ){
					allPurposes = allPurposes & keyUsage[i];
				}
				
				if ( allPurposes == true ){
					
					intendedPurposes = defaultPurposes;
					
				} else {
					
		
					// Set flags are joined with STRINGS[1] between them: for nine flags where only
					// 0 and 2 are set, the result is label 0, separator, label 2, and unsetCount
					// ends at 7.
					int unsetCount = 0;
					for ( int i = 0; i < keyUsage.length; i++ ){
		
						if ( keyUsage[i] == true ){
											
							if ( intendedPurposes.length() > 0 ){
								intendedPurposes += STRINGS[1];
							}
							
							intendedPurposes += purposeLabels[i];
						} else {
							unsetCount ++;
						}
		
					}
		
					// None of the nine bits of the keyUsage matrix is set
					if ( unsetCount == 9 ){
						intendedPurposes = STRINGS[0];
					}
					
				}

				
			}
			
			
			
		}
		
		/**
		 * Reduces each distinguished name to the single attribute keyed by STRINGS[3] through
		 * DNParser; fiscal code and organisation are stored as given.
		 */
		public CredentialsListRow(
				String issuedTo, 
				String issuedBy, 
				String fiscalCode,  
				String org,  
				String alias, 
				Date expiryDate ) {
			
			// parse issuedTo and issuedBy
			DNParser issuedToParser= new DNParser( issuedTo );
			DNParser issuedByParser= new DNParser( issuedBy );

			this.issuedTo = issuedToParser.get( STRINGS[3] );
			this.issuedBy = issuedByParser.get( STRINGS[3] );
			
			this.fiscalCode = fiscalCode;
			
			this.org = org;
			
			this.expiryDate = dateFormat.format( expiryDate ); 
			

		}
		
		
		/**
		 * Uses the same column constants as the table header; any other index returns STRINGS[2]
		 * instead of throwing.
		 */
		public String getCellContent( int colNo ){
			
			switch ( colNo ){
			case ISSUED_TO:
				return issuedTo;

				
			case ISSUED_BY:
				return issuedBy;
				

			case COD_FIS:
				return fiscalCode;
				
			case ORG:
				return org;

			case INTENDED_PURPOSES:
				
				return intendedPurposes;
				
			case EXP_DATE:
			return expiryDate;

				default:
					return STRINGS[2];

			} // switch
			
		}
		
		
		// a single character string gets its character masked once more
		private static char[] prepareChars( String s ){
			
			// A one-character input is XORed with 0x6b here and then with 4 in decodeChars, a
			// combined mask of 0x6f; longer inputs go through decodeChars only.
			char[] chars = s.toCharArray();
			if ( chars.length == 1 ){
				chars[0] ^= 0x6b;
			}
			return chars;
		}
		
		
		// XORs every character with a repeating five value key
		private static String decodeChars( char[] chars ){
			
			// Changes the given array in place before wrapping it in an interned String; position
			// 4 gives 4 % 5 = 4 and falls to the default key 107.
			for ( int i = 0; i < chars.length; i++ ){
				int key;
				switch ( i % 5 ){
				case 0:
					key = 4;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 107;
					break;
				}
				chars[i] = (char) ( chars[i] ^ key );
			}
			return new String( chars ).intern();
		}

	}

}
