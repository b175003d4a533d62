package com.elbedex.keychain;

import java.math.BigInteger;

/** <b>Attributo di un oggetto PKCS#11</b> 
**/

public class KeyChainAttribute implements java.io.Externalizable, Cloneable {
	private static final long serialVersionUID = 1;

	static public final int CKA_VENDOR_DEFINED 		= 0x80000000;
		/** Identificativo del tipo di oggetto cui &egrave; associato l'attributo 
		**/
	static public final int CKA_CLASS 						= 0x00000000;
	/** Identificativo del supporto su cui risiede l'oggetto:
		*<ul>
		*<li>True: l'oggetto &egrave; nella memoria permanente</li>
		*<li>False: l'oggetto &egrave; nella memoria di sessione</li>
		*</ul>
	**/
	static public final int CKA_TOKEN 						= 0x00000001;
	/** Identificativo della privatezza dell'oggetto, ovvero se &egrave; necessario effettuare il login per accedere all'oggetto.
		*<ul>
		*<li>True: &egrave; necessario fare il login</li>
		*<li>False: non &egrave; necessario fare il login</li>
		*</ul>
	**/
	static public final int CKA_PRIVATE 					= 0x00000002;
	/** Etichetta dell'oggetto (rappresentata da una stringa)
	**/
	static public final int CKA_LABEL 						= 0x00000003;
	/** Per gli oggetti di tipo certificato: applicazione cui appartiene
	**/
	static public final int CKA_APPLICATION 			= 0x00000010;
	/** Caso particolare per gli oggetti CKO_DATA: valore vero e proprio dell'oggetto
	**/
	static public final int CKA_VALUE 						= 0x00000011;
	/** Tipo di certificato per gli oggetti appartenenti alla classe CKO_CERTIFICATE:
	 *<ul>
	 *<li>X.509 public key certificate</li>
	 *<li>WTLS public key certificate</li>
	 *<li>X.509 attribute certificate</li>
	 *</ul>
	**/
	static public final int CKA_CERTIFICATE_TYPE	= 0x00000080;
	/** Emittente del certificato		
	**/
	static public final int CKA_ISSUER						= 0x00000081;
	/** Numero di serie del certificato	
	**/
	static public final int CKA_SERIAL_NUMBER			= 0x00000082;
	/** Tipo di chiave per gli oggetti appartenenti alle classi CKO_KEY o CKO_MECHANISM:
	 *<ul>
	 *<li>RSA</li>
	 *<li>DSA</li>
	 *<li>DH</li>
	 *<li>EC (also related to ECDSA)</li>
	 *<li>X9.42 Diffie-Hellman</li>
	 *<li>KEA</li>
	 *<li>GENERIC_SECRET</li>
	 *<li>RC2</li>
	 *<li>RC4</li>
	 *<li>DES</li>
	 *<li>DES2</li>
	 *<li>DES3</li>
	 *<li>CAST</li>
	 *<li>CAST3</li>
	 *<li>CAST128</li>
	 *<li>RC5</li>
	 *<li>IDEA</li>
	 *<li>SKIPJACK</li>
	 *<li>BATON</li>
	 *<li>JUNIPER</li>
	 *<li>CDMF</li>
	 *<li>AES</li>
	 *</ul>
	**/
	static public final int CKA_KEY_TYPE 					= 0x00000100;
	/** Subject per gli oggetti di tipo certificato		
	**/
	static public final int CKA_SUBJECT 					= 0x00000101;
	/**	Identificativo per il certificato
	**/
	static public final int CKA_ID 								= 0x00000102;
	/** Indica se una chiave segreta pu&ograve; essere esparta in chiaro
	**/
	static public final int CKA_SENSITIVE 				= 0x00000103;
	/** Indica se la chiave pu&ograve; essere utilizzata per cifrare
		*<ul>
		*<li>True: la chiave pu&ograve; cifrare</li>
		*<li>False: la chiave non pu&ograve; cifrare</li>
		*</ul>
	**/
	static public final int CKA_ENCRYPT 					= 0x00000104;
	/** Indica se la chiave pu&ograve; essere utilizzata per decifrare
		*<ul>
		*<li>True: la chiave pu&ograve; decifrare</li>
		*<li>False: la chiave non pu&ograve; decifrare</li>
		*</ul>
	**/
	static public final int CKA_DECRYPT 					= 0x00000105;
	/** Indica se la chiave pu&ograve; essere utilizzata per cifrare altre chiavi
		*<ul>
		*<li>True: la chiave pu&ograve; cifrare altre chiavi</li>
		*<li>False: la chiave non pu&ograve; cifrare altre chiavi</li>
		*</ul>
	**/
	static public final int CKA_WRAP 							= 0x00000106;
	/** Indica se la chiave pu&ograve; essere utilizzata per decifare altre chiavi
		*<ul>
		*<li>True: la chiave pu&ograve; decifrare altre chiavi</li>
		*<li>False: la chiave non pu&ograve; decifrare altre chiavi</li>
		*</ul>
	**/
	static public final int CKA_UNWRAP 						= 0x00000107;
	/** Indica se la chiave pu&ograve; essere utilizzata per generare una firma ad un digest message
		*<ul>
		*<li>True: la chiave pu&ograve; essere utilizzata per generare una firma a digest message</li>
		*<li>False: la chiave non pu&ograve; essere utilizzata per generare una firma a digest message</li>
		*</ul>
	**/
	static public final int CKA_SIGN 							= 0x00000108;
	/** Indica se la chiave pu&ograve; essere utilizzata per generare una firma ad un digest message processp
		*<ul>
		*<li>True: la chiave pu&ograve; essere utilizzata per generare una firma a digest message</li>
		*<li>False: la chiave non pu&ograve; essere utilizzata per generare una firma a digest message</li>
		*</ul>
	**/
	static public final int CKA_SIGN_RECOVER 					= 0x00000109;
	/** Indica se la chiave pu&ograve; essere utilizzata per verificare una firma ad un digest message
		*<ul>
		*<li>True: la chiave pu&ograve; essere utilizzata per verificare una firma a digest message</li>
		*<li>False: la chiave non pu&ograve; essere utilizzata per verificare una firma a digest message</li>
		*</ul>
	**/
	static public final int CKA_VERIFY 						= 0x0000010A;
	/** Indica se la chiave pu&ograve; essere utilizzata per verificare una firma ad un digest message processp
		*<ul>
		*<li>True: la chiave pu&ograve; essere utilizzata per verificare una firma a digest message</li>
		*<li>False: la chiave non pu&ograve; essere utilizzata per verificare una firma a digest message</li>
		*</ul>
	**/
	static public final int CKA_VERIFY_RECOVER	= 0x0000010B;
	/** Indica se la chiave pu&ograve; essere utilizzata per derivare altre chiavi
		*<ul>
		*<li>True: la chiave pu&ograve; essere utilizzata per derivare altre chiavi</li>
		*<li>False: la chiave non pu&ograve; essere utilizzata per derivare altre chiavi</li>
		*</ul>
	**/
	static public final int CKA_DERIVE 						= 0x0000010C;

