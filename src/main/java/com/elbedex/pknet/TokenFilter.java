package com.elbedex.pknet;

/**
 * Token filter: with the "TokenFilter" setting (issuer names separated by ';'), only the
 * credentials whose certificate issuer DN contains one of them stay usable.
 */
class TokenFilter {

	/**
	 * Clears the entries whose issuer the filter does not name.
	 *
	 * @throws PKNetException 269 when the filter leaves no credential
	 */
	static void checkTokenFilter(Credential[] credentials) throws PKNetException {
		String setting = PKNet.getProperty("TokenFilter", null);
		if (setting == null || setting.trim().length() == 0)
			return;
		boolean kept = false;
		for (int i = 0; i < credentials.length; i++) {
			if (credentials[i] == null)
				continue;
			boolean allowed = false;
			for (String issuer : setting.split(";"))
				if (issuer.trim().length() > 0 && credentials[i].getIssuedByDN().contains(issuer.trim()))
					allowed = true;
			if (allowed)
				kept = true;
			else {
				PKNet.trace("TokenFilter: issuer of '" + credentials[i].getAlias() + "' not allowed");
				credentials[i] = null;
			}
		}
		if (!kept)
			throw new PKNetException(269, "No credentials allowed by the token filter.");
	}
}
