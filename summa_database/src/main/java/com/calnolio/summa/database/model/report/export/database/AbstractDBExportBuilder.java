/*
 * Exports the configured workspaces, accounts, consolidation units and other reporting dimensions
 * into a target database, then their mappings, the booked account values and the currency
 * conversion rates; subclasses supply the connection handling and the dimension, mapping and value
 * writers through abstract hooks and getters. generate runs a fixed sequence: open the connection,
 * clean and prepare, write dimensions, mappings and values, finalize and clear, and close the
 * connection whatever the outcome. Each phase reloads the config field from the report node and
 * sets it to null when done. The mapping and value phases read dimension objects stored by
 * createDimensions, so that phase must run first. A private Cache gathers, for each position, the
 * currency, time level and profit center IDs booked beneath it to drive value export for positions
 * that are not accounts.
 */
package com.calnolio.summa.database.model.report.export.database;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.report.ExportAdditionalParams;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.sarah.server.model.export.ExportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;
import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.report.export.database.dimension.AccountDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.AdjustmentLevelDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.ConsolidationUnitDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.CurrencyDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.DataLevelDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.FormatDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.LanguageDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.PeriodDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.RateDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.SectionDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.TransactionTypeDimension;
import com.calnolio.summa.database.model.report.export.database.mapping.ConsolidationUnitCurrencyMapping;
import com.calnolio.summa.database.model.report.export.database.mapping.DataLevelPeriodMapping;
import com.calnolio.summa.database.model.report.export.database.value.AccountValue;
import com.calnolio.summa.database.model.report.export.database.value.CurrencyConversionRate;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.database.modelutil.UIDManager;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract super class for the database export builders
 */
public abstract class AbstractDBExportBuilder<T, V> extends ExportBuilder {

	/**
	 * Stores the parameters for the current export
	 */
	protected AbstractDBExportConfig config;

	/**
	 * Handles sections
	 */
	protected SectionDimension sectionDimension;

	/**
	 * Handles accounts
	 */
	protected AccountDimension accountDimension;

	/**
	 * Handles consolidation units
	 */
	protected ConsolidationUnitDimension consolidationUnitDimension;

	/**
	 * Handles adjustment levels
	 */
	protected AdjustmentLevelDimension adjustmentLevelDimension;

	/**
	 * Handles data levels
	 */
	protected DataLevelDimension dataLevelDimension;

	/**
	 * Handles currencies
	 */
	protected CurrencyDimension currencyDimension;

	/**
	 * Handles periods
	 */
	protected PeriodDimension<T, V> periodDimension;

	/**
	 * Handles transaction types
	 */
	protected TransactionTypeDimension transactionTypeDimension;

	/**
	 * Handles rates
	 */
	protected RateDimension rateDimension;

	/**
	 * Count of exported values, raised only through incExportedValues and shown in the progress
	 * status and the final log line; it starts at zero and nothing here resets it, so a second
	 * generate on the same instance keeps counting from the previous total.
	 */
	private int exportedValueCount = 0;

	/**
	 * Stored by generate; the phase methods log through it, so they must not run before generate
	 * has set it.
	 */
	private ProcessLogger logger;

	/**
	 * Set only when the additional params are ExportAdditionalParams and null otherwise; every
	 * status update below is guarded on it being non-null, while checkAbort receives it either
	 * way.
	 */
	private UserAbortController abortController;

	/**
	 * Creates a new instance for the report node with the specified OID
	 *
	 * @param reportNodeOID
	 *            the OID
	 */
	protected AbstractDBExportBuilder(long reportNodeOID, ReportExecutor executor) {
		// The report node OID kept by ExportBuilder is what every phase uses to reload its config.
		super(reportNodeOID, executor);
	}

	/**
	 * Starts the export
	 *
	 * @see ExportBuilder#generate(ProcessLogger, ReportAdditionalParams)
	 */
	@Override
	public final ReportResultContainer generate(ProcessLogger logger, ReportAdditionalParams additionalParams)
			throws UserAbortedException {
		this.logger = logger;
		// The casts go through Object so the type check compiles whatever the relation between the
		// two parameter types; any other parameter type leaves abortController null.
		if ((Object) additionalParams instanceof ExportAdditionalParams) {
			abortController = ((ExportAdditionalParams) (Object) additionalParams).getAbortController();
		}
		try {
			// get parameters
			ReportNode reportNode = IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(reportNodeOID);
			// config is available here for openConnection and the log line, then nulled again, so
			// cleanDatabase and prepareExport run with config set to null.
			config = (AbstractDBExportConfig) reportNode.getConfig();

			// open connection to target database
			if (!openConnection()) {
				throw new DBExportException((Data) UIText.DE("Die Verbindung zur Datenbank konnte nicht hergestellt werden!"));
			}

			logger.logInfo(UIText.textDE("Datenbank '%1' exportieren")
					.param("%1", (Data) DatabaseAccess.current().getModelKey().getName()).build());

			config = null;

			// The target is cleaned before prepareExport, and an abort is checked before any
			// dimension is written.
			cleanDatabase();
			prepareExport();

			checkAbort(abortController);

			// Order matters: createMappings and createValues read sectionDimension,
			// accountDimension, consolidationUnitDimension and periodDimension, which are only set
			// during createDimensions.
			createDimensions();
			createMappings();
			createValues();

			finalizeExport();
			clear();
			// Success returns null; only a DBExportException produces a result container.
			return null;
		} catch (DBExportException e) {
			// A wrapped user abort is returned without fatal logging, any other cause is logged as
			// fatal, and an exception without a cause is only returned. A UserAbortedException
			// thrown unwrapped, from the abort check above or from createValues, is not caught
			// here and leaves generate.
			if (e.getCause() != null) {
				if (!(e.getCause() instanceof UserAbortedException)) {
					Logger.fatal(e.getCause());
				}
			}
			return new ExceptionReportResultContainer(e);
		} finally {
			// Runs after success, after a returned failure and after an abort leaving generate,
			// including when openConnection returned false or threw.
			closeConnection();
		}
	}

