/*
 * Namespace constants for XML for Analysis messages and the schemas they refer to. Restriction
 * uses the rowset namespace.
 */
package com.calnolio.lisa.olap.xmla;

import ln.xml.LNNamespace;

/**
 * The namespaces of XML for Analysis messages.
 */
public final class XMLAConstants {

	/**
	 * The four XMLA namespaces have an empty first argument, while the engine, SQL and XSD
	 * namespaces carry "ddl", "sql" and "xsd".
	 */
	public static final LNNamespace XMLA_NAMESPACE = new LNNamespace("", "urn:schemas-microsoft-com:xml-analysis");
	public static final LNNamespace XMLA_ROWSET_NAMESPACE = new LNNamespace("", "urn:schemas-microsoft-com:xml-analysis:rowset");
	public static final LNNamespace XMLA_DATASET_NAMESPACE = new LNNamespace("", "urn:schemas-microsoft-com:xml-analysis:mddataset");
	public static final LNNamespace XMLA_EXCEPTION_NAMESPACE = new LNNamespace("", "urn:schemas-microsoft-com:xml-analysis:exception");
	public static final LNNamespace ENGINE_NAMESPACE = new LNNamespace("ddl", "http://schemas.microsoft.com/analysisservices/2003/engine");
	public static final LNNamespace SQL_NAMESPACE = new LNNamespace("sql", "urn:schemas-microsoft-com:xml-sql");
	public static final LNNamespace XSD_NAMESPACE = new LNNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
	/**
	 * Both arguments are empty.
	 */
	public static final LNNamespace EMPTY_NAMESPACE = new LNNamespace("", "");

	private XMLAConstants() {
	}
}
