/*
 * Holds the per-company settings for reading an accounting database over JDBC: table names, a
 * booking circle id, a valuation level name and one string per financial year from 2005 to 2022.
 * When built with fullConfig it also holds intercompany debitor, creditor and balance-account
 * entries plus cost-unit, asset and profit-center options. The constructor reads every value from
 * an LNElement attribute or child and falls back to a default when it is absent. fillXMLElement2
 * writes the values back under the same names, so a config can make a round trip through XML.
 * doValidate2 checks the intercompany entries by tab key and index, then requires every
 * financial-year value to parse as an int.
 */
package com.calnolio.summa.parser.sage.officeline;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.ICBalanceAccountConfig;
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.Ranges;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

class OfficeLineCompanyConfig extends JDBCParserCompanyConfig {
	/**
	 * Keys passed as the first argument to each entry's validate call and to ValidationException,
	 * naming the group a failing value belongs to.
	 */
	private static final String TAB_DEBITORS = "tabDebitors";
	private static final String TAB_CREDITORS = "tabCreditors";
	private static final String TAB_BALANCE_ACCOUNTS = "tabBalanceAccounts";

	private static final String TAB_FINANCIAL_YEARS = "tabFinancialYears";

	/**
	 * Set once in the constructor; when false, the intercompany, cost-unit, asset and
	 * profit-center fields below keep their initializer values and are neither read from nor
	 * written to XML.
	 */
	private boolean fullConfig;
	private final String accountsTable;
	private final String costCentersTable;
	private final String accountValuesTable;
	private final String costCenterValuesTable;
	private final String bookingJournalTable;
	private final String fixedAccountsTable;
	private final String assetsTable;
	private final String evaluationJournalsTable;
	private final String currentAccountsTable;
	private final String groupsTable;
	private final String costJournalTable;
	/**
	 * These initializer values are what a non-full config keeps, and they match the defaults
	 * passed to XMLUtil.getBoolean in the constructor, so both paths agree.
	 */
	private boolean useMasterAccountIc = true;
	private boolean useDeltaAccountIc = false;
	private boolean getIcAccountsAutomatically = false;
	/**
	 * Start as empty arrays rather than null, so the loops in doValidate2 and fillXMLElement2
	 * simply do nothing when fullConfig is false or no matching child elements exist.
	 */
	private ICDebitorCreditorConfig[] debitorConfigs = new ICDebitorCreditorConfig[0];
	private ICDebitorCreditorConfig[] creditorConfigs = new ICDebitorCreditorConfig[0];
	private ICBalanceAccountConfig[] balanceAccountConfigs = new ICBalanceAccountConfig[0];
	/**
	 * Defaults to 1 when the buchungsKreisID attribute is absent.
	 */
	private final int bookingCircleId;
	private final String valuationLevelName;

	private boolean useCostUnits = false;
	private boolean useAssetsAnalysis = false;
	private boolean useSeparateVuReportForAssets = false;
	/**
	 * Only replaced from XML and only written back in full mode; otherwise it stays this fresh
	 * Ranges.
	 */
	private Ranges profitCenterRanges = new Ranges();

	/**
	 * Each year field defaults to the year itself (financialYear2010 is "2010" unless its
	 * attribute overrides it). The values are kept as strings and are checked only during
	 * validation.
	 */
	private final String financialYear2005;
	private final String financialYear2006;
	private final String financialYear2007;
	private final String financialYear2008;
	private final String financialYear2009;
	private final String financialYear2010;
	private final String financialYear2011;
	private final String financialYear2012;
	private final String financialYear2013;
	private final String financialYear2014;
	private final String financialYear2015;
	private final String financialYear2016;
	private final String financialYear2017;
	private final String financialYear2018;
	private final String financialYear2019;
	private final String financialYear2020;
	private final String financialYear2021;
	private final String financialYear2022;