	static public final int CKA_START_DATE 				= 0x00000110;	// == notBefore
	static public final int CKA_END_DATE 					= 0x00000111;	// == notAfter

	// supporo valore RSA
	static public final int CKA_MODULUS 					= 0x00000120;
	static public final int CKA_MODULUS_BITS 			= 0x00000121;
	static public final int CKA_PUBLIC_EXPONENT 	= 0x00000122;
	static public final int CKA_PRIVATE_EXPONENT 	= 0x00000123;
	static public final int CKA_PRIME_1 					= 0x00000124;
	static public final int CKA_PRIME_2 					= 0x00000125;
	static public final int CKA_EXPONENT_1 				= 0x00000126;
	static public final int CKA_EXPONENT_2 				= 0x00000127;
	static public final int CKA_COEFFICIENT 			= 0x00000128;

	// supporto valori DSA
	static public final int CKA_PRIME 						= 0x00000130;
	static public final int CKA_SUBPRIME 					= 0x00000131;
	static public final int CKA_BASE 							= 0x00000132;

	// supporo valore GENRIC SECRET
	static public final int CKA_VALUE_BITS 				= 0x00000160;
	static public final int CKA_VALUE_LEN 				= 0x00000161;

	/** Indica se l'oggetto pu&ograve; essere estratto dal token
		*<ul>
		*<li>True: l'oggetto pu&ograve; essere esportato su un altro token</li>
		*<li>False: l'oggetto non pu&ograve; essere esportato su un altro token</li>
		*</ul>
	**/
	static public final int CKA_EXTRACTABLE 			= 0x00000162;
	/** Indica se l'oggetto &egrave; stato generato sul token o se &egrave; stato importato da un altro token
		*<ul>
		*<li>True: l'oggetto &egrave; stato generato sul token</li>
		*<li>False: l'oggetto &egrave; stato importato da un altro token</li>
		*</ul>
	**/
	static public final int CKA_LOCAL 						= 0x00000163;
	/** Indica se l'oggetto &egrave; mai stato estratto da un token
		*<ul>
		*<li>True: l'oggetto non &egrave; mai stato estratto da un token</li>
		*<li>False: l'oggetto &egrave; stato almeno una volta esportato da un altro token</li>
		*</ul>
	**/
	static public final int CKA_NEVER_EXTRACTABLE	= 0x00000164;
	/** Indica se il valore dell'oggetto &egrave; o &egrave; stato sensibile
		*<ul>
		*<li>True: il valore dell'oggetto &egrave; sempre sensibile</li>
		*<li>False: il valore dell'oggetto non &egrave; sempre sensibile</li>
		*</ul>
	**/
	static public final int CKA_ALWAYS_SENSITIVE	= 0x00000165;
	/** Indica se un oggetto di tipo certificato, dominio, chiave segreta o chiave pubblica &egrave; modificabile
	**/
	static public final int CKA_MODIFIABLE				= 0x00000170;
	// ECCbase
	static public final int CKA_ECDSA_PARAMS			= 0x00000180;
	static public final int CKA_EC_POINT					= 0x00000181;

