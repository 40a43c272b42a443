// Stand-in for the Intrexx portal's JDBC connection: wraps a java.sql.Connection.
package de.uplanet.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JdbcConnection {

	private final Connection m_conn;

	public JdbcConnection(Connection p_conn){
		m_conn = p_conn;
	}

	public PreparedStatement prepareStatement(String p_strSql) throws SQLException {
		return m_conn.prepareStatement(p_strSql);
	}

}