	/**
	 * Adds a value to the number of exported values
	 */
	public void incExportedValues() {
		// Only counts; the value appears in the per-account status messages and the closing log
		// line of exportAccountValues.
		exportedValueCount++;
	}

	/**
	 * Exports the dimensions
	 *
	 * @throws DBExportException
	 */
	protected final void createDimensions() throws DBExportException {
		try {
			ReportNode reportNode = IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(reportNodeOID);
			// Each phase reloads config itself because generate and the earlier phases set it back
			// to null.
			config = (AbstractDBExportConfig) reportNode.getConfig();

			// create dimensions

			if (abortController != null) {
				// Status messages go out only when an abort controller came with the parameters;
				// the log line below is written in every case.
				reportExecutor.statusChanged(new Status(Long.toString(reportNodeOID),
						(Data) UIText.DE("Exportiere Dimensionen ..."), (byte) 3));
			}

			logger.logInfo((Data) UIText.DE("Dimensionen exportieren"));
			// Abort is checked between groups of steps, so an abort stops before the remaining
			// dimension steps run; an exception from a step leaves config set, since the nulling
			// at the end is skipped.
			createSections();
			createAccounts();

			checkAbort(abortController);

			createRates();
			createConsolidationUnits();

			checkAbort(abortController);

			createAdjustmentLevels();
			createDataLevels();
			createCurrencies();

			checkAbort(abortController);

			createPeriods();
			createTransactionTypes();
			createLanguages();
			createFormats();

			checkAbort(abortController);

			config = null;
		} catch (UserAbortedException e) {
			// The abort is wrapped with itself as cause, which generate recognises and returns
			// without fatal logging; runtime exceptions are not caught and pass through unchanged.
			throw new DBExportException(e);
		}

	}

	/**
	 * Exports mappings
	 *
	 * @throws DBExportException
	 */
	protected final void createMappings() throws DBExportException {
		try {
			ReportNode reportNode = IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(reportNodeOID);
			config = (AbstractDBExportConfig) reportNode.getConfig();

			if (abortController != null) {
				reportExecutor.statusChanged(new Status(Long.toString(reportNodeOID),
						(Data) UIText.DE("Exportiere Mappings ..."), (byte) 3));
			}

			logger.logInfo((Data) UIText.DE("Mappings exportieren"));
			checkAbort(abortController);

			createConsolidationUnitCurrencyMappings();

			checkAbort(abortController);

			createDataLevelPeriodMappings();
			checkAbort(abortController);
			config = null;
		} catch (Exception e) {
			// Catches every Exception, including aborts and runtime failures from the mapping
			// writers, so all of them reach generate as a DBExportException and come back as a
			// result container rather than propagating.
			throw new DBExportException(e);
		}
	}

	/**
	 * Exports all account related values
	 *
	 * @throws DBExportException
	 * @throws UserAbortedException
	 */
	protected final void createValues() throws DBExportException, UserAbortedException {

		logger.logInfo((Data) UIText.DE("Werte exportieren"));

		// exportAccountValues loads and releases config per section on its own, so config is
		// loaded here only afterwards for the rate export, which reads the time level map. Aborts
		// in this phase are not wrapped and leave generate as UserAbortedException.
		exportAccountValues();

		ReportNode reportNode = IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(reportNodeOID);
		config = (AbstractDBExportConfig) reportNode.getConfig();

		checkAbort(abortController);

		createCurrencyConversionRates();

		config = null;
	}

	protected abstract void cleanDatabase() throws DBExportException;

	/**
	 * Optional hook, called after cleanDatabase and before the first dimension is written, with
	 * config null.
	 */
	protected void prepareExport() throws DBExportException {
		// default nothing to do here
	}

