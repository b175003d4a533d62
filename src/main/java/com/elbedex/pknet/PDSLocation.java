package com.elbedex.pknet;

import net.minidev.json.JSONObject;

/**
 * This object contains information on the PDS location.
 *
 */
public class PDSLocation
{   
    /**
     * Constructor that sets url and language, about PDS location.  
     * @param url of the PDS.
     * @param language of the PDS location.
     */
    public PDSLocation(String url, String language)
    {
    	this.url = url;
    	this.language = language;
    }
    
    /**
     * Language of the PDS location.
     * @return language of the PDS location.
     */
    public String getLanguage() 
    {
		return language;
	}

    /**
     * Url of the PDS.
     * @return url of the PDS.
     */
	public String getUrl() 
	{
		return url;
	}

	private String url;
	private String language;

	@Override
	public String toString()
	{
		String s = "";
		s = s + strings[2] +  getUrl() + "\n";
		s = s + strings[3] +   getLanguage() + "\n";
		s = s + "\n";
		return s;
	}
	/**
	 * Returns a JSONObject whose values match the ones of the PDSLocation object.
	 * @return JSONObject whose values match the ones of the PDSLocation object.
	 */
	public JSONObject toJSON() 
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(strings[0], getUrl());
		jsonObject.put(strings[1], getLanguage());
		return jsonObject;
	}

	private static final String[] strings;
    static {
    	String[] encoded = { "", "", "", "" };
    	strings = new String[encoded.length];
    	for (int indx = 0; indx < encoded.length; indx++)
    		strings[indx] = decode(encoded[indx]);
    }

    /*
     * Removes the XOR masking from a stored literal
     */
    private static String decode(String str)
    {
    	final char[] cArr = str.toCharArray();
    	for (int indx = 0; indx < cArr.length; indx++)
    	{
    		int key;
    		switch (indx % 5) {
    		case 0: key = 54; break;
    		case 1: key = 44; break;
    		case 2: key = 94; break;
    		case 3: key = 61; break;
    		default: key = 123; break;
    		}
    		cArr[indx] ^= key;
    	}
    	return new String(cArr).intern();
    }

}
