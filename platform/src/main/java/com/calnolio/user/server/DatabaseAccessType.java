package com.calnolio.user.server;

/**
 * The kind of client a database login comes from; licences and permissions can differ by kind.
 */
public enum DatabaseAccessType {
	/** The desktop client. */
	LOGIN_CLIENT,
	/** The Excel add-in. */
	LOGIN_EXCEL_CLIENT,
	/** Other clients, e.g. XMLA/OLAP tools. */
	LOGIN_ALTERNATIVE_CLIENT,
	/** Web service (SOAP) clients. */
	LOGIN_WEB_SERVICE_CLIENT,
	/** The web client. */
	LOGIN_WEB_CLIENT
}