	/**
	 * Returning false makes generate fail with a DBExportException instead of exporting.
	 */
	protected abstract boolean openConnection() throws DBExportException;

	/**
	 * Called from the finally block of generate, so it also runs when opening failed.
	 */
	protected abstract void closeConnection();

	/**
	 * Called after all values and rates are written and before clear.
	 */
	protected abstract void finalizeExport() throws DBExportException;

	/** Writes what is still pending and releases the statements; runs after finalizeExport. */
	protected abstract void clear() throws DBExportException;

	protected abstract SectionDimension getSectionDimension();

	protected abstract AccountDimension getAccountDimension();

	protected abstract RateDimension getRateDimension();

	/**
	 * Called twice: once when the consolidation units are written and again for the currency
	 * mappings, which take their consolidatables from the instance that second call returns.
	 */
	protected abstract ConsolidationUnitDimension getConsolidationUnitDimension();

	protected abstract AdjustmentLevelDimension getAdjustmentLevelDimension();

	protected abstract DataLevelDimension getDataLevelDimension();

	protected abstract CurrencyDimension getCurrencyDimension();

	/**
	 * T and V are the key and value types of the map this period dimension returns and later
	 * receives back.
	 */
	protected abstract PeriodDimension<T, V> getPeriodDimension();

	protected abstract TransactionTypeDimension getTransactionTypeDimension();

	protected abstract LanguageDimension getLanguageDimension();

	protected abstract FormatDimension getFormatDimension();

	protected abstract ConsolidationUnitCurrencyMapping getConsolidationUnitCurrencyMapping();

	protected abstract DataLevelPeriodMapping getDataLevelPeriodMapping();

	protected abstract AccountValue getAccountValue();

	protected abstract CurrencyConversionRate getCurrencyConversionRate();

	/**
	 * Reconciles the existing section entries with the configured workspaces: each workspace whose
	 * UID is a key of the returned map is updated and removed from the map, any other is inserted,
	 * and the keys left over are deleted. Example: keys {A, B} and workspaces {B, C} update B,
	 * insert C and delete A.
	 */
	private void createSections() throws DBExportException {

		// get section dimension and write sections
		sectionDimension = getSectionDimension();

		Map<String, String> sections = sectionDimension.getOrCreateSectionDimension();

		for (AbstractDBExportConfig.WorkspaceContainer wsc : config.getWorkspaceContainers()) {
			FinancialPositionModel workspace = (FinancialPositionModel) wsc.getWorkspace();
			String sectionID = UIDManager.getUID(workspace);
			NameData nameData = workspace.getNameData();
			if (sections.containsKey(sectionID)) {
				String mnemonic = workspace.getMnemonic();
				// An empty mnemonic falls back to the workspace name for the update; insertSection
				// receives the whole workspace instead.
				if (mnemonic.equals("")) {
					mnemonic = workspace.getNameAsString();
				}
				sectionDimension.updateSection(sectionID, nameData, mnemonic,
						wsc.isExportValues());
				// Removing the matched key keeps the section out of the deletion below; a
				// workspace listed twice finds its key gone the second time and is inserted.
				sections.remove(sectionID);
			} else {
				sectionDimension.insertSection(workspace, wsc.isExportValues());
			}
		}
		sectionDimension.deleteRemainingSections(sections);
	}

	private void createAccounts() throws DBExportException, UserAbortedException {
		// get account dimension and handle accounts
		accountDimension = getAccountDimension();

		// The same reconcile pattern as for sections, except that handlePosition receives the
		// shared map and the root position of each workspace, and whatever the map still holds
		// after all workspaces goes to deleteRemainingAccounts.
		Map<String, AccountDimension.AccountContainer> accounts = accountDimension.getOrCreateAccountDimension();

		for (AbstractDBExportConfig.WorkspaceContainer wsc : config.getWorkspaceContainers()) {
			// Checked once per workspace; the abort propagates to createDimensions, which wraps
			// it.
			checkAbort(abortController);

			FinancialPositionModel workspace = (FinancialPositionModel) wsc.getWorkspace();
			accountDimension.handlePosition(accounts, workspace.getRoot(), workspace,
					wsc.isExportAccounts());
		}
		accountDimension.deleteRemainingAccounts(accounts);
	}

	private void createRates() throws DBExportException {
		rateDimension = getRateDimension();
		// Rates have no reconcile step here; the dimension writes itself.
		rateDimension.createRateDimension();
	}

	private void createConsolidationUnits() throws DBExportException {
		// get dimension and handle any selected consolidatable
		consolidationUnitDimension = getConsolidationUnitDimension();

		Map<String, String> consolidatables = consolidationUnitDimension
				.getOrCreateConsolidatableDimension();

		for (OrganisationElement oe : config.getConsolidatableList()) {
			// Consolidatables come from the config list, and the map is handed to
			// handleConsolidatable to match against; leftovers are then deleted.
			consolidationUnitDimension.handleConsolidatable(consolidatables, oe);
		}
		consolidationUnitDimension.deleteRemainingConsolidatables(consolidatables);
	}

