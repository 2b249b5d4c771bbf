/*
 * Lists the kinds of model element a selection field may accept, each holding a fixed label that
 * getNameData turns into a UIText for display. Each label is the constant name with spaces between
 * its words, e.g. AccountIDE carries "Account IDE" and ReferencesInConso2 carries "References In
 * Conso2". The constants are in alphabetical order of their names, and that order also fixes the
 * ordinals and the iteration order of values(), EnumSet and EnumMap.
 */
package calnolio.api.dashboard.fidataaccess;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A kind of element within an {@link FICategory}, e.g. an account or a folder of the account
 * hierarchy; selection fields use it to say which elements may be chosen.
 */
public enum FICategoryElement {
	Account("Account"),
	AccountIDE("Account IDE"),
	AccountingArea("Accounting Area"),
	AccountingAreaFolder("Accounting Area Folder"),
	AccountingAreaReference("Accounting Area Reference"),
	ActualTimeLevel("Actual Time Level"),
	AllTransactionCurrency("All Transaction Currency"),
	ArchivedPlanningTimeLevel("Archived Planning Time Level"),
	/**
	 * BusinessUnit and ConsolidationUnit each come with Group, GroupReference, Reference and
	 * SubTotal variants, and each variant is a constant of its own.
	 */
	BusinessUnit("Business Unit"),
	BusinessUnitGroup("Business Unit Group"),
	BusinessUnitGroupReference("Business Unit Group Reference"),
	BusinessUnitReference("Business Unit Reference"),
	BusinessUnitSubTotal("Business Unit Sub Total"),
	CarriedForwardAccount("Carried Forward Account"),
	ClosedPlanningTimeLevel("Closed Planning Time Level"),
	ConsolidationAccountingArea("Consolidation Accounting Area"),
	ConsolidationAccountingAreaReference("Consolidation Accounting Area Reference"),
	ConsolidationArea("Consolidation Area"),
	ConsolidationAreaFolder("Consolidation Area Folder"),
	ConsolidationAreaReference("Consolidation Area Reference"),
	ConsolidationDimension("Consolidation Dimension"),
	ConsolidationDimensionElement("Consolidation Dimension Element"),
	ConsolidationGroup("Consolidation Group"),
	ConsolidationUnit("Consolidation Unit"),
	ConsolidationUnitGroup("Consolidation Unit Group"),
	ConsolidationUnitGroupReference("Consolidation Unit Group Reference"),
	ConsolidationUnitReference("Consolidation Unit Reference"),
	ConsolidationUnitStornoReference("Consolidation Unit Storno Reference"),
	ConsolidationUnitSubTotal("Consolidation Unit Sub Total"),
	CurrencyConversion("Currency Conversion"),
	CurrencyFolder("Currency Folder"),
	CurrencyTransactionType("Currency Transaction Type"),
	DefaultDisplayCurrency("Default Display Currency"),
	DefaultLegalEntityPartner("Default Legal Entity Partner"),
	DefaultTransactionCurrency("Default Transaction Currency"),
	DefaultTransactionType("Default Transaction Type"),
	DeltaCurrencyAccount("Delta Currency Account"),
	DirectoryStructure("Directory Structure"),
	DisplayCurrency("Display Currency"),
	Folder("Folder"),
	Formula("Formula"),
	Group("Group"),
	LedgerFolder("Ledger Folder"),
	LegalEntityPartner("Legal Entity Partner"),
	LegalEntityPartnerFolder("Legal Entity Partner Folder"),
	LegalEntityPartnerGroup("Legal Entity Partner Group"),
	OrganisationFolder("Organisation Folder"),
	OrganisationGroup("Organisation Group"),
	OrganisationSubTotal("Organisation Sub Total"),
	PlanningTimeLevel("Planning Time Level"),
	Position("Position"),
	PositionAccount("Position Account"),
	PositionIDE("Position IDE"),
	QueryLegalEntityPartner("Query Legal Entity Partner"),
	QueryTransactionType("Query Transaction Type"),
	Reference("Reference"),
	ReferencesInConso2("References In Conso2"),
	ReferencesInConsolidation("References In Consolidation"),
	ResidualValue("Residual Value"),
	SaldoSwitchAccount("Saldo Switch Account"),
	SaldoSwitchPosition("Saldo Switch Position"),
	SubTotalReference("Sub Total Reference"),
	SumRow("Sum Row"),
	TimeLevel("Time Level"),
	TimeLine("Time Line"),
	TransactionCurrency("Transaction Currency"),
	TransactionType("Transaction Type"),
	TransactionTypeCategory("Transaction Type Category"),
	TransactionTypeElement("Transaction Type Element"),
	TransactionTypeGroup("Transaction Type Group"),
	User("User"),
	UserFolder("User Folder"),
	UserGroup("User Group"),
	ValuationLevel("Valuation Level"),
	ValuationLevelConsolidation("Valuation Level Consolidation"),
	ValuationLevelFolder("Valuation Level Folder"),
	ValuationLevelGroup("Valuation Level Group"),
	ValuationLevelGroupWithConsolidation("Valuation Level Group With Consolidation"),
	/**
	 * The semicolon ends the constant list; a constant added before it shifts the ordinals of
	 * every constant that follows.
	 */
	ValuationLevelGroupWithoutConsolidation("Valuation Level Group Without Consolidation");

	/**
	 * The label from the constant's declaration; it is the enum's only state and is final.
	 */
	@NotNull
	private final String name;

	/**
	 * An enum constructor runs once per constant when the class is initialised, so each label is
	 * set exactly once.
	 */
	FICategoryElement(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public UIText getNameData() {
		// Passes the stored label to UIText.DE on each call, e.g. SumRow gives UIText.DE("Sum
		// Row"); unlike FICategory.getName, it returns a UIText rather than a String.
		return UIText.DE(name);
	}
}
