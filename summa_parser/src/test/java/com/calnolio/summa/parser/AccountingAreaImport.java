package com.calnolio.summa.parser;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaImportDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Hands a parsed document on to the model as the client's import section does, into an accounting area made behind its
 * licence check (which refuses every area on this installation), and reads the values it booked. The model of the
 * logged-in session gets a currency, the accounting area BK1, the accounts 0400 and 1200 in the Hauptbuch and an
 * assignment table; an open import
 * tree, which leaves out the folders of data sources and assignment tables for want of the licence, stays quiet while
 * they are made.
 */
public final class AccountingAreaImport {

	private static final long GENERAL_LEDGER = 1700L;
	private static final long ACTUAL_TIME_LEVEL = 1201L;

	private final TransactionCurrencyTreeDataNode eur;
	private final Map<String, AccountTreeDataNode> accounts = new HashMap<>();
	private final IdentifiableView assignmentTable;
	private final TreeDataNode importsRoot;
	private final long area;
	private final FinancialAreaTreeDataNode areaNode;
	private IdentifiableView made;
	private IdentifiableView madeFrom;

	public AccountingAreaImport() throws Exception {
		ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
		eur = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class);
		area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), eur.getObjectID(), GENERAL_LEDGER);
		areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class);
		for (String account : new String[] {"0400 Umsatzerloese", "1200 Bank"}) {
			accounts.put(account.substring(0, 4), TestServer.BookingModel.account(account, DebitCreditType.DEBIT));
		}
		// data sources and assignment tables are made on the event thread: the open import tree's updates are applied in
		// the call and would throw there
		importsRoot = ((TreeDataModel) DataModelAccess.get(SuSaImportDataModelGenerator.class)).getRoot().getChild(0);
		SwingUtilities.invokeAndWait(() -> ServletAccess.get(SuSaImportPanelServlet.class).createAssignmentTable(GENERAL_LEDGER,
				Name.valueOf("Tabelle"), -2505L));
		assignmentTable = find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle", TreeDataNode.class);
	}

	/**
	 * Imports the document into the accounting area as the client's import section saves a new import: a data source
	 * of the parser with its settings, the document's profit centers assigned to the area, its accounts to the
	 * accounts of their number and its transaction currencies to EUR, createSuSaImport with the client's arguments and the booking month; the area's journal
	 * then shows the import's business event with its rows. Returns the area's values of 0400 and 1200 (actual time
	 * level, the parsers' valuation level).
	 */
	public List<ValueArray> importIntoArea(SuSaParserMetaInfo parser, SuSaParserAssignmentTableContext config, String importContext,
			SuSaDocument document, Month month) throws Exception {
		SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
		IdentifiableView[] dataSource = new IdentifiableView[1];
		SwingUtilities.invokeAndWait(() -> dataSource[0] = imports.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE,
				Name.valueOf("Quelle"), new HashMap<>(Map.of("parserID", parser, "parserContext", config))));

		document.init(dataSource[0].getObjectID());
		AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(assignmentTable.getObjectID());
		document.checkAndUpdate(container);
		container.getAccountingAreaAssignments().forEach(assignment -> assignment.setAssignment(areaNode, true));
		container.getAccountAssignments().forEach(assignment -> assignment.setAssignment(accounts.get(assignment.getName().substring(0, 4)), true));
		container.getTransactionCurrencyAssignments().forEach(assignment -> assignment.setAssignment(eur, true));
		assertTrue(document.getAssignmentState(container).isAssignmentComplete(SarahAccessBridge.getInstance().getLicense()));
		made = imports.createSuSaImport(assignmentTable.getObjectID(), dataSource[0].getObjectID(), null, null, importsRoot.getObjectID(), false,
				month.toMonthRange(), importContext, document, container, Name.valueOf("Import"), new MediaDocument());
		madeFrom = dataSource[0];

		// the area's journal shows the import's business event with a row for each account
		JournalKey journal = new JournalKey(area, ACTUAL_TIME_LEVEL);
		MapTreeDataModel<JournalKey> journals = DataModelAccess.get(JournalDataModelGenerator.class);
		((JournalDataModelGenerator) DataModelAccess.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(List.of(journal));
		SwingUtilities.invokeAndWait(() -> { });
		TreeDataNode event = find(journals.getTreeDataModel(journal), "", BusinessEventTreeDataNode.class);
		BlockContainer block = ((DefaultBEContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(event.getObjectID()).get("container"))
				.getBlockContainers().get(0);
		assertEquals(2, block.getSubBlockMap().values().iterator().next().getRows().size());

		List<AccountValueKey> keys = new ArrayList<>();
		for (String account : new String[] {"0400", "1200"}) {
			keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(accounts.get(account).getObjectID())
					.setConsolidatableOID(area).setTimeLevelOID(ACTUAL_TIME_LEVEL)
					.setValuationLevelOID(DefaultSuSaParserImportContext.getRootValuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(eur.getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)));
		}
		return ServletAccess.get(ValuesServlet.class).readValues(keys).getValues();
	}

	/** A later run of the import made last, with the source's new document: updateSuSaImport, as the client's run of a saved import. */
	public void runAgain(SuSaDocument document, Month month) throws Exception {
		document.init(madeFrom.getObjectID());
		AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(assignmentTable.getObjectID());
		document.checkAndUpdate(container);
		SwingUtilities.invokeAndWait(() -> ServletAccess.get(SuSaImportPanelServlet.class).updateSuSaImport(made.getObjectID(), null, null, null,
				assignmentTable.getObjectID(), false, month.toMonthRange(), "", document, container, Name.valueOf("Import"), new MediaDocument()));
	}
}
