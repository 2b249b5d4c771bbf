/*
 * Holds one company's Axapta JDBC settings, read from an XML element and written back to one: the
 * names of the tables for accounts, debitors, creditors, cost centers and booking values, plus an
 * optional cost center column, entry date column and dimension code. Each ICDebitorConfig and
 * ICCreditorConfig child element becomes an entry in a config array. doValidate2 validates every
 * entry with its tab name and index, and fillXMLElement2 writes all attributes and the non-empty
 * entries back.
 */
package com.calnolio.summa.parser.axapta;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.List;

import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class AxaptaJDBCParserCompanyConfig extends JDBCParserCompanyConfig {

	/**
	 * Passed to each entry's validate together with its index.
	 */
	private static final String debitorsTabName = "tabDebitors";
	private static final String creditorsTabName = "tabCreditors";
	
	private String accountsTableName;
	private String debitorsTableName;
	private String creditorsTableName;
	private String costCentersTableName;
	private String bookingValuesTableName;
	private String debitorBookingValuesTableName;
	private String creditorBookingValuesTableName;
	/**
	 * The three defaults below stay in place when the XML lacks the attribute. fillXMLElement2
	 * always writes them, so after one write they are stated explicitly.
	 */
	private String costCenterColumnName = "DIMENSION";
	private String entryDateColumnName = "CREATEDDATE";
	private String costCenterDimensionCode = "0";
	private boolean loadProfitCenters;
	/**
	 * Starts empty, so validation and writing work when the element has no such children.
	 */
	private ICDebitorCreditorConfig[] debitorConfigs = new ICDebitorCreditorConfig[0];
	private ICDebitorCreditorConfig[] creditorConfigs = new ICDebitorCreditorConfig[0];

	@SuppressWarnings("unchecked")
	AxaptaJDBCParserCompanyConfig(LNElement xmlElement) {
		super(xmlElement);
		this.accountsTableName = XMLUtil.getString(xmlElement, "tableName_Sachkonten");
		this.debitorsTableName = XMLUtil.getString(xmlElement, "tableName_Debitoren");
		this.creditorsTableName = XMLUtil.getString(xmlElement, "tableName_Kreditoren");
		this.costCentersTableName = XMLUtil.getString(xmlElement, "tableName_Kostenstellen");
		this.bookingValuesTableName = XMLUtil.getString(xmlElement, "tableName_Buchungswerte");
		this.debitorBookingValuesTableName = XMLUtil.getString(xmlElement, "tableName_DebitorenBuchungswerte");
		this.creditorBookingValuesTableName = XMLUtil.getString(xmlElement, "tableName_KreditorenBuchungswerte");
		
		if (XMLUtil.containsAttribute(xmlElement, "columnName_Kostenstelle")) {
			this.costCenterColumnName = XMLUtil.getString(xmlElement, "columnName_Kostenstelle");
		}
		
		if (XMLUtil.containsAttribute(xmlElement, "columnName_Erfassungsdatum")) {
			this.entryDateColumnName = XMLUtil.getString(xmlElement, "columnName_Erfassungsdatum");
		}

		if (XMLUtil.containsAttribute(xmlElement, "dimensionCode_Kostenstelle")) {
			this.costCenterDimensionCode = XMLUtil.getString(xmlElement, "dimensionCode_Kostenstelle");
		}
		
		// Defaults to true when the attribute is missing.
		this.loadProfitCenters = XMLUtil.getBoolean(xmlElement, "loadProfitCenters", true);
	
		// The double cast turns the raw list from getChildren into a typed list. addToArray grows
		// the array by one for each child, keeping document order.
		for (LNElement debitorCreditorConfig : (List<LNElement>) (List) xmlElement.getChildren("ICDebitorConfig")) {
			this.debitorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(this.debitorConfigs, new ICDebitorCreditorConfig(debitorCreditorConfig), new ICDebitorCreditorConfig[0]);
		}

		for (LNElement debitorCreditorConfig : (List<LNElement>) (List) xmlElement.getChildren("ICCreditorConfig")) {
			this.creditorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(this.creditorConfigs, new ICDebitorCreditorConfig(debitorCreditorConfig), new ICDebitorCreditorConfig[0]);
		}
	}

	@Override
	protected void doValidate2() throws ValidationException {
		// The index i goes along with the tab name so a failure can point to the entry it came
		// from.
		for (int i = 0; i < this.debitorConfigs.length; ++i) {
			this.debitorConfigs[i].validate(debitorsTabName, i);
		}

		for (int i = 0; i < this.creditorConfigs.length; ++i) {
			this.creditorConfigs[i].validate(creditorsTabName, i);
		}
	}

	@Override
	protected void fillXMLElement2(LNElement element) {
		element.setAttribute("tableName_Sachkonten", XMLUtil.toString(this.accountsTableName));
		element.setAttribute("tableName_Debitoren", XMLUtil.toString(this.debitorsTableName));
		element.setAttribute("tableName_Kreditoren", XMLUtil.toString(this.creditorsTableName));
		element.setAttribute("tableName_Kostenstellen", XMLUtil.toString(this.costCentersTableName));
		element.setAttribute("tableName_Buchungswerte", XMLUtil.toString(this.bookingValuesTableName));
		element.setAttribute("tableName_KreditorenBuchungswerte", XMLUtil.toString(this.creditorBookingValuesTableName));
		element.setAttribute("tableName_DebitorenBuchungswerte", XMLUtil.toString(this.debitorBookingValuesTableName));
		element.setAttribute("columnName_Kostenstelle", XMLUtil.toString(this.costCenterColumnName));
		element.setAttribute("columnName_Erfassungsdatum", XMLUtil.toString(this.entryDateColumnName));
		element.setAttribute("dimensionCode_Kostenstelle", XMLUtil.toString(this.costCenterDimensionCode));
		element.setAttribute("loadProfitCenters", XMLUtil.toString(this.loadProfitCenters));
		
		// Entries that report isEmpty are not written. They are still validated in doValidate2,
		// but after a write and a reread they are gone.
		for (ICDebitorCreditorConfig debitorConfig : this.debitorConfigs) {
			if (!debitorConfig.isEmpty()) {
				element.addChild(debitorConfig.getXMLElement("ICDebitorConfig"));
			}
		}

		for (ICDebitorCreditorConfig creditorConfig : this.creditorConfigs) {
			if (!creditorConfig.isEmpty()) {
				element.addChild(creditorConfig.getXMLElement("ICCreditorConfig"));
			}
		}
	}
	
	/**
	 * The package-private getters feed the Axapta loaders; the detail loader's query uses the
	 * booking values table, the accounts table and the cost center column name.
	 */
	String getAccountsTableName() {
		return this.accountsTableName;
	}
	
	String getDebitorsTableName() {
		return this.debitorsTableName;
	}

	public String getTableName_Kreditoren() {
		return this.creditorsTableName;
	}

	String getCostCentersTableName() {
		return this.costCentersTableName;
	}
	
	String getBookingValuesTableName() {
		return this.bookingValuesTableName;
	}

	String getDebitorBookingValuesTableName() {
		return this.debitorBookingValuesTableName;
	}

	String getCreditorBookingValuesTableName() {
		return this.creditorBookingValuesTableName;
	}
	
	String getCostCenterDimensionCode() {
		return this.costCenterDimensionCode;
	}

	String getCostCenterColumnName() {
		return costCenterColumnName;
	}

	String getEntryDateColumnName() {
		return entryDateColumnName;
	}

	boolean isLoadProfitCenters() {
		return loadProfitCenters;
	}

}
