package com.elbedex.pknet;

/** The interface for operations with credential (certificate and related private key)
 */
public class Credentials
{
	public static final int selrarex = 1;

	public static final int software = 2;

	private static ICredentials instance = null;

    /* Initialize the Credential Management Subsystem */ 
	protected static synchronized void initialize(String otherParams) throws PKNetException 
    { 
    	// The instance is created once and reused until release. otherParams is ignored.
    	if (instance==null)
        	instance = PKNet.GetCredentials();
    }

	
    /* Release the Credential Management Subsystem */ 
	protected static synchronized void release()
    {
    	if (instance != null)
    	{
    		// Finalize is called before the reference is cleared, so the next public call builds a
    		// new instance through initialize.
    		instance.Finalize();
	        instance = null;
        }
    }

	
    /*  Get Token Type */ 
    public static	String getTokenType() throws PKNetException 
    { 
    	// Every public method initializes on first use and then delegates to the shared instance.
    	// An initialization failure propagates unchanged.
    	if (instance==null)
    		try { 
    			initialize(null); 
    		} catch (PKNetException pknex) {
				throw pknex;
			}

    	return instance.getTokenType(); } 

	
    /*  Checks token presence */ 
	public static boolean isTokenPresent() throws PKNetException { 
		if (instance==null)
	    		try { 
	    			initialize(null); 	    		
	    		} catch (PKNetException pknex) {
					throw pknex;
				}
        
		return instance.isTokenPresent(); 
	} 

	
    /*  Checks whether credentials have been accessed  */ 
	public static boolean AskPIN() throws PKNetException { 
		if (instance==null)
    		try { 
    			initialize(null);    			
    		} catch (PKNetException pknex) {
				throw pknex;
			}
            
    	return instance.AskPIN(); 
	} 

	
    /*  Make Login on Token */ 
	public static void makeLogin(String pin) throws PKNetException { 
		if (instance==null)
    		try { 
    			initialize(null);
    		} catch (PKNetException pknex) {
				throw pknex;
			}
        
    	instance.makeLogin(pin); 
	} 

	
    /* Choose credential to be used for Sign Operations */ 
	public static Credential selectSignCredential(String pin) throws PKNetException { 
		if (instance==null)
    		try { 
    			initialize(null);
    		} catch (PKNetException pknex) {
				throw pknex;
			}

	    return instance.selectSignCredential(pin); 
	} 

	
    /*  Give an array of all credentials available on the token */ 
	public static 	Credential[] getList(String pin) throws PKNetException { 
		if (instance==null)
	    		try { 
	    			initialize(null);	    			
	    		} catch (PKNetException pknex) {
					throw pknex;
				}

    	return instance.getList(pin); 
	} 

	
}
