package com.calnolio.summa.servlet.communication.imdb.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.SummaServer;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Organisation references, consolidation steps and counter booking rules through the servlets as the client calls
 * them, on a model whose accounting areas are made behind the licence check ({@link TestServer#createAccountingArea}),
 * with entries booked in January 2026 on the actual time level.
 */
class ConsolidationJobsTest {

	private static final long GENERAL_LEDGER = 1700L;
	private static final Month JANUARY = Month.create(2026, 1);

	@TempDir
	static Path data;
	private static SummaServer server;
	private static TransactionCurrencyTreeDataNode euro;
	private static TimeLevelTreeDataNode actual;
	private static ValuationLevelTreeDataNode valuationLevel;
	private static AccountTreeDataNode expense;
	private static AccountTreeDataNode revenue;

	@BeforeAll
	static void startServerWithCurrencyAccountsAndOpenValuationLevel() throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		server = SummaServer.start(ServerSettings.load());
		TestServer.open(base, "tester", "secret");
		ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
		euro = find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR", TransactionCurrencyTreeDataNode.class);
		actual = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "", TimeLevelTreeDataNode.class);
		valuationLevel = find(DataModelAccess.get(ValuationLevelDataModelGenerator.class), "", ValuationLevelTreeDataNode.class);
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> valuationPanel = new HashMap<>(panels.readPanelData(valuationLevel.getObjectID()));
		valuationPanel.put("isLockedForManualBookings", false);
		panels.updateByPanelData(valuationLevel.getObjectID(), valuationPanel);
		TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, GENERAL_LEDGER));
		expense = account(ledger, "4711 Aufwand", DebitCreditType.DEBIT);
		revenue = account(ledger, "8400 Erlöse", DebitCreditType.CREDIT);
	}

	@AfterAll
	static void stopServer() throws Exception {
		ServerConnection.close();
		server.stop();
		DataModelAccess.clear();
	}

	@Test
	void unitReferencingAnAccountingAreaAndItsGroupShowTheAreasBookedValues() throws Exception {
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter GmbH"), euro.getObjectID(), GENERAL_LEDGER);
		book(area, expense, revenue, 10000);
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		TreeDataModel organisation = DataModelAccess.get(OrganisationElementDataModelGenerator.class);
		elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), euro.getDisplayCurrencyOID(), GENERAL_LEDGER);
		long group = find(organisation, "Konzern", TreeDataNode.class).getObjectID();
		elements.createConsolidationGroup(group, (NameData) UIName.DE("Tochter"), false, Map.of(), euro.getDisplayCurrencyOID(), GENERAL_LEDGER);
		long unit = find(organisation, "Tochter", TreeDataNode.class).getObjectID();

		elements.createNewReferences(unit, List.of(area));
		assertEquals(List.of(10000L, 10000L, 10000L), values(expense, area, unit, group));
	}

	private static AccountTreeDataNode account(TreeDataModel ledger, String name, DebitCreditType type) throws Exception {
		return ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
				ledger.getRoot().getObjectID(), ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(name), null, Map.of(), true,
				type, null);
	}

	/** Books the value in January from the debit to the credit account, as the client's journal entry does. */
	static void book(long area, AccountTreeDataNode debit, AccountTreeDataNode credit, long value) throws Exception {
		FinancialAreaTreeDataNode areaNode = find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
				FinancialAreaTreeDataNode.class, area);
		DefaultBEContainer entry = new DefaultBEContainer(Name.valueOf("Beleg"), areaNode, actual, valuationLevel, null, DefaultBEType.MANUAL, euro);
		BlockContainer block = new BlockContainer(Name.NIL, areaNode);
		block.addBookingMonthContainer(new BookingMonthContainer(JANUARY));
		Row debitRow = new Row(debit);
		debitRow.putBookingValueContainer(0, new BookingValueContainer(value));
		Row creditRow = new Row(credit);
		creditRow.putBookingValueContainer(0, new BookingValueContainer(-value));
		block.addRowForPositionModelOID(1717L, debitRow);
		block.addRowForPositionModelOID(1818L, creditRow);
		entry.addBlockContainer(block);
		ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, entry, Name.valueOf("Beleg"), null);
	}

	/** The January movements of the account in each value holder, in the display currency of the euro. */
	static List<Long> values(AccountTreeDataNode account, long... holders) throws Exception {
		List<AccountValueKey> keys = new ArrayList<>();
		for (long holder : holders) {
			keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(account.getObjectID()).setConsolidatableOID(holder)
					.setTimeLevelOID(actual.getObjectID()).setValuationLevelOID(valuationLevel.getObjectID()).setTransactionCurrencyOID(1355L)
					.setDisplayCurrencyOID(euro.getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
					.setTransactionTypeOIDs(-9999L)));
		}
		return ServletAccess.get(ValuesServlet.class).readValues(keys).getValues().stream()
				.map(value -> value.getValue(JANUARY, ValueArray.GET_INC_AND_DEC)).toList();
	}

	/** The first node of the type whose name holds the text (and of the object id, if one is given), once the changes the server sent are applied. */
	static <T extends TreeDataNode> T find(TreeDataModel model, String name, Class<T> type, long... objectID) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		List<TreeDataNode> nodes = new ArrayList<>(List.of(model.getRoot()));
		for (int i = 0; i < nodes.size(); i++) {
			TreeDataNode node = nodes.get(i);
			if (type.isInstance(node) && node.getName().toString().contains(name) && (objectID.length == 0 || node.getObjectID() == objectID[0])) {
				return type.cast(node);
			}
			nodes.addAll(node.getChildren());
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + name);
	}
}