	OfficeLineCompanyConfig(@NotNull LNElement element, boolean fullConfig) {
		super(element);
		this.fullConfig = fullConfig;

		// Every tableName_ attribute falls back to a built-in default, so a company element
		// without table attributes still yields a complete set of names.
		accountsTable = XMLUtil.getString(element, "tableName_Sachkonten", "???.dbo.KHKSachkonten");
		costCentersTable = XMLUtil.getString(element, "tableName_Kostenstellen", "???.dbo.KHKKostenstellen");
		accountValuesTable = XMLUtil.getString(element, "tableName_Sachkontenwerte", "???.dbo.KHKKontenumsatz");
		costCenterValuesTable = XMLUtil.getString(element, "tableName_Kostenstellenwerte", "???.dbo.KHKKostenumsatz");
		bookingJournalTable = XMLUtil.getString(element, "tableName_Buchungsjournal", "???.dbo.KHKBuchungsjournal");
		fixedAccountsTable = XMLUtil.getString(element, "tableName_Festkonten", "???.dbo.KHKFestkonten");
		assetsTable = XMLUtil.getString(element, "tableName_Anlagen", "???.dbo.KHKAnlagen");
		evaluationJournalsTable = XMLUtil
				.getString(element, "tableName_Auswertungskreise_Journale", "???.dbo.KHKAuswertungskreiseJournale");
		currentAccountsTable = XMLUtil.getString(element, "tableName_Kontokorrent", "???.dbo.KHKKontokorrent");
		groupsTable = XMLUtil.getString(element, "tableName_Gruppen", "???.dbo.KHKGruppen");
		costJournalTable = XMLUtil.getString(element, "tableName_Kostenjournal", "???.dbo.KHKKostenjournal");
		bookingCircleId = XMLUtil.getInteger(element, "buchungsKreisID", 1);
		valuationLevelName = XMLUtil.getString(element, "valuationLevelName", "Hauptbuch");

		financialYear2005 = XMLUtil.getString(element, "financialYear2005", "2005");
		financialYear2006 = XMLUtil.getString(element, "financialYear2006", "2006");
		financialYear2007 = XMLUtil.getString(element, "financialYear2007", "2007");
		financialYear2008 = XMLUtil.getString(element, "financialYear2008", "2008");
		financialYear2009 = XMLUtil.getString(element, "financialYear2009", "2009");
		financialYear2010 = XMLUtil.getString(element, "financialYear2010", "2010");
		financialYear2011 = XMLUtil.getString(element, "financialYear2011", "2011");
		financialYear2012 = XMLUtil.getString(element, "financialYear2012", "2012");
		financialYear2013 = XMLUtil.getString(element, "financialYear2013", "2013");
		financialYear2014 = XMLUtil.getString(element, "financialYear2014", "2014");
		financialYear2015 = XMLUtil.getString(element, "financialYear2015", "2015");
		financialYear2016 = XMLUtil.getString(element, "financialYear2016", "2016");
		financialYear2017 = XMLUtil.getString(element, "financialYear2017", "2017");
		financialYear2018 = XMLUtil.getString(element, "financialYear2018", "2018");
		financialYear2019 = XMLUtil.getString(element, "financialYear2019", "2019");
		financialYear2020 = XMLUtil.getString(element, "financialYear2020", "2020");
		financialYear2021 = XMLUtil.getString(element, "financialYear2021", "2021");
		financialYear2022 = XMLUtil.getString(element, "financialYear2022", "2022");

		// Only full configs load the extended settings; a config built with false keeps the
		// defaults and also leaves them out when written back.
		if (fullConfig) {
			useMasterAccountIc = XMLUtil.getBoolean(element, "useMasterAccountIC", true);
			useDeltaAccountIc = XMLUtil.getBoolean(element, "useDeltaAccountIC", false);
			getIcAccountsAutomatically = XMLUtil.getBoolean(element, "getICAccountsAutomatically", false);
			// The raw List cast adapts the untyped getChildren result. Each ICDebitorConfig child
			// becomes one entry added through ArrayUtil.addToArray, and that call's result
			// replaces the field on every pass.
			for (LNElement entry : (List<LNElement>) (List) element.getChildren("ICDebitorConfig")) {
				debitorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(debitorConfigs,
						new ICDebitorCreditorConfig(entry), new ICDebitorCreditorConfig[0]);
			}
			for (LNElement entry : (List<LNElement>) (List) element.getChildren("ICCreditorConfig")) {
				creditorConfigs = (ICDebitorCreditorConfig[]) ArrayUtil.addToArray(creditorConfigs,
						new ICDebitorCreditorConfig(entry), new ICDebitorCreditorConfig[0]);
			}
			for (LNElement entry : (List<LNElement>) (List) element.getChildren("ICBalanceAccountConfig")) {
				balanceAccountConfigs = (ICBalanceAccountConfig[]) ArrayUtil.addToArray(
						balanceAccountConfigs, new ICBalanceAccountConfig(entry),
						new ICBalanceAccountConfig[0]);
			}

			useCostUnits = XMLUtil.getBoolean(element, "useCostUnits", false);
			useAssetsAnalysis = XMLUtil.getBoolean(element, "useAssetsAnalysis", false);
			useSeparateVuReportForAssets = XMLUtil.getBoolean(element, "useSeparateVUAusweisForAssets", false);
			// Replaces the empty default with ranges built from the ProfitCenterRanges child.
			profitCenterRanges = new Ranges(element.getChild("ProfitCenterRanges"));
		}
	}