	private void createAdjustmentLevels() throws DBExportException {
		// get dimension and handle any selected adjustment level
		adjustmentLevelDimension = getAdjustmentLevelDimension();

		Map<String, String> adjustmentlevels = adjustmentLevelDimension
				.getOrCreateAdjustmentLevelDimension();

		// Valuation levels are matched by UID in the same update, insert and delete pattern as the
		// sections.
		for (ValuationLevel al : config.getValuationLevels()) {
			String uid = UIDManager.getUID(al);
			if (adjustmentlevels.containsKey(uid)) {
				adjustmentLevelDimension.updateAdjustmentLevel(adjustmentlevels, uid, al);
				adjustmentlevels.remove(uid);
			} else {
				adjustmentLevelDimension.insertAdjustmentLevel(al);
			}
		}
		adjustmentLevelDimension.deleteRemainingAdjustmentLevel(adjustmentlevels);

	}

	private void createDataLevels() throws DBExportException {
		// get dimension and handle any selected data level
		dataLevelDimension = getDataLevelDimension();

		Map<String, String> datalevels = dataLevelDimension.getOrCreateDataLevelDimension();

		// Data levels are the keys of the time level map, the same keys that later filter exported
		// values and drive the rate export.
		for (TimeLevel timelevel : config.getTimeLevelMap().keySet()) {
			String uid = UIDManager.getUID(timelevel);
			if (datalevels.containsKey(uid)) {
				dataLevelDimension.updateDataLevel(datalevels, uid, timelevel);
				datalevels.remove(uid);
			} else {
				dataLevelDimension.insertDataLevel(timelevel);
			}
		}
		dataLevelDimension.deleteRemainingTimeLevel(datalevels);

	}

	private void createCurrencies() throws DBExportException {
		// get dimension and handle any display currency
		currencyDimension = getCurrencyDimension();

		Map<String, String> currencies = currencyDimension.getOrCreateCurrencyDimension();

		// Currencies come from all display currencies of the currency facade, not from the config.
		Iterator<DisplayCurrency> it = SummaRoot.current().getCurrencyFacade()
				.getDisplayCurrencyIterator(false);
		while (it.hasNext()) {
			DisplayCurrency currency = it.next();
			String uid = UIDManager.getUID(currency);
			if (currencies.containsKey(uid)) {
				currencyDimension.updateCurrency(currencies, uid, currency);
				currencies.remove(uid);
			} else {
				currencyDimension.insertCurrency(currency);
			}
		}
		currencyDimension.deleteRemainingCurrencies(currencies);
	}

	private void createPeriods() throws DBExportException {
		periodDimension = getPeriodDimension();

		Map<T, V> periods = periodDimension.getOrCreatePeriodDimension();

		// Handling and deletion are both delegated to the period dimension working on the same
		// map.
		periodDimension.handlePeriods(periods);
		periodDimension.deleteRemainingPeriods(periods);
	}

	/**
	 * Only statistic models whose assignment type is TransactionCategory count. Each category is
	 * mapped to the first such workspace in list order; a later workspace with the same category
	 * gets no mapping. The collected categories are then written and the dimension finalized.
	 */
	private void createTransactionTypes() throws DBExportException {
		// get dimension and handle any workspace that is of type transaction type
		transactionTypeDimension = getTransactionTypeDimension();

		List<Workspace> workspaces = config.getWorkspaces();
		Set<TransactionCategory> transactionCategories = new HashSet<>();

		for (Workspace workspace : workspaces) {
			if (workspace instanceof StatisticModel) {
				if (((StatisticModel) workspace).getPersistentAssignmentStateConfig()
						.getType() == PositionModelType.TransactionCategory) {
					TransactionCategory tranCat = IdentifiableManager.current()
							.getIdentifiableThrowRuntimeException(
									((StatisticModel) workspace)
											.getPersistentAssignmentStateConfig()
											.getTransactionCategoryOID());
					if (!transactionCategories.contains(tranCat)) {
						transactionTypeDimension.handleSectionToTransactionTypeMapping(
								UIDManager.getUID(workspace), tranCat);
						transactionCategories.add(tranCat);
					}
				}
			}
		}
		transactionTypeDimension.handleTransactionCategories(transactionCategories);
		transactionTypeDimension.finalizeExport();
	}

	private void createLanguages() throws DBExportException {
		// Languages and formats need no input from this class.
		getLanguageDimension().createLanguageDimension();
	}

	private void createFormats() throws DBExportException {
		getFormatDimension().createFormatDimension();
	}

