package isi5.intrexx.cms.license;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the check key of a CMS3 license key record.
 */
public class a {

	/**
	 * Returns the check key of the license key record for the portal: MD5 of
	 * the given values as 32 uppercase hex digits.
	 * 
	 * @param p_strRecGuid
	 * @param p_strPortalGuid
	 * @param p_strLicenseType
	 * @param p_intPages
	 * @param p_strProductKey
	 * 
	 * @return String
	 */
	public static String a(String p_strRecGuid, String p_strPortalGuid, String p_strLicenseType, int p_intPages, String p_strProductKey){
		
		// Plain concatenation with no separator, so the same characters split differently give the
		// same key, and the pages go in as decimal digits. A null first value throws
		// NullPointerException here; later null values append "null".
		String l_strValues = new StringBuilder(p_strRecGuid).append(p_strPortalGuid).append(p_strLicenseType).append(p_intPages).append(p_strProductKey).toString();
		
		try {
			byte[] l_digest = MessageDigest.getInstance("MD5").digest(l_strValues.getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the digest as positive, and %032X keeps leading zeros, so the result
			// is always 32 uppercase hex digits.
			return String.format("%032X", new BigInteger(1, l_digest));
		} catch (NoSuchAlgorithmException l_e) {
			throw new IllegalStateException(l_e);
		}
		
	}

}
