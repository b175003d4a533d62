package com.elbedex.keychain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

import unnamed.CreateKeyStore;

/**
 * KeyChain library wrapper class that gives simplified access to the native KeyChain library.
 * <p>
 * The native library is loaded dynamically when {@link #Initialize Initialize} is called; loading failures are
 * reported as {@link KeyChainException KeyChainException}.
 */
public class KeyChainLib
{
    // Key chain library wrapper version.
    protected static final String wrapperLibraryVersion;

    // KeyChain-related constants.
    /**
     * Filter-constants to enumerate KeyChains of a certain type.
     * Filters user-defined KeyChains.
     */
    public static final int LIST_USER = 1;
	/** Filter-constants to enumerate KeyChains of a certain type.
     * Filters system-defined KeyChains.
     */
	public static final int LIST_SYSTEM = 2;
	/** Filter-constants to enumerate KeyChains of a certain type.
     * Filters shared KeyChains (available to all users).
     */
	public static final int LIST_COMMON = 3;
	/** Filter-constants to enumerate KeyChains of a certain type.
     * Filters smartcard KeyChains.
     */
	public static final int LIST_SMARTCARD = 4;
	/** Filter-constants to enumerate KeyChains of a certain type.
     * Filters all KeyChains.
     */
	public static final int LIST_ALL = 5;
		
    // Log enabling flag
    protected static boolean logEnabled = false;
    
    protected static String libraryPath = null;
    
    protected static boolean pinPending = false;

	// Singleton instance of the wrapper.
	protected static KeyChainLib instance		= null;
    
	// Global property container.
	protected static java.util.Properties properties	= null;

    // Set once the native library has been loaded by this instance.
    private boolean loaded = false;

    // Messages and property keys, decoded once at class initialization.
    private static final String[] strings;
    
    /*
     * Decodes the wrapper version and the message table.
     */
    static 
    {
        wrapperLibraryVersion = decode("");
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            decoded[i] = decode(encoded[i]);
        strings = decoded;
    }

    // Reverses the XOR encoding applied to the string table.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 58;
                break;
            case 1:
                key = 65;
                break;
            case 2:
                key = 94;
                break;
            case 3:
                key = 14;
                break;
            default:
                key = 16;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * This method does nothing except writes the message into the output stream.
     * @param message The message to be passed to the output stream.
     */
    public static void log(String message)
    {
        if (CreateKeyStore.flowFlag || !logEnabled)
            return;
        System.out.println(message);
    }
	
	/**
	 * Method <code>isInstanceCreated</code> tells whether the single instance of the wrapper has been created.
	 * @return <code>true</code> if the instance exists.
	 */
	public static boolean isInstanceCreated()
	{
		return instance == null ? false : true;
	}
	
	/**
	 * Method <code>createInstance</code> creates a single instance of the wrapper.
     * Method initializes the global properties with the argument, then reads the property that enables
     * logging. After which it creates the new instance of the wrapper.
     * 
     * @param pProperties reference to java.util.Properties
	 */
	public static void createInstance(Properties pProperties)
                    throws KeyChainException
	{
		boolean flowFlag = CreateKeyStore.flowFlag;
		if(!flowFlag)
		{
		// There could be only one instance.
		    if ( instance != null )
			    throw new KeyChainException(
                    strings[6],
                    401,
				    strings[5] +
				    instance.getClass().getName() + strings[10]);
		
			// Apply newly created properties.
		    properties = pProperties;
		}
		try
		{
		    String logSetting = properties.getProperty(strings[9], strings[7]);
		    if (!flowFlag
            && (logSetting.compareToIgnoreCase(strings[4]) == 0 
            || logSetting.compareToIgnoreCase(strings[8]) == 0))
			    logEnabled = true; // enable logging
		    else
			    logEnabled = false;
		    
		    // Create the class's instance.
		    instance = new KeyChainLib();
		}
		catch	(Exception e)
		{
			instance = null;
			throw new KeyChainException(
				strings[6],
				6,
                e.toString());
		}
        if (CreateKeyStore.flowCounter != 0)
            CreateKeyStore.flowFlag = !flowFlag;
	}

	
	/**
	 * Method <code>getWrapperLibraryVersion()</code> returns the wrapper library version as a string value.
	 * @return String value, wrapper library version.
	 */
	public static String getWrapperLibraryVersion()
	{
		return wrapperLibraryVersion;
	}

	/**
     * Initializes the Native library.
	 * <p>
	 * The instance must have been created with createInstance before. 
	 */
	public static void Initialize()
                    throws KeyChainException
	{
		log(strings[2]);
        
		// Check that the singleton instance is created.
        if (!CreateKeyStore.flowFlag && instance == null)
            throw new KeyChainException(
                strings[3],
                400,
                strings[1]);
            
		instance.loadNativeLibrary(properties);

		log(strings[0]);
	}

