/*
 * Decides which sub models of the Summa model are written to and read from an XML backup, in what
 * order, and which XMLSequence handles each one. The constructor fills two maps once: one with the
 * sequences used for backup and normal restore, and one with the sequences used when a restore
 * file lacks a sub model. Each map starts with built-in entries and then takes entries from every
 * XMLImportProviderService found. The key order is built fresh per call, with service keys placed
 * after anchor keys. For restore, it is adjusted for legacy sub models found in the file. After a
 * restore, registered listeners run inside a direct write access on the base IMDB. The nested
 * Sequences classes read and write license-gated sub models through SummaRoot.current().
 */
package com.calnolio.summa.database.modelutil;

import com.calnolio.sarah.database.apps.AppsXMLSequence;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeXMLSupport;
import com.calnolio.sarah.database.model.util.HierarchyXMLSequence;
import com.calnolio.sarah.database.model.xml.AbstractDatabaseManagementService;
import com.calnolio.sarah.database.model.xml.XMLBackupContext;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.service.XMLImportProviderService;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahDirectWriteAccess;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.TechnicalAccountNameConfigModel;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.balance.BalanceModelToGeneralLedgerLegacyXMLSequence;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.delta.DeltaModelToSubLedgerLegacyXMLSequence;
import com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyXMLSequence;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.Currency2XMLSequence;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.xmlimport.SalesTaxXMLSequence;
import com.calnolio.summa.database.model.susaimport.SuSaImportXMLSupport_legacy;
import com.calnolio.summa.database.modelutil.legacy.LegacySummaUserMetaDataRestoreContext;
import com.calnolio.summa.database.modelutil.legacy.LegacySummaXMLUpdateHandler;
import com.calnolio.user.database.model.UserMetaDataRestoreContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_lang.ServiceProvider;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.TimeoutException;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

public class SummaDatabaseManagementService extends AbstractDatabaseManagementService {

	/**
	 * Key to sequence for backup and normal restore, read through getXMLSequence. Keys absent here
	 * fall back to the superclass lookup.
	 */
	private final Map<String, XMLSequence> sequences = new UnifiedMap<>();

	/**
	 * Key to sequence used only through getRestoreXMLSequenceSubModelMissing. Most entries repeat
	 * a key from sequences with false as the second argument instead of true. For
	 * SimpleCategoryModelXMLSequence that flag switches from reading the file to initLegacy().
	 * WorkspaceManager has an entry only here.
	 */
	private final Map<String, XMLSequence> restoreSequences = new UnifiedMap<>();

	/**
	 * Both maps are filled here, so a service key that duplicates a registered key makes the
	 * constructor throw IllegalStateException.
	 */
	public SummaDatabaseManagementService() {
		registerSequences();
		registerRestoreSequences();
	}

	@Override
	public LegacyXMLUpdateHandler createLegacyUpdateHandler() {
		return LegacySummaXMLUpdateHandler.create();
	}

	@Override
	public UserMetaDataRestoreContext createUserMetaDataRestoreContext() {
		return LegacySummaUserMetaDataRestoreContext.create();
	}

	@Override
	public ModelRoot createModel() throws IOException {
		return new SummaRoot(true);
	}

