/*
 * Runs CmsLicense and CmsLicenseV4 against a fresh in-memory H2 portal database in each test,
 * filling CMS3_PAGES and CMS3_LICENSE_KEYS with plain SQL and checking counts, validity and page
 * creation. Both classes read the database through ContextConnection and the portal through
 * GroovyPortalInfo, so setUp must set both before each test. tearDown clears both again and closes
 * the connection.
 */
package isi5.intrexx.cms.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.uplanet.jdbc.JdbcConnection;
import de.uplanet.lucy.server.ContextConnection;
import de.uplanet.lucy.server.scripting.groovy.GroovyPortalInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of CmsLicense and CmsLicenseV4 on the portal database schema (H2 in memory).
 * The keys in the license key rows do not match.
 */
public class CmsLicenseTest {

	// CmsLicenseV4.CMS_KEY, the CMS application
	private static final String CMS_APP = "B2713E72CB38D775ED30CEB0144CE8D134C8BE46";
	private static final String RECORD = "14E3355DA623FD80DD32BCE172103E0F6076CCCC";

	private Connection m_conn;

	@Before
	public void setUp() throws SQLException {
		// Closing this single connection in tearDown discards the in-memory database, so every
		// test starts again from portal.sql.
		m_conn = DriverManager.getConnection("jdbc:h2:mem:portal;INIT=RUNSCRIPT FROM 'classpath:portal.sql'");
		ContextConnection.set(new JdbcConnection(m_conn));
		GroovyPortalInfo.setPortalName("server/E65DEFD31E66CAFD7E7E596A0CCFD5E28A41153F");
	}

	@After
	public void tearDown() throws SQLException {
		// Cleared so that a later test sees no portal unless its own setUp sets one again.
		ContextConnection.set(null);
		GroovyPortalInfo.setPortalName(null);
		m_conn.close();
	}

	private void sql(String p_strSql) throws SQLException {
		try (Statement l_stmt = m_conn.createStatement()) {
			l_stmt.execute(p_strSql);
		}
	}

	/**
	 * Both flags go into the SQL as literals, so callers pass TRUE, FALSE or NULL unquoted.
	 */
	private void addPages(int p_intAmount, String p_strPublished, String p_strIntern) throws SQLException {
		for (int i = 0; i < p_intAmount; i++) {
			sql("INSERT INTO CMS3_PAGES (B_PUBLISHED, B_CMS3INTERNPAGE) VALUES (" + p_strPublished + ", " + p_strIntern + ")");
		}
	}

	/**
	 * The key is inserted unquoted, so callers pass a quoted literal or NULL; every row offers 25
	 * pages and starts activated.
	 */
	private void addLicenseKey(String p_strId, String p_strType, String p_strKey) throws SQLException {
		sql("INSERT INTO CMS3_LICENSE_KEYS VALUES ('" + p_strId + "', 'ACTIVATION', 25, " + p_strKey + ", '" + p_strType + "', TRUE)");
	}

	@Test
	public void countsPublishedPagesWithoutInternalOnes() throws SQLException {
		// Expected 3: the two plain pages plus the one whose intern flag is NULL; the internal
		// page and the unpublished page are left out.
		addPages(2, "TRUE", "FALSE");
		addPages(1, "TRUE", "NULL");
		addPages(1, "TRUE", "TRUE");
		addPages(1, "FALSE", "FALSE");
		assertEquals(3, new CmsLicense().getLicensedCmsPages(CMS_APP));
		assertEquals(3, new CmsLicenseV4().getUsedCmsPages());
	}

	@Test
	public void countsAllPages() throws SQLException {
		addPages(2, "TRUE", "FALSE");
		addPages(1, "TRUE", "TRUE");
		addPages(1, "FALSE", "NULL");
		// All four pages count, whatever their flags.
		assertEquals(4, new CmsLicense().getCmsPageTotalAmount(CMS_APP));
		assertEquals(4, new CmsLicenseV4().getCmsPageTotalAmount());
	}

