package com.calnolio.lisa.jdbc;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How to reach a database over JDBC: driver class, URL, credentials, and the schema and
 * catalog that table names are qualified with (either may be empty).
 */
public class JDBCDatabaseConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String driverJavaClassName;
	private String url;
	private String userName;
	private String password;
	private String schemaName;
	private String catalogName;

	public JDBCDatabaseConfig() {
		this(null, null, null, null);
	}

	public JDBCDatabaseConfig(@Nullable String driverJavaClassName, @Nullable String url, @Nullable String userName,
			@Nullable String password) {
		this(driverJavaClassName, url, userName, password, null, null);
	}

	public JDBCDatabaseConfig(@Nullable String driverJavaClassName, @Nullable String url, @Nullable String userName,
			@Nullable String password, @Nullable String schemaName, @Nullable String catalogName) {
		this.driverJavaClassName = driverJavaClassName;
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.schemaName = schemaName;
		this.catalogName = catalogName;
	}

	/** A new, not yet opened connection for this configuration (for Oracle URLs an Oracle one). */
	@NotNull
	public JDBCConnection createConnection() {
		return url != null && url.startsWith(OracleJDBCConnection.URL_PREFIX) ? new OracleJDBCConnection(this)
				: new JDBCConnection(this);
	}

	@Nullable
	public String getDriverJavaClassName() {
		return driverJavaClassName;
	}

	@Nullable
	public String getUrl() {
		return url;
	}

	@Nullable
	public String getUserName() {
		return userName;
	}

	@Nullable
	public String getPassword() {
		return password;
	}

	@Nullable
	public String getSchemaName() {
		return schemaName;
	}

	@Nullable
	public String getCatalogName() {
		return catalogName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		JDBCDatabaseConfig c = (JDBCDatabaseConfig) o;
		return Objects.equals(driverJavaClassName, c.driverJavaClassName) && Objects.equals(url, c.url)
				&& Objects.equals(userName, c.userName) && Objects.equals(password, c.password)
				&& Objects.equals(schemaName, c.schemaName) && Objects.equals(catalogName, c.catalogName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(driverJavaClassName, url, userName, schemaName, catalogName);
	}

	/** Without the password. */
	@Override
	public String toString() {
		return "JDBCDatabaseConfig[" + driverJavaClassName + ", " + url + ", " + userName + ", schema=" + schemaName
				+ ", catalog=" + catalogName + "]";
	}
}