	/**
	 * Validates every debitor entry, then every creditor entry, then every balance-account entry,
	 * each with its tab key and array index, and only then the financial years; the first
	 * ValidationException stops the rest. Indices include empty entries, since they are positions
	 * in the arrays as read.
	 */
	@Override
	protected void doValidate2() throws ValidationException {
		for (int i = 0; i < debitorConfigs.length; i++) {
			debitorConfigs[i].validate(TAB_DEBITORS, i);
		}
		for (int i = 0; i < creditorConfigs.length; i++) {
			creditorConfigs[i].validate(TAB_CREDITORS, i);
		}
		for (int i = 0; i < balanceAccountConfigs.length; i++) {
			balanceAccountConfigs[i].validate(TAB_BALANCE_ACCOUNTS, i);
		}
		validateFinancialYears();
	}

	/**
	 * Parses each year only to test that it is an integer and discards the result. Any value
	 * Integer.parseInt accepts passes, for example "2010" or "-3", while "2010/11", an empty
	 * string or null fails. The first failure ends the check with a single message that does not
	 * say which year was bad.
	 */
	private void validateFinancialYears() throws ValidationException {
		try {
			Integer.parseInt(financialYear2005);
			Integer.parseInt(financialYear2006);
			Integer.parseInt(financialYear2007);
			Integer.parseInt(financialYear2008);
			Integer.parseInt(financialYear2009);
			Integer.parseInt(financialYear2010);
			Integer.parseInt(financialYear2011);
			Integer.parseInt(financialYear2012);
			Integer.parseInt(financialYear2013);
			Integer.parseInt(financialYear2014);
			Integer.parseInt(financialYear2015);
			Integer.parseInt(financialYear2016);
			Integer.parseInt(financialYear2017);
			Integer.parseInt(financialYear2018);
			Integer.parseInt(financialYear2019);
			Integer.parseInt(financialYear2020);
			Integer.parseInt(financialYear2021);
			Integer.parseInt(financialYear2022);
		} catch (NumberFormatException e) {
			// The NumberFormatException itself is dropped; the caller gets only the tab key, the
			// field key fieldConfig and a German text asking for a valid year number for every
			// financial year.
			throw new ValidationException(TAB_FINANCIAL_YEARS, "fieldConfig",
					UIText.DE("Bitte geben Sie für alle Wirtschaftsjahre eine gültige Jahreszahl an!"));
		}
	}

	/**
	 * Writes each value under the attribute name the constructor reads, so reloading the element
	 * reproduces the same settings. Non-full configs write only the table, booking circle,
	 * valuation level and year attributes.
	 */
	@Override
	protected void fillXMLElement2(LNElement xmlElement) {
		xmlElement.setAttribute("tableName_Sachkonten", XMLUtil.toString(accountsTable));
		xmlElement.setAttribute("tableName_Kostenstellen", XMLUtil.toString(costCentersTable));
		xmlElement.setAttribute("tableName_Sachkontenwerte", XMLUtil.toString(accountValuesTable));
		xmlElement
				.setAttribute("tableName_Kostenstellenwerte", XMLUtil.toString(costCenterValuesTable));
		xmlElement.setAttribute("tableName_Buchungsjournal", XMLUtil.toString(bookingJournalTable));
		xmlElement.setAttribute("tableName_Festkonten", XMLUtil.toString(fixedAccountsTable));
		xmlElement.setAttribute("tableName_Anlagen", XMLUtil.toString(assetsTable));
		xmlElement.setAttribute("tableName_Auswertungskreise_Journale",
				XMLUtil.toString(evaluationJournalsTable));
		xmlElement.setAttribute("tableName_Kontokorrent", XMLUtil.toString(currentAccountsTable));
		xmlElement.setAttribute("tableName_Gruppen", XMLUtil.toString(groupsTable));
		xmlElement.setAttribute("tableName_Kostenjournal", XMLUtil.toString(costJournalTable));
		xmlElement.setAttribute("buchungsKreisID", XMLUtil.toString(bookingCircleId));
		xmlElement.setAttribute("valuationLevelName", XMLUtil.toString(valuationLevelName));
		xmlElement.setAttribute("financialYear2005", XMLUtil.toString(financialYear2005));
		xmlElement.setAttribute("financialYear2006", XMLUtil.toString(financialYear2006));
		xmlElement.setAttribute("financialYear2007", XMLUtil.toString(financialYear2007));
		xmlElement.setAttribute("financialYear2008", XMLUtil.toString(financialYear2008));
		xmlElement.setAttribute("financialYear2009", XMLUtil.toString(financialYear2009));
		xmlElement.setAttribute("financialYear2010", XMLUtil.toString(financialYear2010));
		xmlElement.setAttribute("financialYear2011", XMLUtil.toString(financialYear2011));
		xmlElement.setAttribute("financialYear2012", XMLUtil.toString(financialYear2012));
		xmlElement.setAttribute("financialYear2013", XMLUtil.toString(financialYear2013));
		xmlElement.setAttribute("financialYear2014", XMLUtil.toString(financialYear2014));
		xmlElement.setAttribute("financialYear2015", XMLUtil.toString(financialYear2015));
		xmlElement.setAttribute("financialYear2016", XMLUtil.toString(financialYear2016));
		xmlElement.setAttribute("financialYear2017", XMLUtil.toString(financialYear2017));
		xmlElement.setAttribute("financialYear2018", XMLUtil.toString(financialYear2018));
		xmlElement.setAttribute("financialYear2019", XMLUtil.toString(financialYear2019));
		xmlElement.setAttribute("financialYear2020", XMLUtil.toString(financialYear2020));
		xmlElement.setAttribute("financialYear2021", XMLUtil.toString(financialYear2021));
		xmlElement.setAttribute("financialYear2022", XMLUtil.toString(financialYear2022));

		if (fullConfig) {
			xmlElement.setAttribute("useMasterAccountIC", XMLUtil.toString(useMasterAccountIc));
			xmlElement.setAttribute("useDeltaAccountIC", XMLUtil.toString(useDeltaAccountIc));
			xmlElement.setAttribute("getICAccountsAutomatically",
					XMLUtil.toString(getIcAccountsAutomatically));
			for (ICDebitorCreditorConfig entry : debitorConfigs) {
				try {
					// Empty entries are skipped, so they disappear after a save and reload, and
					// later entries move to lower indices.
					if (!entry.isEmpty()) {
						xmlElement.addChild(entry.getXMLElement("ICDebitorConfig"));
					}
				} catch (NumberFormatException e) {
					throw asException(e);
				}
			}
			for (ICDebitorCreditorConfig entry : creditorConfigs) {
				try {
					if (!entry.isEmpty()) {
						xmlElement.addChild(entry.getXMLElement("ICCreditorConfig"));
					}
				} catch (NumberFormatException e) {
					throw asException(e);
				}
			}
			for (ICBalanceAccountConfig entry : balanceAccountConfigs) {
				try {
					if (!entry.isEmpty()) {
						xmlElement.addChild(entry.getXMLElement("ICBalanceAccountConfig"));
					}
				} catch (NumberFormatException e) {
					throw asException(e);
				}
			}

			xmlElement.setAttribute("useCostUnits", XMLUtil.toString(useCostUnits));
			xmlElement.setAttribute("useAssetsAnalysis", XMLUtil.toString(useAssetsAnalysis));
			xmlElement.setAttribute("useSeparateVUAusweisForAssets",
					XMLUtil.toString(useSeparateVuReportForAssets));
			// Added in full mode even when the ranges are empty, unlike the intercompany entries,
			// which are skipped when empty.
			xmlElement.addChild(profitCenterRanges.getXMLElement("ProfitCenterRanges"));
		}
	}