	@Override
	protected List<String> getRestoreXMLKeys(final XMLRestoreContext context) {
		List<String> xmlKeys = buildXMLKeys();
		// A file holding the legacy SuSaImportManager sub model has that key restored in the slot
		// of ImportManager, which is then not in the list at all. The replacement keeps the legacy
		// data at the same point in the order.
		if (context.getRestoreFile().containsSubModelKey("SuSaImportManager")) {
			int legacyPosition = xmlKeys.indexOf("ImportManager");
			xmlKeys.set(legacyPosition, "SuSaImportManager");
		}
		// The three legacy keys are each inserted just before StatisticModels, which gives
		// FPBalanceModel, SaldoSwitchHandler, FPDeltaModel, StatisticModels. The index is looked
		// up again before each add because each insert pushes StatisticModels one place on. With
		// StatisticModels at 26, the inserts go to 26, 27 and 28. Reusing 26 three times would
		// reverse the three keys. The position variable names do not match the keys they insert
		// before; go by the string values.
		if (context.getRestoreFile().containsSubModelKey("FPBalanceModel")) {
			int mainLegacySubLedgerPosition = xmlKeys.indexOf("StatisticModels");
			xmlKeys.add(mainLegacySubLedgerPosition, "FPBalanceModel");
			int deltaHandlerLegacySubLedgerPosition = xmlKeys.indexOf("StatisticModels");
			xmlKeys.add(deltaHandlerLegacySubLedgerPosition, "SaldoSwitchHandler");
			int balanceHandlerLegacySubLedgerPosition = xmlKeys.indexOf("StatisticModels");
			xmlKeys.add(balanceHandlerLegacySubLedgerPosition, "FPDeltaModel");
		}
		return xmlKeys;
	}

	/**
	 * Unlike the backup and restore keys, this list is immutable and takes no keys from import
	 * services.
	 */
	@Override
	protected List<String> getNewModelXMLKeys() {
		// The sub models whose content the model's code expects, in the order of the keys: the
		// transaction type model's default types, the workspace manager element, the valuation
		// level roots and default level, the time level root folder and actual time level, the audit
		// trails of the time levels (those of the actual level permit its open months), the
		// currency roots, the technical account name configs, the year-to-date values, and the roots of the accounting areas, organisation elements and
		// consolidation areas, the partner root folder, the view config, script, import warehouse,
		// import configuration and import roots and the BI folders. The view config, import configuration
		// and import roots are read only from XML: their new content is in the resources newmodel/KEY.xml
		// beside this class.
		return List.of("TransactionTypeModel", "WorkspaceManager", "ValuationLevelModel", "TimeLevelModel",
			"AuditTrailManager", "Currency2Model", "TechnicalAccountNameConfigModel", "YearToDateModel", "ConsolidationManager", "ConsolidationHierarchyManager",
			"ConsolidationElementHolderManager", "LegalEntityPartnerManager", "FinancialViewConfigModel",
			"ScriptModel", "ImportWarehouseModel", "ImportConfigurationManager", "ImportManager",
			"BusinessIntelligenceIntegrationmanager");
	}

	/**
	 * Backups use the plain key list, so the legacy keys that getRestoreXMLKeys can add are never
	 * written.
	 */
	@Override
	protected List<String> getBackupXMLKeys(final XMLBackupContext context) {
		return buildXMLKeys();
	}

