/*
 * Narrows a credential array in stages driven by PKNet properties and lets the signing credential
 * be chosen from the result. filter reads four property values, whose keys are built once in the
 * static block through decode. It runs a key usage stage, then optional validity, latest-expiry
 * and fiscal code stages, and any stage that returns null ends the chain with null. The array
 * stages share one pattern: they copy matching non-null entries, in input order, into an array
 * sized to the match count. selectFromList then returns the only entry of a one-entry list when
 * allowed, or asks the user through CredentialListDialog.
 */
package com.elbedex.pknet;

import com.elbedex.pknet.gui.CredentialListDialog;
import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;

import java.util.ArrayList;
import java.util.Date;

class Filter {
	/**
	 * Keys read by filter: index 0 is the latest-expiry flag, 1 the key usage mode, 2 the validity
	 * flag and 3 the fiscal code.
	 */
	private static final String _propertyKeys[];

	static {
    String _obfuscatedKeys[] = new String[4];
    _obfuscatedKeys[0] = decode("");
    _obfuscatedKeys[1] = decode("");
    _obfuscatedKeys[2] = decode("");
    _obfuscatedKeys[3] = decode("");
    _propertyKeys = _obfuscatedKeys;
	}

  // Removes the rolling five-value XOR mask from an embedded string.
  private static String decode(String s) {
    char chars[] = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      // The key is chosen by position modulo 5, so the char at index 7 gets the case 2 key;
      // running the same pass twice gives back the input.
      switch (i % 5) {
      case 0:
        key = 110;
        break;
      case 1:
        key = 41;
        break;
      case 2:
        key = 71;
        break;
      case 3:
        key = 91;
        break;
      default:
        key = 97;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    // intern makes equal results share one String instance.
    return new String(chars).intern();
  }

  // The credential to sign with: with AutoSelCredFilter 1 a single one is taken, else the user picks one.
  protected static Credential selectFromList(Credential list[]) throws PKNetException {
    // Integer.decode also accepts forms such as 0x1, and a non-numeric value throws
    // NumberFormatException before the range check.
    int autoSelCredFilter = Integer.decode(PKNet.getProperty("AutoSelCredFilter", "0")).intValue();
    if ((autoSelCredFilter != 0) && (autoSelCredFilter != 1))
      throw new PKNetException(266, "Invalid 'autoSelCredFilter' parameter value");
    if (list == null)
      throw new PKNetException(269, "No credentials found");
    // With auto selection on and an empty list, the dialog is still shown.
    if (autoSelCredFilter == 1 && list.length == 1)
      return list[0];
    Credential cred = new CredentialListDialog().selectCredential(PKNet.getWindowsParent(), list);
    if (cred == null)
      throw new PKNetException(769, "No sign credential selected");
    return cred;
  }

  /**
   * Runs the stages in a fixed order. A key usage mode outside 0 to 3 leaves filtered null, so
   * filter returns null, and mode 0 passes the input array itself on.
   */
  protected static Credential[] filter(Credential credentials[]) {
    Credential filtered[] = null;
    // Integer.decode throws NumberFormatException on a value it cannot parse, so each of these
    // three properties must hold a number.
    int keyUsageFilter = Integer.decode(PKNet.getProperty(_propertyKeys[1], ""));
    int validityFilter = Integer.decode(PKNet.getProperty(_propertyKeys[2], ""));
    int latestExpiringFilter = Integer.decode(PKNet.getProperty(_propertyKeys[0], ""));
    String fiscalCodeFilter = PKNet.getProperty(_propertyKeys[3], null);
    
    switch (keyUsageFilter) {
    case 0:
      filtered = credentials;
      break;

    case 1:
      filtered = filterByDigitalSignatureUsage(credentials);
      break;

    case 2:
      filtered = filterByEnciphermentUsage(credentials);
      break;

    case 3:
      filtered = filterByNonRepudiationUsage(credentials);
      break;
    }
    
    if (filtered == null)
      return null;
    
    if (validityFilter == 1)
      filtered = filterByValidity(filtered);
    
    if (filtered == null)
      return null;
    
    if (latestExpiringFilter == 1)
      filtered = keepLatestExpiringPerDate(filtered);
    
    if (filtered == null)
      return null;
    
    // The empty statement means the fiscal code stage runs only when the property is non-null and
    // non-empty.
    if ((fiscalCodeFilter == null) || (fiscalCodeFilter.length() <= 0)
        );
    else
      filtered = filterByFiscalCode(filtered, fiscalCodeFilter);

    return filtered;
  }

  // True when no key usage bit other than bit 1 (non-repudiation) is set; a null array counts as true.
  static boolean hasNoUsageButNonRepudiation(boolean keyUsage[]) {
    boolean noOtherUsage = true;
    if (keyUsage == null)
      return noOtherUsage;
    for (int i = 0; i < keyUsage.length; i++)
      if (keyUsage[i] && i != 1)
        noOtherUsage = false;
    
    return noOtherUsage;
  }

  // True unless key usage bit 1 (non-repudiation) is set; a null or empty array counts as true.
  static boolean lacksNonRepudiation(boolean keyUsage[]) {
    if (keyUsage == null)
      return true;
    if (keyUsage.length == 0) {
      return true;
    }
    // Index 1 is read directly, so a one-entry array throws ArrayIndexOutOfBoundsException.
    return !keyUsage[1];
  }

  // True when, among bits 0 to 8, only bits 0 and 1 are set.
	static boolean isOnlySignatureAndNonRepudiation(boolean keyUsage[]) {
    if (keyUsage == null) {
      return false;
    } else if (keyUsage.length == 0) { 
      return false;		
    } else {
      // Indices 0 to 8 are read directly, so a non-empty array shorter than nine entries throws
      // ArrayIndexOutOfBoundsException.
      return keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3] && !keyUsage[4] && !keyUsage[5] && !keyUsage[6] && !keyUsage[7] && !keyUsage[8];
    }
  }

