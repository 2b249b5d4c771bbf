/*
 * Pairs sub-models of the model database with XMLSequence subclasses: a backup writes each
 * sub-model into a named XML file, and a restore reads it back. Each sequence passes a name to
 * DefaultXMLSequence and most keep a file name and a useXml flag. A restore with XML loads the
 * reader and hands it to the sub-model's manager; without XML it calls that manager's initialising
 * or legacy method, or does nothing. Most backups get a writer from the BackupFile, let the
 * manager export into it and close it. Several restores create XMLImportFinalizer instances under
 * string keys or add checks to the global finalizer, so repairs and validations run only after the
 * imports they depend on.
 */
package com.calnolio.summa.database.modelutil;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.corporatedesign.CorporateDesignLegacyImportHelper;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.IllegalIdentifiableImportContextKey;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.FinancialModelLegacyFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.xmlimport.ImportFinalizerHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.LegalEntityPartnerConsolidationConnector;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.OrganisationElementRepairUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.LegalEntityPartnerManager;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.financial.comment.ComparativeComment;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.IllegalAccountsAndPositionsImportHandler;
import com.calnolio.summa.database.model.financial.ledger.IllegalFormulaImportHandler;
import com.calnolio.summa.database.model.financial.ledger.IllegalReferencePositionsImportHandler;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.database.model.stylesheet.CalnoLioDefaultStyleSheetNode;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationManagerLegacyXMLHandler;
import com.calnolio.summa.database.modelutil.legacy.IllegalIdentifiableImportHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.imdb.DatabaseException;
import ln.imdb.OwnerInformation;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Has no fields or methods of its own; every nested sequence is a separate static class with no
 * shared instance state, and the only links between them are the finalizer keys and static
 * managers they both use.
 */
public class SummaXMLSequences {

	/**
	 * Reads and writes no file of its own. A restore only inspects the apps already in the app
	 * index and refuses to go on if any of them lacks a blueprint.
	 */
	public static class AppFileSequence extends DefaultXMLSequence {
		public AppFileSequence() {
			super("AppConfig");
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException, DatabaseException {
            // Every app from the current root's app index is checked, so one restore can report
            // several offending apps.
            PersistentApp app;
            Iterator<PersistentApp> iter = SummaRoot.current().getIndexManager().getAppIndex().getAllElements();
            boolean isError = false;
            // The German heading asks the user to delete the listed programs before importing. It
            // is only thrown if the loop below sets isError.
            UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder
                      .create();
            builder.append(UIText.DE("Die Übernahme in die aktuelle Version wird nicht unterstützt! Bitte löschen Sie die folgenden Programme vor dem Import:"));
            builder.appendLine();
            while (iter.hasNext()) {
                app = iter.next();
                // An app with a non-null blueprint is accepted silently; only apps whose blueprint
                // is null get a line of the form "- name (link)".
                if (app.getBlueprint() == null) {
                    isError = true;
                    builder.append("- ");
                    OwnerInformation ownerInfo = app.createOwnerInformation();
                    builder.append(ownerInfo.getName());
                    builder.append(" (");
                    // A positive object ID becomes an internal link, for example ID 42 gives the
                    // link built by InternalURL.create(42). An ID of 0 or below passes null to the
                    // builder instead.
                    String id = ownerInfo.getObjectID() > 0L ? InternalURL.create(ownerInfo.getObjectID()).toString() : null;
                    builder.append(id);
                    builder.append(")");
                    builder.appendLine();
                }
            }
            // The exception is thrown only after the loop, so the message lists all apps without a
            // blueprint at once rather than stopping at the first.
            if (isError){
                throw new IllegalUserActionException(builder.toUITextBlock());
            }
			// Reached only when no app in the index lacks a blueprint.
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file)
				throws IOException {
			// Writes nothing under this sequence's name; the backup step always reports success.
			return true;

		}
	}

	/**
	 * Restores the statistic positions of every StatisticModel workspace from one XML file, then
	 * runs the checks and repairs that need the whole position set in place.
	 */
	public static class StatisticModelsXMLSequence extends DefaultXMLSequence {

		/**
		 * Written as the file version in every backup; a restore demands exactly this value unless
		 * the file comes from the legacy FPBalanceModel layout.
		 */
		public static final String versionID = "1.0";
		/**
		 * When false, the restore does nothing at all: no file is read and none of the finalizers
		 * or import handlers run.
		 */
		private boolean useXml;

		private String fileName;

