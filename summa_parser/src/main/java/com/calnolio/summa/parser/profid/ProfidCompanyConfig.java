/*
 * Holds the Profid-specific settings of one company in the parser configuration: the database
 * table names, a flag, debitor and creditor IC account configs, and profit center ranges. The
 * constructor reads every value from an XML element, and fillXMLElement2 writes them back under
 * the same attribute and child names, so a written element can be read again. doValidate2 checks
 * each IC config. The row loaders in this package read the table names and IC configs through
 * package-private getters when they build their SQL and fill their rows.
 */
package com.calnolio.summa.parser.profid;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.Ranges;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.List;

import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Company configuration for the Profid JDBC parser.
 */
public class ProfidCompanyConfig extends JDBCParserCompanyConfig{
    
	/**
	 * This tab name is passed, together with the array index, to the validate call of each debitor
	 * config; creditor configs get creditorTabName instead.
	 */
	private static final String debitorTabName = "tabDebitors";
	private static final String creditorTabName = "tabCreditors";
	
    /**
     * Each table name falls back to "???" when its attribute is missing, and no check here rejects
     * that value, so it reaches the SQL built by the row loaders unchanged.
     */
    private final String sachkontenTableName;
	private final String kostenstellenTableName;
	private final String sachkontensaldenTableName;
	private final String sachkontenbewegungenTableName;
	private final String debitorensaldenTableName;
	private final String kreditorensaldenTableName;
	/**
	 * Defaults to true when the isUseICDebCredAufriss attribute is absent.
	 */
	private final boolean useICDebCredAufriss;
	
	/**
	 * These two arrays are not final because the constructor replaces them once per XML child;
	 * both start empty, so they are never null after construction.
	 */
	private ICDebitorCreditorConfig[] icDebitorConfigs;
	private ICDebitorCreditorConfig[] icCreditorConfigs;
	private final Ranges profitCenterRanges;

	@Override
	protected void doValidate2() throws ValidationException {
		// Debitor configs are validated before creditor configs, and the first ValidationException
		// ends the loop and propagates, so later entries are not checked.
		for (int i=0; i<this.icDebitorConfigs.length; i++) {
			icDebitorConfigs[i].validate(debitorTabName, i);
		}
		for (int i=0; i<this.icCreditorConfigs.length; i++) {
			icCreditorConfigs[i].validate(creditorTabName, i);
		}
	}
    /**
     * Create a new config object from the given XML element. The config object
     * does not check the correctness of the values.
     * @param xmlElement XML element that contains the data for the config object.
     */
    ProfidCompanyConfig(LNElement xmlElement){
		super(xmlElement);
		// The "???" default keeps a missing attribute from leaving the field null.
		this.sachkontenTableName = XMLUtil.getString(xmlElement, "tableName_Sachkonten", "???");
		this.kostenstellenTableName = XMLUtil.getString(xmlElement, "tableName_Kostenstellen", "???");
		this.sachkontensaldenTableName = XMLUtil.getString(xmlElement, "tableName_Sachkontensalden", "???");
		this.sachkontenbewegungenTableName = XMLUtil.getString(xmlElement, "tableName_Sachkontenbewegungen", "???");
		this.debitorensaldenTableName = XMLUtil.getString(xmlElement, "tableName_Debitorensalden", "???");
		this.kreditorensaldenTableName = XMLUtil.getString(xmlElement, "tableName_Kreditorensalden", "???");
		// When the attribute is absent the value is true, so a config written before the flag
		// existed reads as enabled.
		this.useICDebCredAufriss = XMLUtil.getBoolean(xmlElement, "isUseICDebCredAufriss", true);

		// Starting from an empty array means a company with no ICDebitorConfig children still has
		// a usable zero-length array.
		this.icDebitorConfigs = new ICDebitorCreditorConfig[0];
		// The cast through the raw List gives typed access to the child elements. Each child
		// becomes one config, appended in document order, and the field is reassigned to the array
		// that addToArray returns.
		for (LNElement el : (List<LNElement>) (List) xmlElement.getChildren("ICDebitorConfig")) {
			this.icDebitorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(
					this.icDebitorConfigs, 
					new ICDebitorCreditorConfig(el),
					new ICDebitorCreditorConfig[0]);
		}

		this.icCreditorConfigs = new ICDebitorCreditorConfig[0];
		for (LNElement el : (List<LNElement>) (List) xmlElement.getChildren("ICCreditorConfig")) {
			this.icCreditorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(
					this.icCreditorConfigs, 
					new ICDebitorCreditorConfig(el),
					new ICDebitorCreditorConfig[0]);
		}
		// Built from the ProfitCenterRanges child. fillXMLElement2 always writes this child back.
		this.profitCenterRanges = new Ranges(xmlElement.getChild("ProfitCenterRanges"));
	}