	/**
	 * Maps every consolidatable known to the dimension to each display currency it has bookings
	 * in, then finalizes the mapping.
	 */
	private void createConsolidationUnitCurrencyMappings() throws Exception {

		ConsolidationUnitCurrencyMapping mapping = getConsolidationUnitCurrencyMapping();

		ConsolidationUnitDimension dim = getConsolidationUnitDimension();

		for (long oid : dim.getConsolidatables()) {
			OrganisationElement oe = IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(oid);
			for (DisplayCurrency curr : getBookedDisplayCurrencies(oe)) {
				mapping.addMapping(oe, curr);
			}
		}
		mapping.finalizeMapping();
	}

	/**
	 * Groups yield only currencies booked in every related financial area, subtotals yield all
	 * display currencies, value holders yield their own booked currencies and anything else yields
	 * an empty set. A type check earlier in the chain wins when an element matches more than one.
	 */
	private Set<DisplayCurrency> getBookedDisplayCurrencies(OrganisationElement oe) {
		BookedDimensionsUsage bdu = LNValueStorage.current().getBookedDimensionUsage();

		if (oe instanceof OrganisationGroup) {
			OrganisationGroup group = (OrganisationGroup) oe;

			Iterator<FinancialArea> it1 = group.getAllRelatedFinancialAreas();
			Set<DisplayCurrency> bookedCurrs = new HashSet<>();
			// The first area seeds the set, since intersecting into an empty set would stay empty.
			// Example: areas booked in {EUR, USD} and {EUR} give {EUR}; a group with no related
			// areas returns an empty set.
			boolean first = true;
			while (it1.hasNext()) {
				Set<DisplayCurrency> next = bdu.getAllBookedDisplayCurrencies(it1.next());
				if (first) {
					bookedCurrs.addAll(next);
					first = false;
				} else {
					bookedCurrs.retainAll(next);
				}
			}
			return bookedCurrs;
		} else if (oe instanceof OrganisationSubTotal) {
			// all display currencies are assumed for subtotals
			return IteratorUtil
					.buildSet(SummaRoot.current().getCurrencyFacade().getDisplayCurrencyIterator(false));
		} else if (oe instanceof FinancialValueHolder) {
			FinancialValueHolder valueHolder = (FinancialValueHolder) oe;
			return bdu.getAllBookedDisplayCurrencies(valueHolder);
		}

		return Collections.emptySet();
	}

	private void createDataLevelPeriodMappings() throws DBExportException {

		DataLevelPeriodMapping mapping = getDataLevelPeriodMapping();

		// Pairs each selected time level with every period periodDimension lists for it, so
		// createPeriods must have run first.
		for (TimeLevel tl : config.getTimeLevelMap().keySet()) {
			for (Period period : periodDimension.getPeriodList(tl)) {
				mapping.addMapping(tl, period);
			}
		}
	}

