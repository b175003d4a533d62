/*
 * Chooses the credentials object, CMS security provider, provider name and provider tag from the
 * host operating system and a configured token property. initPlatform detects the OS lazily and
 * caches the result in the static fields osName, defaultToken and platformId. Every factory method
 * calls it first, so defaultToken is set before it is used as the fallback for the token property.
 * Each factory then reads that property, sends one particular value through selectToken, which
 * asks the user and stores the answer, and compares the result case-insensitively against table
 * entries. Some entries are gated by platform or PKNet feature checks, and each such failure
 * throws PKNetException with a numeric code.
 */
package com.elbedex.pknet;

import com.elbedex.pknet.gui.SelectTokenDialog;
import com.elbedex.pknet.provider.CMSCSCProvider;
import com.elbedex.pknet.provider.CMSSelrarexProvider;
import com.elbedex.pknet.provider.CMSRemoteProvider;
import com.elbedex.pknet.provider.CMSTokenDProvider;

import iaik.cms.IaikProvider;
import iaik.security.provider.IAIK;

class PKNetConfig
{
  /**
   * Set by initPlatform and used as the fallback whenever the token property is unset.
   */
  protected static String defaultToken;
  /**
   * Built once in the static initializer and only read afterwards; every message, property key and
   * token name below is looked up here by index.
   */
  private static final String[] stringTable;

  // Decodes the obfuscated string table by XOR-ing each char with a rotating key.
  static
  {
    String[] s = new String[32];
    String[] encoded = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    // The key cycles with period five by character position, so character 7 of an entry uses the
    // key for position 2 (123).
    for (int j = 0; j < encoded.length; j++)
    {
      char[] arrayOfChar = encoded[j].toCharArray();
      for (int k = 0; k < arrayOfChar.length; k++)
      {
        int key;
        switch (k % 5)
        {
        case 0: 
          key = 100;
          break;
        case 1: 
          key = 127;
          break;
        case 2: 
          key = 123;
          break;
        case 3: 
          key = 48;
          break;
        default: 
          key = 122;
          break;
        }
        arrayOfChar[k] = (char) (arrayOfChar[k] ^ key);
      }
      // Interning makes equal entries share one String instance.
      s[j] = new String(arrayOfChar).intern();
    }
    stringTable = s;
    osName = null;
    defaultToken = null;
    platformId = 0;
  }
  
  protected static final int PLATFORM_LINUX = 1;
  protected static final int PLATFORM_MACOS = 2;
  protected static final int PLATFORM_WINDOWS = 3;
  protected static int platformId;
  protected static String osName = null;

  /**
   * Runs detection at most once while it succeeds, because a non-null osName marks the cached
   * fields as valid.
   */
  static void initPlatform()
    throws PKNetException
  {
    if (osName != null) {
      return;
    }
    // The OS name is read with a table default and lower-cased, so the prefix tests below ignore
    // case.
    osName = System.getProperty(stringTable[27], stringTable[22]).toLowerCase();
    PKNet.trace(new StringBuilder(stringTable[25]).append(osName).toString());
    // All three recognised prefixes set the same default token and differ only in platformId.
    if (osName.startsWith(stringTable[21]))
    {
      defaultToken = stringTable[4];
      platformId = 3;
    }
    else if (osName.startsWith(stringTable[24]))
    {
      defaultToken = stringTable[4];
      platformId = 1;
    }
    else if (osName.startsWith(stringTable[26]))
    {
      defaultToken = stringTable[4];
      platformId = 2;
    }
    else
    {
      // osName is cleared before throwing, so a later call runs detection again instead of
      // returning early with platformId still 0.
      String unsupported = osName;
      osName = null;
      throw new PKNetException(898, new StringBuilder(stringTable[23]).append(unsupported).toString());
    }
  }

  static String getDefaultToken()
    throws PKNetException
  {
    initPlatform();
    return defaultToken;
  }

  static int getPlatformId()
    throws PKNetException
  {
    initPlatform();
    return platformId;
  }

  static ICredentials createCredentials()
    throws PKNetException
  {
    initPlatform();
    
    PKNet.trace(stringTable[6]);
    // The token property decides every branch below, and defaultToken is its fallback.
    String prop = PKNet.getProperty(stringTable[2], defaultToken);

    if (prop.toLowerCase().compareTo(stringTable[13]) == 0) {
      prop = selectToken();
    }
    PKNet.trace(new StringBuilder(String.valueOf(prop)).append(stringTable[9]).toString());
    // Here initPlatform returns at once, because osName was set above.
    int plat = getPlatformId();
    if (prop.compareToIgnoreCase(stringTable[10]) == 0)
    {
      // This entry is accepted only when platformId is 3, and then only if PKNet.isMACEnabled() is
      // true.
      if (plat != 3) {
        throw new PKNetException(276, stringTable[3]);
      }
      if (PKNet.isMACEnabled()) {
        return new KeyChainCredentials();
      }
      throw new PKNetException(275, stringTable[7]);
    }

    if (prop.compareToIgnoreCase(stringTable[4]) == 0)
    {
      return new SelrarexCredentials();
    }
    if (prop.compareToIgnoreCase(stringTable[8]) == 0)
    {
      if (PKNet.isSuppFirSoftware()) {
        return new SoftwareCredentials();
      }
      throw new PKNetException(275, stringTable[0]);
    }

    if (prop.compareToIgnoreCase(stringTable[12]) == 0) {
      return new CSCCredentials();
    }
    if (prop.compareToIgnoreCase(stringTable[5]) == 0)
    {
      if (PKNet.q()) {
        return new RemoteCredentials();
      }
      throw new PKNetException(275, stringTable[1]);
    }
    
    // A value that matches no entry is rejected with code 274.
    throw new PKNetException(274, stringTable[11]);
  }

