/*
 * Company config for HMD that adds two table names. They are read from the XML element and written
 * back under the same attribute keys, tableName_SachkontenStamm and tableName_KostenstellenStamm,
 * so both values survive a round trip.
 */
package com.calnolio.summa.parser.hmd;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * ParserCompanyConfig implementation for HMD parser.
 */
public class HMDJDBCParserCompanyConfig extends JDBCParserCompanyConfig {

	private String accountTableName;
	private String costCenterTableName;

	HMDJDBCParserCompanyConfig(LNElement element) {
		super(element);
		this.accountTableName = XMLUtil.getString(element,
				"tableName_SachkontenStamm");
		this.costCenterTableName = XMLUtil.getString(element,
				"tableName_KostenstellenStamm");
	}

	/**
	 * Adds no checks beyond the base class, so either table name may be absent.
	 */
	@Override
	protected void doValidate2() throws ValidationException {
	}

	@Override
	protected void fillXMLElement2(LNElement element) {
		// Written with the same keys the constructor reads.
		element.setAttribute("tableName_SachkontenStamm", XMLUtil.toString(this
				.getAccountTableName()));
		element.setAttribute("tableName_KostenstellenStamm", XMLUtil
				.toString(this.getCostCenterTableName()));
	}

	String getAccountTableName() {
		return accountTableName;
	}

	String getCostCenterTableName() {
		return costCenterTableName;
	}
}