	@Override
	protected void fillXMLElement2(LNElement xmlElement) {
		// These attribute names must match those read in the constructor; otherwise a saved config
		// would reload with "???" or default values.
		xmlElement.setAttribute("tableName_Sachkonten",XMLUtil.toString(this.sachkontenTableName));
		xmlElement.setAttribute("tableName_Kostenstellen",XMLUtil.toString(this.kostenstellenTableName));
		xmlElement.setAttribute("tableName_Sachkontensalden",XMLUtil.toString(this.sachkontensaldenTableName));
		xmlElement.setAttribute("tableName_Sachkontenbewegungen",XMLUtil.toString(this.sachkontenbewegungenTableName));
		xmlElement.setAttribute("tableName_Debitorensalden",XMLUtil.toString(this.debitorensaldenTableName));
		xmlElement.setAttribute("tableName_Kreditorensalden",XMLUtil.toString(this.kreditorensaldenTableName));
		xmlElement.setAttribute("isUseICDebCredAufriss",XMLUtil.toString(this.useICDebCredAufriss));
		// Empty IC configs are skipped when writing, but the constructor keeps every child it
		// reads. A load, save and reload cycle can therefore shrink the arrays and shift the
		// indexes that validation reports.
		for (ICDebitorCreditorConfig config : this.icDebitorConfigs)
			if (!config.isEmpty())
				xmlElement.addChild(config.getXMLElement("ICDebitorConfig"));
		for (ICDebitorCreditorConfig config : this.icCreditorConfigs)
			if (!config.isEmpty())
				xmlElement.addChild(config.getXMLElement("ICCreditorConfig"));
		xmlElement.addChild(this.profitCenterRanges.getXMLElement("ProfitCenterRanges"));
	}


	/**
	 * @return Returns the sachkontenTableName.
	 */
	String getSachkontenTableName() {
		return sachkontenTableName;
	}

	/**
	 * @return Returns the kostenstellenTableName.
	 */
	String getKostenstellenTableName() {
		return kostenstellenTableName;
	}

	/**
	 * @return Returns the sachkontensaldenTableName.
	 */
	String getSachkontensaldenTableName() {
		return sachkontensaldenTableName;
	}

	/**
	 * @return Returns the sachkontenbewegungenTableName.
	 */
	String getSachkontenbewegungenTableName() {
		return sachkontenbewegungenTableName;
	}

	/**
	 * @return Returns the debitorensaldenTableName.
	 */
	String getDebitorensaldenTableName() {
		return debitorensaldenTableName;
	}

	/**
	 * @return Returns the kreditorensaldenTableName.
	 */
	String getKreditorensaldenTableName() {
		return kreditorensaldenTableName;
	}

	/**
	 * @return Returns the icDebitorConfigs.
	 */
	ICDebitorCreditorConfig[] getICDebitorConfigs() {
		// Returns the internal array itself, so any change a caller makes to an element changes
		// this config.
		return this.icDebitorConfigs;
	}

	/**
	 * @return Returns the icCreditorConfigs.
	 */
	ICDebitorCreditorConfig[] getICCreditorConfigs() {
		return this.icCreditorConfigs;
	}

	/**
	 * @return Returns the profitCenterRanges
	 */
	Ranges getProfitCenterRanges() {
		return this.profitCenterRanges;
	}

	/**
	 * @return the useICDebCredAufriss
	 */
	boolean isUseICDebCredAufriss() {
		return useICDebCredAufriss;
	}

}