	/**
	 * Returns a new mutable list on every call, because getRestoreXMLKeys edits the result in
	 * place with set and add.
	 */
	private static List<String> buildXMLKeys() {
		List<String> registeredKeys = new ArrayList<>(Arrays.asList("ObjectBaseManager",
			"PeriodModel", "StateModel", "UserMetaData", "UserModel",
			"OperationProtocol", "ExpenseCategoryModel", "flagModel",
			"simpleCategoryModel", "TextTemplateManager", "LicensableAppManager",
			"TransactionTypeModel", "ProgramLibrary",
			"WorkspaceManager", "CorporateDesign", "ValuationLevelModel",
			"TimeLevelModel", "Currency2Model",
			"TechnicalAccountNameConfigModel", "YearToDateModel",
			"AccountModel", "LedgerModels", "ConsolidationManager",
			"ConsolidationElementHolderManager", "ConsolidationHierarchyManager",
			"ledgerSaldoSwitchHandler", "StatisticModels", "LegalEntityPartnerManager",
			"LegalConsolidationManager", "FinancialViewConfigModel",
			"ScriptModel", "ImportWarehouseModel",
			"ImportConfigurationManager", "ImportManager", "BusinessIntelligenceIntegrationmanager",
			"ReportManager", "SalesTaxModel", "CommentModel",
			"Journal", "AuditTrailManager", "Trees",
			"MultiDimensionalTrees", "TaskProjectModel",
			"LicensableNodeManager", "sourceCodeManager",
			"AttributeModel", "RFCModel", "ChangeHistoryManager",
			"DelayedTransaction", "LastUniqueID"));

		// insert all additional xml keys
		Iterator<XMLImportProviderService> importServices =
			ServiceProvider.getServiceIteratorIfPresent(XMLImportProviderService.class,
				() -> ServiceLoader.load(XMLImportProviderService.class,
					SummaDatabaseManagementService.class.getClassLoader()));
		// Each additional key entry maps an anchor key to a new key, and the new key is inserted
		// directly after the anchor. For example, an entry from Journal to X yields Journal, X,
		// AuditTrailManager. Anchors may be keys added by an earlier service. Two entries with the
		// same anchor leave the later one directly after the anchor. An anchor missing from the
		// list gives indexOf -1, so the key goes to position 0.
		while (importServices.hasNext()) {
			XMLImportProviderService service = importServices.next();
			Set<Map.Entry<String, String>> additionalXMLKeys = service.getAdditionalXMLKeys().entrySet();
			for (Map.Entry<String, String> additionalXMLInsertKey : additionalXMLKeys) {
				// insert a new valid key in the XML sequence path to make sure it is executed.
				int position = registeredKeys.indexOf(additionalXMLInsertKey.getKey());
				registeredKeys.add(position + 1, additionalXMLInsertKey.getValue());
			}
		}
		return registeredKeys;
	}

	/**
	 * Restore and backup resolve through the same map, so a key registered in sequences handles
	 * both directions.
	 */
	@Override
	protected XMLSequence getRestoreXMLSequence(String modelName) {
		return getXMLSequence(modelName);
	}

	/**
	 * The backup context plays no part in choosing the sequence.
	 */
	@Override
	protected XMLSequence getBackupXMLSequence(final XMLBackupContext context, String modelName) {
		return getXMLSequence(modelName);
	}

	@Override
	protected void restoreFinished(XMLRestoreContext restoreContext) throws DatabaseAccessException, DatabaseException,
		TimeoutException {
		// Listeners must run with write access to the model. They are wrapped in a
		// SarahDirectWriteAccess under the Administrator user and handed to the base IMDB's
		// executor for this service's model key.
		ModuleIMDB baseIMDB = IMDBManager.instance().getBaseIMDB(getModelKey());

		SarahDirectWriteAccess objects = new SarahDirectWriteAccess("Administrator", "restoreFinished") {

			@Override
			@SuppressWarnings("unchecked")
			public void execute() throws DatabaseException {
				try {
					// The listener list comes back untyped, hence the unchecked cast. Listeners
					// run in list order, and the first exception stops the rest.
					for (XMLRestoreContext.RestoreFinishedListener listener : (List<XMLRestoreContext.RestoreFinishedListener>) restoreContext
						.getRestoreFinishedListenerList()) {
						listener.restoreFinished(restoreContext);
					}
				} catch (DatabaseAccessException | TimeoutException e) {
					// execute() may only throw DatabaseException, so the checked exceptions a
					// listener can throw are wrapped with a fixed message and the original as
					// cause.
					throw new DatabaseException((Data) Text.valueOf("Error during execution of restore finished listener"),
						e);
				}
			}

			public boolean isPreferredCanceled() {
				return true;
			}
		};

		baseIMDB.getDatabaseAccessExecutor().execute(objects);
	}

	@Override
	protected XMLSequence getAppFileSequence() {
		// A new app file sequence is created on every call.
		return new SummaXMLSequences.AppFileSequence();
	}

	@Override
	protected XMLSequence getXMLSequence(String modelName) {
		// Keys this class does not register, such as UserModel or WorkspaceManager, are looked up
		// by the superclass unless an import service registers them.
		if (sequences.containsKey(modelName))
			return sequences.get(modelName);
		else
			return super.getXMLSequence(modelName);
	}

