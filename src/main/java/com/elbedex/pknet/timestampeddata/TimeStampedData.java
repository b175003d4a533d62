/*
 * Reads, writes and checks a DER structure made of a SEQUENCE holding version 1, an optional
 * IA5String data URI, an optional metadata SEQUENCE, an optional OCTET STRING with the content,
 * and a context-specific [0] list of time stamp and CRL entries. Decoding either reads everything
 * at once or stops at embedded content and leaves the [0] list for readTimeStamps to read later.
 * Encoding streamed content registers the object as an encode listener, so encodeCalled appends a
 * new time stamp only once the content has been written and hashed. Entries form a chain: the
 * first entry covers the content digest, with hash-protected metadata hashed first, and each later
 * entry covers the DER encoding of the one before it.
 */
package com.elbedex.pknet.timestampeddata;

import com.elbedex.pknet.Credential;
import com.elbedex.pknet.PKNetException;
import com.elbedex.pknet.TimeStamping;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.security.md.Md2;
import iaik.security.md.Md5;
import iaik.security.md.RipeMd128;
import iaik.security.md.RipeMd160;
import iaik.security.md.SHA;
import iaik.security.md.SHA224;
import iaik.security.md.SHA256;
import iaik.security.md.SHA384;
import iaik.security.md.SHA512;
import iaik.tsa.asn1.TimeStampToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;


/**
 * Also acts as its own EncodeListener, so the time stamp list can be built during encoding instead
 * of before it.
 */
public class TimeStampedData implements EncodeListener{
    
  
    /**
     * Hash algorithm codes 1 to 9, mapped by algorithmId and createMessageDigest; any other code
     * makes both throw PKNetException 772.
     */
    public static final int md2 = 1;
    public static final int md5 = 2;
    public static final int sha1 = 3;
    public static final int sha224 = 4;
    public static final int sha256 = 5;
    public static final int sha384 = 6;
    public static final int sha512 = 7;
    public static final int ripeMd128 = 8;
    public static final int ripeMd160 = 9;
    
    
 
    /**
     * Built in the static block from entries 24 and 25 of the message table, so it is ready only
     * after that block has run.
     */
    public static final ObjectID oid;
    /**
     * Set to sha1 and sha256 in the static block; decoding with a stream computes a digest for
     * each of these, and verify can only match a first entry against one of them when digestInfos
     * is set.
     */
    public static final int[] precalculatedHashAlg;
    
    
    protected int version;
    protected String dataURI;
    protected MetaData metaData;
    /**
     * Content wrapped so that digests are gathered while it is read into the encoded output; when
     * it is non-null, toASN1Object writes it as a streamed octet string.
     */
    protected HashingInputStream content;
    /**
     * Number of content bytes counted by the full decode; stays 0 when the content is only
     * referenced by URI and is never read.
     */
    protected long dataLen;
    protected byte[] data;
    /**
     * One digest per precalculated algorithm, in the same order, filled only when the full decode
     * reads the content as a stream.
     */
    protected DigestInfo[] digestInfos;
    /**
     * Chain of TimeStampAndCRL entries in encoded order; each entry after the first is checked
     * against the encoding of the entry before it.
     */
    protected ArrayList timeStampAndCRLs;
    protected TimeStampToken timeStampToken;
    /**
     * The time stamping service, algorithm code, credential and policy are kept from
     * addTimeStamp(ts, hashAlgs, ...) until encodeCalled uses them.
     */
    protected TimeStamping timeStamping;
    protected int hashAlg;
    protected Credential credential;
    protected String policy;
    /**
     * True after the lazy decode has stopped at embedded content; derStream then still holds the
     * unread [0] time stamp list.
     */
    protected boolean isStreamed;
    protected DerInputStream derStream;
    /**
     * Streamed source whose time stamps are read only after its content has been consumed through
     * this object.
     */
    protected TimeStampedData parent;
    
    
	/**
	 * Starts with version 1 and SHA-1 as the default time stamp algorithm.
	 */
	public TimeStampedData() {
        version = 1;
        dataURI = null;
        metaData = null;
        content = null;
        data = null;
        digestInfos = null;
        timeStampAndCRLs = null;
        timeStampToken = null;
        timeStamping = null;
        hashAlg = TimeStampedData.sha1;
        credential = null;
        policy = null;
        isStreamed = false;
        derStream = null;
        parent = null;
    }        
	/**
	 * Shares references with the source rather than copying them, so both objects read the same
	 * content stream and list. Fields not assigned here keep Java defaults, which leaves hashAlg
	 * at 0 until addTimeStamp sets it.
	 */
	public TimeStampedData(TimeStampedData toBeCopied) {
        this.version = toBeCopied.version;
        this.dataURI = toBeCopied.dataURI;
        this.metaData = toBeCopied.metaData;
        this.content = toBeCopied.content;
        this.data = toBeCopied.data;
        this.digestInfos = toBeCopied.digestInfos;
        this.timeStampAndCRLs = toBeCopied.timeStampAndCRLs;
        // A streamed source is kept as parent because its time stamps can only be read after the
        // shared content stream has been drained.
        if(toBeCopied.isStreamed) this.parent = toBeCopied;
        else this.parent = null;
    }        
    