  // True when, among bits 0 to 8, only bit 1 is set.
	static boolean isOnlyNonRepudiation(boolean keyUsage[]) {
    if (keyUsage == null) {
      return false;
    } else if (keyUsage.length == 0) { 
      return false;		
    } else {
      return !keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3] && !keyUsage[4] && !keyUsage[5] && !keyUsage[6] && !keyUsage[7] && !keyUsage[8];
    }
  }

  /**
   * Keeps credentials whose key usage passes both isOnlyNonRepudiation and
   * hasNoUsageButNonRepudiation. Returns null for null or empty input or when nothing matches.
   */
  static Credential[] filterByDigitalSignatureUsage(Credential credentials[]) {
    if (credentials == null)
      return null;
    if (credentials.length == 0)
      return null;

    Credential[] matching = null;
    int i = 0;
    matching = new Credential[credentials.length];

    for (int j = 0; j < credentials.length; j++)
      if (credentials[j] != null)
      {
        boolean[] keyUsage = credentials[j].getKeyUsage();
        if (isOnlyNonRepudiation(keyUsage)) 
          if (hasNoUsageButNonRepudiation(keyUsage))
            matching[i++] = credentials[j];
      }

    // Matches fill from index 0, so an empty first slot means none matched.
    if (matching[0] == null)
      return null;
    // When every entry matched, the working array is returned without a copy.
    if (i >= credentials.length)
      return matching;

    Credential[] result = new Credential[i];

    for (int k = 0; k < i; k++)
      result[k] = matching[k];

    return result;
  }

	/**
	 * Keeps credentials whose key usage passes isOnlySignatureAndNonRepudiation. A null or empty
	 * key usage array never matches, and no match gives null.
	 */
	static Credential[] filterByNonRepudiationUsage(Credential credentials[]) {
    if (credentials == null)
      return null;
    if (credentials.length == 0)
      return null;

    Credential[] matching = null;
    int i = 0;
    matching = new Credential[credentials.length];

    for (int j = 0; j < credentials.length; j++)
      if (credentials[j] != null)
      {
        boolean keyUsage[] = credentials[j].getKeyUsage();
        if (isOnlySignatureAndNonRepudiation(keyUsage))
          matching[i++] = credentials[j];
      }

    if (matching[0] == null)
      return null;
    if (i >= credentials.length)
      return matching;

    Credential result[] = new Credential[i];
    for (int k = 0; k < i; k++)
      result[k] = matching[k];

    return result;
  }

	/**
	 * Keeps credentials for which lacksNonRepudiation holds, which includes those with null or
	 * empty key usage.
	 */
	static Credential[] filterByEnciphermentUsage(Credential credentials[])
  {
    if (credentials == null)
      return null;
    if (credentials.length == 0)
      return null;

    Credential[] matching = null;
    int i = 0;
    matching = new Credential[credentials.length];

    for (int j = 0; j < credentials.length; j++)
      if (credentials[j] != null)
      {
        boolean keyUsage[] = credentials[j].getKeyUsage();
        if (lacksNonRepudiation(keyUsage))
          matching[i++] = credentials[j];
      }

    if (matching[0] == null)
      return null;
    if (i >= credentials.length)
      return matching;

    Credential result[] = new Credential[i];
    for (int k = 0; k < i; k++)
      result[k] = matching[k];

    return result;
  }

  static Credential[] filterByValidity(Credential credentials[]) {
    if (credentials == null)
      return null;
    if (credentials.length == 0)
      return null;

    Credential[] matching = null;
    int i = 0;
    matching = new Credential[credentials.length];

    // The clock is read once, so every credential is checked against the same instant.
    Date date = new Date();

    for (int j = 0; j < credentials.length; j++)
      if (credentials[j] != null)
      {
        // Keys held by the remote service report their own validity
        if (credentials[j].m_key instanceof CSCRSAPrivKey)
        {
          if (((CSCRSAPrivKey)credentials[j].m_key).isValid())
            matching[i++] = credentials[j];
          continue;
        }
        Date expDate = credentials[j].getExpDate();
        Date startDate = credentials[j].getStrDate();
        // Both bounds are strict, so a credential whose start or expiry equals this instant to the
        // millisecond is dropped.
        boolean started = date.after(startDate);
        if (started) {
          boolean notExpired = date.before(expDate);
          if (notExpired)
            matching[i++] = credentials[j];
        }
      }

    if (matching[0] == null)
      return null;
    if (i >= credentials.length)
      return matching;

    Credential result[] = new Credential[i];
    for (int k = 0; k < i; k++)
      result[k] = matching[k];
    
    return result;
  }

	/**
	 * Keeps every credential that expires on the latest calendar day, in input order. Example with
	 * expiries A on the 5th and B and C on the 7th: A enters the empty list, B is later so A is
	 * removed and B added, and C equals B so it is added, giving B, C. A credential earlier than
	 * the kept day is skipped.
	 */
	static Credential[] keepLatestExpiringPerDate(Credential credentials[])
  {
    if (credentials == null)
      return null;

    ArrayList list = new ArrayList();

    for (int i = 0; i < credentials.length; i++)
      if (credentials[i] != null)
      {
        // Expiry dates are compared by day only
        Date date = new Date(credentials[i].getExpDate().getYear(), credentials[i].getExpDate().getMonth(), credentials[i].getExpDate().getDate());
        boolean notOlder = false;
        // Walking backwards lets list.remove(k - 1) run without shifting entries still to be
        // visited.
        for (int k = list.size(); k > 0; k--)
        {
          Credential kept = (Credential)list.get(k - 1);
          Date keptDate = new Date(kept.getExpDate().getYear(), kept.getExpDate().getMonth(), kept.getExpDate().getDate());

          if (date.compareTo(keptDate) >= 0) {
            notOlder = true;
          }
          
          if (date.compareTo(keptDate) > 0) {
            list.remove(k - 1);
	   			}
        }
        // The empty-list test admits the first credential. Later ones are admitted only when not
        // earlier than the kept day.
        if (notOlder || list.size() == 0) {
          list.add(credentials[i]);
        }
      }

    if (list.size() == 0) {
      return null;
    }
    Credential result[] = new Credential[list.size()];

    for (int l = 0; l < list.size(); l++)
      result[l] = (Credential)list.get(l);

    return result;
  }

	/**
	 * Keeps credentials whose non-null fiscal code matches the given one under the checks below,
	 * in input order. Returns null when none are kept.
	 */
	static Credential[] filterByFiscalCode(Credential credentials[], String fiscalCode) {
    if (credentials == null)
      return null;

    ArrayList list = new ArrayList();

    String credFiscalCode = null;
    for (int i = 0; i < credentials.length; i++)
      if (credentials[i] != null) {
        credFiscalCode = credentials[i].getFiscalCode();
        if (credFiscalCode != null) {
	        // compareToIgnoreCase gives 0 for codes that differ only in letter case, so those are
	        // kept.
	        if (credFiscalCode.compareToIgnoreCase(fiscalCode) == 0) {
	          list.add(credentials[i]);
          } else {
	          boolean storedQualifies = (credFiscalCode.length() > 3) && (credFiscalCode.substring(2, 3).compareTo("") == 0);
	          if (storedQualifies) {
	          	boolean filterQualifies = (fiscalCode.length() > 3) && (fiscalCode.substring(2, 3).compareTo("") != 0);
	          	if (filterQualifies) {
	          		if (credFiscalCode.substring(3).compareToIgnoreCase(fiscalCode) == 0) {
	          			list.add(credentials[i]);
              	}
              }
            }
          }
        } 
       }

    // As in the other stages, no match yields null rather than an empty array.
    if (list.size() == 0) {
      return null;
    }
    Credential result[] = new Credential[list.size()];

    for (int j = 0; j < list.size(); j++)
      result[j] = (Credential)list.get(j);

    return result;
  }
}
