package isi5.intrexx.cms.license;

import de.uplanet.jdbc.JdbcConnection;
import de.uplanet.lucy.server.ContextConnection;
import de.uplanet.lucy.server.scripting.groovy.GroovyPortalInfo;
import de.uplanet.util.Guid;
import de.uplanet.util.Safely;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the validation of CMS3 license keys. CMS3 license keys are counted
 * together with the CMS pages from registration & licensing.
 */
public class CmsLicenseV4 extends CmsLicense {

	private static final Logger logger = LoggerFactory.getLogger(CmsLicenseV4.class);

	/**
	 * This value feeds both the inherited page total and every check key computation.
	 */
	private static final String CMS_KEY = "B2713E72CB38D775ED30CEB0144CE8D134C8BE46";
	
	public static void main(String[] args) {
	
	}

	public String getCmsLicenseName() {
		return "Intrexx CMS";
	}

	public String getCmsLicenseVersion() {
		return "4.0.0";
	}

	
	public String getCmsLicenceDate() {
		return "20221201";
	}

	
	public String getCmsLicenceChangeDate() {
		return "20221231";
	}

	public int getCmsPageTotalAmount() {
		// get CMS 3 pages amount from registration and licensing
		return super.getCmsPageTotalAmount(CmsLicenseV4.CMS_KEY);
	}

	/** returns the amount of used CMS pages */
	public int getUsedCmsPages() {
		return getLicensedCmsPages(CmsLicenseV4.CMS_KEY);
	}