	@Override
	protected XMLSequence getRestoreXMLSequenceSubModelMissing(XMLRestoreContext restoreContext, String modelName) {
		// Keys not in restoreSequences are left to the superclass. Any sub model missing from the
		// file without a registered entry is handled there.
		if (restoreSequences.containsKey(modelName))
			return restoreSequences.get(modelName);
		else
			return super.getRestoreXMLSequenceSubModelMissing(restoreContext, modelName);
	}

	/**
	 * The built-in sequences get true as their flag where the constructor takes one.
	 * FPBalanceModel, SaldoSwitchHandler, FPDeltaModel and SuSaImportManager are not in
	 * buildXMLKeys. They are reached only when getRestoreXMLKeys adds them for a restore file that
	 * contains them.
	 */
	private void registerSequences() {
		sequences.put("StateModel", new SummaXMLSequences.StateModelXMLSequence("StateModel", true));
		sequences.put("ExpenseCategoryModel",
			new Sequences.ExpenseCategoryModelXMLSequence("ExpenseCategoryModel"));
		sequences.put("flagModel", new Sequences.FlagModelXMLSequence("flagModel"));

		sequences.put("simpleCategoryModel", new Sequences.SimpleCategoryModelXMLSequence(
			"simpleCategoryModel", true));
		sequences.put("TransactionTypeModel", new SummaXMLSequences.TransactionTypeXMLSequence(
			"TransactionTypeModel"));
		sequences.put("CorporateDesign", new SummaXMLSequences.CorporateDesignXMLSequence(
			"CorporateDesign", true));
		sequences.put("ValuationLevelModel", new SummaXMLSequences.ValuationLevelXMLSequence(
			"ValuationLevelModel"));
		sequences.put("TimeLevelModel", new SummaXMLSequences.TimeLevelXMLSequence(
			"TimeLevelModel"));
		sequences.put("Currency2Model", new Currency2XMLSequence("Currency2Model", true));

		sequences.put("TechnicalAccountNameConfigModel",
			new TechnicalAccountNameConfigModel.XMLSequence("TechnicalAccountNameConfigModel", true));
		sequences.put("YearToDateModel", new SummaXMLSequences.YearToDateXMLSequence(
			"YearToDateModel", true));
		sequences.put("AccountModel", new AccountUtil.XMLSequence("AccountModel"));
		sequences.put("ConsolidationManager", new SummaXMLSequences.AccountingAreaXMLSequence(
			"ConsolidationManager"));
		sequences.put("ConsolidationHierarchyManager", new SummaXMLSequences.OrganisationElementXMLSequence(
			"ConsolidationHierarchyManager"));
		sequences.put("ConsolidationElementHolderManager",
			new SummaXMLSequences.ConsolidationAreaXMLSequence("ConsolidationElementHolderManager", true));
		// These three legacy sequences are built with no key argument, unlike the other entries.
		sequences.put("FPBalanceModel", new BalanceModelToGeneralLedgerLegacyXMLSequence());
		sequences.put("SaldoSwitchHandler", new OldSaldoSwitchLegacyXMLSequence());
		sequences.put("ledgerSaldoSwitchHandler", new SummaXMLSequences.LedgerSaldoSwitchXMLSequence(
			"ledgerSaldoSwitchHandler"));
		sequences.put("FPDeltaModel", new DeltaModelToSubLedgerLegacyXMLSequence());
		sequences.put("StatisticModels", new SummaXMLSequences.StatisticModelsXMLSequence(
			"StatisticModels", true));
		sequences.put("LedgerModels", new SummaXMLSequences.LedgerModelsXMLSequence(
			"LedgerModels", true));
		sequences.put("LegalEntityPartnerManager",
			new SummaXMLSequences.LegalEntityPartnerXMLSequence("LegalEntityPartnerManager", true));
		sequences.put("LegalConsolidationManager",
			new SummaXMLSequences.LegalConsolidationEntityXMLSequence(
				"LegalConsolidationManager"));
		sequences.put("FinancialViewConfigModel", new SummaXMLSequences.FinancialViewConfigXMLSequence(
			"FinancialViewConfigModel", true));

		sequences.put("ScriptModel",
			new SummaXMLSequences.ScriptModelXMLSequence("ScriptModel", true));

		sequences.put("ImportWarehouseModel", new SummaXMLSequences.ImportWarehouseXMLSequence(
			"ImportWarehouseModel", true));
		sequences.put("ImportConfigurationManager",
			new SummaXMLSequences.ImportConfigurationManagerXMLSequence("ImportConfigurationManager", true));
		sequences.put("ImportManager", new SummaXMLSequences.ImportXMLSequence("ImportManager"));
		sequences.put("BusinessIntelligenceIntegrationmanager",
			new SummaXMLSequences.BIIntegrationXMLSequence("BusinessIntelligenceIntegrationmanager", true));
		sequences.put("ReportManager", new SummaXMLSequences.ReportXMLSequence("ReportManager"));

		sequences.put("SalesTaxModel", new SalesTaxXMLSequence("SalesTaxModel", true));

		sequences.put("CommentModel", new SummaXMLSequences.CommentXMLSequence("CommentModel", true));

		sequences.put("Journal", new JournalXMLSupport("Journal"));

		sequences.put("AuditTrailManager",
			new SummaXMLSequences.AuditTrailXMLSequence("AuditTrailManager", true));

		sequences.put("sourceCodeManager", new Sequences.SourceCodeManagerXMLSequence(
			"sourceCodeManager"));

		sequences.put("AttributeModel", new AttributeXMLSupport("AttributeModel", true));

		sequences.put("ProgramLibrary", new AppsXMLSequence("ProgramLibrary", true));

		sequences.put("RFCModel", new Sequences.RFCModelXMLSequence(
			"RFCModel"));

		sequences.put("LicensableAppManager", new LicensableAppManagerXMLSequence(
			"LicensableAppManager", true));

		// LastUniqueID is the last key of the base list, so it is processed after every built-in
		// sub model.
		sequences.put("LastUniqueID", new SummaXMLSequences.LastUniqueIDXMLSequence());

		sequences.put("SuSaImportManager",
			new HierarchyXMLSequence("SuSaImportManager",
				new SuSaImportXMLSupport_legacy()));

		// Services may add sequences but never replace one. put returns the earlier value for a
		// taken key, and a non-null return throws. This covers built-in keys and keys from earlier
		// services alike.
		Iterator<XMLImportProviderService> importServices =
			ServiceProvider.getServiceIteratorIfPresent(XMLImportProviderService.class,
				() -> ServiceLoader.load(XMLImportProviderService.class, this.getClass().getClassLoader()));
		while (importServices.hasNext()) {
			XMLImportProviderService service = importServices.next();
			Set<? extends Map.Entry<String, ? extends XMLSequence>> XMLSequenceEntries =
				service.getXMLSequenceMap().entrySet();
			for (Map.Entry<String, ? extends XMLSequence> entry : XMLSequenceEntries) {
				if (sequences.put(entry.getKey(), entry.getValue()) != null)
					throw new IllegalStateException(String.format("sequence of key '%s' already registered!",
						entry.getKey()));
			}
		}
	}