	private void exportAccountValues() throws DBExportException, UserAbortedException {
		// iterate through all workspaces
		AccountValue accountValue = getAccountValue();

		// Walks every exported section and each account UID the account dimension holds for it.
		// Accounts export per booked journal; other positions export the combinations gathered by
		// the cache for everything beneath them.
		List<String> sectionUIDs = sectionDimension.getSectionUIDs();

		// fill position cache for later use
		Cache cache = new Cache();
		// The cache lives across all sections, so a position collected in one section is reused in
		// later ones.
		for (String sectionUID : sectionUIDs) {
			FinancialPositionModel workspace = (FinancialPositionModel) UIDManager
					.getIdentifiableThrowRuntimeException(sectionUID);

			if (abortController != null) {
				reportExecutor.statusChanged(new Status(Long.toString(reportNodeOID),
						UIText.textDE("Exportiere Werte f\u00fcr %1 ...").param("%1", (Data) workspace.getName())
								.build(),
						(byte) 3));
			}

			logger.logInfo(UIText.textDE("Werte f\u00fcr den Arbeitsbereich '%1' exportieren")
					.param("%1", workspace.getNameData()).build());

			// Called once per section before any of its accounts is exported.
			accountValue.createAccountValue(workspace);

			// disable the transient cache for the current transaction
			LNValueStorage.disableTransientCacheForCurrentTransaction();

			ReportNode reportNode = IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(reportNodeOID);
			// config is loaded per section and nulled at the end of each pass through this loop.
			config = (AbstractDBExportConfig) reportNode.getConfig();

			FinancialPositionModel section = (FinancialPositionModel) UIDManager
					.getIdentifiableThrowRuntimeException(sectionUID);

			for (String accountUID : accountDimension.getAccounts(sectionUID)) {

				// The reference position resolved from the same UID is passed to every
				// exportValues call for this UID.
				ValueHolder valueHolder = UIDManager.getValueHolderThrowRuntimeException(accountUID);
				ReferencePosition referencePositionFilter = UIDManager
						.getReferencePosition(accountUID);

				// accounts
				if (valueHolder instanceof Account) {
					Account account = (Account) valueHolder;
					// An account with no stored values is skipped entirely, including the
					// additional consolidatables below.
					if (!ValueDatabaseFacade.getAllValueHolderValues(account).hasNext()) {
						continue;
					}
					Iterator<Journal> journals = account.getBookedJournals();
					while (journals.hasNext()) {
						Journal j = journals.next();
						for (DisplayCurrency currency : LNValueStorage.current().getBookedDimensionUsage()
								.getAllBookedDisplayCurrencies(j.getFinancialArea())) {

							TimeLevel timeLevel = j.getTimeLevel();
							// Journals of time levels not selected in the config are skipped for
							// every currency.
							if (!config.getTimeLevelMap().keySet().contains(timeLevel)) {
								continue;
							}

							Iterator<ProfitCenter> it = account.getBookedProfitCenters(timeLevel,
									j.getFinancialArea()).iterator();
							while (it.hasNext()) {
								ProfitCenter center = it.next();
								Iterator<ProfitCenterReference> it2 = center.getReferences().iterator();
								while (it2.hasNext()) {
									ProfitCenterReference consolidatable = it2.next();

									// Only profit center references whose UID is one of the
									// consolidation unit leaves are exported; other references are
									// ignored.
									if (consolidationUnitDimension.getConsolidationUnitLeafs()
											.contains(UIDManager.getUID(consolidatable))) {
										accountValue.exportValues(config, account, accountUID, sectionUID,
												referencePositionFilter, consolidatable, timeLevel,
												currency);
									}
								}
							}
						}

						// Abort is checked after each journal, so all currencies of a journal are
						// exported before an abort takes effect.
						checkAbort(abortController);

						if (abortController != null) {
							reportExecutor.statusChanged(new Status(Long.toString(reportNodeOID),
									UIText.textDE("%1 Werte exportiert").param("%1", exportedValueCount).build(),
									(byte) 3));
						}
					}

					// export for consolidatables which are not attached to any account
					// but are selected to be exported
					for (long oid : consolidationUnitDimension.getAdditionalConsolidatablesToExport()) {
						// Additional consolidatables get the full cross product of all display
						// currencies and selected time levels, without checking bookings. Example:
						// 2 units, 3 currencies and 2 time levels give 12 exportValues calls for
						// this account.
						OrganisationElement oe = IdentifiableManager.current()
								.getIdentifiableThrowRuntimeException(oid);
						for (Iterator<DisplayCurrency> it = SummaRoot.current().getCurrencyFacade()
								.getDisplayCurrencyIterator(false); it.hasNext(); ) {
							DisplayCurrency currency = it.next();
							for (TimeLevel timelevel : config.getTimeLevelMap().keySet()) {

								accountValue.exportValues(config, account, accountUID, sectionUID,
										referencePositionFilter, oe, timelevel, currency);
							}
						}
					}

					// nodes
				} else if (valueHolder instanceof Position) {

					Position position = (Position) valueHolder;
					Long positionID = position.getObjectID();

					// we need to cycle through all possible positions just like the account
					// part later
					cache.collectPosition(position, null);
					// The currency, time level and profit center IDs are unions over everything
					// beneath the position, so the combinations are not tied to one journal as in
					// the account branch: a currency from one area pairs with profit centers from
					// another.
					for (Iterator<Long> it1 = cache.getCurrencyIds(positionID); it1.hasNext(); ) {

						DisplayCurrency currency = (DisplayCurrency) IdentifiableManager.current()
								.getIdentifiableThrowRuntimeException((it1.next()));

						for (Iterator<Long> it2 = cache.getTimeLevelIds(positionID); it2.hasNext(); ) {

							TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current()
									.getIdentifiableThrowRuntimeException(it2.next());

							// Time levels that are not selected are skipped before any export for
							// them.
							if (!config.getTimeLevelMap().keySet().contains(timeLevel)) {
								continue;
							}

							for (Iterator<Long> it3 = cache.getProfitCenterIds(positionID); it3.hasNext(); ) {

								ProfitCenter profitCenter = (ProfitCenter) IdentifiableManager.current()
										.getIdentifiableThrowRuntimeException(it3.next());

								for (ProfitCenterReference consolidatable : profitCenter.getReferences()) {

									if (consolidationUnitDimension.getConsolidationUnitLeafs()
											.contains(UIDManager.getUID(consolidatable))) {

										accountValue.exportValues(config, valueHolder, accountUID, sectionUID,
												referencePositionFilter,
												consolidatable, timeLevel, currency);
									}
								}
							}

							// export for consolidatables which are not attached to any account
							// but are selected to be exported
							for (long oid : consolidationUnitDimension.getAdditionalConsolidatablesToExport()) {
								// Here the additional consolidatables are exported inside the
								// currency and time level loops, so they cover only the
								// combinations found for the position, unlike the account branch,
								// which uses all display currencies.
								OrganisationElement oe = IdentifiableManager.current()
										.getIdentifiableThrowRuntimeException(oid);

								accountValue.exportValues(config, valueHolder, accountUID, sectionUID,
										referencePositionFilter,
										oe, timeLevel, currency);
							}
						}
						// Abort is checked once per currency of the position.
						checkAbort(abortController);
					}
				}

				// Progress is reported after each account or position.
				if (abortController != null) {
					reportExecutor.statusChanged(new Status(Long.toString(reportNodeOID),
							UIText.textDE("%1 Werte exportiert").param("%1", exportedValueCount).build(),
							(byte) 3));
				}
				// A true return ends this section's account loop early; the outer loop then
				// continues with the next section.
				if (requestNewModelAccess(abortController)) {
					break;
				}
			}
			config = null;
		}
		logger.logInfo(UIText.textDE("%1 Werte exportiert").param("%1", exportedValueCount).build());

		// The value writer and the cache are released only after every section is done.
		accountValue.clear();
		cache.clear2();
	}

