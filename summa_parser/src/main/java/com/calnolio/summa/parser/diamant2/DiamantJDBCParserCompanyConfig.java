/*
 * Holds one company's Diamant settings. These are the six table names the detail query joins, the
 * HGB/IFRS code that picks the query shape, the valuation level, the loading flags and the
 * intercompany debitor/creditor lists. A config is built either with fixed defaults for a company
 * or from a stored XML element. doValidate2 checks it and fillXMLElement2 writes it back. The
 * premium flag gates the cost-unit flag, the intercompany flags and the IC lists: when it is false
 * they are neither read from XML, validated nor written.
 */
package com.calnolio.summa.parser.diamant2;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class DiamantJDBCParserCompanyConfig extends JDBCParserCompanyConfig {

	// internal name of tab for i18n
	private static final String debitorTabName = "tabDebitors";
	/**
	 * Tab and field identifiers passed to ValidationException and to each IC config's validate, so
	 * an error names where it belongs.
	 */
	private static final String creditorTabName = "tabCreditors";
	private static final String intercompanyTabName = "tabIntercompany";
	private static final String intercompanyFieldName = "fieldIC";

	private String accountTable;
	private String costCenterTable;
	private String bookingTable;
	private String koreTable;
	private String legalEntityTable;
	private String documentTable;
	private String hgbIfrsCode;
	/**
	 * "Rohdaten" in both constructors; from XML it is replaced only when the valuationLevel
	 * attribute exists.
	 */
	private String valuationLevel;

	private boolean loadProfitCenters;
	private boolean useIntercompany;
	/**
	 * Stored in XML under the attribute generalUmkehrung.
	 */
	private boolean reverseSigns;
	private boolean loadCostUnits;
	private boolean useIcDebitorCreditorSplit;

	/**
	 * Both constructors start these as empty arrays rather than null, so the validation and
	 * writing loops run without null checks.
	 */
	private ICDebitorCreditorConfig[] icDebitorConfigs;
	private ICDebitorCreditorConfig[] icCreditorConfigs;

	// this parser has additional features in a premium edition
	private boolean premiumEdition;

	// default for new configs
	DiamantJDBCParserCompanyConfig(Company company) {

		super(company);

		this.accountTable = "konto";
		this.costCenterTable = "kstktr";
		this.bookingTable = "buchung";
		this.koreTable = "koredaten";
		this.legalEntityTable = "FiSktoRechtskreis";
		this.documentTable = "beleg";
		this.hgbIfrsCode = "";
		this.valuationLevel = "Rohdaten";
		this.loadProfitCenters = true;

		this.useIntercompany = true;
		this.reverseSigns = false;

		// premium
		this.loadCostUnits = false;
		this.useIcDebitorCreditorSplit = false;
		this.icDebitorConfigs = new ICDebitorCreditorConfig[0];
		this.icCreditorConfigs = new ICDebitorCreditorConfig[0];
		// New configs start as premium, so all gated settings are read, validated and written for
		// them.
		this.premiumEdition = true;
	}

	// from XML configuration
	DiamantJDBCParserCompanyConfig(LNElement xmlElement) {

		super(xmlElement);
		// defaults for values that are not always read
		this.valuationLevel = "Rohdaten";
		this.useIntercompany = true;
		this.icDebitorConfigs = new ICDebitorCreditorConfig[0];
		this.icCreditorConfigs = new ICDebitorCreditorConfig[0];

		// Table names are read without a fallback, unlike the boolean attributes below, which pass
		// explicit defaults.
		this.accountTable = XMLUtil.getString(xmlElement, "tableName_Konto");
		this.costCenterTable = XMLUtil
				.getString(xmlElement, "tableName_KstKtr");
		this.bookingTable = XMLUtil.getString(xmlElement, "tableName_Buchung");
		this.koreTable = XMLUtil.getString(xmlElement, "tableName_KoreDaten");
		this.legalEntityTable = XMLUtil.getString(xmlElement,
				"tableName_Rechtskreis");
		this.documentTable = XMLUtil.getString(xmlElement, "tableName_Beleg");
		this.loadProfitCenters = XMLUtil.getBoolean(xmlElement, "loadProfitCenters", true);
		this.reverseSigns = XMLUtil.getBoolean(xmlElement, "generalUmkehrung", false);
		this.hgbIfrsCode = XMLUtil.getString(xmlElement, "hgbIfrsKennzeichen");

		if (XMLUtil.containsAttribute(xmlElement, "valuationLevel")) {
			this.valuationLevel = XMLUtil
					.getString(xmlElement, "valuationLevel");
		}
		// A missing isPremiumEdition reads as true; fillXMLElement2 does not write this attribute.
		this.premiumEdition = XMLUtil.getBoolean(xmlElement, "isPremiumEdition", true);

		if (this.premiumEdition) {
			// Each ICDebitorConfig or ICCreditorConfig child element becomes one entry; the cast
			// assumes getChildren yields LNElements.
			for (LNElement element : (List<LNElement>) xmlElement.getChildren("ICDebitorConfig")) {
				this.icDebitorConfigs = ArrayUtil
						.addToArray(this.icDebitorConfigs,
								new ICDebitorCreditorConfig(element),
								new ICDebitorCreditorConfig[0]);
			}
			for (LNElement element : (List<LNElement>) xmlElement.getChildren("ICCreditorConfig")) {
				this.icCreditorConfigs = ArrayUtil
						.addToArray(this.icCreditorConfigs,
								new ICDebitorCreditorConfig(element),
								new ICDebitorCreditorConfig[0]);
			}
			this.loadCostUnits = XMLUtil.getBoolean(xmlElement, "loadCostUnits", false);
			this.useIcDebitorCreditorSplit = XMLUtil.getBoolean(xmlElement, "useICDebKredAufriss", false);
			// Outside premium these three keep their defaults: no cost units, no split,
			// intercompany on.
			this.useIntercompany = XMLUtil.getBoolean(xmlElement, "useIntercompany", true);
		}
	}

	@Override
    protected void doValidate2() throws ValidationException {

		// Non-premium configs pass without any check.
		if (premiumEdition) {

			for (int i = 0; i < icDebitorConfigs.length; i++) {
				icDebitorConfigs[i].validate(debitorTabName, i);
			}
			for (int i = 0; i < icCreditorConfigs.length; i++) {
				icCreditorConfigs[i].validate(creditorTabName, i);
			}
			// validate flag combinations
			if (useIntercompany && useIcDebitorCreditorSplit) {
				throw new ValidationException(
						intercompanyTabName,
						intercompanyFieldName,
						UIText
								.DE("Sie haben sowohl den Import aller Debitoren/Kreditoren ausgewählt, als auch den Import lediglich auf die Intercompany-Debitoren/Kreditoren eingeschränkt. Bitte passen Sie Ihre Konfiguration an!"));
			}
			// A split with no IC entries fails; one debitor or one creditor entry is enough.
			if (useIcDebitorCreditorSplit) {
				if (getIcCreditorConfigs().length == 0
						&& getIcDebitorConfigs().length == 0) {
					throw new ValidationException(
							intercompanyTabName,
							intercompanyFieldName,
							UIText
									.DE("Sie haben den Import der Intercompany-Debitoren/Kreditoren ausgewählt, aber weder IC-Debitoren noch IC-Kreditoren angegeben. Bitte passen Sie Ihre Konfiguration an!"));
				}
			}
		}
	}

	// writes the configuration back to XML
	@Override
    protected void fillXMLElement2(LNElement xmlElement) {

		// Attribute names must match those read in the XML constructor so a written config loads
		// back the same way.
		xmlElement.setAttribute("tableName_Konto", XMLUtil.toString(accountTable));
		xmlElement.setAttribute("tableName_KstKtr", XMLUtil
				.toString(costCenterTable));
		xmlElement
				.setAttribute("tableName_Buchung", XMLUtil.toString(bookingTable));
		xmlElement.setAttribute("tableName_KoreDaten", XMLUtil
				.toString(koreTable));
		xmlElement.setAttribute("tableName_Rechtskreis", XMLUtil
				.toString(legalEntityTable));
		xmlElement.setAttribute("tableName_Beleg", XMLUtil
				.toString(documentTable));
		xmlElement.setAttribute("loadProfitCenters", XMLUtil
				.toString(loadProfitCenters));
		xmlElement.setAttribute("generalUmkehrung", XMLUtil
				.toString(reverseSigns));
		xmlElement.setAttribute("valuationLevel", XMLUtil
				.toString(valuationLevel));
		xmlElement.setAttribute("hgbIfrsKennzeichen", XMLUtil
				.toString(hgbIfrsCode));

		if (premiumEdition) {
			xmlElement.setAttribute("loadCostUnits", XMLUtil
					.toString(loadCostUnits));
			xmlElement.setAttribute("useIntercompany", XMLUtil
					.toString(useIntercompany));
			xmlElement.setAttribute("useICDebKredAufriss", XMLUtil
					.toString(useIcDebitorCreditorSplit));
			for (ICDebitorCreditorConfig config : icDebitorConfigs) {
				// Empty IC entries are dropped on write, so a reloaded config can hold fewer
				// entries than the one in memory.
				if (!config.isEmpty()) {
					xmlElement.addChild(config
							.getXMLElement("ICDebitorConfig"));
				}
			}
			for (ICDebitorCreditorConfig config : icCreditorConfigs) {
				if (!config.isEmpty()) {
					xmlElement.addChild(config
							.getXMLElement("ICCreditorConfig"));
				}
			}
		}
	}

	String getAccountTable() {
		return accountTable;
	}

	String getCostCenterTable() {
		return costCenterTable;
	}

	String getBookingTable() {
		return bookingTable;
	}

	String getKoreTable() {
		return koreTable;
	}

	String getLegalEntityTable() {
		return legalEntityTable;
	}

	String getDocumentTable() {
		return documentTable;
	}

	String getHgbIfrsCode() {
		return hgbIfrsCode;
	}

	String getValuationLevel() {
		return valuationLevel;
	}

	/**
	 * The only setter here; all other settings change only through the constructors.
	 */
	public void setValuationLevel(String valuationLevel) {
		this.valuationLevel = valuationLevel;
	}

	ICDebitorCreditorConfig[] getIcDebitorConfigs() {
		return icDebitorConfigs;
	}

	ICDebitorCreditorConfig[] getIcCreditorConfigs() {
		return icCreditorConfigs;
	}

	boolean isLoadProfitCenters() {
		return loadProfitCenters;
	}

	boolean isReverseSigns() {
		return reverseSigns;
	}

	boolean isLoadCostUnits() {
		return loadCostUnits;
	}

}