	/**
	 * These sequences mirror most built-in keys with false as the flag. WorkspaceManager is the
	 * exception: it uses NewWorkspaceManagerXMLSequence, which has no counterpart in sequences.
	 */
	private void registerRestoreSequences() {
		restoreSequences.put("StateModel", new SummaXMLSequences.StateModelXMLSequence(
			"StateModel", false));
		restoreSequences.put("LedgerModels", new SummaXMLSequences.LedgerModelsXMLSequence(
			"LedgerModels", false));
		restoreSequences.put("FinancialViewConfigModel",
			new SummaXMLSequences.FinancialViewConfigXMLSequence(
				"FinancialViewConfigModel", false));
		restoreSequences.put("AttributeModel",
			new AttributeXMLSupport("AttributeModel", false));
		restoreSequences.put("TechnicalAccountNameConfigModel",
			new TechnicalAccountNameConfigModel.XMLSequence("TechnicalAccountNameConfigModel", false));
		restoreSequences.put("YearToDateModel", new SummaXMLSequences.YearToDateXMLSequence(
			"YearToDateModel", false));
		restoreSequences.put("TimeLevelModel", new SummaXMLSequences.TimeLevelXMLSequence(
			"TimeLevelModel", false));
		restoreSequences.put("TransactionTypeModel", new SummaXMLSequences.TransactionTypeXMLSequence(
			"TransactionTypeModel", false));
		restoreSequences.put("WorkspaceManager", new SummaXMLSequences.NewWorkspaceManagerXMLSequence());
		restoreSequences.put("ValuationLevelModel", new SummaXMLSequences.ValuationLevelXMLSequence(
			"ValuationLevelModel", false));
		restoreSequences.put("ConsolidationManager", new SummaXMLSequences.AccountingAreaXMLSequence(
			"ConsolidationManager", false));
		restoreSequences.put("ConsolidationHierarchyManager", new SummaXMLSequences.OrganisationElementXMLSequence(
			"ConsolidationHierarchyManager", false));
		restoreSequences.put("SalesTaxModel", new SalesTaxXMLSequence("SalesTaxModel", false));
		restoreSequences.put("BusinessIntelligenceIntegrationmanager",
			new SummaXMLSequences.BIIntegrationXMLSequence("BusinessIntelligenceIntegrationmanager", false));
		restoreSequences.put("ConsolidationElementHolderManager",
			new SummaXMLSequences.ConsolidationAreaXMLSequence(
				"ConsolidationElementHolderManager", false));
		restoreSequences.put("LegalEntityPartnerManager",
			new SummaXMLSequences.LegalEntityPartnerXMLSequence(
				"LegalEntityPartnerManager", false));
		restoreSequences.put("ImportConfigurationManager",
			new SummaXMLSequences.ImportConfigurationManagerXMLSequence(
				"ImportConfigurationManager", false));
		restoreSequences.put("AuditTrailManager", new SummaXMLSequences.AuditTrailXMLSequence(
			"AuditTrailManager", false));
		restoreSequences.put("CorporateDesign", new SummaXMLSequences.CorporateDesignXMLSequence(
			"CorporateDesign", false));
		restoreSequences.put("ScriptModel",
			new SummaXMLSequences.ScriptModelXMLSequence("ScriptModel", false));

		restoreSequences.put("ImportWarehouseModel", new SummaXMLSequences.ImportWarehouseXMLSequence(
			"ImportWarehouseModel", false));
		restoreSequences.put("CommentModel", new SummaXMLSequences.CommentXMLSequence(
			"CommentModel", false));
		restoreSequences.put("simpleCategoryModel", new Sequences.SimpleCategoryModelXMLSequence(
			"simpleCategoryModel", false));

		restoreSequences.put("Currency2Model", new Currency2XMLSequence(
			"Currency2Model", false));

		restoreSequences.put("ProgramLibrary", new AppsXMLSequence(
			"ProgramLibrary", false));

		restoreSequences.put("LicensableAppManager", new LicensableAppManagerXMLSequence(
			"LicensableAppManager", false));

		// Services supply their missing-sub-model sequences through a separate map. The same
		// no-overwrite rule applies, so a duplicate key throws IllegalStateException.
		Iterator<XMLImportProviderService> importServices =
			ServiceProvider.getServiceIteratorIfPresent(XMLImportProviderService.class,
				() -> ServiceLoader.load(XMLImportProviderService.class, this.getClass().getClassLoader()));
		while (importServices.hasNext()) {
			XMLImportProviderService service = importServices.next();
			Set<? extends Map.Entry<String, ? extends XMLSequence>> XMLSequenceEntries =
				service.getRestoreXMLSequenceSubModelMap().entrySet();
			for (Map.Entry<String, ? extends XMLSequence> entry : XMLSequenceEntries) {
				if (restoreSequences.put(entry.getKey(), entry.getValue()) != null)
					throw new IllegalStateException(String.format("sequence of key '%s' already registered!",
						entry.getKey()));
			}
		}
	}