	/**
	 * For each transaction currency and each display currency other than its own, inserts one row
	 * per selected time level and month of that level's range, carrying the end and average rates.
	 * Example: a pair with one time level spanning 12 months gives 12 rows; pairs without a
	 * conversion give none.
	 */
	private void createCurrencyConversionRates() throws DBExportException {
		CurrencyConversionRate currencyConversionRate = getCurrencyConversionRate();

		List<DisplayCurrency> displayCurrencies = IteratorUtil.buildList(
				SummaRoot.current().getCurrencyFacade().getDisplayCurrencyIterator(false));

		for (Iterator<TransactionCurrency> it = SummaRoot.current().getCurrencyFacade()
				.getTransactionCurrencyIterator(false, false, false); it.hasNext(); ) {
			TransactionCurrency transactionCurrency = it.next();
			for (DisplayCurrency displayCurrency : displayCurrencies) {
				// A transaction currency gets no rate row towards the display currency it already
				// belongs to.
				if (Util.equals(transactionCurrency.getDisplayCurrency(), displayCurrency)) {
					continue;
				}
				for (Map.Entry<TimeLevel, MonthRange> entry : config.getTimeLevelMap().entrySet()) {
					TimeLevel timeLevel = entry.getKey();
					MonthRange range = entry.getValue();

					for (Month m : range.toMonthRange().toArray()) {

						// The conversion is looked up again for every month; a null result skips
						// that month without error.
						CurrencyConversion currencyConversion = findCurrencyConversion(
								transactionCurrency, displayCurrency);

						if (currencyConversion != null) {
							currencyConversionRate.insertRate(transactionCurrency, displayCurrency,
									timeLevel,
									m, currencyConversion.getEndRate(timeLevel, m),
									currencyConversion.getAverageRate(timeLevel, m));
						}
					}

				}
			}
		}
	}

	/**
	 * Linear scan over all conversions; the first one matching both currencies is returned, so
	 * later duplicates are never used, and null means the pair has none.
	 */
	private CurrencyConversion findCurrencyConversion(TransactionCurrency transactionCurrency,
													  DisplayCurrency displayCurrency) {
		Iterator<CurrencyConversion> it = SummaRoot.current().getCurrencyFacade()
				.getCurrencyConversionIterator();
		while (it.hasNext()) {
			CurrencyConversion currencyConversion = it.next();
			if (Util.equals(currencyConversion.getTransactionCurrency(), transactionCurrency)) {
				if (Util.equals(currencyConversion.getDisplayCurrency(), displayCurrency)) {
					return currencyConversion;
				}
			}
		}
		return null;
	}

	/**
	 * Maps position object IDs to sets of object IDs of booked display currencies, profit centers
	 * and time levels. Only IDs are stored, so callers resolve them again through
	 * IdentifiableManager.
	 */
	private static class Cache {

		private final Map<Long, Set<Long>> currencyIds = new HashMap<>();

		private final Map<Long, Set<Long>> profitCenterIds = new HashMap<>();

		private final Map<Long, Set<Long>> timeLevelIds = new HashMap<>();

		/**
		 * Empties all three maps.
		 */
		private void clear2() {
			currencyIds.clear();
			profitCenterIds.clear();
			timeLevelIds.clear();
		}

