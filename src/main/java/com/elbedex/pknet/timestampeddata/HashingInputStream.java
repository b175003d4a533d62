package com.elbedex.pknet.timestampeddata;

import com.elbedex.pknet.PKNetException;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Passes the data of a TimeStampedData through while it computes its digests (after the DER encoding of
 * hash-protected meta data), so that a time stamp can be asked for once the data has been written.
 */
public class HashingInputStream extends InputStream
{
	private final InputStream source;
	private AlgorithmID[] algorithms = new AlgorithmID[0];
	private MessageDigest[] digests = new MessageDigest[0];
	private byte[][] hashValues = new byte[0][];

	public HashingInputStream(InputStream source) {
		this.source = source;
	}

	/**
	 * Starts a digest for each algorithm (TimeStampedData.md2 ... ripeMd160) over the data still to be read,
	 * preceded by the meta data when it is hash protected.
	 */
	public void prepareDigests(int[] algs, MetaData metaData) throws PKNetException {
		algorithms = new AlgorithmID[algs.length];
		digests = new MessageDigest[algs.length];
		hashValues = new byte[algs.length][];
		for (int i = 0; i < algs.length; i++) {
			algorithms[i] = TimeStampedData.algorithmId(algs[i]);
			digests[i] = TimeStampedData.createMessageDigest(algs[i]);
		}
		if (metaData != null && metaData.isHashProtected()) {
			byte[] meta = DerCoder.encode(metaData.toASN1Object());
			for (int i = 0; i < digests.length; i++)
				digests[i].update(meta);
		}
	}

	public void prepareDigest(int alg, MetaData metaData) throws PKNetException {
		prepareDigests(new int[] { alg }, metaData);
	}

	@Override
	public int read() throws IOException {
		int b = source.read();
		if (b >= 0)
			for (int i = 0; i < digests.length; i++)
				digests[i].update((byte) b);
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int count = source.read(buf, off, len);
		if (count > 0)
			for (int i = 0; i < digests.length; i++)
				digests[i].update(buf, off, count);
		return count;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	/** The digest of everything read, for an algorithm prepared before reading. */
	public byte[] getHashValue(AlgorithmID alg) throws PKNetException {
		for (int i = 0; i < algorithms.length; i++) {
			if (algorithms[i].equals(alg)) {
				if (hashValues[i] == null)
					hashValues[i] = digests[i].digest();
				return hashValues[i];
			}
		}
		throw new PKNetException(772, "No digest prepared for " + alg.getName());
	}
}