	/**
     * Method AskPIN returns a boolean value, which indicates that the user of smartcard has to enter a pin now.
     * 
     * @return boolean value which indicates that the user of smartcard has to enter a pin now.
	 */
	public static boolean AskPIN()
                    throws KeyChainException
	{
        if (instance == null)
			throw new KeyChainException(
                strings[41],
				400,
				strings[1]);
        
		return pinPending;
	}
	
	/**
	 * Method <code>GetKeyChainList</code> returns the list of KeyChains of the specified type.
	 * @param listType The filter for KeyChains' type, one of the LIST_ constants.
	 * @return <code>KeyChain</code> array.
	 * @see KeyChain
	 */
	public static native KeyChain[] GetKeyChainList(int listType);

	/**
	 * Returns the KeyChain selected by the given filter.
	 * @param Filter The KeyChain filter.
	 * @return The matching <code>KeyChain</code>.
	 * @see KeyChain
	 */
	public static native KeyChain GetKeyChain(String Filter);
	
	/**
	 * Method <code>Finalize()</code> finalizes the Native Library.
	 * It must be re-initialized by calling the Initialize() method afterwards.
     *
     * @param handle the object to finalize.
	 */
	public static native void Finalize(Object handle)
                    throws KeyChainException;
    
	/**
	 * Performs the library loading and native calls bind.
	 */
	protected static native void loadKeyChainLibrary();

    protected void loadNativeLibrary(java.util.Properties properties) throws KeyChainException 
    {
        String libName = strings[24];
        log(strings[19]);
            try 
            {
                libraryPath = null;
                if (CreateKeyStore.flowFlag)
                    return;
                if (!loaded)
                {
                    String libPath = properties == null ? null : properties.getProperty(strings[16]);
                    if (libPath != null && libPath.compareTo(wrapperLibraryVersion) >= 0)
                    {
                        if (properties != null)
                            libName = properties.getProperty(strings[25], strings[24]);
                        log(strings[22] + libName + strings[12]);
                        if (libName.indexOf("") >= 0 || libName.indexOf("") >= 0)
                        {
                            System.load(resolveLibraryPath(libName));
                        }
                        else
                            tryLoadLibrary(System.mapLibraryName(libName));
                        log("" + libName + strings[23]);
                        loaded = true;
                    }
                    else
                    {
                        log(strings[14]);
                        throw new KeyChainException(strings[26], 6, strings[11]);
                    }
                }
            }
            catch (Exception e)
            {
                instance = null;
                throw new KeyChainException(strings[13], 6, strings[21] + libName + strings[15] + e.getMessage());
            }
            catch (Error e)
            {
                instance = null;
                throw new KeyChainException(strings[13], 6, strings[21] + libName + strings[15] + e.getMessage());
            }
            log(strings[18]);
            loadKeyChainLibrary();
            log(strings[20]);
            log(strings[17]);
    }
    
    private void tryLoadLibrary(String libName) throws UnsatisfiedLinkError {
        String fSep = System.getProperty(strings[28], "");
        String sPath = System.getProperty(strings[36], "");
        String libPath = System.getProperty(strings[38], "");
        String baseDir = System.getProperty(strings[30]);
        // First try the fixed location below the base directory.
        try
        {
            log(strings[29] + libName + strings[39] + baseDir + strings[35]);
            resolveLibraryPath(baseDir + fSep + strings[27] + fSep + libName);
            log(strings[40] + libName + strings[37] + baseDir + strings[34]);
            System.load(baseDir + fSep + strings[27] + fSep + libName);
            log(strings[40] + libName + strings[33] + baseDir + fSep + strings[27] + strings[34]);
            return;
        }
        catch (Exception e)
        {
        }
        catch (Error e)
        {
        }
        // Then try every entry of the library search path.
        for (int begPath = 0, endPath; ; begPath = endPath + 1)
        {
            endPath = libPath.indexOf(sPath, begPath);
            String partPath = endPath < 0 ? libPath.substring(begPath, libPath.length()) : libPath.substring(begPath, endPath);
            try
            {
                log(strings[29] + libName + strings[39] + partPath + strings[35]);
                partPath = resolveLibraryPath(partPath + fSep + libName);
                log(strings[40] + libName + strings[37] + partPath + strings[34]);
                System.load(partPath);
                log(strings[40] + libName + strings[33] + partPath + strings[34]);
                break;
            }
            catch (Exception e)
            {
            }
            catch (Error e)
            {
            }
            if (endPath < 0)
                throw new UnsatisfiedLinkError(strings[31] + libName + strings[32]);
        }
    }

    private String resolveLibraryPath(String libName) throws UnsatisfiedLinkError
    {
        try 
        {
            new FileInputStream(libName).close();
            return new File(libName).getAbsolutePath();
        } catch (FileNotFoundException e) {
            throw new UnsatisfiedLinkError(strings[31] + libName + strings[32]);
        } catch (Exception e) {
            throw new UnsatisfiedLinkError(strings[31] + libName + strings[42] + e.getMessage());
        }
    }
    
}
