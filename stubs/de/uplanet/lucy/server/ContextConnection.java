// Stand-in for the Intrexx portal's context connection: the database connection of the current
// processing context, as the portal sets it; null while none is set, as outside a portal.
package de.uplanet.lucy.server;

import de.uplanet.jdbc.JdbcConnection;

public class ContextConnection {

	private static JdbcConnection ms_conn;

	public static JdbcConnection get(){
		return ms_conn;
	}

	public static void set(JdbcConnection p_conn){
		ms_conn = p_conn;
	}

}