	String getAccountsTable() {
		return accountsTable;
	}

	String getCostCentersTable() {
		return costCentersTable;
	}

	String getBookingJournalTable() {
		return bookingJournalTable;
	}

	String getCostJournalTable() {
		return costJournalTable;
	}

	/**
	 * Returns the field's own array, so a caller that writes into it changes this config.
	 */
	ICDebitorCreditorConfig[] getDebitorConfigs() {
		return debitorConfigs;
	}

	ICDebitorCreditorConfig[] getCreditorConfigs() {
		return creditorConfigs;
	}

	int getBookingCircleId() {
		return bookingCircleId;
	}

	/**
	 * The year getters return the stored string as read; only validateFinancialYears checks that
	 * it parses as an integer.
	 */
	String getFinancialYear2005() {
		return financialYear2005;
	}

	String getFinancialYear2006() {
		return financialYear2006;
	}

	String getFinancialYear2007() {
		return financialYear2007;
	}

	String getFinancialYear2008() {
		return financialYear2008;
	}

	String getFinancialYear2009() {
		return financialYear2009;
	}

	String getFinancialYear2010() {
		return financialYear2010;
	}

	String getFinancialYear2011() {
		return financialYear2011;
	}

	String getFinancialYear2012() {
		return financialYear2012;
	}

	String getFinancialYear2013() {
		return financialYear2013;
	}

	String getFinancialYear2014() {
		return financialYear2014;
	}

	String getFinancialYear2015() {
		return financialYear2015;
	}

	String getFinancialYear2016() {
		return financialYear2016;
	}

	String getFinancialYear2017() {
		return financialYear2017;
	}

	String getFinancialYear2018() {
		return financialYear2018;
	}

	String getFinancialYear2019() {
		return financialYear2019;
	}

	String getFinancialYear2020() {
		return financialYear2020;
	}

	String getFinancialYear2021() {
		return financialYear2021;
	}

	String getFinancialYear2022() {
		return financialYear2022;
	}

	/**
	 * Returns its argument unchanged; the callers use the result as the operand of a throw
	 * statement.
	 */
	private static NumberFormatException asException(NumberFormatException e) {
		return e;
	}
}
