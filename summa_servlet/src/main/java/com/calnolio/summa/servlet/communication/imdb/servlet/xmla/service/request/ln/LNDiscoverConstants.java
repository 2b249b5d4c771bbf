/*
 * Holds the column names shared by the discover rowsets. getRestrictions matches the request's
 * restriction keys against these names exactly, so changing a value changes both the column header
 * and the key a client must send.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

public class LNDiscoverConstants {

	public static final String OID = "OID";

	public static final String NAME = "NAME";

	public static final String TYPE = "TYPE";

	public static final String FIRST_NAME = "FIRST_NAME";

	public static final String LAST_NAME = "LAST_NAME";

	public static final String IS_KERBEROS = "IS_KERBEROS";

	/**
	 * Names the restriction that selects the tree or model for the node and value-holder rowsets.
	 */
	public static final String SECTION_OID = "SECTION_OID";

	/**
	 * Holds -1 where an element has no parent.
	 */
	public static final String PARENT_OID = "PARENT_OID";

	public static final String TIME_LEVEL_OID = "TIME_LEVEL_OID";

	public static final String LEGAL_ENTITY_OID = "LEGAL_ENTITY_OID";

	public static final String CHILD_INDEX = "CHILD_INDEX";

	public static final String SOURCE_NAME = "SOURCE_NAME";

	public static final String SOURCE_TYPE = "SOURCE_TYPE";

	public static final String TARGET_ACCOUNT_OID = "TARGET_ACCOUNT_OID";

	public static final String TARGET_ACCOUNT_NAME = "TARGET_ACCOUNT_NAME";

	public static final String TARGET_ACCOUNT_HIERARCHY_OID = "TARGET_ACCOUNT_HIERARCHY_OID";

	public static final String MAPPING_TABLE_NAME = "MAPPING_TABLE_NAME";

	public static final String MAPPING_TABLE_OID = "MAPPING_TABLE_OID";
}