    /**
     * Holds the content in memory, and it is written as a definite-length octet string.
     */
    public TimeStampedData(byte[] data, String dataURI, boolean metaProtected, 
							String dataType, 
                            String charSet)
		
    {
        
		content = null;
        this.data = data;
        this.dataURI = dataURI;
		// Metadata is created only when something in it is set; for example (false, "", null)
		// leaves metaData null, so no metadata SEQUENCE is written.
		if(metaProtected || (dataType != null && dataType.length() > 0) || (charSet != null && charSet.length() > 0)) {
            metaData = new MetaData(metaProtected, dataType, charSet, null);
		} else {
			metaData = null;
		}
        isStreamed = false;
        derStream = null;
        parent = null;
	}
    
    public TimeStampedData(InputStream source, String dataURI, 
        boolean metaProtected, 
        String dataType, 
        String charSet) {
		// The source is not read here; it is consumed later while the encoding is written.
		content = new HashingInputStream(source);
        data = null;
        this.dataURI = dataURI;
		if(metaProtected || (dataType != null && dataType.length() > 0) || (charSet != null && charSet.length() > 0)) {
			metaData = new MetaData(metaProtected, dataType, charSet, null);
		} else {
			metaData = null;
		}
        isStreamed = false;
        derStream = null;
        parent = null;
	}
    
    
    /**
     * Uses the lazy decode, so any embedded content is left unread and can be streamed on.
     */
    public TimeStampedData(InputStream source) throws PKNetException {
        decode(source);
    }
    
    
     /**
      * Fully decodes the input and, when dataStream is given, copies the content into it.
      */
     public TimeStampedData(InputStream source, boolean readAll, OutputStream dataStream) throws PKNetException {
        decode(source, readAll, dataStream);
        parent = null;
    }    

