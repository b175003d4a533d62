package com.elbedex.pknet;

import com.lowagie.bc.util.encoders.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Bean used to contain/provide long term information
 * such as X509 certificates, CRL and OCSP provider responses.
 *
 */
public class LtvInfo 
{
    /*
     * Signature field name 
     */
    private String signatureName;
    /*
     * Map of X509 certificates (binary data).
     * The key is the base-64 digest of the certificate
     */
    private HashMap<String, byte[]> certs;
    /*
     * Map of CRLs (binary data). The key is the base-64 digest of the CRL 
     */
    private HashMap<String, byte[]> crls;  
    /*
     * Map of OCSP provider responses (binary data). The Map key is the base-64 digest of the response
     */              
    private HashMap<String, byte[]> ocsps; 
    
    /**
     * Create a LtvInfo object with no signature name, certificates, CRLs and OCSP responses
     */
    public LtvInfo()
    {
    	this(null);
    }
    
    /**
     * Create a LtvInfo object referred to a specified signature name
     * @param signatureName the name of the signature
     */
    public LtvInfo(String signatureName)
    {
    	this(signatureName, null, null, null);
    }
    
    /**
     * Create a LtvInfo object referred to a specified signature name and whoose
     * X509 certificates, CRLs and OCSP responses are read from the given collections. 
     * @param signatureName the name of the signature
     * @param certs a collection of X509 certificates or null
     * @param crls a collection of CRLs or null
     * @param ocsps a collection of OCSP responses or null
     */
    public LtvInfo(String signatureName, Collection<byte[]> certs, Collection<byte[]> crls, Collection<byte[]> ocsps)
    {
    	this.signatureName = signatureName;
    	 
    	this.certs = new HashMap<String, byte[]>();
    	if (certs != null)
    		for (byte[] cert : certs)
    			this.certs.put(fingerprint(cert), cert);
    	
    	this.crls = new HashMap<String, byte[]>();
    	if (crls != null)
    		for (byte[] crl : crls)
    			this.crls.put(fingerprint(crl), crl);
    	
    	this.ocsps = new HashMap<String, byte[]>();
    	if (ocsps != null)
    		for (byte[] ocsp : ocsps)
    			this.ocsps.put(fingerprint(ocsp), ocsp);
    }

    /**
     * Get the name of the signature the informations referrer to.
     * @return the signature name
     */
    public String getSignatureName()
    {
    	return this.signatureName;
    }
    
    /**
     * Set the name of the signature the informations referrer to.
     * @param signatureName the new value
     */
    public void setSignatureName(String signatureName)
    {
    	this.signatureName = signatureName;
    }
    
    /**
     * Get the X509 certificates contained in this object
     * @return the X509 certificates contained in this object
     */
    public Collection<byte[]> getCerts()
    {
    	return this.certs.values();
    }
    
    /**
     * Set the X509 certificates contained in this object
     * @param certs a collection of X509 certificates
     */
    public void setCerts(Collection<byte[]> certs)
    {
    	if (certs == null) 
    		return;
    	
    	this.certs = new HashMap<String, byte[]>();
    	for (byte[] cert : certs)
    		this.certs.put(fingerprint(cert), cert);
    }
    
    /**
     * Get the CRLS contained in this object
     * @return the CRLS contained in this object
     */
    public Collection<byte[]> getCrls()
    {
    	return this.crls.values();
    }
    
    /**
     * Set the CRLs contained in this object
     * @param crls a collection of CRLs
     */
    public void setCrls(Collection<byte[]> crls)
    {
    	if (crls == null) 
    		return;
    	
    	this.crls = new HashMap<String, byte[]>();
    	for (byte[] crl : crls)
    		this.crls.put(fingerprint(crl), crl);
    }
    
    /**
     * Get the OCSP responses from provider contained in this object 
     * @return the OCSP responses from provider contained in this object
     */
    public Collection<byte[]> getOcsps()
    {
    	return this.ocsps.values();
    }
    
    /**
     * Set the OCSP responses from provider contained in this object
     * @param ocsps a collection of OCSP responses from provider
     */
    public void setOcsps(Collection<byte[]> ocsps)
    {
    	if (ocsps == null) 
    		return;
    	
    	this.ocsps = new HashMap<String, byte[]>();
    	for (byte[] ocsp : ocsps)
    		this.ocsps.put(fingerprint(ocsp), ocsp);
    }
    
    /**
     * Add a X509 certificate to this object
     * @param cert the X509 certificate to add
     */
    public void addCert(byte[] cert)
    {
    	byte[] old = this.certs.put(fingerprint(cert), cert);
    	if (old == null)
    		PKNet.trace(strings[3] + cert.length + strings[1]);
    }
    
    /**
     * Add a CRL information to this object
     * @param crl the CRL information to add
     */
    public void addCrl(byte[] crl)
    {
    	byte[] old = this.crls.put(fingerprint(crl), crl);
    	if (old == null)
    		PKNet.trace(strings[2] + crl.length + strings[1]);
    }
    
    /**
     * Add a OCSP response from provider to this object
     * @param ocsp the OCSP response from provider to add
     */
    public void addOcsp(byte[] ocsp)
    {
    	byte[] old = this.ocsps.put(fingerprint(ocsp), ocsp);
    	if (old == null)
    		PKNet.trace(strings[4] + ocsp.length + strings[1]);
    }
    
    private String fingerprint(byte[] buffer)
    {
    	MessageDigest md;
    	try
		{
			md = MessageDigest.getInstance(strings[0]);
	    	return new String(Base64.encode(md.digest(buffer)));
		}
		catch (NoSuchAlgorithmException e){}

		return null;
    }
    private static final String[] strings;
    static {
    	String[] encoded = { "", "", "", "", "" };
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
    		case 0: key = 127; break;
    		case 1: key = 63; break;
    		case 2: key = 74; break;
    		case 3: key = 118; break;
    		default: key = 113; break;
    		}
    		cArr[indx] ^= key;
    	}
    	return new String(cArr).intern();
    }
}