		public StatisticModelsXMLSequence(String fileName, boolean useXml) {
			super("StatisticModels");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		/**
		 * Lombok's SneakyThrows lets checked exceptions from the calls below escape even though
		 * only IOException is declared.
		 */
		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
                                           RestoreFile file) throws IOException {
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					// A restore file that contains the FPBalanceModel sub-model holds positions in
					// the older layout, so the legacy factory reads them and no version check is
					// made.
					if (file.containsSubModelKey("FPBalanceModel")) {
						FinancialModelLegacyFactory.doLegacy(FinancialModelLegacyFactory.XML_SOURCE.STATISTIC, xmlFileReader);
					} else {
						// A file written with any version other than "1.0", for example "2.0", is
						// rejected with a user-facing message that names the version found.
						if (!xmlFileReader.getVersionID().equals(versionID)) {
							throw new IllegalUserActionException(UIText.textDE(
									"Nicht unterstützte Version %1").param("%1", Text.safeValueOf(xmlFileReader.getVersionID())).build());
						} else {
							// getChildren returns an untyped list, hence the double cast. Each
							// StatisticPosition child carries the modelOID attribute that the
							// backup sets, and it is resolved to the StatisticModel whose
							// positions it fills.
							for (LNElement positions : (List<LNElement>) (List) xmlFileReader.getRootElement().getChildren(
									"StatisticPosition")) {
								StatisticModel model = (StatisticModel) XMLRestoreContext.getIdentifiableThrowRuntimeException(positions, "modelOID");
								model.initPositionsByXMLElement(positions,
										"StatisticPosition");
							}
						}

					}
					// The state checker is added to the shared financial position finalizer before
					// executeAllFinalizer runs, so it takes part in the same pass. Both the legacy
					// and current branches reach this point.
					FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer()
							.addFinalizer(PersistentAssignmentStateController.getStateCheckerXMLFinalizer());
					FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().executeAllFinalizer();
					// The reference and formula handlers run only after all finalizers have
					// executed, while the reader is still open inside the try block.
					IllegalReferencePositionsImportHandler.execute();
					IllegalFormulaImportHandler.run();
				}

			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			// Writes one StatisticPosition element per StatisticModel workspace, built from the
			// model's root position. With no statistic models the file holds only the version and
			// an empty root.
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);

			xmlFileWriter.setVersionID(versionID);
			LNElement rootElement = xmlFileWriter.getRootElement();

			for (StatisticModel model : SummaRoot.current().getWorkspaceManager()
					.getAllWorkspaces(StatisticModel.class)) {
				StatisticPosition rootPosition = (StatisticPosition) model.getRoot();
				LNElement positionsElement = rootPosition.getXMLElement("StatisticPosition");
				// The model's object ID is stored so that a restore can find which model each
				// element belongs to.
				positionsElement.setAttribute("modelOID", XMLUtil.toString(model.getObjectID()));
				rootElement.addChild(positionsElement);
			}

			xmlFileWriter.close();

