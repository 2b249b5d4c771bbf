/*
 * Lists the kinds of model element a dashboard or script can read, each with a display label, the
 * DataType of its identifying values and an optional licence module. The constants before
 * LedgerURI are identified by OID.TYPE, and those from LedgerURI on by URIPath.TYPE. Callers read
 * these three values through the getters; nothing in the enum checks a licence itself.
 */
package calnolio.api.dashboard.fidataaccess;

import com.calnolio.lisa.license.LicenseModule;

import ln.base_data.DataType;
import ln.base_data.identifier.OID;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of model element a dashboard or script reads, keyed either by object ID or by URI
 * path, with the licence module it needs (null: none).
 */
public enum FICategory {
	Company("Company", OID.TYPE, LicenseModule.FI_BASIS),
	Timelevel("Timelevel", OID.TYPE, LicenseModule.FI_BASIS),
	Valuationlevel("Valuationlevel", OID.TYPE, LicenseModule.FI_BASIS),
	YearsOfAllTimelevel("Years Of All Timelevel", OID.TYPE, LicenseModule.FI_BASIS),
	LegalEntityPartner("Legal Entity Partner", OID.TYPE, LicenseModule.FI_BASIS),
	AccountingHierarchy("Accounting Hierarchy", OID.TYPE, LicenseModule.FI_BASIS),
	ConsolidationHierarchy("Consolidation Hierarchy", OID.TYPE, LicenseModule.FI_CONSOLIDATION_2),
	TransactionType("Transaction Type", OID.TYPE, LicenseModule.FI_BASIS),
	TransactionCurrency("Transaction Currency", OID.TYPE, LicenseModule.FI_BASIS),
	DisplayCurrency("Display Currency", OID.TYPE, LicenseModule.FI_BASIS),
	/**
	 * Workspace, Attribute, UserGroupFolderURI and DirectoryStructureURI are the only constants
	 * without a licence module, so getNecessaryLicenseModule returns null for them.
	 */
	Workspace("Workspace", OID.TYPE, null),
	Attribute("Attribute", OID.TYPE, null),
	InstanceDocumentCollection("Instance Document Collection", OID.TYPE, LicenseModule.FI_BASIS),
	InstanceDocument("Instance Document", OID.TYPE, LicenseModule.FI_BASIS),
	EBalanceInstanceDocumentCollection("EBalance Instance Document Collection", OID.TYPE, LicenseModule.E_BALANCE),
	EBalanceInstanceDocument("EBalance Instance Document", OID.TYPE, LicenseModule.E_BALANCE),
	LedgerURI("Ledger (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	AccountingAreaElementURI("Accounting Area Element (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	ConsolidationAreaElementURI("Consolidation Area Element (URI)", URIPath.TYPE, LicenseModule.FI_CONSOLIDATION_2),
	OrganisationElementURI("Organisation Element (URI)", URIPath.TYPE, LicenseModule.FI_CONSOLIDATION_2),
	ValuationlevelURI("Valuationlevel (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	TransactionTypeURI("Transaction Type (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	TimelevelURI("Timelevel (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	LegalEntityPartnerURI("Legal Entity Partner (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	CurrencyURI("Currency (URI)", URIPath.TYPE, LicenseModule.FI_BASIS),
	UserGroupFolderURI("User Group Folder (URI)", URIPath.TYPE, null),
	DirectoryStructureURI("Directory Structure (URI)", URIPath.TYPE, null);

	/**
	 * The display label, kept apart from the constant name that Enum.name() returns: for
	 * YearsOfAllTimelevel this field holds "Years Of All Timelevel", while name() gives
	 * "YearsOfAllTimelevel".
	 */
	@NotNull
	private final String name;
	@NotNull
	private final DataType<?> dataType;
	@Nullable
	private final LicenseModule necessaryLicenseModule;

	FICategory(@NotNull String name, @NotNull DataType<?> dataType, @Nullable LicenseModule necessaryLicenseModule) {
		this.name = name;
		this.dataType = dataType;
		this.necessaryLicenseModule = necessaryLicenseModule;
	}

	@NotNull
	public String getName() {
		// Returns the label, not Enum.name(); name() and valueOf work with the constant identifier
		// instead.
		return name;
	}

	/** The type of the values that identify elements of this category. */
	@NotNull
	public DataType<?> getDataType() {
		return dataType;
	}

	@Nullable
	public LicenseModule getNecessaryLicenseModule() {
		// A null result means no module is tied to the category, so callers need a null check
		// before using it.
		return necessaryLicenseModule;
	}
}