	/**
	 * Holds the sequences for sub models that exist only under certain licenses. Each checks the
	 * license first and returns true without touching the file when it is off. Backups are also
	 * skipped while SummaRoot.current().isAdamInitialized() is false.
	 */
	private static class Sequences {

		/**
		 * Reads and writes the expense category model only when the license has CRM enabled.
		 */
		private static class ExpenseCategoryModelXMLSequence extends DefaultXMLSequence {

			private final String xmlKey;

			public ExpenseCategoryModelXMLSequence(String xmlKey) {
				// The superclass gets a fixed name, while xmlKey alone selects the entry in the
				// backup or restore file.
				super("ExpenseCategoryModel");
				this.xmlKey = xmlKey;
			}

			protected boolean doExecuteRestore(RestoreContext restoreContext, RestoreFile restoreFile)
				throws IOException {
				if (!LicenseController.getInstance().getLicense().isCRMEnabled())
					return true;

				// The reader must be loaded before importXML reads from it. Try-with-resources
				// closes it even when the import throws.
				try (XMLFileReader xmlReader = restoreFile.getXMLFileReader(xmlKey)) {
					xmlReader.load();
					SummaRoot.current().getExpenseCategoryModel().importXML(xmlReader);
				}

				return true;
			}

			protected boolean doExecuteBackup(BackupContext info, BackupFile backupFile) throws IOException {
				if (!LicenseController.getInstance().getLicense().isCRMEnabled())
					return true;

				// With the model not initialized, nothing is written, so the backup holds no entry
				// for this key.
				if (!SummaRoot.current().isAdamInitialized())
					return true;

				// The writer is closed in finally, so a failed export still releases it before the
				// exception propagates.
				XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(xmlKey);
				try {
					SummaRoot.current().getExpenseCategoryModel().exportXML(xmlWriter);
				} finally {
					xmlWriter.close();
				}

				return true;
			}
		}