			return true;
		}
	}

	/**
	 * Restores the positions of every ledger workspace from one XML file, then lets the account
	 * and position handler process whatever the position imports left behind.
	 */
	public static class LedgerModelsXMLSequence extends DefaultXMLSequence {

		public static final String versionID = "1.0";
		private boolean useXml;

		private String fileName;

		public LedgerModelsXMLSequence(String fileName, boolean useXml) {
			super("LedgerModels");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {

			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					// Unlike the statistic sequence there is no legacy branch: any version other
					// than "1.0" stops the restore with a user-facing message.
					if (!xmlFileReader.getVersionID().equals(versionID)) {
						throw new IllegalUserActionException(UIText.textDE(
								"Nicht unterstützte Version %1").param("%1", Text.safeValueOf(xmlFileReader.getVersionID())).build());
					} else {

						for (LNElement positions : (List<LNElement>) (List) xmlFileReader.getRootElement().getChildren(
								"LedgerPosition")) {
							// The modelOID attribute written by the backup selects the ledger; the
							// lookup method throws a runtime exception rather than returning a
							// missing ledger.
							AbstractLedger ledger = (AbstractLedger)XMLRestoreContext.getIdentifiableThrowRuntimeException(positions, "modelOID");
							// The ledger's object ID is written back onto the element as
							// abstractLedgerOID before initPositionsByXMLElement reads it. For
							// example, a ledger with ID 1234 gets the attribute value "1234".
							String ledgerID = String.valueOf(ledger.getObjectID());
							positions.setAttribute("abstractLedgerOID", ledgerID);
							ledger.initPositionsByXMLElement(positions, "LedgerPosition");
						}
					}
					// Runs once after every ledger has been filled, not once per ledger.
					IllegalAccountsAndPositionsImportHandler.run();
                }
			}

			return true;

		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);

			xmlFileWriter.setVersionID(versionID);
			LNElement rootElement = xmlFileWriter.getRootElement();

			for (AbstractLedger ledger : SummaRoot.current().getWorkspaceManager()
					.getAllWorkspaces(AbstractLedger.class)) {
				// Each ledger's whole position tree, taken from its root, becomes one
				// LedgerPosition element tagged with the ledger's object ID.
				LNElement positionsElement = ledger.getRoot().getXMLElement("LedgerPosition");
				positionsElement.setAttribute("modelOID", XMLUtil.toString(ledger.getObjectID()));
				rootElement.addChild(positionsElement);
			}

			xmlFileWriter.close();

			return true;
		}
	}

	/**
	 * Backs up and restores the valuation level model as a whole through its importXML and
	 * exportXML methods.
	 */
	public static class ValuationLevelXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private boolean useXml;

		/**
		 * The one-argument form always restores from XML.
		 */
		public ValuationLevelXMLSequence(String fileName) {
			this(fileName, true);
		}

		/** Without XML (the restore file lacks the sub model) the model gets its initial content. */
		public ValuationLevelXMLSequence(String fileName, boolean useXml) {
			super("ValuationLevelModel");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			// Returns before any file is requested, so a restore file without this sub-model is
			// never asked for it.
			if (!useXml) {
				SummaRoot.current().getValuationLevelModel().initializeWithoutXML();
				return true;
			}

			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				// The reader is loaded before the model sees it and is closed by
				// try-with-resources even if the import throws.
				SummaRoot.current().getValuationLevelModel().importXML(xmlFileReader);
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getValuationLevelModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Restores comments one element at a time, choosing the comment class from each element's
	 * content.
	 */
	public static class CommentXMLSequence extends DefaultXMLSequence {

		/**
		 * Used as the sequence name passed to the superclass.
		 */
		public static final String XML_KEY = "CommentModel";

		private String fileName;
		private final boolean useXml;

		public CommentXMLSequence(String fileName, boolean useXml) {
			super(XML_KEY);

			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException, DatabaseException {
			if (useXml) {

				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					// The version is checked against the literal "1.0" that the backup writes. A
					// mismatch raises an IllegalArgumentException instead of the user-facing
					// exception used by the ledger and statistic sequences.
					if (!xmlFileReader.getVersionID().equals("1.0")) {
						throw new IllegalArgumentException("unsupported versionID = " + xmlFileReader.getVersionID());
					} else {
						List<?> positions = xmlFileReader.getRootLNElement().getChildren(
								"Comment");
						Iterator<?> iter = positions.iterator();
						while (iter.hasNext()) {
							LNElement posElementLN = (LNElement) iter.next();
							// A non-empty comparisonType value produces a ComparativeComment; an
							// empty or missing value produces a plain Comment. The created objects
							// are not stored by this method.
							String type = posElementLN.getValue("comparisonType");
							if (!StringUtil.isEmpty(type)) {
								new ComparativeComment(posElementLN);
							} else {
								new Comment(posElementLN);
							}
						}
					}
				}

			}

			return true;

		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);

			xmlFileWriter.setVersionID("1.0");

			LNElement rootElement = xmlFileWriter.getLNRootElement();

			// Every comment from the CommentManager iterator is written under the element name
			// Comment, the same name the restore reads.
			Iterator<Comment> iter = CommentManager.getAllComments();
			while (iter.hasNext()) {
				Comment comment = iter.next();
				LNElement positionElement = comment.getLNXMLElement("Comment",
						false);
				rootElement.addChild(positionElement);
			}
			xmlFileWriter.close();

			return true;
		}
	}

	/**
	 * Has no useXml flag, so every restore reads its file.
	 */
	public static class ImportXMLSequence extends DefaultXMLSequence {

		private String fileName;

		public ImportXMLSequence(String fileName) {
			super("ImportsRoot");
			this.fileName = fileName;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			// The import manager reads the loaded file; the reader is closed whether or not the
			// import succeeds.
			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				SummaRoot.current().getSuSaImportManager().importXML(xmlFileReader);
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getSuSaImportManager().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Without XML the audit trail manager's legacyInit runs instead of reading a file.
	 */
	public static class AuditTrailXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private final boolean useXml;

		public AuditTrailXMLSequence(String fileName, boolean useXml) {
			super("AuditTrailModel");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {

			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					// The reader is handed to the manager straight from getXMLFileReader and
					// closed afterwards by try-with-resources.
					SummaRoot.current().getAuditTrailManager().importXML(xmlFileReader);
				}
			} else {
				SummaRoot.current().getAuditTrailManager().legacyInit();
			}

			return true;

		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getAuditTrailManager().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Backs up and restores the time level model; the one-argument constructor always uses XML.
	 */
	public static class TimeLevelXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private boolean useXml;

		public TimeLevelXMLSequence(String fileName) {
			this(fileName, true);
		}

		/** Without XML (the restore file lacks the sub model) the model gets its initial content. */
		public TimeLevelXMLSequence(String fileName, boolean useXml) {
			super("TimeLevelModel");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			// A restore file that lacks this sub-model gives the model its initial content and
			// reads nothing.
			if (!useXml) {
				SummaRoot.current().getTimeLevelModel().initializeWithoutXML();
				return true;
			}
			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				SummaRoot.current().getTimeLevelModel().importXML(xmlFileReader);
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getTimeLevelModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Restores the financial view configuration, falling back to the model's legacy import when no
	 * file is used.
	 */
	public static class FinancialViewConfigXMLSequence extends
			DefaultXMLSequence {

		private String fileName;
		private boolean useXml;

		public FinancialViewConfigXMLSequence(String fileName, boolean useXml) {
			super("FinancialViewConfigModel");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getFinancialViewConfigModel().importXML(xmlFileReader);
				}
				// listens to the user model from now on, to give each user added a folder of its own
				SummaRoot.current().getFinancialViewConfigModel().fireListenerModified();
			} else {
				SummaRoot.current().getFinancialViewConfigModel().legacyImportXML();
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {

			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getFinancialViewConfigModel().exportXML(
					xmlFileWriter);
			xmlFileWriter.close();
			return true;
		}
	}

	/**
	 * Without XML the year-to-date values are created by the model's legacy method instead of
	 * being read.
	 */
	public static class YearToDateXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private boolean useXml;

		public YearToDateXMLSequence(String fileName, boolean useXml) {
			super("YearToDateModel");

			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {

			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getYearToDateModel().importXML(xmlFileReader);
				}
			} else {
				SummaRoot.current().getYearToDateModel().legacyCreateYearToDateValues();
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getYearToDateModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Always reads its file; the legal consolidation manager imports and exports the whole
	 * sub-model.
	 */
	public static class LegalConsolidationEntityXMLSequence extends DefaultXMLSequence {

		private String fileName;

		public LegalConsolidationEntityXMLSequence(String fileName) {
			super("LegalConsolidationEntityManager");
			this.fileName = fileName;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {

			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				SummaRoot.current().getLegalConsolidationManager().importXML(xmlFileReader);
			}

			return true;

		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getLegalConsolidationManager().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Restores the legal entity partners either from their own file or, for older restore files,
	 * from the LegalConsolidationManager file, then links the partners through the consolidation
	 * connector.
	 */
	public static class LegalEntityPartnerXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private final boolean useXml;

		public LegalEntityPartnerXMLSequence(String fileName, boolean useXml) {
			super("LegalEntityPartnerManager");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
			// Only when neither a partner file is used nor a LegalConsolidationManager file exists
			// is the manager initialised without reading anything.
			if (!useXml && !file.containsSubModelKey("LegalConsolidationManager")) {
				// A new model has no partner part: the manager only gets its root folder.
				LegalEntityPartnerManager.getCurrent().initializeWithoutXML();
				return true;
			}
			XMLFileReader xmlFileReader;
			// Without a partner file, the partner data is read from the LegalConsolidationManager
			// file present in the restore file.
			if (!useXml) {
				xmlFileReader = file.getXMLFileReader("LegalConsolidationManager");
			} else {
				xmlFileReader = file.getXMLFileReader(fileName);
			}
			// try/finally takes the place of try-with-resources because the reader is chosen in
			// two branches. The reader is closed even if the import or the connector fails.
			try {
				xmlFileReader.load();
				LegalEntityPartnerManager.getCurrent().importXML(xmlFileReader);
				// Runs after the partners exist; the same connector's init() is called by the
				// consolidation area restore.
				LegalEntityPartnerConsolidationConnector.execute();
			} finally {
				xmlFileReader.close();
			}
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			LegalEntityPartnerManager.getCurrent().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}


	}

	/**
	 * Restores the ledger saldo switch settings from one file and then runs the handlers for two
	 * kinds of illegal identifiables.
	 */
	public static class LedgerSaldoSwitchXMLSequence extends DefaultXMLSequence {

		private String fileName;

		public LedgerSaldoSwitchXMLSequence(String fileName) {
			super("LedgerSaldoSwitchHandler");
			this.fileName = fileName;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {

			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				LedgerSaldoSwitchHandler.getInstance().importXML(xmlFileReader);
				// Both handlers run after the import, inside the try block, and each takes what is
				// stored in the context under its key.
				IllegalIdentifiableImportHandler.getFromContextAndRun(IllegalIdentifiableImportContextKey.SALDO_SWITCH_ACCOUNT_ON_CURRENCY_DIFFERENCE_ACCOUNT);
				IllegalIdentifiableImportHandler.getFromContextAndRun(IllegalIdentifiableImportContextKey.CURRENCY_DIFFERENCE_ACCOUNT_ON_POSITION_SALDO_SWITCH_ACCOUNT);
			}

			return true;

		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			LedgerSaldoSwitchHandler.getInstance().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Backs up and restores the transaction type model; the one-argument constructor always uses
	 * XML.
	 */
	public static class TransactionTypeXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private boolean useXml;

		public TransactionTypeXMLSequence(String fileName) {
			this(fileName, true);
		}

		/** Without XML (the restore file lacks the sub model) the model gets its initial content. */
		public TransactionTypeXMLSequence(String fileName, boolean useXml) {
			super("TransactionTypeModel");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			if (!useXml) {
				SummaRoot.current().getTransactionTypeModel().initializeWithoutXML();
				return true;
			}
			// The model's importXML receives the reader only after load() has read the file.
			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				SummaRoot.current().getTransactionTypeModel().importXML(xmlFileReader);
			}


			return true;

		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getTransactionTypeModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * The workspaces of a model whose restore file lacks them (a new model): the workspace
	 * manager builds its initial tree. Backups are written by the platform's workspace sequence.
	 */
	public static class NewWorkspaceManagerXMLSequence extends DefaultXMLSequence {

		public NewWorkspaceManagerXMLSequence() {
			super("WorkspaceManager");
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) {
			SummaRoot.current().getWorkspaceManager().initializeWithoutXML();
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) {
			// Putting this sequence into a backup always fails with this exception.
			throw new IllegalStateException("the workspaces are backed up by the platform's sequence");
		}
	}

	/**
	 * Restores the import configuration either from XML or through the legacy handler, then runs
	 * any finalizers collected under the legacy key.
	 */
	public static class ImportConfigurationManagerXMLSequence extends
			DefaultXMLSequence {

		private final String fileName;
		private final boolean useXml;

		public ImportConfigurationManagerXMLSequence(String fileName, boolean useXml) {
			super("ImportConfigurationManager");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {

			// Created before either import path runs, so both paths can add finalizers under this
			// key before they are executed below.
			XMLImportFinalizer finAmountsFinalizer = new XMLImportFinalizer("legacyXMLFinalizerKey");
			boolean executionResult = false;
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getImportConfigurationManager().importXML(xmlFileReader);
				}
				executionResult = true;
			} else {
				// The legacy handler's result becomes this restore's result, so a false from it
				// reaches the caller, while the XML path always gives true.
				executionResult = ImportConfigurationManagerLegacyXMLHandler.importXML(file);
			}

			// Runs after both branches, including when the legacy handler returned false.
			finAmountsFinalizer.executeAllFinalizer();

			return executionResult;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);

			SummaRoot.current().getImportConfigurationManager().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Without XML the BI integration manager only creates its folder by its legacy method.
	 */
	public static class BIIntegrationXMLSequence extends DefaultXMLSequence {

		private String fileName;
		private boolean useXml;

		public BIIntegrationXMLSequence(String fileName, boolean useXml) {
			super("BIIntegrationManager");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getBIIntegrationManager().importXML(xmlFileReader);
				}
			} else {
				SummaRoot.current().getBIIntegrationManager().legacyCreateFolder();
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getBIIntegrationManager().exportXML(
					xmlFileWriter);
			xmlFileWriter.close();
			return true;
		}
	}

	/**
	 * Always reads its file; the report manager imports and exports all report data.
	 */
	public static class ReportXMLSequence extends DefaultXMLSequence {

		private String fileName;

		public ReportXMLSequence(String fileName) {
			super("ReportModel");
			this.fileName = fileName;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				SummaRoot.current().getReportManager().importXML(xmlFileReader);
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getReportManager().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Without XML the restore leaves the state model untouched.
	 */
	public static class StateModelXMLSequence extends DefaultXMLSequence {

		private final String fileName;
		private final boolean useXml;

		public StateModelXMLSequence(String fileName, boolean useXml) {
			super("StateModel");

			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getStateModel().importXML(xmlFileReader);
				}
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getStateModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Restores the accounting areas and sets up the finalizers that the later organisation element
	 * and cancel-carry-forward work rely on.
	 */
	public static class AccountingAreaXMLSequence extends DefaultXMLSequence {

		/**
		 * The key under which this restore creates its finalizer and under which
		 * currentFinalizer() looks it up.
		 */
		private static final String FINALIZER_KEY = "ConsolidationModelXMLFinalizer";

		private String fileName;

		/**
		 * Gives other code the finalizer this restore creates, so they can add work to be run
		 * after the accounting areas are imported.
		 */
		public static XMLImportFinalizer currentFinalizer() {
			return XMLImportFinalizer.current(FINALIZER_KEY);
		}

		/**
		 * Defaults to true so the one-argument constructor restores from XML.
		 */
		private boolean useXml = true;

		public AccountingAreaXMLSequence(String fileName) {
			super("ConsolidationManager");
			this.fileName = fileName;
		}

		/** Without XML (the restore file lacks the sub model) the manager gets its root. */
		public AccountingAreaXMLSequence(String fileName, boolean useXml) {
			this(fileName);
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
			if (!useXml) {
				// Without a file the manager only gets its legacy root, and none of the finalizers
				// below are created.
				AccountingAreaManager.getCurrent().initLegacyRoot();
				return true;
			}
			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();
				// The handler is initialised under its key before the import, so import code can
				// use it.
				ImportFinalizerHandler.initialize("CancelCarryForwardAccountFinalizer");
				XMLImportFinalizer organisationElementFinalizer = new XMLImportFinalizer(
						FINALIZER_KEY);

				// Creates a finalizer under the same key string that
				// OrganisationElementXMLSequence.currentFinalizer() looks up. The finalizer is not
				// executed here.
				new XMLImportFinalizer("ConsolidationHierarchyModelXMLFinalizer");

				AccountingAreaManager.getCurrent().importXML(xmlFileReader);
				// Executes the finalizer created under this sequence's own key after the
				// accounting areas are imported, while the reader is still open.
				organisationElementFinalizer.executeAllFinalizer();
			}
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			AccountingAreaManager.getCurrent().exportXML(xmlFileWriter);
			xmlFileWriter.close();
			return true;
		}

	}

	/**
	 * Restores the organisation elements, executes the finalizer stored under its key, and
	 * schedules a hierarchy check on the global finalizer.
	 */
	public static class OrganisationElementXMLSequence extends
			DefaultXMLSequence {

		/**
		 * The same string the accounting area restore uses to create a finalizer.
		 */
		final static String FINALIZER_KEY = "ConsolidationHierarchyModelXMLFinalizer";

		private String fileName;

		private boolean useXml = true;

		public OrganisationElementXMLSequence(String fileName) {
			super("ConsolidationHierarchyManager");
			this.fileName = fileName;
		}

		/** Without XML (the restore file lacks the sub model) the manager gets its root. */
		public OrganisationElementXMLSequence(String fileName, boolean useXml) {
			this(fileName);
			this.useXml = useXml;
		}

		public static XMLImportFinalizer currentFinalizer() {
			return XMLImportFinalizer.current(FINALIZER_KEY);
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			if (!useXml) {
				OrganisationElementManager.getCurrent().initLegacyRoot();
				return true;
			}
			try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
				xmlFileReader.load();

				OrganisationElementManager.getCurrent().importXML(xmlFileReader);

				// Retrieved after importXML, so work added under this key during the import runs
				// in this call.
				XMLImportFinalizer organisationElementFinalizer = currentFinalizer();

				organisationElementFinalizer.executeAllFinalizer();

				// The hierarchy check is deferred to the global finalizer, so it runs after the
				// other restores that add their work there.
				XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportFinalizer.Finalizer() {

					@Override
					public void execute() {
						checkHierarchy();
					}

					private void checkHierarchy() {
						// An empty result means the hierarchy is consistent and the check ends
						// without effect.
						List<OrganisationElementRepairUtil.ElementContainer> invalideHierarchy = OrganisationElementRepairUtil.searchForInvalideHierarchy();

						if (!invalideHierarchy.isEmpty()) {
							UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder
									.create();
							// The German text tells the user that the database could not be
							// imported because of inconsistencies in the organisation elements.
							UIText mainDescription = UIText.DE("Ihre Datenbank konnte nicht in den Acme.Analytics Server importiert werden! Es gibt Unstimmigkeiten in den Organisationselementen. Bitte kontaktieren Sie umgehend den Acme.Support!");

							builder.append(mainDescription);
							builder.appendLine();

							for (OrganisationElementRepairUtil.ElementContainer con : invalideHierarchy) {
								// Each invalid element adds a line of its ID and name, for example
								// "17: Sales". The full list is logged as fatal, while the thrown
								// exception carries only the main text.
								builder.append(con.getElement().getObjectID() + "").append(
										": ").append(con.getElement().getNameData()).appendLine();
							}
							Logger.fatal(builder.toUITextBlock());

							throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(mainDescription));
						}
					}
				});

				// Runs right after the hierarchy check is scheduled, not after it executes.
				IllegalIdentifiableImportHandler.getFromContextAndRun(IllegalIdentifiableImportContextKey.QUOTED_BUSINESS_UNIT_REFERENCES);
			}
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			OrganisationElementManager.getCurrent().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;
		}
	}

	/**
	 * Without XML the script model's importXML is called with null rather than skipped.
	 */
	public static class ScriptModelXMLSequence extends DefaultXMLSequence {

		private final String fileName;
		private final boolean useXml;

		public ScriptModelXMLSequence(String fileName, boolean useXml) {
			super("ScriptModel");

			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getScriptModel().importXML(xmlFileReader);
				}
			} else {
				SummaRoot.current().getScriptModel().importXML(null);
			}
			return true;
		}


		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getScriptModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}
	}

	/**
	 * Mirrors the script sequence: without XML the import warehouse's importXML is called with
	 * null.
	 */
	public static class ImportWarehouseXMLSequence extends DefaultXMLSequence {

		private final String fileName;
		private final boolean useXml;

		public ImportWarehouseXMLSequence(String fileName, boolean useXml) {
			super("ImportWarehouse");

			this.fileName = fileName;
			this.useXml = useXml;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			SummaRoot.current().getImportWarehouseModel().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException, DatabaseException {
			if (useXml) {
				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					SummaRoot.current().getImportWarehouseModel().importXML(xmlFileReader);
				}
			} else {
				SummaRoot.current().getImportWarehouseModel().importXML(null);
			}
			return true;
		}
	}

	/**
	 * Restores the consolidation areas, runs the finalizers collected during the import and
	 * schedules a license check on the global finalizer.
	 */
	public static class ConsolidationAreaXMLSequence extends DefaultXMLSequence {

		/**
		 * The key under which this restore creates its finalizer and under which
		 * currentFinalizer() finds it.
		 */
		public static final String XML_FINALIZER_KEY = "ConsolidationAreaXMLFinalizer";

		private String fileName;
		private boolean useXml;

		public ConsolidationAreaXMLSequence(String fileName, boolean useXml) {
			super("ConsolidationAreaManager");
			this.fileName = fileName;
			this.useXml = useXml;
		}

		public static XMLImportFinalizer currentFinalizer() {
			return XMLImportFinalizer.current(XML_FINALIZER_KEY);
		}

		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context,
				RestoreFile file) throws IOException {
			if (!useXml) {
				// Without XML only the group root folder is created; the connector is not
				// initialised and no license check is scheduled.
				ConsolidationAreaElementManager.getCurrent().createGroupRootFolder();
			} else {

				// Initialised before the import; the partner restore later calls the connector's
				// execute().
				LegalEntityPartnerConsolidationConnector.init();

				// Created before the import so that work added under this key while importing is
				// executed right after it.
				XMLImportFinalizer finalizer = new XMLImportFinalizer(XML_FINALIZER_KEY);

				try (XMLFileReader xmlFileReader = file.getXMLFileReader(fileName)) {
					xmlFileReader.load();
					ConsolidationAreaElementManager.getCurrent().importXML(xmlFileReader);
					finalizer.executeAllFinalizer();


					// Deferred to the global finalizer, so the unit count is taken after the
					// remaining restores have run.
					XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(
							this::checkConsolidationUnitLimits
					);
				}
			}

			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context,
				BackupFile file) throws IOException {
			XMLFileWriter xmlFileWriter = file.getXMLFileWriter(fileName);
			ConsolidationAreaElementManager.getCurrent().exportXML(xmlFileWriter);
			xmlFileWriter.close();

			return true;

		}

		// rejects the import if a consolidation area holds more units than the license allows
		@SneakyThrows
		private void checkConsolidationUnitLimits() {
			// Walks the whole group tree from the group facade and keeps only ConsolidationArea
			// nodes.
			IteratorUtil.ClassFilterIterator<ConsolidationArea> iter = new IteratorUtil.ClassFilterIterator<>(
					IteratorUtil.getTreeIterator(SummaRoot.current().getGroupFacade()), ConsolidationArea.class);

			ConsolidationArea failed = null;
			int countCU = 0;
			// The per-area limit comes from the current license; it is compared with each area
			// separately, not with a total.
			int licenseLimit = LicenseController.getInstance().getLicense().getMaxConsolidationUnits();

			while (iter.hasNext()) {
				ConsolidationArea ca = iter.next();
				// Counts an area's financial units by iterating them all.
				int iterCount = IteratorUtil.getIterationCount(ca.getAllFinancialUnits());
				// Keeps the area with the most units among those over the limit. With a limit of
				// 10 and areas of 12 and 15 units, failed ends as the 15-unit area and countCU as
				// 15. An area with exactly 10 units passes.
				if (iterCount > licenseLimit && (failed == null || iterCount > countCU)) {
					failed = ca;
					countCU = iterCount;
				}
			}

			if (failed != null) {
				// The German message tells the user the backup cannot be imported and names the
				// unit count and the area found above.
				UIText msg = (UIText) UIText.textDE("Die Datensicherung kann nicht importiert werden! Die Anzahl der Konsolidierungseinheiten (%1) im Konsolidierungskreis '%2' übersteigt die maximale Anzahl von lizenzierten Konsolidierungseinheiten je Konsolidierungskreis. Bitte setzen Sie sich mit Ihrem Acme-Consultant in Verbindung!")
						.param("%1", countCU)
						.param("%2", failed.getName())
						.build();

				throw new IllegalUserActionException(msg);
			}
		}
	}

	/**
	 * The unique ID the model handed out last (see {@link SummaRoot#incrementAndGetLastID()}).
	 */
	public static class LastUniqueIDXMLSequence extends DefaultXMLSequence {

		public LastUniqueIDXMLSequence() {
			super("LastUniqueID");
		}

		@Override
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
			// Reads the file named by getName(), so this sequence needs no file name of its own.
			try (XMLFileReader reader = file.getXMLFileReader(getName())) {
				reader.load();
				// The integer in the root element's lastID attribute is handed to restoreLastID.
				SummaRoot.current().restoreLastID(XMLUtil.getInteger(reader.getRootElement(), "lastID"));
			}
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) throws IOException {
			XMLFileWriter writer = file.getXMLFileWriter(getName());
			// Stores the current last ID as the lastID attribute of the root element, the
			// attribute the restore reads.
			writer.getRootElement().setAttribute("lastID", XMLUtil.toString(SummaRoot.current().getLastID()));
			writer.close();
			return true;
		}
	}

	/**
	 * Restores corporate design data through a legacy helper and, when the style sheet preview is
	 * active, schedules adding the default style sheet. Backups write nothing.
	 */
	public static class CorporateDesignXMLSequence extends DefaultXMLSequence {
		private static final String VERSION_ID = "1.0";

		private String fileName;
		/**
		 * When false, no file is read, but the style sheet finalizer may still be added.
		 */
		private boolean hasData;

		public CorporateDesignXMLSequence(String fileName, boolean hasData) {
			super("CorporateDesign");
			this.fileName = fileName;
			this.hasData = hasData;
		}

		@Override
		@SneakyThrows
		protected boolean doExecuteRestore(XMLSequence.RestoreContext context, RestoreFile file) throws IOException {
			if (hasData) {
				try (XMLFileReader reader = file.getXMLFileReader(fileName)) {
					reader.load();
					// Any version other than "1.0" ends the restore with an
					// IllegalArgumentException.
					if (!reader.getVersionID().equals(VERSION_ID)) {
						throw new IllegalArgumentException("snh: unexpected version: " + reader.getVersionID());
					}
					CorporateDesignLegacyImportHelper.legacyFillTree(reader);
				}
			}

			// Checked after the file part and independent of hasData, so the default style sheet
			// can be added even when no corporate design data was restored.
			if (FeaturePreviewKey.STYLE_SHEETS.isActivated()) {
				XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new DefaultStyleSheetFinalizer());
			}
			return true;
		}

		@Override
		protected boolean doExecuteBackup(XMLSequence.BackupContext context, BackupFile file) throws IOException {
			// Writes nothing for this sequence and reports success.
			return true;
		}

	}

	/**
	 * Runs as part of the global finalizer, after the restores that add their work there.
	 */
	private static class DefaultStyleSheetFinalizer implements XMLImportFinalizer.Finalizer {

		@Override
		public void execute() {
			// adds the default style sheet node when identifiable 4552 does not exist
			try {
				// The returned object is not used; only the not-found exception decides whether
				// the node is added, so running it again after the node exists changes nothing.
				IdentifiableManager.current().getIdentifiable(4552L);
			} catch (IdentifiableNotFoundException e) {
				addDefaultStyleSheetNode();
			}
		}

		private void addDefaultStyleSheetNode() {
			// The tree with object ID 4500 must exist; the lookup throws a runtime exception
			// otherwise, and the result is cast to Tree.
			Tree styleSheetTree = (Tree) IdentifiableManager.current().getIdentifiableThrowRuntimeException(4500L);
			styleSheetTree.getRoot().addChild(new CalnoLioDefaultStyleSheetNode());
		}
	}
}
