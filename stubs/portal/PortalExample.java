// Stand-in for the Intrexx portal's part: opens the portal database, sets it as the context connection
// and sets the portal name, as the portal does, then calls the CMS license module and prints its answers.
// Arguments: <jdbc-url> <portal-name> <app-guid> [<licence-record-id> ...]
package portal;

import de.uplanet.jdbc.JdbcConnection;
import de.uplanet.lucy.server.ContextConnection;
import de.uplanet.lucy.server.scripting.groovy.GroovyPortalInfo;
import isi5.intrexx.cms.license.CmsLicense;
import isi5.intrexx.cms.license.CmsLicenseV4;

import java.sql.Connection;
import java.sql.DriverManager;

public class PortalExample {

	public static void main(String[] p_args) throws Exception {
		
		try (Connection l_conn = DriverManager.getConnection(p_args[0])) {
			ContextConnection.set(new JdbcConnection(l_conn));
			GroovyPortalInfo.setPortalName(p_args[1]);
			String l_strAppGuid = p_args[2];
			
			CmsLicenseV4 l_v4 = new CmsLicenseV4();
			for (int i = 3; i < p_args.length; i++) {
				l_v4.checkLicenseKey(p_args[i]);
			}
			
			CmsLicense l_v3 = new CmsLicense();
			System.out.println("v3 published pages: " + l_v3.getLicensedCmsPages(l_strAppGuid));
			System.out.println("v3 total pages: " + l_v3.getCmsPageTotalAmount(l_strAppGuid));
			System.out.println("v3 valid license: " + l_v3.isValidLicense(l_strAppGuid));
			System.out.println("v3 allow create page: " + l_v3.allowCreatePage(l_strAppGuid));
			System.out.println("v4 license name: " + l_v4.getCmsLicenseName());
			System.out.println("v4 license version: " + l_v4.getCmsLicenseVersion());
			System.out.println("v4 license date: " + l_v4.getCmsLicenceDate());
			System.out.println("v4 license change date: " + l_v4.getCmsLicenceChangeDate());
			System.out.println("v4 used pages: " + l_v4.getUsedCmsPages());
			System.out.println("v4 total pages: " + l_v4.getCmsPageTotalAmount());
			System.out.println("v4 licensed pages: " + l_v4.getTotalLicensedPages());
			System.out.println("v4 valid license: " + l_v4.isValidLicense());
			System.out.println("v4 allow create page: " + l_v4.allowCreatePage());
		}
		
	}

}