		/**
		 * Same CRM-gated pattern for the flag model. The superclass name is FlagModel, while the
		 * registered key is flagModel.
		 */
		private static class FlagModelXMLSequence extends DefaultXMLSequence {

			private final String xmlKey;

			public FlagModelXMLSequence(String xmlKey) {
				super("FlagModel");
				this.xmlKey = xmlKey;
			}

			protected boolean doExecuteRestore(RestoreContext restoreContext, RestoreFile restoreFile)
				throws IOException {
				if (!LicenseController.getInstance().getLicense().isCRMEnabled())
					return true;

				// The file entry is loaded before the flag model imports from it.
				try (XMLFileReader xmlReader = restoreFile.getXMLFileReader(xmlKey)) {
					xmlReader.load();
					SummaRoot.current().getFlagModel().importXML(xmlReader);
				}

				return true;
			}

			protected boolean doExecuteBackup(BackupContext info, BackupFile backupFile) throws IOException {
				if (!LicenseController.getInstance().getLicense().isCRMEnabled())
					return true;

				// Skipping here leaves no flagModel entry in the backup.
				if (!SummaRoot.current().isAdamInitialized())
					return true;

				XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(xmlKey);
				try {
					SummaRoot.current().getFlagModel().exportXML(xmlWriter);
				} finally {
					xmlWriter.close();
				}

				return true;
			}
		}

		/**
		 * fromFile is true when the sequence comes from registerSequences and false from
		 * registerRestoreSequences. False calls initLegacy() and opens no file entry. Backup
		 * ignores the flag and always exports when licensed and initialized.
		 */
		private static class SimpleCategoryModelXMLSequence extends DefaultXMLSequence {

			private final String xmlKey;

			private final boolean fromFile;

			public SimpleCategoryModelXMLSequence(String xmlKey, boolean fromFile) {
				super("simpleCategoryModel");
				this.xmlKey = xmlKey;
				this.fromFile = fromFile;
			}