	/**
	 * Check if page amount is valid
	 * 
	 * @return if page amount is valid
	 */
	public boolean isValidLicense() {

		// total amount of licensed pages
		int totalAmountOfCmsPages = getTotalLicensedPages();

		// used pages
		int usedCmsPages = getUsedCmsPages();
		// -1 is tested first, because it would otherwise pass as lower than any non-negative
		// total.
		if (usedCmsPages == -1) {
			logger.error("Error. Invalid value!");
			return false;
		} else if (usedCmsPages > totalAmountOfCmsPages) {
			logger.error("Error. CMS license is not valid. Page amount is bigger as licensed!");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Check if new pages can be created
	 * 
	 * @return if new page can be created
	 */
	public boolean allowCreatePage() {

		// total amount of licensed pages
		int totalAmountOfCmsPages = getTotalLicensedPages();

		// used pages
		int usedCmsPages = getUsedCmsPages();
		if (usedCmsPages == -1) {
			logger.error("Error. Invalid value!");
			return false;
		} else if (usedCmsPages >= totalAmountOfCmsPages) {
			logger.error("Error. Maximal amount of CMS pages is reached. Please contact your CMS license partner!");
			return false;
		} else {
			return true;
		}
	}

	/** Get total amount of licensed pages */
	public int getTotalLicensedPages() {
		// The total is the CMS v3 amount plus the pages of every verified key record.
		int licensedPages = 0;

		// portal guid used to validate the license keys
		String portalGuid = getPortalGuid();

		// CMS 3
		licensedPages += getCmsLicensedPagesAmountFromV3();
		
		String checkKey = null;

		// license key records
		List licenseRecords = getLicenseRecords("ALL");
		for (Iterator iterator = licenseRecords.iterator(); iterator.hasNext();) {
			HashMap recordInfo = (HashMap) iterator.next();
			// This always parses, because getLicenseRecords builds "pages" with String.valueOf; a
			// SQL NULL reads as 0.
			int recordPagesCount = Integer.parseInt((String) recordInfo.get("pages"));
			int pagesToAdd = b.a(recordPagesCount).a();

			checkKey = a.a(
				(String) recordInfo.get("recGuid"), 
				portalGuid, 
				(String) recordInfo.get("licenseType"), 
				recordPagesCount, 
				CmsLicenseV4.CMS_KEY
			);

			// Only records whose stored key matches the computed one add pages. The derived
			// pagesToAdd is summed, not the raw count.
			if (checkKey.equals(recordInfo.get("key"))) {
				System.out.println(recordInfo.get("recGuid"));
				System.out.println("Add pages to license: " + pagesToAdd);
				licensedPages += pagesToAdd;
			}
		}

		return licensedPages;
	}

	/**
	 * Get licensed pages amount from CMS v3
	 * 
	 * @return page amount
	 */
	public int getCmsLicensedPagesAmountFromV3() {
		return getCmsPageAmount();
	}

	/**
	 * Validates the license key record with the given id and stores its
	 * activation state.
	 * 
	 * @param licenseKey
	 */
	public void checkLicenseKey(String licenseKey) {
		String checkKey = null;
		boolean isValid = false;
		List licenseRecords = getLicenseRecords(licenseKey);
		// Only a single match is verified. No match or several matches leave isValid false.
		if (licenseRecords.size() == 1) {
			String portalGuid = getPortalGuid();
			checkKey = a.a(
				licenseKey, 
				portalGuid, 
				(String) ((HashMap) licenseRecords.get(0)).get("licenseType"), 
				Integer.parseInt((String) ((HashMap) licenseRecords.get(0)).get("pages")),
				CmsLicenseV4.CMS_KEY
			);

			if (checkKey.equals(((HashMap) licenseRecords.get(0)).get("key"))) {
				isValid = true;
			}
		}
		// The state is written in every case, so a key that fails verification is stored as not
		// activated.
		activateLicense(licenseKey, isValid);
	}

	// store the activation state of the license key record
	private static void activateLicense(String licenseKey, boolean isValid) {
		JdbcConnection oConnection = ContextConnection.get();
		PreparedStatement pstmt = null;
		String query = "UPDATE CMS3_LICENSE_KEYS SET B_CMS3ACTIVATED = ? WHERE STRID = ?";
		try {
			pstmt = oConnection.prepareStatement(query);
			pstmt.setBoolean(1, isValid);
			pstmt.setString(2, licenseKey);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			// Failures are only logged, so the caller cannot tell whether the state was stored.
			logger.error("Error while activating CMS license. Table name: CMS3_LICENSE_KEYS", e);
		} catch (NullPointerException e) {
			// nullpointer if no jdbc connection is available
			System.out.println("Error. No connection to data bank.");
		} finally {
			Safely.close(pstmt);
		}
	}
	
	private static List getLicenseRecords (String key2Check) {
		
		Map licenseRecordInfo;
		licenseRecordInfo = new HashMap();
		JdbcConnection oConnection = ContextConnection.get();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List licenseRecords = new ArrayList();

		// check if the license key is a valid GUID, otherwise check all records with license key != null
		String validKey = "";
		if (Guid.isStringRepresentation(key2Check)) {
			validKey = " AND STRID = ?";
		}
		String query = "SELECT STRID, STR_CMS3ACTIVATIONKEY, L_CMS3LICENSEDPAGES,  STR_CMS3LICENSEKEY, STR_CMS3LICENSETYPE FROM CMS3_LICENSE_KEYS WHERE STR_CMS3LICENSETYPE = ? AND STR_CMS3LICENSEKEY IS NOT NULL" + validKey;
		try {
			pstmt = oConnection.prepareStatement(query);
			pstmt.setString(1, "1");			
			// This must use the same test as the clause above, or the bound parameters won't match
			// the placeholders. "ALL" is no GUID, so it selects every type "1" record with a key.
			if (Guid.isStringRepresentation(key2Check)) {
				pstmt.setString(2, key2Check);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				licenseRecordInfo = new HashMap();
				licenseRecordInfo.put("recGuid", rs.getString(1));
				licenseRecordInfo.put("activationKey", rs.getString(2));
				licenseRecordInfo.put("pages", String.valueOf(rs.getInt(3)));
				// The stored key is upper-cased before it is compared with the computed check key.
				// The query already excludes null keys.
				licenseRecordInfo.put("key", rs.getString(4).toUpperCase());
				licenseRecordInfo.put("licenseType", rs.getString(5));
				
				// add record to records array
				licenseRecords.add((HashMap) licenseRecordInfo);
			}
		} catch (SQLException e) {
			// Records read before the failure are still returned, so callers may get a partial or
			// empty list.
			logger.error("Error while validating CMS license. Table name: CMS3_LICENSE_KEYS", e);
		} catch (NullPointerException e) {
			// nullpointer if no jdbc connection is available
			System.out.println("Error. No connection to data bank. Perhaps development mode. Setting dummy license keys...");
			// Any records read before the exception are dropped, and only the three fixed records
			// below are returned.
			licenseRecordInfo = new HashMap();
			licenseRecords = new ArrayList();

			// DUMMY
			licenseRecordInfo = new HashMap();
			licenseRecordInfo.put("recGuid", "14E3355DA623FD80DD32BCE172103E0F6076CCCC");
			licenseRecordInfo.put("pages", "25");
			licenseRecordInfo.put("licenseType", "1");
			licenseRecordInfo.put("key", "4E7B57D7F32354CDB98C07D930546F66");
			licenseRecordInfo.put("activationKey", "MTRFMfF4XJJMRzOiSfN6KXLUJvNSI5WjXrLyKERBBFR9KKa6G5VCY2dVIjRJXNUIDeYODuJKIDDOL7K2XJC4CnYgF7SCZYINUjkQQRDsJPUXxYH5PbT=");
			// add record to records array
			licenseRecords.add((HashMap) licenseRecordInfo);

			// DUMMY
			licenseRecordInfo = new HashMap();
			licenseRecordInfo.put("recGuid", "77DA946868DFE90E87DB7B1C986771D4D8BA1F0E");
			licenseRecordInfo.put("pages", "25");
			licenseRecordInfo.put("licenseType", "1");
			licenseRecordInfo.put("key", "4E7B57D7F32354CDB98C07D930546F66");
			licenseRecordInfo.put("activationKey", "NzdEQNi9Ovc9GDWPSClbRXo6DUZ7ZnWRFXb4EvudJKYGHTTNSAQbPNkRJoJGKGXXZiYHXeUWKOQXU8L5HUP7PtQnN1CCEDSQJocNMZLgTHLYvRH2ViN=");
			// add record to records array
			licenseRecords.add((HashMap) licenseRecordInfo);

			// DUMMY
			licenseRecordInfo = new HashMap();
			licenseRecordInfo.put("recGuid", "C9975146C27056E414C0F02E42E69661C84408B1");
			licenseRecordInfo.put("pages", "10");
			licenseRecordInfo.put("licenseType", "1");
			licenseRecordInfo.put("key", "2A65CAA7E349F4A59BD97BDF6E646918");
			licenseRecordInfo.put("activationKey", "Qzk5NzUxTAGDHniyFQHKQRG5PzFPESONEUYEPvv3QcVHGTQ0RJrYLYsRLxLNVYYRMkFTHdASDDHRX6J9VCF0KzMuU0WWQMQGMinOYTNmMWHHiEEWSc1UVYAXU18BRqwpiMRsmKv3fDSaNy1sI69sNZBzjq0pp2l4McGvCx==");
			// add record to records array
			licenseRecords.add((HashMap) licenseRecordInfo);

			System.out.println("License keys in development mode: " + licenseRecords);
		} finally {
			Safely.close(rs);
			Safely.close(pstmt);
		}

		return licenseRecords;
		
	}

	// get the active portal guid
	private static String getPortalGuid() {

		String portalGuid = "";
		try {
			portalGuid = new GroovyPortalInfo().getPortalName();
		} catch (Exception e) {
			logger.error("Application context is not set. Probably development mode." + e);
			// The fallback carries a "server/" prefix, so it passes through the same prefix
			// removal as a real portal name.
			portalGuid = "server/E65DEFD31E66CAFD7E7E596A0CCFD5E28A41153F";
		}

		// remove <context>/ prefix
		if (portalGuid.length() > 40) {
			// A portal name longer than 40 characters is taken as "<context>/<guid>" and cut after
			// the first slash, e.g. "server/" plus a 40-character guid (47 characters) leaves the
			// guid. Without a slash, indexOf gives -1 and the whole string is kept.
			portalGuid = portalGuid.substring(portalGuid.indexOf("/") + 1);
		}

		// validate portal guid
		if (!Guid.isStringRepresentation(portalGuid)) {
			// An invalid guid is only logged and still returned, so key checks made with it won't
			// match.
			logger.error("Portal guid is not valid: "+portalGuid);
		}

		return portalGuid;
	}

}