    /**
     * Reads the whole structure, hashing the content with every precalculated algorithm unless
     * readAll keeps it in memory, then parses the [0] time stamp list. Each read or format error
     * becomes PKNetException 774.
     */
    public void decode(InputStream source, boolean readAll, OutputStream dataStream) throws PKNetException {
        
        DerInputStream der;
        try {
            // Any other input stream is wrapped so the library's DER reading methods can be used.
            if(!(source instanceof DerInputStream))	source = new DerInputStream(source);
            der = ((DerInputStream)source).readSequence();			
            version = der.readInteger().intValue();
        }
        catch( IOException e2) {
            throw new PKNetException(774, strings[11] + e2.getMessage());
        }
        // Only version 1 is accepted.
        if(version != 1)
            throw new PKNetException(774, strings[9]);            
        int tag1;
        try {
            // Each optional field is taken only when the next tag matches: 22 is IA5String, 16 is
            // SEQUENCE and 4 is OCTET STRING.
            tag1 = der.nextTag();                
            // IA5String holding the data URI
            if(tag1 == 22) {
                dataURI =  der.readString();
            }
        } catch (IOException e) {
            throw new PKNetException(774, strings[12] + e.getMessage());
        }                    
        try {
            tag1 = der.nextTag();
            if(tag1 == 16) {
                metaData = new MetaData(der.readSequence());
            }
        } catch (IOException e) {
            throw new PKNetException(774, strings[15] + e.getMessage());
        }
		dataLen = 0;
        InputStream stream = null;
        try {
            tag1 = der.nextTag();
            // embedded content as OCTET STRING
            if(tag1 == 4) {
                // Content is loaded whole only when readAll is set and no copy target is given;
                // otherwise it is read as a stream so that it can be hashed and copied in
                // 8192-byte chunks.
                if(dataStream == null && readAll) {
                    data = ((OCTET_STRING)DerCoder.decode(der)).getWholeValue();
                    dataLen = data.length;
                } else {
                    // The octet string stream belongs to the DER reader, so it is not closed
                    // below.
                    stream = der.readOctetString(true);
                }
            }
        } catch (Exception e1) {
            throw new PKNetException(774, strings[17] + e1.getMessage());
        }
        // Only a stream opened here from the URI is closed in the finally block.
        boolean dataStreamOwner = false;
        if (stream == null && data == null && dataURI != null && dataURI.length() > 0) {
            dataStreamOwner = true;
            URL url = null;
            // The URI is tried first as a URL; if it is not a well-formed URL it is opened as a
            // local file path.
            try {
                url = new URL(dataURI);
                try {
                    stream = url.openConnection().getInputStream();
                } catch (IOException e1) {
                    throw new PKNetException(774, strings[20] + dataURI + strings[10] + e1.getMessage());
                }
            } catch (MalformedURLException e) {
                try {
                    stream = new FileInputStream(dataURI);
                } catch (FileNotFoundException e1)  {
                    throw new PKNetException(774, strings[14] + dataURI + strings[10] + e1.getMessage());
                }                                	
            }
        }
        // A structure with neither embedded content nor a URI is rejected.
        if (stream == null && data == null && (dataURI == null || dataURI.length() == 0)) {
            throw new PKNetException(774, strings[18]);
        }
        if (stream != null) {
            MessageDigest[] digests = new MessageDigest[precalculatedHashAlg.length];
            
            for(int i = 0; i < precalculatedHashAlg.length;i++) {
                digests[i] = createMessageDigest(precalculatedHashAlg[i]);
            }
            
            // Hash-protected metadata is hashed before the content, in the same order that
            // digestData uses, so precalculated and freshly computed digests agree.
            if(metaData != null && metaData.isHashProtected()) {
                byte[]bytes = DerCoder.encode(metaData.toASN1Object());
                for (int i = 0 ; i < precalculatedHashAlg.length; i++) {
                    digests[i].update(bytes);
                }
            }
            byte[] buf = new byte[0x2000];
            dataLen = 0;
            try {
                // The loop ends when read returns -1 or 0; for example 20000 bytes arrive as 8192,
                // 8192 and 3616, which gives dataLen 20000.
                for(int count = stream.read(buf); count > 0; count = stream.read(buf)) {
                    dataLen += count;
                    for (int i = 0 ; i < precalculatedHashAlg.length; i++) {
                        digests[i].update(buf, 0, count);
                    }
                    if(dataStream != null) {
                        try {
                            dataStream.write(buf, 0, count);
                        } catch (IOException e2) {
                            throw new PKNetException(774, strings[13] + e2.getMessage());
                        } 
                    }
                }
            } catch (IOException e) {
                throw new PKNetException(774, strings[8] + dataURI + strings[10] + e.getMessage());
            } finally {
                if(dataStreamOwner) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // When the content was loaded whole instead, digestInfos stays unset and verify hashes
            // the data itself.
            this.digestInfos = new DigestInfo[precalculatedHashAlg.length];
            for(int i = 0; i < precalculatedHashAlg.length;i++){
                digestInfos[i] = new DigestInfo(algorithmId(precalculatedHashAlg[i]), digests[i].digest());
            }
        }
        // The element after the content must be a context-specific constructed value.
        ASN1Object seq1;
        try {
            seq1 = DerCoder.decode(der);
            boolean isConSpec = seq1 instanceof CON_SPEC;
            if(!isConSpec) throw new PKNetException(774, strings[16]);
        } catch (Exception e) {
            throw new PKNetException(774, strings[7] + e.getMessage());                                                
        }
        // the time stamps are expected under the context specific tag [0]
        if(seq1.getAsnType().getTag() != 0) throw new PKNetException(774, strings[6]);
        int seqCount;
        try {
            seqCount = seq1.countComponents();
        } catch (CodingException e1) {
            throw new PKNetException(774, strings[5] + e1.getMessage());                                                                                
        }
        // Each component must be a SEQUENCE, and entries are added in encoded order, which is the
        // order of the chain.
        timeStampAndCRLs = new ArrayList();
        for (int i = 0; i < seqCount; ++i) {
            try {
                if(!(seq1.getComponentAt(i) instanceof SEQUENCE)) {
                    throw new PKNetException(774, strings[19]);                                                
                }
            } catch (CodingException e) {
                throw new PKNetException(774, strings[5] + e.getMessage());                                                                                
            }
            try {
                timeStampAndCRLs.add(new TimeStampAndCRL(seq1.getComponentAt(i)));
            } catch (CodingException e1) {
                throw new PKNetException(774, strings[5] + e1.getMessage());                                                                                
            }
        }
        isStreamed = false;
        derStream = null;
        
    }
    
    
    /**
     * Does something only for an object left streamed by the lazy decode; it reads the [0] list
     * from derStream, which must by then be positioned past the content. Afterwards isStreamed is
     * false, so a second call does nothing.
     */
    private void readTimeStamps() throws PKNetException {
        if(isStreamed) {
            DerInputStream der = derStream;
            if(der == null) {
                throw new PKNetException(774, strings[23]);
            }
            ASN1Object seq1;
            try {
                seq1 = DerCoder.decode(der);
                boolean isConSpec = seq1 instanceof CON_SPEC;
                if(!isConSpec) throw new PKNetException(774, strings[16]);
            } catch (Exception e) {
                throw new PKNetException(774, strings[7] + e.getMessage());                                                
            }
            if(seq1.getAsnType().getTag() != 0) throw new PKNetException(774, strings[6]);
            int seqCount;
            try {
                seqCount = seq1.countComponents();
            } catch (CodingException e1) {
                throw new PKNetException(774, strings[5] + e1.getMessage());                                                                                
            }
            timeStampAndCRLs = new ArrayList();
            for (int i = 0; i < seqCount; ++i) {
                try {
                    if(!(seq1.getComponentAt(i) instanceof SEQUENCE)) {
                        throw new PKNetException(774, strings[19]);                                                
                    }
                } catch (CodingException e) {
                    throw new PKNetException(774, strings[5] + e.getMessage());                                                                                
                }
                try {
                    timeStampAndCRLs.add(new TimeStampAndCRL(seq1.getComponentAt(i)));
                } catch (CodingException e1) {
                    throw new PKNetException(774, strings[5] + e1.getMessage());                                                                                
                }
            }
            isStreamed = false;
            
        }
        
    }    
    
 
    
    /**
     * Lazy decode: on embedded content it keeps the reader and returns before the time stamps,
     * which are read later by readTimeStamps through a copy's encodeCalled.
     */
    public void decode(InputStream source) throws PKNetException {

        DerInputStream der;
        try {
            if(!(source instanceof DerInputStream))	source = new DerInputStream(source);
            der = ((DerInputStream)source).readSequence();			
            version = der.readInteger().intValue();
        }
        catch( IOException e2) {
            throw new PKNetException(774, strings[11] + e2.getMessage());
        }
        if(version != 1)
            throw new PKNetException(774, strings[9]);            
        int tag1;
        try {
            tag1 = der.nextTag();                
            if(tag1 == 22) {
                dataURI =  der.readString();
            }
        } catch (IOException e) {
            throw new PKNetException(774, strings[12] + e.getMessage());
        }                    
        try {
            tag1 = der.nextTag();
            if(tag1 == 16) {
                metaData = new MetaData(der.readSequence());
            }
        } catch (IOException e) {
            throw new PKNetException(774, strings[15] + e.getMessage());
        }
        try {
            tag1 = der.nextTag();
            // embedded content is kept as a stream, the time stamps are read later
            if(tag1 == 4) {
                // The content is wrapped for hashing, and derStream is kept so the [0] list can be
                // read once the content stream has been consumed.
                content = new HashingInputStream(der.readOctetString(true));
                isStreamed = true;
                derStream = der;
                return;
            }
        } catch (Exception e1) {
            throw new PKNetException(774, strings[17] + e1.getMessage());
        }
        // Without embedded content a URI is required; the time stamps are parsed at once and the
        // content is fetched only when verify hashes it.
        if(dataURI == null || dataURI.length() == 0) {
            throw new PKNetException(774, strings[18]);                            
        }
        ASN1Object seq1;
        try {
            seq1 = DerCoder.decode(der);
            boolean isConSpec = seq1 instanceof CON_SPEC;
            if(!isConSpec) throw new PKNetException(774, strings[16]);
        } catch (Exception e) {
            throw new PKNetException(774, strings[7] + e.getMessage());                                                
        }
        if(seq1.getAsnType().getTag() != 0) throw new PKNetException(774, strings[6]);
        int seqCount;
        try {
            seqCount = seq1.countComponents();
        } catch (CodingException e1) {
            throw new PKNetException(774, strings[5] + e1.getMessage());                                                                                
        }
        timeStampAndCRLs = new ArrayList();
        for (int i = 0; i < seqCount; ++i) {
            try {
                if(!(seq1.getComponentAt(i) instanceof SEQUENCE)) {
                    throw new PKNetException(774, strings[19]);                                                
                }
            } catch (CodingException e) {
                throw new PKNetException(774, strings[5] + e.getMessage());                                                                                
            }
            try {
                timeStampAndCRLs.add(new TimeStampAndCRL(seq1.getComponentAt(i)));
            } catch (CodingException e1) {
                throw new PKNetException(774, strings[5] + e1.getMessage());                                                                                
            }
        }
        isStreamed = false;
        derStream = null;
    }

      
      
    /**
     * Checks the whole chain through the time stamping service. Entry 0 is checked against the
     * content digest and each entry j > 0 against the hash, under entry j's algorithm, of the DER
     * encoding of entry j-1.
     */
    public void verify(TimeStamping ts) throws PKNetException {
        // An absent or empty list is rejected with 774.
        if((timeStampAndCRLs == null) || (timeStampAndCRLs.size() == 0))
            throw new PKNetException(774, strings[1]);
        byte[] dig = null;
        byte[] previousEncoding = null;
        for (int j=0; j < timeStampAndCRLs.size(); j++) {
            AlgorithmID alg = ((TimeStampAndCRL)timeStampAndCRLs.get(j)).getHashAlgorithm();
            boolean found = false;
            
            if(j == 0) {
                // Precalculated digests are used when present, and the entry's algorithm must be
                // one of them, otherwise 276 is thrown; without them the content or URI is hashed
                // now.
                if(digestInfos != null && digestInfos.length > 0 ){
                    int i = 0;
                    for(; i< digestInfos.length; i++) {
                        if(digestInfos[i].getDigestAlgorithm().equals(alg)) {
                            dig = digestInfos[i].getDigest();
                            found = true;
                            break;
                        }
                    }
                    if(!found){
                        throw new PKNetException(276,strings[0] +alg.getName() + strings[3]);	
                    }
                } else {
                    dig = digestData(alg);
                }
            } else {
                // each further time stamp covers the encoding of the previous one
                MessageDigest digest;
                try {
                    digest = alg.getMessageDigestInstance();
                } catch (NoSuchAlgorithmException e) {
                    throw new PKNetException(276, strings[2] + alg.getName());
                }
                dig = digest.digest(previousEncoding);
            }
            
            // True for every entry except the last; with three entries, j=0 and j=1 get true and
            // j=2 gets false.
            boolean hasFollowing = timeStampAndCRLs.size() > 1 && j < timeStampAndCRLs.size() - 1;
            ((TimeStampAndCRL)timeStampAndCRLs.get(j)).refresh(ts,dig,hasFollowing,false);
            // The encoding is taken after refresh, so the next entry is checked against the
            // refreshed form of this one.
            previousEncoding = DerCoder.encode(((TimeStampAndCRL)timeStampAndCRLs.get(j)).toASN1Object());
        }
    }
    
    
    /**
     * Hashes hash-protected metadata first, then the in-memory data or, if there is none, the
     * content read from dataURI as a URL or else as a file path. Unknown algorithms give 276, and
     * read errors give 774.
     */
    byte[] digestData(AlgorithmID hashAlg) throws PKNetException {
        MessageDigest digest = null;
        try {
            digest = hashAlg.getMessageDigestInstance();
        }
        catch (NoSuchAlgorithmException e) {
            throw new PKNetException(276, strings[2] + hashAlg.getName());
        }
        
        if(metaData != null && metaData.isHashProtected()) digest.update(DerCoder.encode(metaData.toASN1Object()));
        if(data != null) {
            digest.update(data);
        } else {
            URL url = null;	
            InputStream inputStream = null;
            try {
                url = new URL(dataURI);
                try {
                    inputStream = url.openConnection().getInputStream();
                } catch (IOException e1) {
                    throw new PKNetException(774, strings[20] + dataURI + strings[10] + e1.getMessage());
                }
            } catch (MalformedURLException e) {
                try {
                    inputStream = new FileInputStream(dataURI);
                } catch (FileNotFoundException e1) {
                    throw new PKNetException(774, strings[14] + dataURI + strings[10] + e1.getMessage());
                }  
            }
            
            try {
                byte[] buf = new byte[0x2000];
                for(int count = inputStream.read(buf); count > 0; count = inputStream.read(buf)) {
                    digest.update(buf, 0, count);
                }
            } catch (IOException e) {
                throw new PKNetException(774, strings[8] + dataURI + strings[10] + e.getMessage());
            } finally {
                try {
                    // The stream opened here is always closed, even after a read error.
                    inputStream.close();
                } catch (IOException e2) {
                }
            }
        }
        
        return digest.digest();
        
        
    }
    
    
    /**
     * Digest of one entry's DER encoding; this is the value the next entry in the chain must
     * cover.
     */
    byte[] digestTimeStampAndCRL(AlgorithmID hashAlg, TimeStampAndCRL timeStampAndCRL) throws PKNetException {
        MessageDigest digest = null;
        try {
            digest = hashAlg.getMessageDigestInstance();
        }
        catch (NoSuchAlgorithmException e) {      
            throw new PKNetException(276, strings[2] + hashAlg.getName());
        }
        byte[] der = DerCoder.encode(timeStampAndCRL.toASN1Object());
        return digest.digest(der);
    }
    
    public String getDataURI() {
        return dataURI;
    }
    
    
    public MetaData getMetaData() {
        return metaData;
    }
    public ArrayList getTimeStampAndCRL() {
        return timeStampAndCRLs;
    }
    public byte[] getData() {
        return data;
    }
    public long getDataLen() {
        return dataLen;
    }    
    /**
     * Computes the hash for a new time stamp, gets a token from ts and appends it as a new entry.
     * With no entries the content is hashed under the requested algorithm; otherwise the last
     * entry is refreshed first and the new stamp covers its encoding.
     */
    public TimeStampToken addTimeStamp(HashingInputStream content, TimeStamping ts, int hashAlg, 
        Credential credential, String policy) throws PKNetException {
            
            
            AlgorithmID alg = algorithmId(hashAlg);
            
            byte[] dig = null;
            
            
            if(timeStampAndCRLs == null) {
                if(content != null)	{
                    dig = content.getHashValue(algorithmId(hashAlg));
                }	else {
                    dig = digestData(alg);	
                }
            } else {
                
                
                if(timeStampAndCRLs.size() == 0){
                    
                    if(content != null) {
                        dig = content.getHashValue(algorithmId(hashAlg));
                    }
                    else{
                        dig = digestData(alg);      
                    }
                }
                else{
                    
                    // A single entry is refreshed with the content hash under its own algorithm;
                    // with two or more, for example [A, B], B is refreshed with B's algorithm
                    // applied to the encoding of A, and then the new entry C covers the encoding
                    // of B.
                    if(timeStampAndCRLs.size() == 1){
                        if(content != null) {
                            dig = content.getHashValue(((TimeStampAndCRL)timeStampAndCRLs.get(0)).getHashAlgorithm());
                        }
                        else{
                            dig = digestData(((TimeStampAndCRL)timeStampAndCRLs.get(0)).getHashAlgorithm());      
                        }
                    }
                    
                    else {
                        
                        dig = digestTimeStampAndCRL(((TimeStampAndCRL)timeStampAndCRLs.get(timeStampAndCRLs.size()-1)).getHashAlgorithm(),
                            (TimeStampAndCRL)timeStampAndCRLs.get(timeStampAndCRLs.size()-2));
                    }
                    
                    ((TimeStampAndCRL)timeStampAndCRLs.get(timeStampAndCRLs.size()-1)).refresh(ts,dig,false,true);
                    
                    // the new time stamp covers the refreshed last entry
                    dig = digestTimeStampAndCRL(alg,(TimeStampAndCRL)timeStampAndCRLs.get(timeStampAndCRLs.size()-1));
                }
                
            }  		
            
            TimeStampToken token = ts.generateTimeStampFromHash(alg,dig, credential, policy);
            // The list is created on first use, so a new object ends up with exactly one entry.
            if(timeStampAndCRLs == null) timeStampAndCRLs = new ArrayList();
            timeStampAndCRLs.add(new TimeStampAndCRL(token));
            return token;
        }
        
        /**
         * Only prepares encoding: it keeps the time stamping settings for encodeCalled and asks
         * the content stream to compute the needed digests as it is read. It must be called before
         * encoding, and it depends on content being set, as by the stream constructor or a copy.
         */
        public void addTimeStamp(TimeStamping ts, int[] hashAlgs, int hashAlg, 
            Credential credential, String policy) throws PKNetException {
                this.timeStamping = ts;
                this.hashAlg = hashAlg;
                this.credential = credential;
                this.policy = policy;
                // Metadata is passed along so that hash-protected metadata can be included in
                // those digests.
                if(hashAlgs != null && hashAlgs.length > 0) content.prepareDigests(hashAlgs, metaData);
                else content.prepareDigest(hashAlg, metaData);
            }
            
            
            
        /**
         * Builds the SEQUENCE to encode. With streamed content it returns right after the octet
         * string, and encodeCalled appends the time stamps during encoding; otherwise the [0] list
         * is added here and must not be empty.
         */
        ASN1Object toASN1Object() throws PKNetException {
            boolean includeContent = content != null;
            // Counts version, URI and metadata, which is the position of the content octet string;
            // with a URI and no metadata, entries is 2.
            int entries = 1;
            if (includeContent) {
                if (dataURI != null && dataURI.length() > 0) entries += 1;
                if (metaData != null) entries += 1;
            }
            SEQUENCE result = new SEQUENCE(includeContent);
            
            if (includeContent) {
                result.addEncodeListener(this, 1, entries);
            }
            result.addComponent(new INTEGER(1));
			if(dataURI != null && dataURI.length() > 0) {
				result.addComponent(new IA5String(dataURI));
            }
			if(metaData != null) {
				result.addComponent(metaData.toASN1Object());
            }                    
			if(content != null) {
				// Streamed in 4096-byte blocks with indefinite length, because the content size is
				// not known beforehand.
				OCTET_STRING os = new OCTET_STRING(content, 0x1000);
				os.setIndefiniteLength(true);
                result.addComponent(os);                    
				return result;
			}
			// An empty byte array writes no octet string at all.
			if(data != null && data.length > 0) {
                result.addComponent(new OCTET_STRING(data));
            }
            if(timeStampAndCRLs != null && timeStampAndCRLs.size() != 0) {
                CON_SPEC crs = new CON_SPEC(0, ((TimeStampAndCRL)timeStampAndCRLs.get(0)).toASN1Object());
                for(int i = 1; i < timeStampAndCRLs.size(); i++) {
                    crs.addComponent(((TimeStampAndCRL)timeStampAndCRLs.get(i)).toASN1Object());
                }
                result.addComponent(crs);                    
            } else {
                // Encoding without any time stamp is rejected with 774.
                throw new PKNetException(774, strings[21]);
            }
            return result;
        }
        
        
        /**
         * Runs during encoding once the listener position is reached; it reads a parent's time
         * stamps, adds a new stamp using the stored settings and appends the [0] list to obj.
         * Every PKNetException is rethrown as CodingException to fit the callback signature.
         */
        @Override
        public void encodeCalled(ASN1Object obj, int pos) throws CodingException {
            if(parent != null) { 
                try {
                    // The parent's reader is now past the shared content, so its [0] list can be
                    // read and its list taken over as this chain.
                    parent.readTimeStamps();	
                } catch (PKNetException e1) {
                    throw new CodingException(e1.getMessage());
                }
                timeStampAndCRLs = parent.timeStampAndCRLs;
            }
            
            try {
                timeStampToken = addTimeStamp(content, timeStamping, hashAlg, credential, policy);
            } catch (PKNetException e) {
                throw new CodingException(e.getMessage());                
            }
            if(timeStampAndCRLs != null && timeStampAndCRLs.size() != 0) {
                CON_SPEC crs;
                try {
                    crs = new CON_SPEC(0, ((TimeStampAndCRL)timeStampAndCRLs.get(0)).toASN1Object());
                    for(int i = 1; i < timeStampAndCRLs.size(); i++) {
                        crs.addComponent(((TimeStampAndCRL)timeStampAndCRLs.get(i)).toASN1Object());
                    }
                } catch (PKNetException e) {
                    throw new CodingException(strings[22] + e.getMessage());                
                }
                obj.addComponent(crs);
            } else {
                throw new CodingException(strings[21]);            
            }
        }
        
        public TimeStampToken getTimeStampToken()   {
            return timeStampToken;
        }
        
        /**
         * Maps an algorithm code to the library's identifier; for example 5 gives SHA-256.
         */
        protected static AlgorithmID algorithmId(int hash) throws PKNetException {
            switch(hash) {
            case md2:
                return AlgorithmID.md2;
            case md5:
                return AlgorithmID.md5;
            case sha1:
                return AlgorithmID.sha1;
            case sha224:
                return AlgorithmID.sha224;
            case sha256:
                return AlgorithmID.sha256;
            case sha384:
                return AlgorithmID.sha384;
            case sha512:
                return AlgorithmID.sha512;
            case ripeMd128:
                return AlgorithmID.ripeMd128;
            case ripeMd160:
                return AlgorithmID.ripeMd160;
            }
            throw new PKNetException(772, strings[4]);
        }    
        
        
        /**
         * Creates the library's digest implementation for a code directly, in the same order as
         * algorithmId.
         */
        protected static MessageDigest createMessageDigest(int hash) throws PKNetException {
			switch(hash) {
			case md2:
				return new Md2();
			case md5:
				return new Md5();
			case sha1:
				return new SHA();
			case sha224:
				return new SHA224();
			case sha256:
				return new SHA256();
			case sha384:
				return new SHA384();
			case sha512:
				return new SHA512();
			case ripeMd128:
				return new RipeMd128();
			case ripeMd160:
				return new RipeMd160();
			}
			throw new PKNetException(772, strings[4]);                
		} 
        
        
        /**
         * Message table used for exception texts and for building oid; entries are unmasked once
         * when the class loads.
         */
        private static final String[] strings;
        
        static{
            final String[] table = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
            };
            // Each entry is replaced in place with its unmasked form before anything reads the
            // table.
            for (int i = 0; i < table.length; i++) {
                table[i] = unmask(table[i]);
            }
            strings = table;
            oid = new ObjectID(strings[24], strings[25]);
            // The digests computed during the full decode come from this list, so changing it
            // changes which first entries verify can match.
            precalculatedHashAlg = new int[] {sha1, sha256};
        }
        
        // Reverses the XOR masking of the message table.
        private static String unmask(String masked) {
            // The key cycles through five values by character position, so index 7 uses the key
            // for 7 % 5 = 2, which is 89. Because XOR undoes itself, applying the same routine
            // twice gives back the input.
            char[] chars = masked.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 94;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes equal strings share one instance.
            return new String(chars).intern();
        }
    }