			protected boolean doExecuteRestore(RestoreContext restoreContext, RestoreFile restoreFile)
				throws IOException {
				if (!LicenseController.getInstance().getLicense().isCRMEnabled())
					return true;

				// The file is read only when fromFile is true; otherwise the model is set up by
				// initLegacy() instead.
				if (fromFile) {
					try (XMLFileReader xmlReader = restoreFile.getXMLFileReader(xmlKey)) {
						xmlReader.load();
						SummaRoot.current().getSimpleCategoryModel().importXML(xmlReader);
					}
				} else {
					SummaRoot.current().getSimpleCategoryModel().initLegacy();
				}

				return true;
			}

			protected boolean doExecuteBackup(BackupContext info, BackupFile backupFile) throws IOException {
				if (!LicenseController.getInstance().getLicense().isCRMEnabled())
					return true;

				if (!SummaRoot.current().isAdamInitialized())
					return true;

				XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(xmlKey);
				try {
					SummaRoot.current().getSimpleCategoryModel().exportXML(xmlWriter);
				} finally {
					xmlWriter.close();
				}

				return true;
			}
		}

		/**
		 * Gated on the isAdam license instead of CRM. It moves the source code string manager
		 * under the key sourceCodeManager, with superclass name SourceCodeStringManager.
		 */
		private static class SourceCodeManagerXMLSequence extends DefaultXMLSequence {

			private final String xmlKey;

			public SourceCodeManagerXMLSequence(String xmlKey) {
				super("SourceCodeStringManager");
				this.xmlKey = xmlKey;
			}

			@Override
			protected boolean doExecuteRestore(RestoreContext restoreContext, RestoreFile restoreFile)
				throws IOException {
				if (!LicenseController.getInstance().getLicense().isAdam()) {
					return true;
				}
				// The reader is loaded before the import and closed by try-with-resources.
				try (XMLFileReader reader = restoreFile.getXMLFileReader(this.xmlKey)) {
					reader.load();
					SummaRoot.current().getSourceCodeStringManager().importXML(reader);
				}
				return true;
			}

			@Override
			protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
				if (!LicenseController.getInstance().getLicense().isAdam()) {
					return true;
				}
				// Without an initialized model, the backup gets no sourceCodeManager entry.
				if (!SummaRoot.current().isAdamInitialized()) {
					return true;
				}
				XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(this.xmlKey);
				try {
					SummaRoot.current().getSourceCodeStringManager().exportXML(xmlWriter);
				} finally {
					xmlWriter.close();
				}
				return true;
			}
		}

		/**
		 * The RFCModel key stores the numbered element model from SummaRoot, gated on the isAdam
		 * license like the source code sequence.
		 */
		private static class RFCModelXMLSequence extends DefaultXMLSequence {

			private final String xmlKey;

			public RFCModelXMLSequence(String xmlKey) {
				super("RFCModel");
				this.xmlKey = xmlKey;
			}

			@Override
			protected boolean doExecuteRestore(RestoreContext restoreContext, RestoreFile restoreFile)
				throws IOException {
				if (!LicenseController.getInstance().getLicense().isAdam()) {
					return true;
				}
				// Import reads into getNumberedElementModel(), the same model that doExecuteBackup
				// exports, so the data round-trips under one key.
				try (XMLFileReader reader = restoreFile.getXMLFileReader(this.xmlKey)) {
					reader.load();
					SummaRoot.current().getNumberedElementModel().importXML(reader);
				}
				return true;
			}

			@Override
			protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
				if (!LicenseController.getInstance().getLicense().isAdam()) {
					return true;
				}
				if (!SummaRoot.current().isAdamInitialized()) {
					return true;
				}
				// The writer is closed in finally even if the export throws.
				XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(this.xmlKey);
				try {
					SummaRoot.current().getNumberedElementModel().exportXML(xmlWriter);
				} finally {
					xmlWriter.close();
				}
				return true;
			}
		}
	}
}
