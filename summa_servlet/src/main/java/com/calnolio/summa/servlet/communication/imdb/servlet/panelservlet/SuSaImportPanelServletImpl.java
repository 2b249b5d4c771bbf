/*
 * Serves the client's SuSa import panel. Every method resolves the oids it receives into model
 * objects through get, then either reads from them or changes them. The reads return maps, views,
 * tree nodes or flags. The writes name, configure, close or store imports, data sources and
 * assignment tables. createSuSaImport and updateSuSaImport both call configure for the fields they
 * share, so a change there reaches both paths. An unknown oid surfaces as a ServerAccessException.
 * A found object of another type fails with a ClassCastException where the result is assigned or
 * passed on.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.susaimport.DataSource;
import com.calnolio.summa.database.model.susaimport.ImportFolder;
import com.calnolio.summa.database.model.susaimport.LNAppDataSource;
import com.calnolio.summa.database.model.susaimport.LNFWHDataSource;
import com.calnolio.summa.database.model.susaimport.LNScriptDataSource;
import com.calnolio.summa.database.model.susaimport.SplittableDataSource;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.database.model.susaimport.SuSaImport;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel servlet of the SuSa imports, their data sources and assignment tables. Unknown oids reach
 * the caller as a ServerAccessException.
 */
public class SuSaImportPanelServletImpl extends AbstractIMDBServlet implements SuSaImportPanelServlet {

	/**
	 * T is inferred from the caller's target type and erased at runtime, so no type check happens
	 * here. Only IdentifiableNotFoundException is wrapped into a ServerAccessException; a wrong
	 * type shows up as a ClassCastException in the caller.
	 */
	@NotNull
	private static <T extends Identifiable> T get(long oid) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(oid);
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	@NotNull
	public Map[] readSuSaImportsForFolder(long nodeOID) throws ServerAccessException {
		// The oid must name an ImportFolder. Its import maps are returned as the folder gives
		// them.
		ImportFolder folder = get(nodeOID);
		return folder.getSuSaImportsMaps();
	}

	@Override
	@NotNull
	public Integer readParserID(long nodeOID) throws ServerAccessException {
		DataSource dataSource = get(nodeOID);
		Integer parserID = dataSource.getParserID();
		// The method is declared not-null, so a data source without a parser is reported as an
		// error naming the source instead of being answered with null.
		if (parserID == null) {
			throw new ServerAccessException((Data) Text.safeValueOf("The data source " + dataSource.getNameAsString() + " has no parser."));
		}
		return parserID;
	}

	@Override
	@Nullable
	public SuSaParserAssignmentTableContext readSuSaParserAssignmentTableContext(long supplyNodeOID) throws ServerAccessException {
		DataSource dataSource = get(supplyNodeOID);
		// The parser context is handed back as is. The method is declared nullable, so the client
		// must accept null here.
		return dataSource.getParserContext();
	}

	@Override
	public void updateImportsSetClosed(@NotNull List suSaOIDs) throws ServerAccessException {
		// The list holds IdentifiableViews, not raw oids, and each element is cast. Imports
		// earlier in the list are already closed when a later element fails, and close is called
		// only on imports that are still open.
		for (Object view : suSaOIDs) {
			SuSaImport suSaImport = get(((IdentifiableView) view).getObjectID());
			if (!suSaImport.isClosed()) {
				suSaImport.close();
			}
		}
	}

	@Override
	public Name readUniqueAccountName(Name name, long accountBlockOID) throws ServerAccessException {
		// The oid must name a FinancialPosition. The names of all its accounts are collected so
		// that createUniqueName can derive a name from the given one that none of them uses.
		FinancialPosition accountBlock = get(accountBlockOID);
		List<String> existing = new ArrayList<>();
		for (Account account : accountBlock.getAccounts()) {
			existing.add(account.getNameAsString());
		}
		return Name.safeValueOf(StringUtil.createUniqueName(existing, name.toString()));
	}

	@Override
	@NotNull
	public FinancialPositionModelTreeDataNode readFinancialPositionModel(long fpsTypeOID) throws ServerAccessException {
		SuSaAssignmentTable assignmentTable = get(fpsTypeOID);
		GeneralLedger ledger = assignmentTable.getFinancialPositionModel();
		// The ledger builds the node from its own symbol and the argument 0. The cast assumes a
		// FinancialPositionModelTreeDataNode comes back; any other node type throws a
		// ClassCastException.
		return (FinancialPositionModelTreeDataNode) ledger.createTreeDataNode(ledger.getSymbol(), 0);
	}

	@Override
	public boolean readIsETLProcessNodeDeleted(long supplyNodeOID) {
		// No get is used, so an unknown oid raises no ServerAccessException; the manager alone
		// answers whether the oid is deleted.
		return IdentifiableManager.current().isDeleted(supplyNodeOID);
	}

