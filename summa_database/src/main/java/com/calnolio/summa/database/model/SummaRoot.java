package com.calnolio.summa.database.model;

import com.calnolio.adam.database.model.AdamModelManager;
import com.calnolio.adam.database.model.develop.SimpleCategoryModel;
import com.calnolio.adam.database.model.numberedelement.NumberedElementModel;
import com.calnolio.adam.database.model.project.ExpenseCategoryModel;
import com.calnolio.adam.database.model.sales.FlagModel;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.sarah.database.apps.Apps;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.account.GeneralLedgerCarriedForwardAccountConfigManager;
import com.calnolio.summa.database.model.account.TechnicalAccountNameConfigModel;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.biintegration.BIIntegrationManager;
import com.calnolio.summa.database.model.businessevent.AccountCalculationBaseManager;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.AppendixManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.database.model.changeevent.SummaChangeEventManager;
import com.calnolio.summa.database.model.datalevel.TimeLevelModel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.GroupFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxFacade;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.SalesTaxModel;
import com.calnolio.summa.database.model.financial.FinancialPositionDebitCreditCache;
import com.calnolio.summa.database.model.financial.viewconfig.FinancialViewConfigModel;
import com.calnolio.summa.database.model.importwarehouse.ImportWarehouseModel;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.report.ReportManager;
import com.calnolio.summa.database.model.rql.RQLFISHandler;
import com.calnolio.summa.database.model.script.ScriptModel;
import com.calnolio.summa.database.model.state.SummaStateModel;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationManager;
import com.calnolio.summa.database.model.susaimport.SuSaImportManager;
import com.calnolio.summa.database.model.user.UserFolderRQLManager;
import com.calnolio.summa.database.model.workspace.SummaWorkspaceManager;
import com.calnolio.summa.database.model.yeartodate.YearToDateModel;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of the summa model. It creates and holds the sub models, each under its fixed object
 * ID (the one SummaKeys.ObjectIDs names, where it names one), and is the REST root of the model (see {@link RQLFISHandler}).
 */
public class SummaRoot extends ModelRoot implements RQLFISHandler {

	private static final String DELAYED_IMPORT_EXCEPTION_KEY = "SummaRoot.delayedImportException";

	private final SummaStateModel stateModel;
	private final SummaWorkspaceManager workspaceManager;
	private final SummaChangeEventManager changeEventManager;
	private final SummaIndexManager indexManager;
	private final SummaRQLManagerAndServiceHandler rqlManagerAndServiceHandler;
	private final LNValueStorage valueStorage;
	private final AppendixManager appendixManager;
	private final SummaKillingVetoerMessageManager killingVetoerMessageManager;
	private final ReportManager reportManager;
	private final Apps apps;
	private final DeveloperSettings developerSettings = new DeveloperSettings();
	private final java.util.concurrent.atomic.AtomicInteger lastID = new java.util.concurrent.atomic.AtomicInteger();
	private final FinancialPositionDebitCreditCache financialPositionDebitCreditCache = new FinancialPositionDebitCreditCache();

	private final ValuationLevelModel valuationLevelModel;
	private final TimeLevelModel timeLevelModel;
	private final Currency2Model currencyModel;
	private final AccountingAreaManager accountingAreaManager;
	private final OrganisationElementManager organisationElementManager;
	private final TransactionTypeModel transactionTypeModel;
	private final AccountCalculationBaseManager accountCalculationBaseManager;
	private final TechnicalAccountNameConfigModel technicalAccountNameConfigModel;
	private final YearToDateModel yearToDateModel;
	private final LegalEntityPartnerManager legalEntityPartnerManager;
	private final ConsolidationAreaElementManager consolidationAreaElementManager;
	private final SalesTaxModel salesTaxModel;
	private final AuditTrailManager auditTrailManager;
	private final BIIntegrationManager biIntegrationManager;
	private final FinancialViewConfigModel financialViewConfigModel;
	private final GeneralLedgerCarriedForwardAccountConfigManager generalLedgerCarriedForwardAccountConfigManager;
	private final ImportConfigurationManager importConfigurationManager;
	private final ImportWarehouseModel importWarehouseModel;
	private final LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler;
	private final LegalConsolidationManager legalConsolidationManager;
	private final ScriptModel scriptModel;
	private final SuSaImportManager suSaImportManager;

	/** Present only with the CRM licence; see {@link #isAdamInitialized()}. */
	private final @Nullable AdamModelManager adamModelManager;
	/** The translations of the texts: the adam one, else one of its own without CRM (the translation section reads it then too). */
	private final SourceCodeStringManager sourceCodeStringManager;
	/** The flags of the contacts: the adam one, else an empty one of its own without CRM (a contact's panel reads it then too). */
	private final FlagModel flagModel;
	/** The simple categories of the adam nodes: the adam one, else one of its own without CRM (an RFC or a feature read back looks its category up in it). */
	private final SimpleCategoryModel simpleCategoryModel;