	@Test
	public void applicationWithoutPageDataGroupIsInvalid() throws SQLException {
		CmsLicense l_v3 = new CmsLicense();
		// Given the portal GUID, getLicensedCmsPages returns -1, and the license is invalid and
		// page creation refused.
		assertEquals(-1, l_v3.getLicensedCmsPages("E65DEFD31E66CAFD7E7E596A0CCFD5E28A41153F"));
		assertFalse(l_v3.isValidLicense("E65DEFD31E66CAFD7E7E596A0CCFD5E28A41153F"));
		assertFalse(l_v3.allowCreatePage("E65DEFD31E66CAFD7E7E596A0CCFD5E28A41153F"));
		sql("DELETE FROM LCAPPDG");
		assertFalse(new CmsLicenseV4().isValidLicense());
		assertFalse(new CmsLicenseV4().allowCreatePage());
	}

	@Test
	public void v3LicenseHoldsFivePublishedPages() throws SQLException {
		CmsLicense l_v3 = new CmsLicense();
		// The limit is five: at 4 pages the license is valid and creation allowed, at 5 still
		// valid but creation refused, at 6 invalid.
		addPages(4, "TRUE", "FALSE");
		assertTrue(l_v3.isValidLicense(CMS_APP));
		assertTrue(l_v3.allowCreatePage(CMS_APP));
		addPages(1, "TRUE", "FALSE");
		assertTrue(l_v3.isValidLicense(CMS_APP));
		assertFalse(l_v3.allowCreatePage(CMS_APP));
		addPages(1, "TRUE", "FALSE");
		assertFalse(l_v3.isValidLicense(CMS_APP));
	}

	@Test
	public void v4LicenseHoldsTheLicensedPages() throws SQLException {
		CmsLicenseV4 l_v4 = new CmsLicenseV4();
		// The key does not match, so its 25 pages are not added and the limit stays at five.
		addLicenseKey(RECORD, "1", "'4E7B57D7F32354CDB98C07D930546F66'");
		addPages(4, "TRUE", "FALSE");
		assertTrue(l_v4.isValidLicense());
		assertTrue(l_v4.allowCreatePage());
		addPages(1, "TRUE", "FALSE");
		assertTrue(l_v4.isValidLicense());
		assertFalse(l_v4.allowCreatePage());
		addPages(1, "TRUE", "FALSE");
		assertFalse(l_v4.isValidLicense());
	}

	@Test
	public void licenseKeysThatDoNotMatchAddNoPages() throws SQLException {
		// A lowercase key, a type 2 row and a NULL key all leave the total at the base of 5.
		addLicenseKey(RECORD, "1", "'4e7b57d7f32354cdb98c07d930546f66'");
		addLicenseKey("7713117039AC1690A5507FCE66A9A7B9F350BE14", "2", "'2A65CAA7E349F4A59BD97BDF6E646918'");
		addLicenseKey("C9D767EB3A5D0418AFDFCE2074C6C49FD8466ABE", "1", "NULL");
		assertEquals(5, new CmsLicenseV4().getTotalLicensedPages());
	}

	@Test
	public void checkLicenseKeyStoresThatTheKeyDoesNotMatch() throws SQLException {
		addLicenseKey(RECORD, "1", "'4E7B57D7F32354CDB98C07D930546F66'");
		// The row was inserted activated, so reading FALSE afterwards shows that checkLicenseKey
		// wrote its result back.
		new CmsLicenseV4().checkLicenseKey(RECORD);
		try (Statement l_stmt = m_conn.createStatement(); ResultSet l_rs = l_stmt.executeQuery("SELECT B_CMS3ACTIVATED FROM CMS3_LICENSE_KEYS")) {
			assertTrue(l_rs.next());
			assertFalse(l_rs.getBoolean(1));
		}
	}

	@Test
	public void developmentModeUsesTheDummyLicenseKeys() {
		// With no connection and no portal name set, the total is still 5 and checkLicenseKey must
		// return without throwing.
		ContextConnection.set(null);
		GroovyPortalInfo.setPortalName(null);
		CmsLicenseV4 l_v4 = new CmsLicenseV4();
		assertEquals(5, l_v4.getTotalLicensedPages());
		l_v4.checkLicenseKey(RECORD);
	}

}
