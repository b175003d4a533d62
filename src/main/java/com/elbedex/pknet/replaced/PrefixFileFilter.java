/*
 * Filters file names case-insensitively, accepting a name only when its lowercased form starts
 * with the lowercased prefix followed directly by a fixed separator string built once in the
 * static initializer.
 */
package com.elbedex.pknet.replaced;

import java.io.File;
import java.io.FilenameFilter;

class PrefixFileFilter implements FilenameFilter {

	private String prefix;
	private static final String separator;
	
	static {
		// Each character is XORed with one of five keys, chosen by its position modulo 5.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 125;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 114;
				break;
			default:
				key = 48;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		separator = new String(chars).intern();
	}
	
	public PrefixFileFilter(String prefix) {
		this.prefix = prefix.toLowerCase();
	}
	
	public boolean accept(File dir, String name) {
		boolean ret = true;
		if (prefix != null) { 
			// Only the name is lowercased here, since the constructor has already lowercased the
			// prefix.
			ret &= name.toLowerCase().startsWith(prefix + separator);
		}
		return ret;
	}
}
