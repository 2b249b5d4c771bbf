/*
 * Holds the settings of one company: table names for accounts, profit centers, journal lines and
 * journal memos, number lengths, flags, balance account ranges and jahresabschluss codes. One
 * constructor fills defaults for a company from the legacy company list, and the other reads
 * everything from a company XML element. fillXMLElement2 writes the values under the same names
 * that the XML constructor reads, so changing a name in one place means changing it in the other.
 * doValidate2 rejects a config with no jahresabschluss code. The row loaders read the table names
 * and useSystemCurrency through the package-private getters.
 */
package com.calnolio.summa.parser.sap.businessone;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.Item;
import com.calnolio.summa.parser.util.Ranges;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class SAPBusinessOneJDBCParserCompanyConfig extends JDBCParserCompanyConfig {
	/**
	 * Passed as both the property name and the display name of the validation error.
	 */
	private static final String CODE_PROPERTY_NAME = "jahresabschlusscodes";
	private static final String CODE_DISPLAY_NAME = "jahresabschlusscodes";

	private String accountTableName;
	private String profitCenterTableName;

	private String journalLinesTableName;
	private String journalMemosTableName;

	private int accountNrLength;
	private int profitCenterNrLength;
	private boolean loadProfitCenters;
	private Ranges balanceAccounts;
	private boolean useSystemCurrency;
	private boolean useSegmentAccountNumber;
	/**
	 * Each code is saved as its own jahresabschlussCodes child element.
	 */
	private Item[] jahresabschlussCodes;

	/**
	 * Defaults for companies from the legacy company list: dbo tables, account number length 4,
	 * profit center length 5 and the default jahresabschlussCode, as a config read from XML gets.
	 */
	SAPBusinessOneJDBCParserCompanyConfig(Company company) {
		super(company);

		accountTableName = "dbo.OACT";
		profitCenterTableName = "dbo.OPRC";
		journalLinesTableName = "dbo.JDT1";
		journalMemosTableName = "dbo.OJDT";
		accountNrLength = 4;
		profitCenterNrLength = 5;
		loadProfitCenters = true;
		useSystemCurrency = false;
		useSegmentAccountNumber = false;
		addDefaultJahresabschlussCode();
		balanceAccounts = new Ranges();
	}

	SAPBusinessOneJDBCParserCompanyConfig(LNElement configurationElement) {
		super(configurationElement);

		accountTableName = XMLUtil.getString(configurationElement, "tableName_SachkontenStamm");
		profitCenterTableName = XMLUtil.getString(configurationElement, "tableName_KostenstellenStamm");
		journalLinesTableName = XMLUtil.getString(configurationElement, "tableName_Einzelbewegungen");
		journalMemosTableName = XMLUtil.getString(configurationElement, "tableName_Einzelmemos");
		accountNrLength = XMLUtil.getInteger(configurationElement, "accountNrLength");
		profitCenterNrLength = XMLUtil.getInteger(configurationElement, "profitCenterNrLength");
		// These defaults equal the values the legacy constructor sets, so a missing attribute
		// behaves as it does for a legacy company.
		loadProfitCenters = XMLUtil.getBoolean(configurationElement, "loadProfitCenters", true);
		useSystemCurrency = XMLUtil.getBoolean(configurationElement, "useSystemCurrency", false);
		// Balance account ranges come from a BalanceAccounts child element, not from an attribute,
		// which matches how fillXMLElement2 writes them.
		balanceAccounts = new Ranges(configurationElement.getChild("BalanceAccounts"));
		useSegmentAccountNumber = XMLUtil.getBoolean(configurationElement, "useSegmentAccountNumber", false);
		jahresabschlussCodes = new Item[0];
		List<LNElement> jahresabschlussCodesElements = configurationElement.getChildren("jahresabschlussCodes");
		// With no jahresabschlussCodes children, the single default code replaces the empty array;
		// otherwise each child becomes one Item, so two children give two codes.
		if (jahresabschlussCodesElements.size() == 0) {
			addDefaultJahresabschlussCode();
		} else {
			for (LNElement jahresabschlussCodesElement : jahresabschlussCodesElements) {
				jahresabschlussCodes = ArrayUtil.addToArray(jahresabschlussCodes, new Item(jahresabschlussCodesElement),
						new Item[0]);
			}
		}
	}

	@Override
	protected void doValidate2() throws ValidationException {
		try {
			// Both constructors give at least one code, so this only guards against an empty
			// list.
			if (jahresabschlussCodes.length == 0) {
				throw new ValidationException(CODE_PROPERTY_NAME, CODE_DISPLAY_NAME,
						UIText.DE("Bitte geben Sie mindestens einen Code f\u00fcr die Jahresabschluss-Buchungen an!"));
			}
		} catch (ValidationException e) {
			// unwrap gives back the same exception, so it is rethrown unchanged.
			throw unwrap(e);
		}
	}

	@Override
	protected void fillXMLElement2(LNElement xmlElement) {
		// These attribute names must stay in step with the keys read in the XML constructor, or a
		// saved config will not load its own values.
		xmlElement.setAttribute("tableName_SachkontenStamm", XMLUtil.toString(accountTableName));
		xmlElement.setAttribute("tableName_KostenstellenStamm", XMLUtil.toString(profitCenterTableName));
		xmlElement.setAttribute("tableName_Einzelbewegungen", XMLUtil.toString(journalLinesTableName));
		xmlElement.setAttribute("tableName_Einzelmemos", XMLUtil.toString(journalMemosTableName));
		xmlElement.setAttribute("accountNrLength", XMLUtil.toString(accountNrLength));
		xmlElement.setAttribute("profitCenterNrLength", XMLUtil.toString(profitCenterNrLength));
		xmlElement.setAttribute("loadProfitCenters", XMLUtil.toString(loadProfitCenters));
		xmlElement.setAttribute("useSystemCurrency", XMLUtil.toString(useSystemCurrency));
		xmlElement.addChild(balanceAccounts.getXMLElement("BalanceAccounts"));
		xmlElement.setAttribute("useSegmentAccountNumber", XMLUtil.toString(useSegmentAccountNumber));

		// Every code is written as a separate child under one shared name, which is what the
		// constructor's getChildren("jahresabschlussCodes") collects on reload.
		for (Item jahresAbschlussItem : jahresabschlussCodes) {
			xmlElement.addChild(jahresAbschlussItem.getXMLElement("jahresabschlussCodes"));
		}
	}

	String getAccountTableName() {
		return accountTableName;
	}

	void setAccountTableName(String accountTableName) {
		this.accountTableName = accountTableName;
	}

	String getProfitCenterTableName() {
		return profitCenterTableName;
	}

	void setProfitCenterTableName(String profitCenterTableName) {
		this.profitCenterTableName = profitCenterTableName;
	}

	String getJournalLinesTableName() {
		return journalLinesTableName;
	}

	String getJournalMemosTableName() {
		return journalMemosTableName;
	}

	int getAccountNrLength() {
		return accountNrLength;
	}

	void setAccountNrLength(int accountNrLength) {
		this.accountNrLength = accountNrLength;
	}

	public void setProfitCenterNrLength(int profitCenterNrLength) {
		this.profitCenterNrLength = profitCenterNrLength;
	}

	boolean isLoadProfitCenters() {
		return loadProfitCenters;
	}

	void setLoadProfitCenters(boolean loadProfitCenters) {
		this.loadProfitCenters = loadProfitCenters;
	}

	boolean isUseSystemCurrency() {
		return useSystemCurrency;
	}

	void setBalanceAccounts(Ranges balanceAccounts) {
		this.balanceAccounts = balanceAccounts;
	}

	/**
	 * Replaces the whole array with one item valued "jahresabsch", so earlier codes are not kept.
	 */
	private void addDefaultJahresabschlussCode() {
		Item item = new Item();
		item.setValue("jahresabsch");
		jahresabschlussCodes = new Item[] { item };
	}

	private static ValidationException unwrap(ValidationException e) {
		return e;
	}
}