	@Override
	public boolean readIsSplitImportEnabled(long sectionOID) throws ServerAccessException {
		DataSource dataSource = get(sectionOID);
		// A data source that is not splittable always answers false. For a splittable one, its
		// split import options decide.
		return dataSource instanceof SplittableDataSource
				&& ((SplittableDataSource) dataSource).splitImportOptions().isEnableSplitImports();
	}

	@Override
	public void executeWritingRegisterConfigurationByClient(
			@NotNull SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type, int clientID) {
		// Registers the configuration for the one given client;
		// executeWritingRegisterAllConfigurations below registers the type for all configurations.
		SummaRoot.current().getImportConfigurationManager().registerConfigurationByClient(type, clientID);
	}

	@Override
	public void executeWritingRegisterAllConfigurations(
			@NotNull SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType type) {
		SummaRoot.current().getImportConfigurationManager().registerAllConfigurations(type);
	}

	@Override
	public void createAssignmentTable(long sectionOID, Name name, long domainValuesTypeOID) throws ServerAccessException {
		// The section oid must name a GeneralLedger and the second oid a folder. Both lookups run
		// before the table is built, so a bad oid leaves nothing half created.
		GeneralLedger ledger = get(sectionOID);
		AbstractFolder parent = get(domainValuesTypeOID);
		// The table is built on the ledger, then named and placed under the folder. Nothing is
		// returned, so the client has to find the new table through the folder.
		SuSaAssignmentTable table = new SuSaAssignmentTable(ledger);
		table.setName(name);
		table.setParent(parent);
	}

	@Override
	public void updateAssignmentTable(long boOID, NameData nameData, @Nullable MediaDocument description,
			@NotNull AssignmentTableContainer di, @Nullable Long programStateIDAfter, boolean updateProgramState)
			throws ServerAccessException {
		// The name, description and container content are written first; a null description is
		// passed on unchanged. updateBy with the container is the same step as the separate
		// updateBy method below.
		SuSaAssignmentTable table = get(boOID);
		table.setName(nameData);
		table.setMediaDocument(description);
		table.updateBy(di);
		// The client's assignment table section sends its account framework and its rename box here.
		table.setAccountFramework(programStateIDAfter == null ? null : get(programStateIDAfter));
		table.setRenameToSourceEnabled(updateProgramState);
	}

	/**
	 * The arguments in the order the client's import section passes them: the import, its carry-forward account, sub
	 * ledger and parent folder (where it stays), then its assignment table.
	 */
	@Override
	public void updateSuSaImport(long boOID, @Nullable Long carryForwardAccountOID, @Nullable Long subLedgerOID,
			@Nullable Long parentOID, long assignmentTableOID, boolean initialConsolidation, @NotNull MonthRange bookingPeriod,
			String importContext, @Nullable SuSaDocument suSaDocument,
			@Nullable AssignmentTableContainer assignmentTableDocument2Submit, @NotNull NameData nameData,
			MediaDocument descriptionMediaDocument) throws ServerAccessException {
		// The data source is not touched on update, unlike on create. The assignment table lookup
		// runs after setName, so a bad table oid fails with the name already changed.
		SuSaImport suSaImport = get(boOID);
		suSaImport.setName(nameData, true);
		suSaImport.setAssignmentTable(get(assignmentTableOID));
		configure(suSaImport, carryForwardAccountOID, subLedgerOID, initialConsolidation, bookingPeriod, importContext,
				descriptionMediaDocument);
		// A null container or document means nothing is stored for it. Unlike create, store is
		// called here without a folder.
		if (assignmentTableDocument2Submit != null) {
			suSaImport.storeAssignmentTableContainer(assignmentTableDocument2Submit);
		}
		if (suSaDocument != null) {
			suSaImport.store(suSaDocument);
		}
	}

	/**
	 * The arguments in the order the client's import section passes them: the assignment table, the data source, the
	 * carry-forward account, the sub ledger and the parent folder (none: the root of the existing imports).
	 */
	@Override
	public IdentifiableView createSuSaImport(long assignmentTableOID, long dataSourceOID, @Nullable Long carryForwardAccountOID,
			@Nullable Long subLedgerOID, @Nullable Long parentOID, boolean initialConsolidation, @NotNull MonthRange bookingPeriod,
			String importContext, @Nullable SuSaDocument suSaDocument, @NotNull AssignmentTableContainer assignmentTableDocument,
			@NotNull NameData nameData, MediaDocument descriptionMediaDocument) throws ServerAccessException {
		// With no parent oid, the import goes into the import manager's root of existing imports.
		ImportFolder folder = parentOID != null ? get(parentOID) : SummaRoot.current().getSuSaImportManager().getExistingImportsRoot();
		// The new import gets its name, data source, assignment table and configure fields before
		// addSuSaImport puts it into the folder. The container and document are stored only after
		// that call.
		SuSaImport suSaImport = new SuSaImport();
		suSaImport.setName(nameData, true);
		suSaImport.setDataSource(get(dataSourceOID));
		suSaImport.setAssignmentTable(get(assignmentTableOID));
		configure(suSaImport, carryForwardAccountOID, subLedgerOID, initialConsolidation, bookingPeriod, importContext,
				descriptionMediaDocument);
		SummaRoot.current().getSuSaImportManager().addSuSaImport(suSaImport, folder);
		suSaImport.storeAssignmentTableContainer(assignmentTableDocument);
		if (suSaDocument != null) {
			suSaImport.store(suSaDocument, folder);
		}
		return suSaImport.createIdentifiableView();
	}

