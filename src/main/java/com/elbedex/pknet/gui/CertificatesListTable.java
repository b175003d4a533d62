/*
 * Table model for a certificate picker in which each row is built once from an X509Certificate.
 * The row's constructor fixes its six display strings: subject CN, issuer CN, fiscal code,
 * organization, key-usage purposes and expiry date. getValueAt passes the column index to the row,
 * so the column constants in CertificatesListRow must keep the order of COLUMN_NAMES.
 */
package com.elbedex.pknet.gui;

import com.elbedex.pknet.DNParser;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the certificate picker: one row a certificate, with the columns of CredentialsListTable.
 */
public class CertificatesListTable extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = {
		"Issued to",
		"Issued by",
		"Fiscal code",
		"Organization",
		"Intended purposes",
		"Expiry date"
	};

	Vector<CertificatesListRow> rows = new Vector<CertificatesListRow>();

	public String getColumnName( int col ){

		return COLUMN_NAMES[ col ];
	}

	public int getColumnCount(){

		return COLUMN_NAMES.length;
	}

	public int getRowCount() {

		return rows.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		CertificatesListRow row = rows.get( rowIndex );

		return row.getCellContent( columnIndex );
	}

	public void removeAll(){

		rows.removeAllElements();
	}

	public void addRow( CertificatesListRow row ){
		rows.add( row );
	}


	public static class CertificatesListRow {

		// constants for the columns
		public static final int ISSUED_TO = 0;
		public static final int ISSUED_BY = 1;
		public static final int COD_FIS = 2;
		public static final int ORG = 3;
		public static final int INTENDED_PURPOSES = 4;
		public static final int EXP_DATE = 5;

		// key usage bits, in the order of X509Certificate.getKeyUsage()
		private static final String[] PURPOSE_LABELS = {
			"Digital signature",
			"Non-repudiation",
			"Key encipherment",
			"Data encipherment",
			"Key agreement",
			"Certificate signing",
			"CRL signing",
			"Encipher only",
			"Decipher only"
		};
		private static final String ALL_PURPOSES = "All";
		private static final String NOT_SPECIFIED = "Not specified";
		private static final String SEPARATOR = ", ";

		private static final String OID_SERIAL_NUMBER = "2.5.4.5";

		/**
		 * SimpleDateFormat is not thread-safe and all rows share this one instance, which is why
		 * the constructor formats inside a synchronized block.
		 */
		final static DateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy" );

		private String issuedTo;
		private String issuedBy;
		private String fiscalCode;
		private String org;
		private String expiryDate;
		private String intendedPurposes = "";

		public CertificatesListRow( X509Certificate certificate ) {

			DNParser subject = new DNParser( dnString( certificate.getSubjectX500Principal() ) );
			DNParser issuer = new DNParser( dnString( certificate.getIssuerX500Principal() ) );

			issuedTo = subject.get( "CN" );
			issuedBy = issuer.get( "CN" );
			fiscalCode = fiscalCode( subject );
			org = subject.get( "O" );
			synchronized ( dateFormat ){
				expiryDate = dateFormat.format( certificate.getNotAfter() );
			}

			boolean[] keyUsage = certificate.getKeyUsage();
			if ( keyUsage == null ){
				intendedPurposes = NOT_SPECIFIED;
			} else {
				// This stays true only when every key-usage bit is set, and then the single label
				// "All" replaces the list.
				boolean allPurposes = true;
				for ( int i = 0; i < keyUsage.length; i++ ){
					allPurposes = allPurposes & keyUsage[i];
				}
				if ( allPurposes ){
					intendedPurposes = ALL_PURPOSES;
				} else {
					// Both lengths bound the loop, so bits past the nine labels are ignored; for
					// example, bits 0 and 1 set give "Digital signature, Non-repudiation".
					for ( int i = 0; i < keyUsage.length && i < PURPOSE_LABELS.length; i++ ){
						if ( keyUsage[i] ){
							if ( intendedPurposes.length() > 0 ){
								intendedPurposes += SEPARATOR;
							}
							intendedPurposes += PURPOSE_LABELS[i];
						}
					}
					// none of the bits is set
					if ( intendedPurposes.length() == 0 ){
						intendedPurposes = NOT_SPECIFIED;
					}
				}
			}
		}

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
				// Any other column index gives an empty cell rather than an exception.
				return "";
			}
		}

		// the DN as "CN=..., O=..., SERIALNUMBER=...", the form DNParser reads
		private static String dnString( X500Principal principal ){

			// Without this keyword map, RFC1779 output would show the serial number attribute as
			// OID.2.5.4.5 instead of SERIALNUMBER.
			return principal.getName( X500Principal.RFC1779, Collections.singletonMap( OID_SERIAL_NUMBER, "SERIALNUMBER" ) );
		}

		// the fiscal code, read from the CN or SERIALNUMBER as Credential.getFiscalCode does
		private static String fiscalCode( DNParser subject ){

			String cn = subject.get( "CN" );
			int i0 = cn.indexOf( '/' );
			int i1 = cn.indexOf( '/', i0 + 1 );
			int i2 = cn.indexOf( '/', i1 + 1 );
			// This needs a first slash after position 0 and exactly 16 characters between the
			// second and third slash; for example, the CN "SURNAME/NAME/ABCDEFGHIJKLMNOP/1" gives
			// ABCDEFGHIJKLMNOP.
			if ( ( i0 > 0 ) && ( i1 > 0 ) && ( i2 > 0 ) && ( i2 - i1 - 1 == 16 ) ){
				return cn.substring( i1 + 1, i2 );
			}
			String sn = subject.get( "SERIALNUMBER" );
			// A two-character prefix followed by a colon is dropped, so "AB:12345" gives 12345; a
			// five-character prefix followed by a hyphen is dropped the same way, so "ABCDE-12345"
			// gives 12345; otherwise the whole serial number is returned.
			if ( ( sn.length() > 3 ) && ( sn.charAt( 2 ) == ':' ) ){
				return sn.substring( 3 );
			}
			if ( ( sn.length() > 6 ) && ( sn.charAt( 5 ) == '-' ) ){
				return sn.substring( 6 );
			}
			return sn;
		}
	}
}
