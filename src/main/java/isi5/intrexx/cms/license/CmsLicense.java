/*
 * Checks CMS page counts against a fixed page limit of five. A lookup first maps the application
 * GUID and a fixed sysident to the page data group's table name. The counting methods then query
 * that table on the context connection. isValidLicense and allowCreatePage both count only
 * published, non-internal pages and compare the result with the limit. A count of -1 means the
 * lookup or query failed, and it makes both checks return false.
 */
package isi5.intrexx.cms.license;

import de.uplanet.jdbc.JdbcConnection;
import de.uplanet.lucy.server.ContextConnection;
import de.uplanet.util.Safely;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmsLicense {
	
	public static void main(String []args){
		
		
	}

	//Logger
	private static final Logger ms_log = LoggerFactory.getLogger(CmsLicense.class);

	//Settings/Variablen
	private static final int CMSPAGEAMOUNT = 5;
	private static final String CMSLICENSENAME = "Intrexx CMS";
	private static final String CMSLICENSEVERSION = "v3.0";
	private static final String CMSLICENSEDATE = "20180925";
	private static final String CMSLICENSECHANGEDATE = "20221201";
	private static final String CMSLICENSEVALIDTO = "";
	private static final String CMSDGPAGESYSIDENT = "isi5CmsDgPage";
	
	public int getCmsPageAmount(){
		return CMSPAGEAMOUNT;
	}
	
	public String getCmsLicenseName(){
		return CMSLICENSENAME;
	}
	
	public String getCmsLicenseVersion(){
		return CMSLICENSEVERSION;
	}
	
	public String getCmsLicenceDate(){
		return CMSLICENSEDATE;
	}
	
	public String getCmsLicenceChangeDate(){
		return CMSLICENSECHANGEDATE;
	}
	
	public String getCmsLicenseValidTo(){
		return CMSLICENSEVALIDTO;
	}
	
	public String getCmsDgPageSysident(){
		return CMSDGPAGESYSIDENT;
	}
	
	public int getLicensedCmsPages(String p_strAppGuid){
		return _getLicensedCmsPages(p_strAppGuid);
	}
	
	public int getCmsPageTotalAmount(String p_strAppGuid){
		return _getCmsPageTotalAmount(p_strAppGuid);
	}
	
	/**
	 * Accepts counts up to and including the limit: 5 published pages pass, 6 fail. Internal pages
	 * are left out of the count, unlike in getCmsPageTotalAmount.
	 */
	public boolean isValidLicense(String p_strAppGuid){
		
		int l_intTotalPageAmount = _getLicensedCmsPages(p_strAppGuid);
		
		//Invalid value
		if(l_intTotalPageAmount == -1){
			ms_log.error("Error. Invalid value!");
			return false;
		}
		
		//Page amount is bigger as licensed
		if(l_intTotalPageAmount > CMSPAGEAMOUNT){
			ms_log.error("Error. CMS license is not valid. Page amount is bigger as licensed!");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Stricter by one than isValidLicense, so a new page cannot push the count past the limit:
	 * with 4 published pages creation is allowed, with 5 it is refused.
	 */
	public boolean allowCreatePage(String p_strAppGuid){
		
		int l_intTotalPageAmount = _getLicensedCmsPages(p_strAppGuid);
		
		//Invalid value
		if(l_intTotalPageAmount == -1){
			ms_log.error("Error. Invalid value!");
			return false;
		}
		
		//Licensed page amount is already reached
		if(l_intTotalPageAmount >= CMSPAGEAMOUNT){
			ms_log.error("Error. Maximal amount of the CMS pages is reached. Please contact your CMS license partner!");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Returns total page amount in the application.
	 * 
	 * @param p_strAppGuid
	 * 
	 * @return int
	 */
	private int _getCmsPageTotalAmount(String p_strAppGuid){
		
		String l_strTablename = _getTableName(p_strAppGuid);
		
		JdbcConnection l_conn = ContextConnection.get();
		int l_intTotalPageAmount = -1;
		//Statements
		PreparedStatement l_stmt = null;
		ResultSet l_rs = null;
				
		// The table name is appended directly because identifiers cannot be bound as statement
		// parameters; this counts every row regardless of publish state.
		String l_strSelectPages = new StringBuilder ("SELECT COUNT(LID) FROM ").append(l_strTablename).toString();

		try {
			l_stmt = l_conn.prepareStatement(l_strSelectPages);
			l_rs = l_stmt.executeQuery();
			
			// COUNT without GROUP BY yields one row whenever the query succeeds, so -1 remains
			// only when an SQLException is caught.
			if(l_rs.next()){
				l_intTotalPageAmount = l_rs.getInt(1);
			}
		} catch (SQLException l_e) {
			ms_log.error("Error while validating CMS license." , l_e);
		} finally {
			// Only the result set and statement are closed; the connection obtained from
			// ContextConnection is left open.
			Safely.close(l_rs);
			Safely.close(l_stmt);
		}
		
		return l_intTotalPageAmount;
	}
	
	/**
	 * Returns published page amount in the application (exclude internals (CMS) pages). 
	 * 
	 * @param p_strAppGuid
	 * 
	 * @return int
	 */
	private int _getLicensedCmsPages(String p_strAppGuid){
		
		String l_strTablename = _getTableName(p_strAppGuid);
		
		JdbcConnection l_conn = ContextConnection.get();
		int l_intTotalPageAmount = -1;
		//Statements
		PreparedStatement l_stmt = null;
		ResultSet l_rs = null;
				
		// Counts rows that are published and not flagged internal; a NULL internal flag is treated
		// as not internal, so such rows still count toward the limit.
		String l_strSelectPages = new StringBuilder ("SELECT COUNT(LID) FROM ").append(l_strTablename).append(" WHERE B_PUBLISHED = ? AND (B_CMS3INTERNPAGE = ? OR B_CMS3INTERNPAGE IS NULL)").toString();

		try {
			l_stmt = l_conn.prepareStatement(l_strSelectPages);
			l_stmt.setBoolean(1, true);
			l_stmt.setBoolean(2, false);
			l_rs = l_stmt.executeQuery();
			
			if(l_rs.next()){
				l_intTotalPageAmount = l_rs.getInt(1);
			}
		} catch (SQLException l_e) {
			ms_log.error("Error while validating CMS license." , l_e);
		} finally {
			Safely.close(l_rs);
			Safely.close(l_stmt);
		}
		
		return l_intTotalPageAmount;
	}
	
	/**
	 * Returns table name of the CMS table in the application
	 * 
	 * @param p_strAppGuid
	 * 
	 * @return String
	 */
	private String _getTableName(String p_strAppGuid){
		
		JdbcConnection l_conn = ContextConnection.get();
		
		//Statements
		PreparedStatement l_stmt = null;
		ResultSet l_rs = null;
		
		// Returned unchanged when no row matches the GUID and sysident or the lookup fails;
		// callers append whatever is returned to their count queries.
		String l_strTablename = "";
		
		String l_strSelect = "SELECT STRTABLENAME FROM LCAPPDG WHERE STRAPPGUID = ? AND STRSYSIDENT = ?";
		
		try {
			l_stmt = l_conn.prepareStatement(l_strSelect);
			l_stmt.setString(1, p_strAppGuid);
			l_stmt.setString(2, CMSDGPAGESYSIDENT);
			
			l_rs = l_stmt.executeQuery();

			// Only the first matching row is used if several rows match.
			if(l_rs.next()){
				
				l_strTablename = l_rs.getString(1);
				  
			}
			
		} catch (SQLException l_e) {
			ms_log.error("Error while getting table name." , l_e);
		} finally {
			Safely.close(l_rs);
			Safely.close(l_stmt);
		}
		
		return l_strTablename;
		
	}

}