		/**
		 * Reference positions gather each referenced value holder other than exclude, subtotal
		 * positions gather their parent with themselves excluded, and financial positions gather
		 * their accounts' bookings and each child except exclude; nested positions are collected
		 * first and then merged in. Passing the subtotal as exclude keeps the parent from
		 * collecting that subtotal again, which would otherwise call back into this subtotal.
		 */
		private void collectPosition(Position pos, @Nullable Position exclude) {

			Long id = pos.getObjectID();

			// Early return only when all three maps hold the ID; a position with no bookings and
			// nothing merged in is collected again on every call.
			if (currencyIds.containsKey(id) && timeLevelIds.containsKey(id)
					&& profitCenterIds.containsKey(id)) {
				return;
			}

			if (pos.equals(exclude)) {
				return;
			}

			// This check stands apart from the calculated and financial checks below, so a
			// reference position that is also one of those types gets both treatments.
			if (pos instanceof ReferencePosition) {
				for (ValueHolder vh : ((ReferencePosition) pos).getReferencedValueHolders()) {
					if (vh.equals(exclude)) {
						continue;
					}
					if (vh instanceof Account) {
						Account account = (Account) vh;
						Iterator<Journal> journals = account.getBookedJournals();
						while (journals.hasNext()) {
							Journal j = journals.next();
							for (DisplayCurrency currency : LNValueStorage.current()
									.getBookedDimensionUsage().getAllBookedDisplayCurrencies(j.getFinancialArea())) {

								// For each journal and each display currency booked in its area,
								// the currency and the journal's time level are recorded, together
								// with every profit center the account booked for that time level
								// and area.
								addCurrency(id, currency);

								TimeLevel timeLevel = j.getTimeLevel();
								addTimeLevel(id, timeLevel);

								for (ProfitCenter pc : account.getBookedProfitCenters(timeLevel,
										j.getFinancialArea())) {
									addProfitCenter(id, pc);
								}
							}
						}
					} else if (vh instanceof Position) {
						collectPosition((Position) vh, exclude);
						addAllFrom(id, vh.getObjectID());
					}
				}
			}

			if (pos instanceof CalculatedPosition) {
				CalculatedPosition calculated = (CalculatedPosition) pos;
				// Only subtotal delegates inherit their parent's combinations; other calculated
				// positions gather nothing here.
				if (calculated.getCalculationDelegate() instanceof SubTotalCalculationDelegate) {
					Position parent = calculated.getParent();
					collectPosition(parent, calculated);
					addAllFrom(id, parent.getObjectID());
				}
			} else if (pos instanceof FinancialPosition) {
				FinancialPosition fp = (FinancialPosition) pos;
				for (Account account : fp.getAccounts()) {
					Iterator<Journal> journals = account.getBookedJournals();
					while (journals.hasNext()) {
						Journal j = journals.next();
						for (DisplayCurrency currency : LNValueStorage.current()
								.getBookedDimensionUsage().getAllBookedDisplayCurrencies(j.getFinancialArea())) {

							addCurrency(id, currency);

							TimeLevel timeLevel = j.getTimeLevel();
							addTimeLevel(id, timeLevel);

							for (ProfitCenter pc : account.getBookedProfitCenters(timeLevel,
									j.getFinancialArea())) {
								addProfitCenter(id, pc);
							}
						}
					}
				}

				// Children are collected before merging, so their sets are complete when
				// addAllFrom copies them.
				for (Position child : fp.getChildren()) {
					if (!child.equals(exclude)) {
						collectPosition(child, exclude);
						addAllFrom(id, child.getObjectID());
					}
				}
			}
		}

		private void addCurrency(Long id, DisplayCurrency currency) {
			Set<Long> set = currencyIds.computeIfAbsent(id, k -> new HashSet<>());
			set.add(currency.getObjectID());
		}

		private void addTimeLevel(Long id, TimeLevel timeLevel) {
			Set<Long> set = timeLevelIds.computeIfAbsent(id, k -> new HashSet<>());
			set.add(timeLevel.getObjectID());
		}

		private void addProfitCenter(Long id, ProfitCenter pc) {
			Set<Long> set = profitCenterIds.computeIfAbsent(id, k -> new HashSet<>());
			set.add(pc.getObjectID());
		}

		// adds all attributes from the other position id to the given id
		private void addAllFrom(Long id, Long otherId) {
			Set<Long> set = currencyIds.computeIfAbsent(id, k -> new HashSet<>());
			for (Iterator<Long> it = getCurrencyIds(otherId); it != null && it.hasNext(); ) {
				set.add(it.next());
			}

			set = timeLevelIds.computeIfAbsent(id, k -> new HashSet<>());
			for (Iterator<Long> it = getTimeLevelIds(otherId); it != null && it.hasNext(); ) {
				set.add(it.next());
			}

			set = profitCenterIds.computeIfAbsent(id, k -> new HashSet<>());
			for (Iterator<Long> it = getProfitCenterIds(otherId); it != null && it.hasNext(); ) {
				set.add(it.next());
			}
		}

		/**
		 * An unknown ID yields an empty iterator rather than null; the other two getters behave
		 * the same.
		 */
		private Iterator<Long> getCurrencyIds(Long id) {
			if (currencyIds.containsKey(id)) {
				return currencyIds.get(id).iterator();
			} else {
				return IteratorUtil.getEmptyIterator();
			}
		}

		private Iterator<Long> getTimeLevelIds(Long id) {
			if (timeLevelIds.containsKey(id)) {
				return timeLevelIds.get(id).iterator();
			} else {
				return IteratorUtil.getEmptyIterator();
			}
		}

		private Iterator<Long> getProfitCenterIds(Long id) {
			if (profitCenterIds.containsKey(id)) {
				return profitCenterIds.get(id).iterator();
			} else {
				return IteratorUtil.getEmptyIterator();
			}
		}


	}

}
