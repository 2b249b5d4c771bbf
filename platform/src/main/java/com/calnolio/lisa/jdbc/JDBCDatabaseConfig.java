package com.calnolio.lisa.jdbc;

import com.calnolio.lisa.util.ValidationException;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.i18n.UIText;
import ln.xml.LNElement;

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
	/** The session the connection joins, for databases that work with sessions; null for none. */
	private String sessionId;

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

	/**
	 * Reads a configuration as getXMLElement writes it; user name and password are kept encoded
	 * (see ParserJDBCConnection.encode). A null element gives an empty configuration.
	 */
	public JDBCDatabaseConfig(@Nullable LNElement element) {
		if (element != null) {
			driverJavaClassName = element.getAttribute("driverJavaClassName");
			url = element.getAttribute("url");
			userName = ParserJDBCConnection.decode(element.getAttribute("userName"));
			password = ParserJDBCConnection.decode(element.getAttribute("password"));
			schemaName = element.getAttribute("schemaName");
			catalogName = element.getAttribute("catalogName");
			sessionId = element.getAttribute("sessionId");
		}
	}

	/** This configuration as an element of the given name; unset values are left out. */
	@NotNull
	public LNElement getXMLElement(@NotNull String elementName) {
		LNElement element = new LNElement(elementName);
		element.setAttribute("driverJavaClassName", driverJavaClassName);
		element.setAttribute("url", url);
		element.setAttribute("userName", ParserJDBCConnection.encode(userName));
		element.setAttribute("password", ParserJDBCConnection.encode(password));
		element.setAttribute("schemaName", schemaName);
		element.setAttribute("catalogName", catalogName);
		element.setAttribute("sessionId", sessionId);
		return element;
	}

	/**
	 * @throws ValidationException if the driver class or the URL is missing
	 */
	public void validate() throws ValidationException {
		if (driverJavaClassName == null || driverJavaClassName.isBlank()) {
			throw new ValidationException(UIText.DE("Bitte geben Sie die Klasse des JDBC-Treibers an."));
		}
		if (url == null || url.isBlank()) {
			throw new ValidationException(UIText.DE("Bitte geben Sie die JDBC-URL der Datenbank an."));
		}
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

	@Nullable
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * What identifies the database the config reaches, for locking it: the URL with schema and
	 * catalog (the same database for every user).
	 */
	@NotNull
	public String getFinancialWarehouseLockingString() {
		return Objects.toString(url, "") + "|" + Objects.toString(schemaName, "") + "|" + Objects.toString(catalogName, "");
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		JDBCDatabaseConfig c = (JDBCDatabaseConfig) o;
		return Objects.equals(driverJavaClassName, c.driverJavaClassName) && Objects.equals(url, c.url)
				&& Objects.equals(userName, c.userName) && Objects.equals(password, c.password)
				&& Objects.equals(schemaName, c.schemaName) && Objects.equals(catalogName, c.catalogName)
				&& Objects.equals(sessionId, c.sessionId);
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