  /**
   * Returns the configured property unchanged unless it holds the entry-13 value, in which case it
   * shows a dialog.
   */
  static String selectToken()
    throws PKNetException
  {
    String prop = PKNet.getProperty(stringTable[2], defaultToken);
    if (prop.toLowerCase().compareTo(stringTable[13]) != 0) {
      return prop;
    }
    PKNet.trace(stringTable[29]);
    SelectTokenDialog dlg = new SelectTokenDialog();
    // The dialog result maps None to an error with code 271, Software to table entry 8 and
    // Hardware to the platform default token.
    int op = dlg.showSelectToken(PKNet.getWindowsParent());
    switch (op) {
    case SelectTokenDialog.None: 
      throw new PKNetException(271, stringTable[30]);
    case SelectTokenDialog.Software: 
      PKNet.trace(stringTable[28]);
      prop = stringTable[8];
      break;
    case SelectTokenDialog.Hardware: 
      PKNet.trace(stringTable[31]);
      prop = defaultToken;
      break;
    }
    
    // The choice is written to both the live and the saved property, so later calls skip the
    // dialog.
    PKNet.setProperty(stringTable[2], prop);
    PKNet.setPropertySave(stringTable[2], prop);
    
    return prop;
  }

  /**
   * Follows the same token routing as createCredentials, but returns a CMS provider instead of
   * credentials.
   */
  static IaikProvider createProvider()
    throws PKNetException
  {
    initPlatform();
    
    PKNet.trace(stringTable[20]);
    String prop = PKNet.getProperty(stringTable[2], defaultToken);

    if (prop.toLowerCase().compareTo(stringTable[13]) == 0) {
      prop = selectToken();
    }
    // The port defaults to 2 and is used only by the remote provider. An unparsable value such as
    // "abc" leaves it at 2, while "7" gives 7.
    int port = 2;
    String sport = PKNet.getProperty(stringTable[19], "");
    if ((sport != null) && (sport.length() > 0)) {
      try {
        port = Integer.parseInt(sport);
      }
      catch (Exception e) {}
    }
    PKNet.trace(new StringBuilder(String.valueOf(prop)).append(stringTable[9]).toString());
    int plat = getPlatformId();
    
    if (prop.compareToIgnoreCase(stringTable[4]) == 0)
    {
      return new CMSSelrarexProvider();
    }
    if (prop.compareToIgnoreCase(stringTable[10]) == 0)
    {
      if (plat != 3) {
        throw new PKNetException(276, stringTable[3]);
      }
      if (PKNet.isMACEnabled()) {
        return new CMSTokenDProvider();
      }
      throw new PKNetException(275, stringTable[7]);
    }
    if (prop.compareToIgnoreCase(stringTable[5]) == 0)
    {
      if (PKNet.q()) {
        return new CMSRemoteProvider(port);
      }
      throw new PKNetException(275, stringTable[15]);
    }
    if (prop.compareToIgnoreCase(stringTable[12]) == 0)
    {
      return new CMSCSCProvider();
    }
    // Any unmatched value, including the entry-8 token, gets a plain IaikProvider instead of the
    // 274 error that createCredentials throws.
    return new IaikProvider();
  }

  /**
   * Maps the token to a provider name for callers, but unlike the factories it applies no platform
   * check to the entry-10 token.
   */
  static String getProviderName()
    throws PKNetException
  {
    initPlatform();
    
    PKNet.trace(stringTable[14]);
    String prop = PKNet.getProperty(stringTable[2], defaultToken);

    if (prop.toLowerCase().compareTo(stringTable[13]) == 0) {
      prop = selectToken();
    }
    PKNet.trace(new StringBuilder(String.valueOf(prop)).append(stringTable[9]).toString());
    if (prop.compareToIgnoreCase(stringTable[4]) == 0)
    {
      return stringTable[4];
    }
    if (prop.compareToIgnoreCase(stringTable[10]) == 0)
    {
      if (PKNet.isMACEnabled()) {
        return stringTable[16];
      }
      throw new PKNetException(275, stringTable[7]);
    }

    if (prop.compareToIgnoreCase(stringTable[12]) == 0) {
      return stringTable[17];
    }
    if (prop.compareToIgnoreCase(stringTable[5]) == 0)
    {
      if (PKNet.q()) {
        return stringTable[5];
      }
      throw new PKNetException(275, stringTable[15]);
    }
    
    // Unmatched values fall back to the name of the IAIK provider instance.
    return IAIK.getInstance().getName();
  }

  static String getProviderTag()
    throws PKNetException
  {
    initPlatform();
    
    PKNet.trace(stringTable[14]);
    String prop = PKNet.getProperty(stringTable[2], defaultToken);

    if (prop.toLowerCase().compareTo(stringTable[13]) == 0) {
      prop = selectToken();
    }
    PKNet.trace(new StringBuilder(String.valueOf(prop)).append(stringTable[9]).toString());
    if (prop.compareToIgnoreCase(stringTable[4]) == 0)
    {
      return stringTable[4];
    }
    if (prop.compareToIgnoreCase(stringTable[10]) == 0)
    {
      if (PKNet.isMACEnabled()) {
        return stringTable[16];
      }
      throw new PKNetException(275, stringTable[7]);
    }

    if (prop.compareToIgnoreCase(stringTable[5]) == 0)
    {
      if (PKNet.q()) {
        return stringTable[5];
      }
      throw new PKNetException(275, stringTable[15]);
    }
    
    if (prop.compareToIgnoreCase(stringTable[12]) == 0)
    {
      return stringTable[17];
    }
    // Unmatched values fall back to table entry 18 instead of a provider name.
    return stringTable[18];
  }
}
