package com.elbedex.pknet.security.ec;

import com.elbedex.pknet.security.SelrarexHashSignature;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * ECDSA signature built on SelrarexHashSignature. Unless the raw format is
 * requested, the raw r||s signature is converted to a DER-encoded SEQUENCE
 * of two INTEGERs.
 */
public class ECDSAHashSignature extends SelrarexHashSignature
{
	/**
	 * true to return the raw r||s signature unchanged, false to convert it
	 * to a DER-encoded SEQUENCE of r and s
	 */
	protected boolean rawFormat = false;


	/**
	 * Constructs an ECDSA signature object.
	 * 
	 * @param algo
	 *            the name of the algorithm
	 * @param hash
	 *            name of the hash algorithm, resolved through AlgorithmID
	 * @param rawFormat
	 *            Whether the raw signature is returned unchanged
	 */
	public ECDSAHashSignature(String selected, String algo, int mechanism,
			String hash, boolean debug, boolean rawFormat)
	{
		super(selected, mechanism, AlgorithmID.getAlgorithmID(hash));
		this.rawFormat = rawFormat;
	}


	/**
	 * Converts the raw signature to the ASN.1 signature format
	 */
	@Override
	protected byte[] engineSign() throws SignatureException
	{
		byte cardSig[] = super.engineSign();
		byte res[] = null;
		if (rawFormat)
			return cardSig;
		if (cardSig != null && cardSig.length % 2 == 0)
		{
			byte r[] = new byte[cardSig.length / 2];
			byte s[] = new byte[cardSig.length / 2];
			System.arraycopy(cardSig, 0, r, 0, r.length);
			System.arraycopy(cardSig, r.length, s, 0, s.length);
			SEQUENCE seq = new SEQUENCE();
			seq.addComponent(new INTEGER(new BigInteger(1, r)));
			seq.addComponent(new INTEGER(new BigInteger(1, s)));
			res = DerCoder.encode(seq);
		}
		else
		{
			throw new SignatureException(stringTable[0]);
		}
		return res;
	}


	/**
	 * Converts the raw signature in the buffer to the ASN.1 signature format
	 */
	@Override
	protected int engineSign(byte[] buffer, int offset, int len)
			throws SignatureException
	{
		int size = super.engineSign(buffer, offset, len);
		if (!rawFormat)
		{
			if (size % 2 == 0)
			{
				byte r[] = new byte[size / 2];
				byte s[] = new byte[size / 2];
				System.arraycopy(buffer, offset, r, 0, r.length);
				System.arraycopy(buffer, offset + r.length, s, 0, s.length);
				SEQUENCE sigSeq = new SEQUENCE();
				sigSeq.addComponent(new INTEGER(new BigInteger(1, r)));
				sigSeq.addComponent(new INTEGER(new BigInteger(1, s)));
				byte[] asn = DerCoder.encode(sigSeq);

				if (asn.length <= len)
				{
					System.arraycopy(asn, 0, buffer, offset, asn.length);
					size = asn.length;
				}
				else
				{
					throw new SignatureException(stringTable[1]);
				}
			}
			else
			{
				throw new SignatureException(stringTable[0]);
			}
		}
		return size;
	}


  private static final String[] stringTable;
  static {
    String[] strings = new String[2];
    strings[0] = decode("");
    strings[1] = decode("");
    stringTable = strings;
  }

  /**
   * XOR-decodes an embedded string with a five-byte repeating mask.
   */
  private static String decode(String value) {
    char[] data = value.toCharArray();
    for(int i = 0, len = data.length; i < len; i++) {
      data[i] ^= (((i % 5) == 0) ? 93 : 
      (((i % 5) == 1) ? 77 :
      (((i % 5) == 2) ? 19 : 
      (((i % 5) == 3) ? 43 : 67))));
    }
    return new String(data).intern();
  }
}