	/** Sets what the client's import section edits besides the name, the data source and the assignment table. */
	private static void configure(SuSaImport suSaImport, @Nullable Long carryForwardAccountOID, @Nullable Long subLedgerOID,
			boolean initialConsolidation, MonthRange bookingPeriod, String importContext, MediaDocument descriptionMediaDocument)
			throws ServerAccessException {
		// A null oid sets the carry-forward account or sub ledger to null rather than keeping the
		// old one, so an update can clear them.
		suSaImport.setCarryForwardAccount(carryForwardAccountOID != null ? get(carryForwardAccountOID) : null);
		suSaImport.setSubLedger(subLedgerOID != null ? get(subLedgerOID) : null);
		suSaImport.setInitialConsolidation(initialConsolidation);
		suSaImport.setBookingPeriod(bookingPeriod);
		suSaImport.setSuSaParserImportContext(importContext);
		suSaImport.setDescriptionDocument(descriptionMediaDocument);
	}

	@Override
	public IdentifiableView createDataSource(long parentOID, @NotNull DataSourceType dataSourceType, @NotNull Name name,
			@NotNull Map<String, Object> dbElements) throws ServerAccessException {
		AbstractFolder parent = get(parentOID);
		DataSource dataSource;
		// Each of the three named types gets its own subclass; any other type becomes a plain
		// DataSource.
		switch (dataSourceType) {
			case LN_SCRIPT_DATA_SOURCE:
				dataSource = new LNScriptDataSource();
				break;
			case LN_APP_DATA_SOURCE:
				dataSource = new LNAppDataSource();
				break;
			case LN_FW_DATA_SOURCE:
				dataSource = new LNFWHDataSource();
				break;
			default:
				dataSource = new DataSource();
				break;
		}
		dataSource.setName(name);
		dataSource.setParent(parent);
		// The panel's field map is handed to the new source as its panel data.
		dataSource.setPanelData(dbElements);
		return dataSource.createIdentifiableView();
	}

	@Override
	public IdentifiableView readDataSourceAsIdentifiableView(long dataSourceOID) throws ServerAccessException {
		// element is read as Identifiable, so this line doesn't cast. Anything that is neither a
		// SuSaImport nor a DataSource fails with a ClassCastException at the DataSource cast.
		Identifiable element = get(dataSourceOID);
		// An import is answered with its data source; a data source with itself.
		if (element instanceof SuSaImport) {
			return ((SuSaImport) element).getDataSourceAsIdentifiableView();
		}
		return ((DataSource) element).createIdentifiableView();
	}

	@Override
	public List<AppContainer> readProgramContainerList(long dataSourceOID) throws ServerAccessException {
		DataSource dataSource = get(dataSourceOID);
		if (dataSource instanceof LNAppDataSource) {
			// A new ArrayList is returned, so changes to the result don't alter the list object
			// the data source returned.
			return new ArrayList<>(((LNAppDataSource) dataSource).getProgramContainerList());
		}
		// Only app data sources own programs.
		return new ArrayList<>();
	}

	@Override
	public void executeWritingStoreAssignmentTableContainer(long suSaDocumentOID, @NotNull AssignmentTableContainer container)
			throws ServerAccessException {
		// Despite its name, the oid must name a SuSaImport, whose assignment table container is
		// then stored.
		SuSaImport suSaImport = get(suSaDocumentOID);
		suSaImport.storeAssignmentTableContainer(container);
	}

	@Override
	public void updateSuSaParserImportContext(long supplyNodeOID, String suSaContextXML) throws ServerAccessException {
		// The given context string replaces the import's parser import context; configure sets the
		// same field on create and update.
		SuSaImport suSaImport = get(supplyNodeOID);
		suSaImport.setSuSaParserImportContext(suSaContextXML);
	}

	@Override
	public void executeWritingStore(long sourceOID, @NotNull SuSaDocument documentToStore) throws ServerAccessException {
		// The document is stored without a folder, as in updateSuSaImport.
		SuSaImport suSaImport = get(sourceOID);
		suSaImport.store(documentToStore);
	}

	@Override
	public void updateBy(long boOID, @NotNull AssignmentTableContainer container) throws ServerAccessException {
		// Only the container content changes; name, description, account framework and rename flag
		// stay as they are, unlike updateAssignmentTable.
		SuSaAssignmentTable table = get(boOID);
		table.updateBy(container);
	}
}