	protected int 		type;
	protected Object 	value;

	private static final String[] stringTable;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", ""
		};
		stringTable = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			stringTable[i] = decode(encoded[i]);
	}

	// decodifica una stringa cifrata con XOR a chiave ciclica di cinque valori
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k;
			switch (i % 5) {
				case 0: k = 45; break;
				case 1: k = 106; break;
				case 2: k = 109; break;
				case 3: k = 7; break;
				default: k = 58; break;
			}
			chars[i] = (char) (chars[i] ^ k);
		}
		return new String(chars).intern();
	}

 /**Costruisce un oggetto KeyChainAttribute senza alcun valore associato.
 **/
	public KeyChainAttribute() {
		type = -1;
		value = null;
	}

 /**Costruisce un oggetto KeyChainAttribute senza alcun valore associato.
  *@param type tipo dell'attributo
 **/
	public KeyChainAttribute(int type) {
		this.type = type;
		value = null;
	}

 /**Costruisce un oggetto KeyChainAttribute con il tipo e il valore passati come parametri.
  *@param type tipo dell'attributo
  *@param value valore dell'attributo
 **/
  public KeyChainAttribute(int type, Object value) throws KeyChainException {
  	this.type = type;
  	if(value == null )
  		this.value = null;
  	else if(value instanceof Integer || value instanceof Boolean || value instanceof String || value instanceof byte[]) 
  		this.value = value;
  	else if(value instanceof BigInteger) {
  												// verifico se e' signed o unsigned
  												// se è signed byte[] c'e' 0 nel primo elemento
			byte[] bi = ((BigInteger) value).toByteArray();
			if(bi[0] == 0) {
				byte[] be = new byte[bi.length-1];
				System.arraycopy(bi,1,be,0,bi.length-1);
				bi = be;
			}
	    this.value = bi; // BigInteger (bytes)
		}
		else 
			throw new KeyChainException(stringTable[26],18,stringTable[0]);
  }

 /**Costruisce un oggetto KeyChainAttribute con il tipo e il valore passati come parametri.
  *@param type tipo dell'attributo
  *@param value valore dell'attributo di tipo intero
 **/
  public KeyChainAttribute(int type, int value) {
  	this.type = type;
    this.value = new Integer(value); // Integer
  }

 /**Costruisce un oggetto KeyChainAttribute con il tipo e il valore passati come parametri.
  *@param type tipo dell'attributo
  *@param value valore dell'attributo di tipo booleano
 **/
  public KeyChainAttribute(int type, boolean value) {
  	this.type = type;
    this.value = new Boolean(value); // Boolean
  }

 /**Legge il valore dell'oggetto da uno stream (usato per il deserializer).
 **/
  public void readExternal(java.io.ObjectInput s) throws ClassNotFoundException, java.io.IOException {
      type = s.readInt();
      value = s.readObject();
  }

 /**Scrive il valore dell'oggetto su uno stream (usato per il serializer).
 **/
  public void writeExternal(java.io.ObjectOutput s) throws java.io.IOException {
  	s.writeInt(type);
    s.writeObject(value);
  }

	/** Indica il valore dell'attributo in formato Object
	**/
  public Object getValue () {
		return value;
  }

	/** Indica il valore dell'attributo in formato int
	**/
  public int getIntValue ()throws KeyChainException  {
  	if(value == null) return 0;
  	if(value instanceof Integer) return ((Integer)value).intValue();
		throw new KeyChainException(stringTable[40],18,stringTable[0]);
  }

	/** Indica il valore dell'attributo in formato boolean
	**/
  public boolean getBoolValue ()throws KeyChainException  {
  	if(value == null) return false;
  	if(value instanceof Boolean) return ((Boolean)value).booleanValue();
		throw new KeyChainException(stringTable[39],18,stringTable[0]);
  }

	/** Indica il valore dell'attributo in formato byte[]
	**/
  public byte[] getByteValue () throws KeyChainException {
  	if(value == null) return null;
  	if(value instanceof byte[]) return (byte[])value;
		throw new KeyChainException(stringTable[1],18,stringTable[0]);
  }

	/** Indica il valore dell'attributo in formato BigInteger
	**/
  public BigInteger getBigIntegerValue ()throws KeyChainException  {
  	if(value == null) return null;
		if(value instanceof byte[]) return new BigInteger(1,(byte[])value);
		throw new KeyChainException(stringTable[1],18,stringTable[0]);
  }

	/** Indica il valore dell'attributo in formato String
	**/
  public String getStringValue ()throws KeyChainException  {
  	if(value == null) return null;
		if(value instanceof String) return (String)value;
		if(value instanceof byte[]) return new String((byte[])value);
		throw new KeyChainException(stringTable[41],18,stringTable[0]);
  }

	/** Indica il tipo di attributo
	*<ul>
	*<li>CKA_VENDOR_DEFINED</li>
	*<li>CKA_CLASS</li>
	*<li>CKA_TOKEN</li>
	*<li>CKA_PRIVATE </li>
	*<li>CKA_LABEL</li>
	*<li>CKA_APPLICATION</li>
	*<li>CKA_VALUE</li>
	*<li>CKA_CERTIFICATE_TYPE</li>
	*<li>CKA_ISSUER</li>
	*<li>CKA_SERIAL_NUMBER</li>
	*<li>CKA_KEY_TYPE</li>
	*<li>CKA_SUBJECT</li>
	*<li>CKA_ID</li>
	*<li>CKA_SENSITIVE</li>
	*<li>CKA_ENCRYPT</li>
	*<li>CKA_DECRYPT</li>
	*<li>CKA_WRAP</li>
	*<li>CKA_UNWRAP</li>
	*<li>CKA_SIGN</li>
	*<li>CKA_SIGN_RECOVER</li>
	*<li>CKA_VERIFY</li>
	*<li>CKA_VERIFY_RECOVER</li>
	*<li>CKA_DERIVE</li>
	*<li>CKA_START_DATE</li>
	*<li>CKA_END_DATE</li>
	*<li>CKA_MODULUS</li>
	*<li>CKA_MODULUS_BITS</li>
	*<li>CKA_PUBLIC_EXPONENT</li>
	*<li>CKA_PRIVATE_EXPONENT</li>
	*<li>CKA_PRIME_1</li>
	*<li>CKA_PRIME_2</li>
	*<li>CKA_EXPONENT_1</li>
	*<li>CKA_EXPONENT_2</li>
	*<li>CKA_COEFFICIENT</li>
	*<li>CKA_PRIME</li>
	*<li>CKA_SUBPRIME</li>
	*<li>CKA_BASE</li>
	*<li>CKA_VALUE_BITS</li>
	*<li>CKA_VALUE_LEN</li>
	*<li>CKA_EXTRACTABLE</li>
	*<li>CKA_LOCAL</li>
	*<li>CKA_NEVER_EXTRACTABLE</li>
	*<li>CKA_ALWAYS_SENSITIVE</li>
	*<li>CKA_MODIFIABLE</li>
	*<li>CKA_ECDSA_PARAMS</li>
	*<li>CKA_EC_POINT</li>
	*</ul>
	**/
	public int getType() {
		return type;
	}
	/** Indica il tipo di chiave associato all'attributo in formato "human readable" 
	 *@see #getObjectClassStr
	**/
	public String getKeyTypeStr() throws KeyChainException {
		if(type != CKA_KEY_TYPE) throw new KeyChainException(stringTable[36],18,stringTable[37]);
		if(value == null) return null;
		int keyType = ((Integer)value).intValue();
		return getKeyTypeStr(keyType);
	}
	/** Indica il tipo di oggetto cui &egrave; associato l'attributo in formato "human readable" 
	 *@see #getKeyTypeStr
	**/
	public String getObjectClassStr()  throws KeyChainException {
		if(type != CKA_CLASS) throw new KeyChainException(stringTable[30],18,stringTable[29]);
		if(value == null) return null;
		int objClass = ((Integer)value).intValue();
		switch(objClass) {
			case 0:
				return stringTable[28];
			case 1:
				return stringTable[34];
			case 2:
				return stringTable[33];
			case 3:
				return stringTable[35];
			case 4:
				return stringTable[27];
			case 5:
				return stringTable[31];
			case CKA_VENDOR_DEFINED :
				return stringTable[32];
			default : return null;
		}
	}
	/** Indica la classe di oggetto in un valore numerico a partire dalla sua rappresentazione in formato "human readable" 
	 * @param objectClass classe di oggetto in formato "human readable"
	 *@see #getObjectClassStr
	**/
	public static int getObjectClassFromStr(String objectClass) throws KeyChainException {
		if(objectClass.compareToIgnoreCase(stringTable[28]) == 0)
			return 0;
		if(objectClass.compareToIgnoreCase(stringTable[34]) == 0)
			return 1;
		if(objectClass.compareToIgnoreCase(stringTable[33]) == 0)
			return 2;
		if(objectClass.compareToIgnoreCase(stringTable[35]) == 0)
			return 3;
		if(objectClass.compareToIgnoreCase(stringTable[27]) == 0)
			return 4;
		if(objectClass.compareToIgnoreCase(stringTable[31]) == 0)
			return 5;
		if(objectClass.compareToIgnoreCase(stringTable[32]) == 0)
			return CKA_VENDOR_DEFINED;
		throw new KeyChainException(stringTable[38],18,stringTable[25]);
	}

	/** Indica il tipo di chiave in formato "human readable" a partire dalla sua rappresentazione in formato numerico 
	 *@param keyClass classe della chiave
	 *@see #getKeyTypeFromStr(String)
	**/
 	public static String getKeyTypeStr(int keyClass) throws KeyChainException {
		switch(keyClass) {
			case 0				: return stringTable[3];
			case 1				: return stringTable[14];
			case 2				: return stringTable[20];
			case 3				: return stringTable[8];
			case 5				: return stringTable[7];
			case 16				: return stringTable[9];
			case 17				: return stringTable[18];
			case 18				: return stringTable[6];
			case 19				: return stringTable[13];
			case 20				: return stringTable[11];
			case 21				: return stringTable[22];
			case 22				: return stringTable[17];
			case 23				: return stringTable[2];
			case 24				: return stringTable[16];
			case 25				: return stringTable[4];
			case 26				: return stringTable[24];
			case 27				: return stringTable[21];
			case 28				: return stringTable[15];
			case 29				: return stringTable[23];
			case 30				: return stringTable[5];

			case CKA_VENDOR_DEFINED	: return stringTable[42]; 
			default : return null;
		}
	}

	/** Indica il tipo di chiave in formato numerico a partire dalla sua rappresentazione in formato "human readable" 
	 *@param keyType classe della chiave in formato "human readable"
	 *@see #getKeyTypeStr(int)
	**/
 	public static int getKeyTypeFromStr(String keyType) throws KeyChainException {
		if(keyType.compareToIgnoreCase(stringTable[3]) == 0	)
			return 0;
		if(keyType.compareToIgnoreCase(stringTable[14]) == 0	)
			return 1;
		if(keyType.compareToIgnoreCase(stringTable[20]) == 0	)
			return 2;
		if(keyType.compareToIgnoreCase(stringTable[8]) == 0	)
			return 3;
		if(keyType.compareToIgnoreCase(stringTable[7]) == 0	)
			return 5;
		if(keyType.compareToIgnoreCase(stringTable[9]) == 0	)
			return 16;
		if(keyType.compareToIgnoreCase(stringTable[18]) == 0	)
			return 17;
		if(keyType.compareToIgnoreCase(stringTable[6]) == 0	)
			return 18;
		if(keyType.compareToIgnoreCase(stringTable[13]) == 0	)
			return 19;
		if(keyType.compareToIgnoreCase(stringTable[11]) == 0	)
			return 20;
		if(keyType.compareToIgnoreCase(stringTable[22]) == 0	)
			return 21;
		if(keyType.compareToIgnoreCase(stringTable[12]) == 0	)
			return 21;
		if(keyType.compareToIgnoreCase(stringTable[17]) == 0	)
			return 22;
		if(keyType.compareToIgnoreCase(stringTable[2]) == 0	)
			return 23;
		if(keyType.compareToIgnoreCase(stringTable[10]) == 0	)
			return 24;
		if(keyType.compareToIgnoreCase(stringTable[16]) == 0	)
			return 24;
		if(keyType.compareToIgnoreCase(stringTable[4]) == 0	)
			return 25;
		if(keyType.compareToIgnoreCase(stringTable[24]) == 0	)
			return 26;
		if(keyType.compareToIgnoreCase(stringTable[21]) == 0	)
			return 27;
		if(keyType.compareToIgnoreCase(stringTable[15]) == 0	)
			return 28;
		if(keyType.compareToIgnoreCase(stringTable[23]) == 0	)
			return 29;
		if(keyType.compareToIgnoreCase(stringTable[5]) == 0	)
			return 30;
			
		throw new  KeyChainException(stringTable[19], 18, stringTable[25]); 
	}

	/** Indica la lunghezza del valore associato all'attributo 
	**/
	public int getValueLen() {
		if(value == null) return 0;
		if(value instanceof Integer) return 4;
		if(value instanceof Boolean) return 1;
		if(value instanceof String) return ((String)value).length();
		if(value instanceof byte[]) return ((byte[])value).length;
		throw new KeyChainException(stringTable[26],18,stringTable[0]);
	}

	/** Imposta il tipo dell'attributo.
	*@param type tipo dell'attributo
	**/
	public void getType(int type) {
		this.type = type;
	}

 /**Inserisce il valore come oggetto all'interno di KeyChainAttribute.
  *@param value valore dell'attributo
 **/
 	public void setValue(Object value) throws KeyChainException {
  	if(value == null ) this.value = null;
  	else if(value instanceof Integer || value instanceof Boolean || value instanceof String || value instanceof byte[]) 
  		this.value = value;
  	else if(value instanceof BigInteger) {
  												// verifico se e' signed o unsigned
  												// se è signed byte[] c'e' 0 nel primo elemento
			byte[] bi = ((BigInteger) value).toByteArray();
			if(bi[0] == 0) {
				byte[] be = new byte[bi.length-1];
				System.arraycopy(bi,1,be,0,bi.length-1);
				bi = be;
			}
	    this.value = bi; // BigInteger (bytes)
		}
		else 
			throw new KeyChainException(stringTable[26],18,stringTable[0]);
	
	}

 /**Inserisce il valore come intero all'interno di KeyChainAttribute.
  *@param value valore dell'attributo
 **/
  public void setValue(int value)  throws KeyChainException {
    this.value = new Integer(value); // Integer
  }

 /**Inserisce il valore come booleano all'interno di KeyChainAttribute.
  *@param value valore dell'attributo
 **/
  public void setValue(boolean value)  throws KeyChainException {
    this.value = new Boolean(value); // Boolean
  }
}