	/**
	 * @param withAdam whether the CRM (adam) models are created too; they are also left out when
	 *                 the licence does not enable CRM
	 */
	public SummaRoot(boolean withAdam) {
		stateModel = new SummaStateModel(1000L);
		workspaceManager = new SummaWorkspaceManager(1001L);
		changeEventManager = new SummaChangeEventManager();
		indexManager = new SummaIndexManager();
		rqlManagerAndServiceHandler = new SummaRQLManagerAndServiceHandler();
		valueStorage = new LNValueStorage();
		appendixManager = new AppendixManager();
		killingVetoerMessageManager = new SummaKillingVetoerMessageManager();
		reportManager = new ReportManager();
		apps = new Apps();

		// domain ids 1 and 2 are the delta and group root folders (see the legacy initializer)
		valuationLevelModel = new ValuationLevelModel(1100L, 3);
		timeLevelModel = new TimeLevelModel(1200L);
		currencyModel = new Currency2Model(1302L, 1);
		accountingAreaManager = new AccountingAreaManager(1400L);
		organisationElementManager = new OrganisationElementManager(1452L);
		transactionTypeModel = new TransactionTypeModel(1500L, 1);
		accountCalculationBaseManager = new AccountCalculationBaseManager(3303L);
		technicalAccountNameConfigModel = new TechnicalAccountNameConfigModel(3900L);
		yearToDateModel = new YearToDateModel(4000L);
		legalEntityPartnerManager = new LegalEntityPartnerManager(4200L);
		consolidationAreaElementManager = new ConsolidationAreaElementManager(4600L);
		salesTaxModel = new SalesTaxModel(4800L);
		auditTrailManager = new AuditTrailManager(4400L);
		biIntegrationManager = new BIIntegrationManager(4100L);
		financialViewConfigModel = new FinancialViewConfigModel(3700L);
		generalLedgerCarriedForwardAccountConfigManager = new GeneralLedgerCarriedForwardAccountConfigManager(3302L);
		importConfigurationManager = new ImportConfigurationManager(2250L);
		importWarehouseModel = new ImportWarehouseModel(2275L);
		ledgerSaldoSwitchHandler = new LedgerSaldoSwitchHandler(3301L);
		legalConsolidationManager = new LegalConsolidationManager(3400L);
		scriptModel = new ScriptModel(4750L);
		suSaImportManager = new SuSaImportManager(2200L);

		boolean crm = withAdam && LicenseController.getInstance().getLicense().isCRMEnabled();
		adamModelManager = crm ? new AdamModelManager(0) : null;
		sourceCodeStringManager = crm ? adamModelManager.getSourceCodeStringManager() : new SourceCodeStringManager(5200L);
		// without CRM the objects are numbered from the translations' 5200 upwards, so a model's own flags and categories take
		// the negated ids of the adam ones, which no object holds
		flagModel = crm ? adamModelManager.getFlagModel() : new FlagModel(-5500L);
		simpleCategoryModel = crm ? adamModelManager.getSimpleCategoryModel() : new SimpleCategoryModel(-5600L);
	}

	@NotNull
	public static SummaRoot current() {
		return (SummaRoot) ModelRoot.current();
	}

	/**
	 * While the model is still being built (an import), the exception is thrown only after the
	 * current database access, so the import runs to its end and the first such exception is
	 * reported; otherwise it is thrown at once.
	 */
	public static void throwDelayedDuringImport(@NotNull RuntimeException exception) {
		if (ModelRoot.isModelInitialized() || !DatabaseAccess.isInProgress()) {
			throw exception;
		}
		DatabaseAccess access = DatabaseAccess.current();
		if (access.getPostDatabaseAccessRunner(DELAYED_IMPORT_EXCEPTION_KEY) == null) {
			access.addPostDatabaseAccessRunner(DELAYED_IMPORT_EXCEPTION_KEY, () -> {
				throw exception;
			});
		}
	}

	@Override
	public SummaStateModel getStateModel() {
		return stateModel;
	}

	@Override
	public SummaWorkspaceManager getWorkspaceManager() {
		return workspaceManager;
	}

	@Override
	public SummaChangeEventManager getChangeEventManager() {
		return changeEventManager;
	}

	public SummaIndexManager getIndexManager() {
		return indexManager;
	}

	public SummaIndexManager getSummaIndexManager() {
		return indexManager;
	}

	public SummaRQLManagerAndServiceHandler getRqlManagerAndServiceHandler() {
		return rqlManagerAndServiceHandler;
	}

