/*
 * Splits a DN on commas into attribute=value pairs keyed by upper-cased trimmed attribute. Tokens
 * without '=' are skipped, later duplicates overwrite earlier ones, and get returns "" when an
 * attribute is absent.
 */
package com.elbedex.pknet;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class DNParser {
	private Hashtable entries = new Hashtable();
	
	public DNParser(String dn) {
		parse(dn);
	}
	
	private void parse(String dn) {
		StringTokenizer st = new StringTokenizer(dn, ",");		
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			int pIdx = token.indexOf('=');
			if (pIdx < 0)
				continue;
			String attr = token.substring(0, pIdx).toUpperCase().trim();
			String value = token.substring(pIdx+1, token.length()).trim();
			entries.put(attr, value);
		}
	}
	
	public String get(String attr) {
		return (entries.get(attr) == null) ? "" : (String)entries.get(attr);
	}
}