	public UserFolderRQLManager getUserFolderRQLManager() {
		return UserFolderRQLManager.INSTANCE;
	}

	public LNValueStorage getValueStorage() {
		return valueStorage;
	}

	public AppendixManager getAppendixManager() {
		return appendixManager;
	}

	@Override
	public SummaKillingVetoerMessageManager getKillingVetoerMessageManager() {
		return killingVetoerMessageManager;
	}

	public ReportManager getReportManager() {
		return reportManager;
	}

	public Apps getApps() {
		return apps;
	}

	@Override
	protected com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory createInternalNavigationPointFactory() {
		return new SummaNavigationPointFactory();
	}

	/**
	 * Hands out the next unique ID (1, 2, ...); the last one is kept with the model (see
	 * {@link com.calnolio.summa.database.modelutil.SummaXMLSequences.LastUniqueIDXMLSequence}), so none is handed out
	 * again after a restart.
	 */
	public int incrementAndGetLastID() {
		return lastID.incrementAndGet();
	}

	/** The unique ID handed out last; 0 before the first. */
	public int getLastID() {
		return lastID.get();
	}

	/** Goes on after the unique ID a restored model handed out last. */
	public void restoreLastID(int last) {
		lastID.set(last);
	}

	public DeveloperSettings getDeveloperSettings() {
		return developerSettings;
	}

	public FinancialPositionDebitCreditCache getFinancialPositionDebitCreditCache() {
		return financialPositionDebitCreditCache;
	}

	public ValuationLevelModel getValuationLevelModel() {
		return valuationLevelModel;
	}

	public TimeLevelModel getTimeLevelModel() {
		return timeLevelModel;
	}

	public CurrencyFacade getCurrencyFacade() {
		return currencyModel;
	}

	public AccountingAreaFacade getAccountingAreaFacade() {
		return accountingAreaManager;
	}

	public OrganisationElementFacade getOrganisationElementFacade() {
		return organisationElementManager;
	}

	public TransactionTypeModel getTransactionTypeModel() {
		return transactionTypeModel;
	}

	public AccountCalculationBaseManager getAccountCalculationBaseManager() {
		return accountCalculationBaseManager;
	}

	public TechnicalAccountNameConfigModel getTechnicalAccountNameConfigModel() {
		return technicalAccountNameConfigModel;
	}

	public YearToDateModel getYearToDateModel() {
		return yearToDateModel;
	}

	public LegalEntityPartnerFacade getLegalEntityPartnerFacade() {
		return legalEntityPartnerManager;
	}

	public GroupFacade getGroupFacade() {
		return consolidationAreaElementManager;
	}

	public SalesTaxFacade getSalesTaxFacade() {
		return salesTaxModel;
	}

	public AuditTrailManager getAuditTrailManager() {
		return auditTrailManager;
	}

	public BIIntegrationManager getBIIntegrationManager() {
		return biIntegrationManager;
	}

	public FinancialViewConfigModel getFinancialViewConfigModel() {
		return financialViewConfigModel;
	}

	public GeneralLedgerCarriedForwardAccountConfigManager getGeneralLedgerCarriedForwardAccountConfigManager() {
		return generalLedgerCarriedForwardAccountConfigManager;
	}

	public ImportConfigurationManager getImportConfigurationManager() {
		return importConfigurationManager;
	}

	public ImportWarehouseModel getImportWarehouseModel() {
		return importWarehouseModel;
	}

	public LedgerSaldoSwitchHandler getLedgerSaldoSwitchHandler() {
		return ledgerSaldoSwitchHandler;
	}

	public LegalConsolidationManager getLegalConsolidationManager() {
		return legalConsolidationManager;
	}

	public ScriptModel getScriptModel() {
		return scriptModel;
	}

	public SuSaImportManager getSuSaImportManager() {
		return suSaImportManager;
	}

	/** Whether the CRM (adam) models exist; their getters (but the translations', the flags' and the simple categories') return null otherwise. */
	public boolean isAdamInitialized() {
		return adamModelManager != null;
	}

	public SourceCodeStringManager getSourceCodeStringManager() {
		return sourceCodeStringManager;
	}

	public ExpenseCategoryModel getExpenseCategoryModel() {
		return adamModelManager == null ? null : adamModelManager.getExpenseCategoryModel();
	}

	public FlagModel getFlagModel() {
		return flagModel;
	}

	public SimpleCategoryModel getSimpleCategoryModel() {
		return adamModelManager == null ? simpleCategoryModel : adamModelManager.getSimpleCategoryModel();
	}

	public NumberedElementModel getNumberedElementModel() {
		return adamModelManager == null ? null : adamModelManager.getNumberedElementModel();
	}
}
